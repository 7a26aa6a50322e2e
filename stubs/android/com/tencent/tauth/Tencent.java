// Stand-in for the Tencent QQ SDK's Tencent class (not served by any registry). There is no QQ
// app or QQ server here, so the stand-in plays both: login opens a new session of its own (a
// fresh openid and access token) and answers the listener on the main thread, as the SDK does
// after its sign-in screen; shareToQzone accepts the share and answers {"ret":0}.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	/** Lifetime of a session, in seconds, given as expires_in. */
	private static final String EXPIRES_IN = "7776000";

	private final QQToken mToken;

	private Tencent(String appId) {
		mToken = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public QQToken getQQToken() {
		return mToken;
	}

	/**
	 * Opens a new session (openid and access token made here) and answers listener.onComplete with
	 * {"ret":0, "openid", "access_token", "expires_in"} on the main thread.
	 */
	public int login(Activity activity, String scope, final IUiListener listener) {
		final String openId = randomHex().toUpperCase();
		final String accessToken = randomHex().toUpperCase();
		mToken.setOpenId(openId);
		mToken.setAccessToken(accessToken, EXPIRES_IN);

		final JSONObject response = new JSONObject();
		try {
			response.put("ret", 0);
			response.put("openid", openId);
			response.put("access_token", accessToken);
			response.put("expires_in", EXPIRES_IN);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
		return 0;
	}

	/**
	 * Accepts a Qzone share. A share without a target url or a title is refused with onError,
	 * any other is answered {"ret":0} on the main thread.
	 */
	public void shareToQzone(Activity activity, Bundle params, final IUiListener listener) {
		final String targetUrl = params.getString("targetUrl");
		final String title = params.getString("title");
		post(new Runnable() {
			@Override
			public void run() {
				if (targetUrl == null || targetUrl.isEmpty() || title == null || title.isEmpty()) {
					listener.onError(new UiError(-6, "targetUrl and title are required", "targetUrl and title are required"));
					return;
				}
				JSONObject response = new JSONObject();
				try {
					response.put("ret", 0);
					response.put("msg", "");
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				listener.onComplete(response);
			}
		});
	}

	static String randomHex() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
