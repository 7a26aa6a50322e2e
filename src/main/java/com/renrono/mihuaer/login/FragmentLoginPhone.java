/*
 * Signs a user in with phone number and password, posting the mobile number and a password hash to
 * the login endpoint. When error_code is 0 it stores the returned data and opens the main
 * activity, forwarding any invite target id taken from the fragment arguments. The forgot and
 * register buttons pass new fragments to the host through showFullFragment, and register forwards
 * this fragment's own arguments. The host activity must implement InterfaceMain, and
 * onActivityCreated throws if it does not.
 */
package com.renrono.mihuaer.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.MihuaerMainActivity;
import com.renrono.mihuaer.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLoginPhone extends Fragment {
	private final static String TAG = FragmentLoginPhone.class.getSimpleName();
	private AQuery aq;
	private EditText et_phone, et_password;
	private InterfaceMain mCallback;
	/**
	 * Stays null when there are no arguments, and is then not added to the main activity intent.
	 */
	private String strFromInvite = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Read each time the view is created, so the value follows the current arguments bundle.
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			Log.w(TAG,
					"~~~~~onCreateView~~ invite target ~~~~"
							+ bundle.getString("strTargetId"));
			strFromInvite = bundle.getString("strTargetId");
		}

		return inflater.inflate(R.layout.fragment_login_phone, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		aq = new AQuery(view);
		aq.id(R.id.iv_back).clicked(ocl);
		aq.id(R.id.tv_login).clicked(ocl);
		aq.id(R.id.tv_forgot).clicked(ocl);
		aq.id(R.id.tv_register).clicked(ocl);

		et_phone = aq.id(R.id.et_phone).getEditText();
		et_password = aq.id(R.id.et_password).getEditText();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// Fails fast with a RuntimeException because mCallback is used without null checks
			// later.
			mCallback = (InterfaceMain) getActivity();

		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new RuntimeException(
					"Hosting Activity must implement InterfaceMain");
		}
	}

	private View.OnClickListener ocl = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.iv_back:
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_phone.getWindowToken(), 0);
				getActivity().onBackPressed();
				break;

			case R.id.tv_login:

				// Phone must be exactly 11 characters, and the password only needs to be
				// non-empty, unlike the 6-character minimum when resetting.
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
				}
				if (et_password.getText().length() == 0) {
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.dialog_title_invalid_password)
							.setMessage(
									R.string.dialog_message_invalid_password)
							.setNeutralButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).show();
					return;
				}
				login();

				break;

			case R.id.tv_forgot:
				
				Fragment fragForgot = new FragmentLoginForgotPassword();
				mCallback.showFullFragment(fragForgot, FragmentLoginForgotPassword.class
						.getSimpleName());
				
				break;
			case R.id.tv_register:
				Fragment fragSetPwd = new FragmentLoginSetPassword();
				// Reuses this fragment's arguments so strTargetId also reaches the registration
				// screen.
				fragSetPwd.setArguments(getArguments());
				mCallback.showFullFragment(fragSetPwd, FragmentLoginSetPassword.class
						.getSimpleName());

				break;

			default:
				break;
			}
		}
	};

	private void login() {
		// Final so the callback can store the same number that was sent, under the "phone" key.
		final String phone = et_phone.getText().toString();
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject json, AjaxStatus status) {
				Log.e(TAG, "callback: " + url);
				if (json != null) {
					try {
						int errorCode = json.getInt("error_code");
						if (errorCode == 0) {
							// save the login data

							JSONArray array = json.getJSONArray("data");
							JSONObject openFireData = array.getJSONObject(0)
									.getJSONObject("openfireData");

							// Uses the same preference keys as the reset flow, plus "phone".
							getActivity()
									.getSharedPreferences(
											"pref_name",
											Context.MODE_PRIVATE)
									.edit()
									.putString("phone", phone)
									.putString("reg_raw_data", json.toString())
									.putString(
											"openfire_host",
											openFireData
													.getString("serverDomain"))
									.putString("openfire_user",
											openFireData.getString("username"))
									.putString(
											"openfire_password",
											openFireData.getString("password"))
									.putString(
											"api_token",
											array.getJSONObject(0).getString(
													"api_token")).commit();

							mCallback.uploadContacts();

							Intent intent = new Intent(getActivity(),
									MihuaerMainActivity.class);
							// The extra is set only when an invite target was passed in.
							if (strFromInvite != null) {
								intent.putExtra("inviteTargetId", strFromInvite);
							}
							getActivity().startActivity(intent);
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
		String url = MihuaerConfig.APIHost + "User/mobileLogin";
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile_no", phone);
		// Only the host-computed hash of the typed password is posted.
		params.put("passwd_md5",
				mCallback.getPasswordHash(et_password.getText().toString()));

		cb.params(params).url(url).method(AQuery.METHOD_POST)
				.type(JSONObject.class);
		aq.ajax(cb);
	}

}
