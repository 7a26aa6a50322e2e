package com.renrono.mihuaer.personal;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renrono.mihuaer.MihuaerConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the phone's contacts (extra "upload_contact") or the stored third-party profiles (extra
 * "upload_profile") and stops once every post has been answered.
 */
public class ServicePersonal extends Service {

	private static final String TAG = ServicePersonal.class.getSimpleName();

	private RequestQueue rq_server;
	private Handler mHandler;
	// Posts started and not yet answered; only touched on the main thread.
	private int mPending = 0;
	private int mLastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		rq_server = Volley.newRequestQueue(this);
		mHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mLastStartId = startId;
		if (intent != null) {
			if (intent.getBooleanExtra("upload_contact", false)) {
				mPending++;
				// The contacts query runs off the main thread; the post is handed back to it.
				new Thread(new Runnable() {
					@Override
					public void run() {
						final JSONArray contacts = readContacts();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (contacts == null) {
									answered();
								} else {
									post("User/uploadContactList", "contact_list", contacts.toString());
								}
							}
						});
					}
				}).start();
			}
			if (intent.getBooleanExtra("upload_profile", false)) {
				JSONObject profiles = readProfiles();
				if (profiles != null) {
					mPending++;
					post("User/uploadThirdPartyProfile", "profile_list", profiles.toString());
				}
			}
		}
		if (mPending == 0) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		rq_server.stop();
		super.onDestroy();
	}

	private void post(String path, final String key, final String value) {
		final String api_token = getSharedPreferences("pref_name", MODE_PRIVATE).getString("api_token", "");
		StringRequest sr = new StringRequest(Request.Method.POST, MihuaerConfig.APIHost + path,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(TAG, key + " answered: " + response);
						answered();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, key + " failed: " + error.toString());
						answered();
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("api_token", api_token);
				params.put(key, value);
				return params;
			}
		};
		rq_server.add(sr);
	}

	private void answered() {
		mPending--;
		if (mPending == 0) {
			stopSelf(mLastStartId);
		}
	}

	/**
	 * Mobile numbers only, kept as FragmentInviteContact matches them: non-digits are dropped from
	 * numbers longer than 11 characters, and only 11-character numbers are kept. Returns null when
	 * the contacts cannot be read.
	 */
	private JSONArray readContacts() {
		JSONArray list = new JSONArray();
		ContentResolver cr = getContentResolver();
		String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER };
		Cursor c;
		try {
			c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
					ContactsContract.CommonDataKinds.Phone.TYPE + " = "
							+ ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null, null);
		} catch (SecurityException e) {
			Log.e(TAG, "contacts not readable: " + e.getMessage());
			return null;
		}
		if (c == null) {
			return null;
		}
		try {
			while (c.moveToNext()) {
				String name = c.getString(0);
				String number = c.getString(1);
				if (number == null) {
					continue;
				}
				if (number.length() > 11) {
					number = number.replaceAll("[^\\d]", "");
				}
				if (number.length() == 11) {
					JSONObject contact = new JSONObject();
					contact.put("name", name == null ? "" : name);
					contact.put("mobile_no", number);
					list.put(contact);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * The stored profile strings, "" for a service never authorized. Returns null when none is
	 * stored, so nothing is posted.
	 */
	private JSONObject readProfiles() {
		SharedPreferences pref = getSharedPreferences("pref_name", MODE_PRIVATE);
		String qq = pref.getString(Config.KEY_QQ_PROFILE, "");
		String weibo = pref.getString(Config.KEY_WEIBO_PROFILE, "");
		String wechat = pref.getString(Config.KEY_WECHAT_PROFILE, "");
		if (qq.isEmpty() && weibo.isEmpty() && wechat.isEmpty()) {
			return null;
		}
		JSONObject profiles = new JSONObject();
		try {
			profiles.put("qq", qq);
			profiles.put("weibo", weibo);
			profiles.put("wechat", wechat);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return profiles;
	}
}
