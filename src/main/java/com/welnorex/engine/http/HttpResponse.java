/*
 * Wraps a NanoHTTPD response so that handlers can build one without touching NanoHTTPD types.
 */
package com.welnorex.engine.http;

import fi.iki.elonen.NanoHTTPD;

/**
 * A response of fixed length, over NanoHTTPD's.
 */
public class HttpResponse {

    /**
     * Package-private so that HttpServerBase can hand the wrapped response back to NanoHTTPD.
     */
    final NanoHTTPD.Response response;

    /**
     * 200 with an HTML page in UTF-8.
     */
    public HttpResponse(String html) {
        this(new ResponseStatus(NanoHTTPD.Response.Status.OK), "text/html; charset=UTF-8", html);
    }

    public HttpResponse(ResponseStatus status, String mimeType, String text) {
        response = NanoHTTPD.newFixedLengthResponse(status.status, mimeType, text);
    }
}
