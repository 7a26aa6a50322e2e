/*
 * A LinearLayout whose setParams adds a global layout listener to the given root view; the
 * listener's callback is empty, so layout passes trigger nothing.
 */
package com.renrono.activityboard;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

public class SoftKeyboard extends LinearLayout {

	public SoftKeyboard(Context context) {
		super(context);
	}

	public void setParams(View rootview, InputMethodManager imm) {

		rootview.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

					}
				});
	}
}
