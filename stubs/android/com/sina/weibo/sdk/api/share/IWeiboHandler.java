// Stand-in for the Sina Weibo SDK's IWeiboHandler (not served by any registry): the share
// answer callback ActivityWBLogin implements.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	interface Response {
		void onResponse(BaseResponse response);
	}
}
