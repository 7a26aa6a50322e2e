// Stand-in for the WeChat SDK's IWXAPI implementation (not served by any registry). There is no
// WeChat app here, so the stand-in plays it: sendReq keeps the request (getLastReq, for a test or
// a host to look at) and answers it on the main thread to the handler last given to handleIntent,
// as WeChat does by reopening the app's WXEntryActivity: a SendAuth.Req gets a SendAuth.Resp with
// a new code and openid, a SendMessageToWX.Req a SendMessageToWX.Resp. Requests before
// registerApp are refused.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class StandInWXAPI implements IWXAPI {

	private static BaseReq sLastReq;

	private final String mAppId;
	private boolean mRegistered;
	private IWXAPIEventHandler mHandler;

	StandInWXAPI(String appId) {
		mAppId = appId;
	}

	/** The last request any IWXAPI accepted, or null. */
	public static BaseReq getLastReq() {
		return sLastReq;
	}

	@Override
	public boolean registerApp(String appId) {
		mRegistered = appId != null && !appId.isEmpty() && appId.equals(mAppId);
		return mRegistered;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		if (!mRegistered || req == null) {
			return false;
		}
		sLastReq = req;
		final BaseResp resp;
		if (req instanceof SendAuth.Req) {
			SendAuth.Resp auth = new SendAuth.Resp();
			auth.code = randomHex();
			auth.state = ((SendAuth.Req) req).state;
			auth.openId = "o" + randomHex();
			resp = auth;
		}
		else if (req instanceof SendMessageToWX.Req) {
			resp = new SendMessageToWX.Resp();
		}
		else {
			return false;
		}
		resp.errCode = BaseResp.ErrCode.ERR_OK;
		resp.transaction = req.transaction;
		final IWXAPIEventHandler handler = mHandler;
		if (handler != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					handler.onResp(resp);
				}
			});
		}
		return true;
	}

	/**
	 * Remembers the handler that answers go to. The intent itself carries nothing from WeChat
	 * here, so nothing is handled at once and false is returned.
	 */
	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		mHandler = handler;
		return false;
	}

	private static String randomHex() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
