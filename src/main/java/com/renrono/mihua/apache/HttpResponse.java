package com.renrono.mihua.apache;

/**
 * An HTTP response message.
 */
public interface HttpResponse {

}
