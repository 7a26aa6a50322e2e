// Stand-in for the Tencent QQ SDK's UserInfo (not served by any registry). There is no QQ server
// here: getUserInfo answers, on the main thread, a get_user_info profile built from the session
// itself (nickname and gender from its openid, avatar urls under its app id and openid), or an
// error when the token holds no session.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	private static final String AVATAR_BASE = "http://qzapp.qlogo.cn/qzapp/";

	private final QQToken mToken;

	public UserInfo(Context context, QQToken token) {
		mToken = token;
	}

	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mToken == null || !mToken.isSessionValid()) {
					listener.onError(new UiError(100030, "no session", "login first"));
					return;
				}
				try {
					listener.onComplete(profile());
				} catch (JSONException e) {
					listener.onError(new UiError(-4, e.getMessage(), e.toString()));
				}
			}
		});
	}

	private JSONObject profile() throws JSONException {
		String openId = mToken.getOpenId();
		String avatar = AVATAR_BASE + mToken.getAppId() + "/" + openId + "/";
		// The last hex digit of the openid decides the gender, so one session always gives the
		// same profile.
		boolean male = Character.digit(openId.charAt(openId.length() - 1), 16) % 2 == 0;
		JSONObject profile = new JSONObject();
		profile.put("ret", 0);
		profile.put("msg", "");
		profile.put("nickname", "QQ用户" + openId.substring(0, 6));
		profile.put("gender", male ? "男" : "女");
		profile.put("figureurl", avatar + "30");
		profile.put("figureurl_1", avatar + "50");
		profile.put("figureurl_2", avatar + "100");
		profile.put("figureurl_qq_1", avatar + "40");
		profile.put("figureurl_qq_2", avatar + "100");
		return profile;
	}
}
