/*
 * Carries a NanoHTTPD parse failure and its status out of HttpSession.parseBody.
 */
package com.welnorex.engine.http;

import fi.iki.elonen.NanoHTTPD;

/**
 * A request that can't be read, with the status to answer it with.
 */
public class ResponseException extends Exception {

    private final ResponseStatus status;

    ResponseException(NanoHTTPD.ResponseException cause) {
        super(cause.getMessage(), cause);
        // The message, the cause and the status all come from the NanoHTTPD exception.
        status = new ResponseStatus(cause.getStatus());
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
