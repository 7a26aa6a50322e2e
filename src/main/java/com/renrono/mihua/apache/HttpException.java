package com.renrono.mihua.apache;

/**
 * Signals a violation of the HTTP protocol while handling a request.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

}
