/*
 * Wraps a NanoHTTPD status; only this package can build one, and only from NanoHTTPD values.
 */
package com.welnorex.engine.http;

import fi.iki.elonen.NanoHTTPD;

/**
 * An HTTP status of a response, over NanoHTTPD's.
 */
public final class ResponseStatus {

    /**
     * The one status that code outside this package can name.
     */
    public static final ResponseStatus INTERNAL_ERROR = new ResponseStatus(NanoHTTPD.Response.Status.INTERNAL_ERROR);

    final NanoHTTPD.Response.Status status;

    ResponseStatus(NanoHTTPD.Response.Status status) {
        this.status = status;
    }
}
