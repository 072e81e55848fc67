/*
 * Adapts NanoHTTPD to this package's own types: a subclass implements serve, listen starts the
 * server so that requests reach it, and shutdown stops it.
 */
package com.welnorex.engine.http;

import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * An HTTP server on one port: a NanoHTTPD instance hands each request to serve.
 */
public abstract class HttpServerBase {

    private final NanoHTTPD server;

    public HttpServerBase(int port) {
        server = new NanoHTTPD(port) {
            @Override
            public Response serve(IHTTPSession session) {
                // Each request is wrapped in an HttpSession, and the NanoHTTPD response inside the
                // returned HttpResponse is what goes back to the client.
                return HttpServerBase.this.serve(new HttpSession(session)).response;
            }
        };
    }

    public abstract HttpResponse serve(HttpSession session);

    /**
     * Returns once the server listens; requests are served on NanoHTTPD's own threads.
     */
    public void listen() throws IOException {
        server.start();
    }

    public boolean isAlive() {
        return server.isAlive();
    }

    public void shutdown() {
        server.stop();
    }
}
