package com.renrono.mihuaer.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.renrono.mihuaer.R;
import com.renrono.mihuaer.login.ActivityLogin;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat entry screen. With the boolean extra "authorize" it asks WeChat for sign-in; the answer
 * comes back through IWXAPI.handleIntent to onResp. A successful sign-in stores
 * "wechat_authorized" and "wechat_profile" in "pref_name". Started for a result (request 41 from
 * CreateActivity, UploadPopupWindowActivityBoard, FragmentAuthorizeMain) it answers with a result;
 * started plainly (FragmentLogin, which finishes ActivityLogin) it goes back to ActivityLogin,
 * with "wechat_register" and the invite id ("strTargetId") it was given after a successful sign-in.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = WXEntryActivity.class.getSimpleName();

	private static final String APP_ID = "YOUR_WECHAT_APP_ID";

	private IWXAPI api;
	private String invite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		api.registerApp(APP_ID);
		boolean handled = api.handleIntent(getIntent(), this);

		if (getIntent().getBooleanExtra("authorize", false)) {
			invite = getIntent().getStringExtra("strTargetId");
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = UUID.randomUUID().toString();
			req.transaction = String.valueOf(System.currentTimeMillis());
			if (!api.sendReq(req)) {
				Log.e(TAG, "sendReq refused");
				done(false, null);
			}
		}
		else if (!handled) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.e(TAG, "onResp errCode: " + resp.errCode);
		if (!(resp instanceof SendAuth.Resp)) {
			finish();
			return;
		}
		if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
			done(false, null);
			return;
		}
		SendAuth.Resp auth = (SendAuth.Resp) resp;
		JSONObject profile = new JSONObject();
		try {
			profile.put("openid", auth.openId);
			profile.put("code", auth.code);
			profile.put("state", auth.state);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getSharedPreferences("pref_name", MODE_PRIVATE)
				.edit()
				.putBoolean("wechat_authorized", true)
				.putString("wechat_profile", profile.toString()).commit();
		done(true, profile.toString());
	}

	/**
	 * A caller waiting for a result gets RESULT_OK with extra "response", or RESULT_CANCELED.
	 * Otherwise the login screen is opened again, on to registration after a sign-in.
	 */
	private void done(boolean ok, String response) {
		if (getCallingActivity() != null) {
			Intent in = new Intent();
			if (ok) {
				in.putExtra("response", response);
			}
			setResult(ok ? RESULT_OK : RESULT_CANCELED, in);
		}
		else {
			Intent in = new Intent(this, ActivityLogin.class);
			if (ok) {
				in.putExtra("wechat_register", true);
				in.putExtra("strTargetId", invite);
			}
			startActivity(in);
		}
		finish();
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
	}
}
