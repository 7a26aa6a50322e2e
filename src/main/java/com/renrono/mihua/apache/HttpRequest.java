package com.renrono.mihua.apache;

/**
 * An HTTP request message.
 */
public interface HttpRequest {

}
