// Stand-in for the Sina Weibo SDK's SsoHandler (not served by any registry). There is no Weibo
// app or sign-in page here, so authorize plays them: it opens a session of its own (a numeric
// uid and new tokens) and answers the listener on the main thread with the token Bundle
// ActivityWBLogin reads (uid, access_token, expires_in, refresh_token, remind_in). An AuthInfo
// without an app key is refused with onWeiboException.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.Random;
import java.util.UUID;

public class SsoHandler {

	/** Lifetime of a token, in seconds. */
	private static final String EXPIRES_IN = "2592000";

	private final AuthInfo mAuthInfo;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		mAuthInfo = authInfo;
	}

	public void authorize(final WeiboAuthListener listener) {
		final String appKey = mAuthInfo == null ? null : mAuthInfo.getAppKey();
		final Bundle values = new Bundle();
		// A Weibo uid is a number of ten digits.
		values.putString("uid", String.valueOf(1000000000L + (long) (new Random().nextDouble() * 8999999999L)));
		values.putString("access_token", "2." + randomHex());
		values.putString("expires_in", EXPIRES_IN);
		values.putString("refresh_token", "2." + randomHex());
		values.putString("remind_in", EXPIRES_IN);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (appKey == null || appKey.isEmpty()) {
					listener.onWeiboException(new WeiboException("app key is missing"));
					return;
				}
				listener.onComplete(values);
			}
		});
	}

	/**
	 * The SDK reads the Weibo app's answer here. The stand-in's sign-in never leaves the app, so
	 * there is nothing to read.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	private static String randomHex() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
