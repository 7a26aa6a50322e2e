/*
 * Runs a QQ login through the Tencent SDK as soon as it is created, then fetches the user's
 * profile with the granted token. The auth listener parses openid, access_token and expires_in and
 * only then starts the profile request. The profile listener stores qq_authorized and the profile
 * JSON in "pref_name" and returns the JSON as the "response" extra with RESULT_OK. A cancelled
 * login ends with RESULT_CANCELED. Errors, and a cancelled profile request, are only logged and
 * leave the activity open.
 */
package com.renrono.mihuaer.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.tencent.connect.UserInfo;
import com.tencent.open.utils.HttpUtils;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.renrono.mihuaer.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityQQLogin extends Activity {

	private static final String TAG = ActivityQQLogin.class.getSimpleName();

	private static final String APP_ID = "YOUR_QQ_APP_ID";
	/**
	 * Comma-joined permission list handed to login: "get_user_info,add_t,add_pic_t".
	 */
	private final String API_SCOPE_USER_INFO = "get_user_info" + "," + "add_t"
			+ "," + "add_pic_t";

	private Tencent mTencent;

	/**
	 * Set only by the auth listener; expiresIn stays a string as received.
	 */
	private String openId, accessToken, expiresIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qq);

		mTencent = Tencent.createInstance(APP_ID, getApplicationContext());
		// Opens the SDK login UI; the outcome arrives in mTencentAuthListener.
		mTencent.login(this, API_SCOPE_USER_INFO, mTencentAuthListener);
	}

	private View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			v.getId();
		}
	};

	private IUiListener mTencentAuthListener = new IUiListener() {

		@Override
		public void onCancel() {
			Log.e(TAG, "tencent onCancel");
			// A cancelled login closes the screen with RESULT_CANCELED and a fade, so a caller
			// waiting for a result sees no data.
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		}

		@Override
		public void onComplete(Object result) {
			Log.e(TAG, "tencent onComplete");
			JSONObject response;
			try {
				// getString throws if any of the three keys is missing; the exception is caught,
				// and the activity then stays open with no result set.
				response = new JSONObject(result.toString());
				openId = response.getString("openid");
				accessToken = response.getString("access_token");
				expiresIn = response.getString("expires_in");
				// The profile request starts only after all three fields are parsed.
				getUserProfile();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(UiError error) {
			// Only logged; the activity is not finished.
			Log.e(TAG, "tencent onError");
		}
	};

	private void getUserProfile() {
		// Skips the request when openId is null or empty.
		if (openId != null && !openId.isEmpty()) {
			Log.e(TAG, "openId: " + openId);
			// UserInfo uses the token mTencent holds from login, not the accessToken field parsed
			// above.
			UserInfo userInfo = new UserInfo(this, mTencent.getQQToken());
			userInfo.getUserInfo(mTencentProfileListener);
		}
	}

	private IUiListener mTencentProfileListener = new IUiListener() {
		@Override
		public void onCancel() {
			Log.e(TAG, "tencent profile onCancel");
		}

		@Override
		public void onComplete(Object result) {
			Log.e(TAG, "tencent profile onComplete");
			try {
				JSONObject response = new JSONObject(result.toString());
				Log.e(TAG, "response: " + response.toString(5));

				// commit() writes synchronously, so the flag is stored before finish() returns
				// control to the caller.
				getSharedPreferences("pref_name", MODE_PRIVATE)
						.edit()
						.putBoolean("qq_authorized", true)
						.putString("qq_profile", response.toString()).commit();

				Intent in = new Intent();
				// The profile goes back as a JSON string under "response".
				in.putExtra("response", response.toString());
				setResult(RESULT_OK, in);
				finish();
				overridePendingTransition(R.anim.abc_fade_in,
						R.anim.abc_fade_out);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(UiError error) {
			// Only logged; the screen stays open with no result.
			Log.e(TAG, "tencent profile onError");
		}
	};
	
	/**
	 * Each callback only logs.
	 */
	private IUiListener mTencentShareListener = new IUiListener() {
		@Override
		public void onCancel() {
			Log.e(TAG, "tencent share onCancel");
		}
		
		@Override
		public void onComplete(Object result) {
			Log.e(TAG, "tencent share onComplete");
			Log.e(TAG, "response: " + result.toString());
		}
		
		@Override
		public void onError(UiError error) {
			Log.e(TAG, "tencent share onError");
		}
	};
	
	/**
	 * Each callback only logs; the unknown-exception case also prints the stack trace.
	 */
	private IRequestListener mTencentAsyncListener = new IRequestListener() {

		@Override
		public void onComplete(JSONObject response) {
			Log.e(TAG, "tencent async onComplete");
		}
		
		@Override
		public void onIOException(IOException e) {
			Log.e(TAG, "tencent async onIOException");
		}
		
		@Override
		public void onMalformedURLException(MalformedURLException e) {
			Log.e(TAG, "tencent async malformed url");
		}
		
		@Override
		public void onJSONException(JSONException e) {
			Log.e(TAG, "tencent async JSONException");
		}
		
		@Override
		public void onConnectTimeoutException(ConnectTimeoutException e) {
			Log.e(TAG, "tencent async connection timeout");
		}
		
		@Override
		public void onSocketTimeoutException(SocketTimeoutException e) {
			Log.e(TAG, "tencent async socket timeout");
		}
		
		@Override
		public void onNetworkUnavailableException(
				HttpUtils.NetworkUnavailableException e) {
			Log.e(TAG, "tencent async no connectivity");
		}
		
		@Override
		public void onHttpStatusException(HttpUtils.HttpStatusException e) {
			Log.e(TAG, "tencent async HTTP status exception");
		}
		
		@Override
		public void onUnknowException(Exception e) {
			e.printStackTrace();
			Log.e(TAG, "tencent async unknown exception");
		}
	};
}
