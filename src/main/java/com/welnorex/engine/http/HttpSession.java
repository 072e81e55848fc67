/*
 * Wraps one NanoHTTPD session; a handler calls parseBody before it reads POST fields from
 * getParms, and a parse failure comes back as this package's ResponseException.
 */
package com.welnorex.engine.http;

import java.io.IOException;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * One request, over NanoHTTPD's session. getParms is the live map that parseBody fills with the
 * POSTed fields.
 */
public class HttpSession {

    private final NanoHTTPD.IHTTPSession session;

    HttpSession(NanoHTTPD.IHTTPSession session) {
        this.session = session;
    }

    public HttpMethod getMethod() {
        // Maps the method by name; a method missing from HttpMethod would throw
        // IllegalArgumentException here.
        return HttpMethod.valueOf(session.getMethod().name());
    }

    public String getUri() {
        return session.getUri();
    }

    public Map<String, String> getParms() {
        return session.getParms();
    }

    public Map<String, String> getHeaders() {
        return session.getHeaders();
    }

    public void parseBody(Map<String, String> files) throws IOException, ResponseException {
        try {
            session.parseBody(files);
        } catch (NanoHTTPD.ResponseException ex) {
            // Keeps the status that NanoHTTPD chose on the wrapper, so the handler can answer with
            // it.
            throw new ResponseException(ex);
        }
    }
}
