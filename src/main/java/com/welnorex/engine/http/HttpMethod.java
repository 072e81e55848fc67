/*
 * Request methods; the names must match NanoHTTPD's, since HttpSession maps them with valueOf.
 */
package com.welnorex.engine.http;

/**
 * The request methods that NanoHTTPD accepts.
 */
public enum HttpMethod {
    GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH
}
