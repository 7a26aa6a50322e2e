// Stand-in for the WeChat SDK's WXAPIFactory (not served by any registry): hands out the
// stand-in IWXAPI, StandInWXAPI.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandInWXAPI(appId);
	}
}
