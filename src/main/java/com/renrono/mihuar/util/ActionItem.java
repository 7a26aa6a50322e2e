package com.renrono.mihuar.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One action of a PopupComment: a title and an icon.
 */
public class ActionItem {
	public Drawable mDrawable;
	public CharSequence mTitle;

	public ActionItem(Context context, String title, int drawableId) {
		this.mTitle = title;
		this.mDrawable = context.getDrawable(drawableId);
	}
}
