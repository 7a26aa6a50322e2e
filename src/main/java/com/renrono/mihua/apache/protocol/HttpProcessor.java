package com.renrono.mihua.apache.protocol;

import com.renrono.mihua.apache.HttpRequestInterceptor;
import com.renrono.mihua.apache.HttpResponseInterceptor;

/**
 * HTTP protocol processor can be used to apply one or several 
 * {@link HttpRequestInterceptor request}  or 
 * {@link HttpResponseInterceptor response} interceptors in a sequence.
 *
 */
public interface HttpProcessor extends HttpRequestInterceptor, HttpResponseInterceptor {

}
