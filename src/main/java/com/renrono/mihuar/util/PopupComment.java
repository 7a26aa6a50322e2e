package com.renrono.mihuar.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup of actions in a row, each an icon and a title, shown to the left of its anchor and
 * centred on it. A tap on an action closes the popup and tells the listener which one, by its
 * index in addAction order.
 */
public class PopupComment extends PopupWindow {

	public interface OnItemOnClickListener {
		void onItemClick(ActionItem item, int position);
	}

	private final Context mContext;
	private final LinearLayout mContent;
	private final ArrayList<ActionItem> mActions = new ArrayList<ActionItem>();
	private OnItemOnClickListener mItemOnClickListener;

	public PopupComment(Context context, int width, int height) {
		super(context);
		mContext = context;
		setWidth(width);
		setHeight(height);
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0xEE333333));

		mContent = new LinearLayout(context);
		mContent.setOrientation(LinearLayout.HORIZONTAL);
		mContent.setGravity(Gravity.CENTER_VERTICAL);
		setContentView(mContent);
	}

	public void addAction(ActionItem action) {
		final int position = mActions.size();
		mActions.add(action);

		TextView item = new TextView(mContext);
		item.setText(action.mTitle);
		item.setTextColor(0xFFFFFFFF);
		item.setGravity(Gravity.CENTER);
		if (action.mDrawable != null) {
			item.setCompoundDrawablesWithIntrinsicBounds(action.mDrawable, null, null, null);
			item.setCompoundDrawablePadding(Util.dip2px(mContext, 4));
		}
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mItemOnClickListener != null) {
					mItemOnClickListener.onItemClick(mActions.get(position), position);
				}
			}
		});
		mContent.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
	}

	public void setItemOnClickListener(OnItemOnClickListener onItemOnClickListener) {
		mItemOnClickListener = onItemOnClickListener;
	}

	/**
	 * Shows the popup left of the anchor, vertically centred on it.
	 */
	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int x = location[0] - getWidth();
		int y = location[1] + (anchor.getHeight() - getHeight()) / 2;
		showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}
}
