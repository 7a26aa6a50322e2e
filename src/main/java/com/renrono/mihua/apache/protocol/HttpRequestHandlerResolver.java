package com.renrono.mihua.apache.protocol;

/**
 * Resolver of request handlers that can give a request handler based on
 * the request URI.
 *
 * @deprecated do not use.
 */
@Deprecated
public interface HttpRequestHandlerResolver {

    /**
     * Looks up a handler matching the given request URI.
     *
     * @param requestURI the request URI
     * @return HttpRequestHandler the handler matching the pattern, 
     *   <tt>null</tt> if there is no match.
     */
    HttpRequestHandler lookup(String requestURI);

}
