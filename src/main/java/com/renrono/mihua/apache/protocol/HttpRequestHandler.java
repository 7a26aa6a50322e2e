package com.renrono.mihua.apache.protocol;

import com.renrono.mihua.apache.HttpException;
import com.renrono.mihua.apache.HttpRequest;
import com.renrono.mihua.apache.HttpResponse;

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
