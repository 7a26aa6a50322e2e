// Stand-in for the Tencent QQ SDK's IUiListener (not served by any registry): the answer of a
// sign-in, profile or share call, as ActivityQQLogin, CreateActivity and
// UploadPopupWindowActivityBoard implement it.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
