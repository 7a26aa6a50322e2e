// Stand-in for the Tencent QQ SDK's QQToken (not served by any registry): the session that
// Tencent.login opens and UserInfo reads.
package com.tencent.connect.auth;

public class QQToken {

	private String mAppId;
	private String mOpenId;
	private String mAccessToken;

	public QQToken(String appId) {
		mAppId = appId;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		mAccessToken = accessToken;
	}

	public boolean isSessionValid() {
		return mOpenId != null && mAccessToken != null;
	}
}
