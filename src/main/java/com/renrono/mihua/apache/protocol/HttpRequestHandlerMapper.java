package com.renrono.mihua.apache.protocol;

import org.apache.http.HttpRequest;

/**
 * Resolver of request handlers that matches requests with handlers based on 
 * some characteristics of {@link HttpRequest}.
 */
public interface HttpRequestHandlerMapper {

    /**
     * Looks up an appropriate request handler based on {@link HttpRequest}.
     *
     * @param request http request.
     * @return request handler or null if no match is found.
     */
    HttpRequestHandler lookup(HttpRequest request);

}
