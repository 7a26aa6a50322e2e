package com.renrono.mihua.apache.protocol;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;

/**
 * HTTP protocol processor can be used to apply one or several 
 * {@link HttpRequestInterceptor request}  or 
 * {@link HttpResponseInterceptor response} interceptors in a sequence.
 *
 */
public interface HttpProcessor extends HttpRequestInterceptor, HttpResponseInterceptor {

}
