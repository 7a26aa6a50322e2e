// Stand-in for the Sina Weibo SDK's BaseResponse (not served by any registry): the answer of a
// share to the Weibo app, with its code (WBConstants.ErrorCode).
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

	public int errCode;
	public String errMsg;
	public String transaction;

	@Override
	public String toString() {
		return "BaseResponse{errCode=" + errCode + ", errMsg=" + errMsg + ", transaction=" + transaction + "}";
	}
}
