/*
 * Runs a Weibo SSO login as soon as it is created, then fetches the user's profile with AQuery.
 * The auth listener stores uid and tokens in fields, and getUserProfile reads them to build a
 * users/show request. On a JSON response it saves weibo_authorized, the token and the profile in
 * "pref_name" and returns the profile as the "response" extra with RESULT_OK. onActivityResult
 * feeds SSO results back to mSSOHandler. A share API is also registered, and its responses arrive
 * through onNewIntent.
 */
package com.renrono.mihuaer.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.exception.WeiboException;
import com.renrono.mihuaer.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityWBLogin extends Activity {

	private static final String TAG = ActivityWBLogin.class.getSimpleName();

	private AQuery aq;

	private final String APP_KEY = "YOUR_WEIBO_APP_KEY",
			APP_SECRET = "YOUR_WEIBO_APP_SECRET",
			URL_REDIRECT = "http://www.sina.com", SCOPE_USER_PROFILE = "";
	private AuthInfo mAuthInfo;
	private SsoHandler mSSOHandler;
	/**
	 * Filled only by mAuthListener.onComplete; getUserProfile and publishToWB read mAccessToken
	 * and mUserId from here.
	 */
	private String mAccessToken, mExpiresIn, mRefreshToken, mRemindIn;
	private String mUserId;
	private boolean mIsAuth = false;

	private IWeiboShareAPI mWeiboShareAPI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wb);

		aq = new AQuery(this);
		
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, APP_KEY);
		// Created and registered before authorization so that onNewIntent can hand share responses
		// to it.
		mWeiboShareAPI.registerApp();

		mAuthInfo = new AuthInfo(this, APP_KEY, URL_REDIRECT,
				SCOPE_USER_PROFILE);
		mSSOHandler = new SsoHandler(ActivityWBLogin.this, mAuthInfo);
		// Starts SSO; the result comes back through onActivityResult to mSSOHandler, which then
		// calls mAuthListener.
		mSSOHandler.authorize(mAuthListener);

	}

	private View.OnClickListener ocl = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};

	private WeiboAuthListener mAuthListener = new WeiboAuthListener() {

		@Override
		public void onCancel() {
			Log.e(TAG, "mAuthListener onCancel");
			// A cancelled login closes with RESULT_CANCELED and a fade.
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		}

		@Override
		public void onComplete(Bundle values) {
			Log.e(TAG, "mAuthListener onComplete");
			// A null bundle is only logged; the activity stays open with no result.
			if (values != null) {
				Log.e(TAG, "bundle not null");
				mUserId = values.getString("uid");
				mAccessToken = values.getString("access_token");
				mExpiresIn = values.getString("expires_in");
				mRefreshToken = values.getString("refresh_token");
				mRemindIn = values.getString("remind_in");
				mIsAuth = true;
				
				// Called after the fields are set, because getUserProfile reads mAccessToken and
				// mUserId.
				getUserProfile();
			} else {
				Log.e(TAG, "nothing returned");
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Log.e(TAG, "mAuthListener onException");
			e.printStackTrace();
		}
	};

	private void getUserProfile() {
		String access_token = mAccessToken;
		String uid = mUserId;

		AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject data, AjaxStatus status) {
				// With null data nothing is saved and the activity stays open.
				if (data != null) {
					try {
						Log.e(TAG, "data: " + data.toString(5));
						
						// Saves the token from the field as it is when the response arrives, along
						// with the flag ActivityLogin.isWeiBoAuthorized reads.
						getSharedPreferences("pref_name", MODE_PRIVATE)
						.edit()
						.putBoolean("weibo_authorized", true)
						.putString("weibo_token", mAccessToken)
						.putString("weibo_profile", data.toString()).commit();

						Intent in = new Intent();
						in.putExtra("response", data.toString());
						setResult(RESULT_OK, in);
						finish();
						overridePendingTransition(R.anim.abc_fade_in,
								R.anim.abc_fade_out);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// Query values are concatenated without URL encoding.
		callback.url("https://api.weibo.com/2/users/show.json?source="
				+ APP_KEY + "&access_token=" + access_token + "&uid=" + uid);
		callback.method(AQuery.METHOD_GET);
		callback.type(JSONObject.class);

		aq.ajax(callback);
	}

	/**
	 * Sends str as the status text in a POST to statuses/update with the current token; the
	 * response is only logged.
	 */
	private void publishToWB(String str) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("source", APP_KEY);
		params.put("access_token", mAccessToken);
		params.put("status", str);
		params.put("visible", "0");
		
		AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject data, AjaxStatus status) {
				Log.e(TAG, "callback: " + url);
				if (data != null) {
					try {
						Log.e(TAG, "data: " + data.toString(5));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		callback.url("https://api.weibo.com/2/statuses/update.json");
		callback.method(AQuery.METHOD_POST);
		callback.type(JSONObject.class);
		callback.params(params);
		
		aq.ajax(callback);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (mWeiboShareAPI != null) {
			// Passes share callbacks delivered as new intents to mWeiboResponseCallback.
			mWeiboShareAPI.handleWeiboResponse(intent, mWeiboResponseCallback);
		}
	}
	
	private IWeiboHandler.Response mWeiboResponseCallback = new IWeiboHandler.Response() {
		
		@Override
		public void onResponse(BaseResponse response) {
			Log.e(TAG, "mWeiboResponseCallback onResponse");
			Log.e(TAG, "response: " + response.toString());
			// Only ERR_CANCEL finishes the activity with RESULT_CANCELED. ERR_OK and ERR_FAIL only
			// log, and other codes are ignored.
			switch(response.errCode){ 
			case WBConstants.ErrorCode.ERR_OK:
				Log.e(TAG, "share ok");
				break;
			case WBConstants.ErrorCode.ERR_CANCEL:
				Log.e(TAG, "share cancel");
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(R.anim.abc_fade_in,
						R.anim.abc_fade_out);
				break;
			case WBConstants.ErrorCode.ERR_FAIL:
				Log.e(TAG, "share failed");
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (mSSOHandler != null) {
			// Hands every activity result to the SSO handler, which is how the SSO login result
			// reaches mAuthListener.
			mSSOHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
