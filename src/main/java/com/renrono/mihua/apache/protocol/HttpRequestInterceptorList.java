/*
 * Declares an ordered list of request interceptors that can be appended to, inserted into at an
 * index, read by index, counted, cleared, filtered by class, or replaced as a whole from a list.
 */
package com.renrono.mihua.apache.protocol;

import org.apache.http.HttpRequestInterceptor;

import java.util.List;

/**
 * Represents a list of {@link HttpRequestInterceptor}s.
 */
@Deprecated
public interface HttpRequestInterceptorList {

    void addRequestInterceptor(HttpRequestInterceptor itcp);

    void addRequestInterceptor(HttpRequestInterceptor itcp, int index);

    int getRequestInterceptorCount();
    
    HttpRequestInterceptor getRequestInterceptor(int index);
    
    void clearRequestInterceptors();

    void removeRequestInterceptorByClass(Class<? extends HttpRequestInterceptor> clazz);

    void setInterceptors(List<?> list);
    
}
