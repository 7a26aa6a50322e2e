/*
 * Process-wide startup: caps the image library's bitmap pixel limit at 1024*1024 (1,048,576) and
 * starts the FIR SDK only when DEBUG is true.
 */
package com.renrono.mihuaer;

import android.app.Application;

import com.androidquery.callback.BitmapAjaxCallback;

import im.fir.sdk.FIR;

public class ApplicationMain extends Application {
	private static final String TAG = ApplicationMain.class.getSimpleName();
	@Override
	public void onCreate() {
		super.onCreate();
		BitmapAjaxCallback.setPixelLimit(1024*1024);
		if (BuildConfig.DEBUG) {
			FIR.init(this);  
		}
	}
}
