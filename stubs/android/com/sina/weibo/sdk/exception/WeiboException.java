// Stand-in for the Sina Weibo SDK's WeiboException (not served by any registry): the failure a
// sign-in or a Weibo API request reports.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

	public WeiboException(String message) {
		super(message);
	}

	public WeiboException(String message, Throwable cause) {
		super(message, cause);
	}
}
