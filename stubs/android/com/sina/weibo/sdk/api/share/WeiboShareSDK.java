// Stand-in for the Sina Weibo SDK's WeiboShareSDK (not served by any registry). There is no
// Weibo app here: registerApp accepts any app key that is not empty, and handleWeiboResponse
// reads a share answer from the intent that brings it back (int extra EXTRA_ERR_CODE, string
// extras EXTRA_ERR_MSG and EXTRA_TRANSACTION), as the Weibo app would send it.
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {

	public static final String EXTRA_ERR_CODE = "weibo_resp_errcode";
	public static final String EXTRA_ERR_MSG = "weibo_resp_errmsg";
	public static final String EXTRA_TRANSACTION = "weibo_resp_transaction";

	public static IWeiboShareAPI createWeiboAPI(Context context, final String appKey) {
		return new IWeiboShareAPI() {

			private boolean mRegistered;

			@Override
			public boolean registerApp() {
				mRegistered = appKey != null && !appKey.isEmpty();
				return mRegistered;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (!mRegistered || intent == null || handler == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
					return false;
				}
				BaseResponse response = new BaseResponse();
				response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
				response.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
				response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
				handler.onResponse(response);
				return true;
			}
		};
	}
}
