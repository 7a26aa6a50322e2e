/*
 * Hosts the login screens in fl_content and serves as the InterfaceMain those fragments call back
 * into. At creation it shows FragmentLogin, passing on an invite id taken from the launch URI.
 * When the extras carry wechat_register it then pushes FragmentLoginSetPassword on top. The
 * callbacks read the "pref_name" preferences, which ActivityQQLogin and ActivityWBLogin also
 * write, or cache data fetched over AQuery there, or hand upload jobs to ServicePersonal.
 */
package com.renrono.mihuaer.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.personal.ServicePersonal;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends FragmentActivity implements InterfaceMain {

	private static final String TAG = ActivityLogin.class.getSimpleName();

	private AQuery aq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		aq = new AQuery(this);

		FragmentLogin fragmentLogin = new FragmentLogin();
		Bundle arguments = new Bundle();
		// getData() is non-null only when the activity was started with a URI, so FragmentLogin
		// gets arguments only in that case and null arguments otherwise.
		Uri mUri = getIntent().getData();
		if(mUri != null){
			String strTargetId = mUri.getQueryParameter("target_id");
			Log.e(TAG, "來自" + strTargetId + "的邀請");
			arguments.putString("strTargetId", strTargetId);
			fragmentLogin.setArguments(arguments);
		}

		// The first fragment goes in without a back stack entry, so Back from it finishes the
		// activity.
		showFullFragment(fragmentLogin);


		if(getIntent().getExtras() != null){
			if(getIntent().getExtras().getBoolean("wechat_register", false)){
				// The invite id WXEntryActivity hands on ("strTargetId") goes on to registration.
				Fragment setPassword = new FragmentLoginSetPassword();
				// The whole extras bundle is passed on, wechat_register flag included, not just
				// the invite id.
				setPassword.setArguments(getIntent().getExtras());
				// Uses the back-stack variant, so Back from the password screen returns to the
				// FragmentLogin shown just above.
				showFullFragment(setPassword, FragmentLoginSetPassword.class.getSimpleName());
			}
		}
	}

	/**
	 * Variant for the first screen only: fades in and out and records no back stack entry.
	 */
	private void showFullFragment(Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.abc_fade_in,
				R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.abc_fade_out);
		fragmentTransaction.replace(R.id.fl_content, fragment);
		fragmentTransaction.commit();
	}

	@Override
	public void showFullFragment(Fragment fragment, String tag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.fl_content, fragment);
		fragmentTransaction.addToBackStack(tag);
		fragmentTransaction.commit();
	}

	@Override
	public void showActionBar() {
	}

	@Override
	public void hideActionBar() {
	}

	@Override
	public boolean isWeChatAuthorized() {
		// Each flag reads false until some login flow stores true under its key; ActivityQQLogin
		// writes qq_authorized and ActivityWBLogin writes weibo_authorized.
		return getSharedPreferences("pref_name", MODE_PRIVATE).getBoolean("wechat_authorized", false);
	}

	@Override
	public boolean isQQAuthorized() {
		return getSharedPreferences("pref_name", MODE_PRIVATE).getBoolean("qq_authorized", false);
	}

	@Override
	public boolean isWeiBoAuthorized() {
		return getSharedPreferences("pref_name", MODE_PRIVATE).getBoolean("weibo_authorized", false);
	}

	@Override
	public String getPasswordHash(String password) {
		String hash = "";
		try {
			// Each byte is masked with 0xFF to give 0 to 255 before hex conversion, and single
			// digits are zero-padded, e.g. 10 gives "a" then "0a". The result is 32 lowercase hex
			// characters. Any exception, including a null password, is caught and "" is returned.
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so the hash of non-ASCII passwords
			// depends on it.
			byte[] result = digest.digest(password.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < result.length; i++) {
				String hex = Integer.toHexString(0xFF & result[i]);
				if (hex.length() == 1) {
					sb.append('0');
				}
				sb.append(hex);
			}
			hash = sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return hash;
	}

	@Override
	public String getToken() {
		// Returns "" when no token has been stored yet.
		String token = getSharedPreferences("pref_name", MODE_PRIVATE).getString("api_token", "");
		return token;
	}

	@Override
	public void getRegionList() {
		String url = "";
		String token = getSharedPreferences("pref_name", MODE_PRIVATE).getString("api_token", "");

		url = MihuaerConfig.APIHost + "Movie/getRegionList";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("api_token", token);
		params.put("refer_time", 0);

		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject data, AjaxStatus status) {
				if (data != null) {
					try {
						Log.e(TAG, "data: " + data.toString(5));
						int error_code = data.getInt("error_code");
						// Only error_code 0 overwrites the cached list. Other codes, a missing
						// error_code (JSONException) or a null response leave the earlier cached
						// value in place.
						if(error_code == 0){
							// The whole response object is stored, not just its list, so readers
							// must unwrap it.
							getSharedPreferences("pref_name", MODE_PRIVATE)
								.edit()
								.putString("region_list", data.toString())
								.commit();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Log.e(TAG, "null response");
				}
			}
		});
	}

	@Override
	public void uploadContacts() {
		// Both upload methods start ServicePersonal with one boolean extra naming the job; the
		// work happens in the service, not here.
		Intent intent = new Intent(this, ServicePersonal.class);
		intent.putExtra("upload_contact", true);
		startService(intent);
	}

	@Override
	public void uploadThirdPartyProfiles() {
		Intent intent = new Intent(this, ServicePersonal.class);
		intent.putExtra("upload_profile", true);
		startService(intent);
	}
}
