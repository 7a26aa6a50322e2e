package com.renrono.mihua.apache;

/**
 * Works on outgoing or incoming requests (see protocol.HttpProcessor).
 */
public interface HttpRequestInterceptor {

}
