package com.renrono.activityboard;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A SwipeRefreshLayout that also loads more: when its ListView is at its last row and the user
 * drags upward, it enters the loading state and calls OnLoadListener.onLoad once; the next load
 * can only start after setLoading(false).
 */
public class RefreshLayout extends SwipeRefreshLayout {

	public interface OnLoadListener {
		void onLoad();
	}

	private OnLoadListener mOnLoadListener;
	private boolean isLoading = false;
	private final int mTouchSlop;
	private float mDownY;
	private ListView mListView;

	public RefreshLayout(Context context) {
		this(context, null);
	}

	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnLoadListener(OnLoadListener loadListener) {
		mOnLoadListener = loadListener;
	}

	public boolean isLoad() {
		return isLoading;
	}

	public void setLoading(boolean loading) {
		isLoading = loading;
	}

	@Override
	public void setColorScheme(int... colorResIds) {
		setColorSchemeResources(colorResIds);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (mDownY - event.getY() > mTouchSlop && canLoad()) {
				setLoading(true);
				mOnLoadListener.onLoad();
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	private boolean canLoad() {
		return !isLoading && mOnLoadListener != null && isBottom();
	}

	/**
	 * True when the list's last row is shown and its bottom edge is inside the list.
	 */
	private boolean isBottom() {
		if (mListView == null) {
			mListView = findListView(this);
		}
		if (mListView == null || mListView.getAdapter() == null) {
			return false;
		}
		int count = mListView.getAdapter().getCount();
		if (count == 0 || mListView.getLastVisiblePosition() != count - 1) {
			return false;
		}
		View last = mListView.getChildAt(mListView.getChildCount() - 1);
		return last != null && last.getBottom() <= mListView.getHeight() - mListView.getPaddingBottom();
	}

	private static ListView findListView(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ListView) {
				return (ListView) child;
			}
			if (child instanceof ViewGroup) {
				ListView found = findListView((ViewGroup) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

}
