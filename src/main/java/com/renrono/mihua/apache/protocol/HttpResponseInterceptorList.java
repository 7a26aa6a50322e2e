/*
 * Declares an ordered list of response interceptors that can be appended to, inserted into at an
 * index, read by index, counted, cleared, filtered by class, or replaced as a whole from a list.
 */
package com.renrono.mihua.apache.protocol;

import org.apache.http.HttpResponseInterceptor;

import java.util.List;

/**
 * Represents a list of {@link HttpResponseInterceptor}s.
 */
@Deprecated
public interface HttpResponseInterceptorList {

    void addResponseInterceptor(HttpResponseInterceptor itcp);

    void addResponseInterceptor(HttpResponseInterceptor itcp, int index);

    int getResponseInterceptorCount();
    
    HttpResponseInterceptor getResponseInterceptor(int index);
    
    void clearResponseInterceptors();

    void removeResponseInterceptorByClass(Class<? extends HttpResponseInterceptor> clazz);

    void setInterceptors(List<?> list);
    
}
