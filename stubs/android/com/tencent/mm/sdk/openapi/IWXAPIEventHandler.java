// Stand-in for the WeChat SDK's IWXAPIEventHandler (not served by any registry): what
// IWXAPI.handleIntent delivers WeChat's requests and answers to (WXEntryActivity).
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
