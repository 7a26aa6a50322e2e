/*
 * Drives a password reset by phone in three requests: it asks the server to send an SMS code,
 * checks the code the user typed, and then posts the new password hash. On success it stores the
 * returned login data and opens the main screen. The click listener validates input and starts
 * each step, and the verifyCode callback calls resetPassword only when run_ok is "TRUE", passing
 * the mobile and password fields that were captured when reset was pressed. A successful SMS
 * request starts a countdown task that keeps the get-code button disabled until it finishes. Every
 * request goes through the AQuery set up in onViewCreated, and the host activity, cast in
 * onActivityCreated, supplies the password hash and the contact upload.
 */
package com.renrono.mihuaer.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.MihuaerMainActivity;
import com.renrono.mihuaer.R;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLoginForgotPassword extends Fragment {
	private final static String TAG = FragmentLoginForgotPassword.class.getSimpleName();
	private AQuery aq;

	private EditText et_phone, et_verify_code, et_password;
	private InterfaceMain mCallback;

	/**
	 * Positional placeholders are mobile number, send time, fingerprint and check type; getSMSCode
	 * always passes 1 as the check type.
	 */
	private final String URL_GET_SMS_CODE = MihuaerConfig.APIHost
			+ "User/requestSMSVerifyCode?mobile_no=%1$s&sendtime=%2$s&fingerprint=%3$s&check_type=%4$s";
	/**
	 * One formatted time string goes into both the sendtime parameter and the fingerprint, so the
	 * two always match.
	 */
	private SimpleDateFormat mFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");// sendtime

	private final String URL_VERIFY_CODE = MihuaerConfig.APIHost
			+ "User/verifySMSCode?mobile_no=%1$s&sms_code=%2$s";

	private View.OnClickListener ocl = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.iv_back:
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_phone.getWindowToken(), 0);
				getActivity().onBackPressed();
				break;

			case R.id.tv_get_code:
				// Only the length is checked: exactly 11 characters of any kind.
				if (et_phone.getText().length() != 11) {
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.dialog_title_invalid_phone)
							.setMessage(R.string.dialog_message_invalid_phone)
							.setNeutralButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).show();
					return;
				} else {
					// Disabled until the callback re-enables it on an error or a null response, or
					// until the countdown ends.
					v.setEnabled(false);
					getSMSCode();
				}
			
				break;

			case R.id.tv_reset:
				// Captured here and read later by verifyCode and its callback, so edits made after
				// pressing reset do not change what is sent.
				mobile = et_phone.getText().toString();
				password = et_password.getText().toString();
				if (et_verify_code.getText().length() == 0) {
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.dialog_title_invalid_code)
							.setMessage(R.string.dialog_message_invalid_code)
							.setNeutralButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).show();
					return;
				}
				// The code field is checked first, then the password must be at least 6
				// characters.
				if (password.length() < 6) {
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.dialog_title_invalid_password)
							.setMessage(R.string.dialog_message_invalid_password)
							.setNeutralButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).show();
					return;
				}
				verifyCode();

				break;

			default:
				break;
			}
		}
	};
	private String mobile;
	private String password;

	private DownCountTask mDownCountTask;
	private static final int DOWNCOUNT_LIMIT = 60;// secs
	/**
	 * Counts down the wait before another verify code can be requested,
	 * showing the remaining seconds on the get-code button.
	 * */
	private class DownCountTask extends AsyncTask<Integer, Integer, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			// Publishes each value before sleeping one second, from params[0] down to 0. With 60
			// the button shows 61 values over about 61 seconds.
			int i = params[0];
			while (i >= 0) {
				publishProgress(i);
				i--;
				try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}

				// cancel(true) also interrupts the sleep, which returns at once. A cancelled
				// AsyncTask skips onPostExecute, so the button is not restored by that task.
				if (isCancelled()) {
					break;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			aq.id(R.id.tv_get_code).text(" (" + values[0] + ") s");

		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs only when the countdown ends without being cancelled, restoring the label and
			// re-enabling the button.
			aq.id(R.id.tv_get_code).text(R.string.login_get_verify_code);
			aq.id(R.id.tv_get_code).enabled(true);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_login_forgot_password, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Every later aq lookup and ajax call depends on this instance bound to the inflated view.
		aq = new AQuery(view);
		aq.id(R.id.iv_back).clicked(ocl);
		aq.id(R.id.tv_get_code).clicked(ocl);
		aq.id(R.id.tv_reset).clicked(ocl);

		et_phone = aq.id(R.id.et_phone).getEditText();
		et_verify_code = aq.id(R.id.et_verify_code).getEditText();
		et_password = aq.id(R.id.et_password).getEditText();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			mCallback = (InterfaceMain) getActivity();

		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// Stops a running countdown so it no longer updates the views of a destroyed fragment.
		if (mDownCountTask != null)
			mDownCountTask.cancel(true);
		super.onDestroy();
	}

	private void getSMSCode() {
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject json, AjaxStatus status) {
				Log.e(TAG, "callback: " + url);
				if (json != null) {
					Log.e(TAG, json.toString());
					try {

						// Success is error_code equal to "0". A missing key throws a
						// JSONException, which is only logged.
						if (json.getString("error_code").equals("0")) {
							Toast.makeText(getActivity(),
									R.string.toast_sms_get, Toast.LENGTH_SHORT)
									.show();

							// start the 60-second resend countdown
							if (mDownCountTask != null)
								mDownCountTask.cancel(true);
							aq.id(R.id.tv_get_code).enabled(false);

							mDownCountTask = new DownCountTask();
							mDownCountTask.execute(DOWNCOUNT_LIMIT);

						} else {
							aq.id(R.id.tv_get_code).enabled(true);

							new AlertDialog.Builder(getActivity())
									.setMessage(
											json.getString("error_message"))
									.setNeutralButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Log.e(TAG, "getSMSCode null response");
					aq.id(R.id.tv_get_code).enabled(true);
				}
			}
		};
		String currentTime = mFormat.format(new Date());
		String fingerPrint = getSalt(currentTime);
		// The fourth argument 1 is rendered by %4$s as "1".
		String url = String.format(URL_GET_SMS_CODE, et_phone.getText()
				.toString(), currentTime, fingerPrint, 1);

		cb.url(url).method(AQuery.METHOD_GET).type(JSONObject.class);

		aq.ajax(cb);
	}

	/**
	 * Hex-encodes the MD5 digest of timestamp, fixed text and phone, which gives 32 lowercase hex
	 * characters. It returns an empty string if hashing throws.
	 */
	private String getSalt(String timestamp) {
		String phone = et_phone.getText().toString();
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			String bigTxt = timestamp + "YOUR_SMS_SALT" + phone;
			digest.update(bigTxt.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// The 0xFF mask stops sign extension, since byte -1 would otherwise give
				// "ffffffff". Padding turns byte 0x0A into "0a" rather than "a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private void verifyCode() {
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject json, AjaxStatus status) {
				Log.e(TAG, "callback: " + url);
				if (json != null) {
					Log.e(TAG, json.toString());
					try {

						// This endpoint reports with run_ok and run_msg instead of error_code, and
						// only the exact string "TRUE" continues.
						if (json.getString("run_ok").equals("TRUE")) {
							resetPassword(mobile, password);
						} else {
							new AlertDialog.Builder(getActivity())
									.setMessage(json.getString("run_msg"))
									.setNeutralButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					Log.e(TAG, "null response");
				}

			}
		};
		String url = String.format(URL_VERIFY_CODE, mobile, et_verify_code
				.getText().toString());

		cb.url(url).method(AQuery.METHOD_GET).type(JSONObject.class);

		aq.ajax(cb);
	}

	private void resetPassword(String mobile, String password) {

		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject json, AjaxStatus status) {
				Log.e(TAG, "callback: " + url);
				if (json != null) {
					try {
						// Read as an int here, and 0 means success.
						int errorCode = json.getInt("error_code");
						if (errorCode == 0) {
							// save the login data
							JSONArray array = json.getJSONArray("data");
							JSONObject openFireData = array.getJSONObject(0)
									.getJSONObject("openfireData");
							String apiToken = array.getJSONObject(0).getString(
									"api_token");

							// Stores the raw response, the API token and the chat server host,
							// user and password under "pref_name". commit writes synchronously,
							// before the main activity is started.
							getActivity()
									.getSharedPreferences(
											"pref_name",
											Context.MODE_PRIVATE)
									.edit()
									.putString("reg_raw_data", json.toString())
									.putString("api_token", apiToken)
									.putString(
											"openfire_host",
											openFireData
													.getString("serverDomain"))
									.putString("openfire_user",
											openFireData.getString("username"))
									.putString(
											"openfire_password",
											openFireData.getString("password"))
									.commit();

							mCallback.uploadContacts();

							Intent intent = new Intent(getActivity(),
									MihuaerMainActivity.class);
							getActivity().startActivity(intent);
							// Finishing removes this screen from the back stack, and
							// overridePendingTransition after start and finish applies the fade.
							getActivity().finish();
							getActivity().overridePendingTransition(
									R.anim.abc_fade_in, R.anim.abc_fade_out);

						} else {
							// Shown when a failure response has no error_message.
							String txt = "server error without message";
							if (json.has("error_message"))
								txt = json.getString("error_message");

							new AlertDialog.Builder(getActivity())
									.setMessage(txt)
									.setNeutralButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					Log.e(TAG, "null response");
				}
			}
		};

		String url = MihuaerConfig.APIHost + "User/ResetPassword";
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile_no", mobile);
		// Only the hash produced by the host activity is sent, never the plain password.
		params.put("passwd_md5", mCallback.getPasswordHash(password));

		cb.params(params).url(url).method(AQuery.METHOD_POST)
				.type(JSONObject.class);
		aq.ajax(cb);
	}

}
