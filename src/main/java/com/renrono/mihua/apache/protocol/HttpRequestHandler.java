package com.renrono.mihua.apache.protocol;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

import java.io.IOException;

/**
 * HttpRequestHandler represents a routine that processes a specific group of 
 * HTTP requests.
 *
 */
public interface HttpRequestHandler {

    /**
     * Processes the request and fills in the response to be sent back
     * to the client.
     * 
     * @param request the request object
     * @param response the response object to be sent back to the client
     * @param context the current HTTP context
     */
    void handle(
            final HttpRequest request,
            final HttpResponse response,
            final HttpContext context) throws HttpException, IOException;

}
