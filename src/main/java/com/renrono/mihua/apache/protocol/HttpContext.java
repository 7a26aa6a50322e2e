package com.renrono.mihua.apache.protocol;

/**
 * This interface represents an extendible execution context that can be used
 * to define and transfer attributes of arbitrary type between
 * different modules of the HTTP protocol processing.
 *
 */
public interface HttpContext {

        String RESERVED_PREFIX = "http.";

    Object getAttribute(String id);

    Object removeAttribute(String id);

    void setAttribute(String id, Object obj);
}
