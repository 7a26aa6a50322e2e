package com.renrono.mihua.apache;

/**
 * Works on outgoing or incoming responses (see protocol.HttpProcessor).
 */
public interface HttpResponseInterceptor {

}
