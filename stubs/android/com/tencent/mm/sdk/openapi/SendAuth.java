// Stand-in for the WeChat SDK's SendAuth (not served by any registry): a sign-in request and
// WeChat's answer carrying an authorization code.
package com.tencent.mm.sdk.openapi;

public final class SendAuth {

	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {
		public String code;
		public String state;
	}

	private SendAuth() {
	}
}
