package com.renrono.chatroom.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renrono.mihuaer.R;

import java.util.HashSet;
import java.util.Set;

/**
 * A ListView whose rows slide sideways. Each row holds two views:
 * R.id.swipe_back, at the row's right end and as wide as the part to show (e.g. a wrap_content
 * layout with the delete button), and R.id.swipe_front over it (opaque, as wide as the row; e.g.
 * both are children of a FrameLayout, the front one last).
 * Dragging a front view to the left by more than half the back view's width opens the row: the
 * front stays moved left by the back view's width and the back view shows. One row is open at a
 * time; touching another row, tapping the open row's front, scrolling or a data change closes it.
 * Dragging a front farther than half the screen width (setDisplayMetrics; else half the row) and
 * farther than the back view's width dismisses the row: onDismiss gets its position.
 * A tap on a closed row's front calls onClickFrontView, a tap on the back view (outside its own
 * clickable children) calls onClickBackView.
 */
public class SwipeListView extends ListView {
	private static final int INVALID = -1;
	private static final int SWIPE_ACTION_REVEAL = 0;
	private static final long ANIMATION_TIME = 200;

	private SwipeListViewListener mListener;
	private int mScreenWidth;
	private final int mTouchSlop;

	private int mOpenedPosition = INVALID;

	private float mDownX;
	private float mDownY;
	private int mDownPosition = INVALID;
	private View mDownFront;
	private View mDownBack;
	private float mStartTranslation;
	private boolean mSwiping;
	private boolean mSwallowing;
	private boolean mCancelSent;

	private final Set<View> mAnimating = new HashSet<View>();

	private ListAdapter mObservedAdapter;
	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			listChanged();
		}

		@Override
		public void onInvalidated() {
			listChanged();
		}
	};

	private final OnClickListener mFrontClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = getPositionForView(v);
			if (position == INVALID_POSITION) {
				return;
			}
			if (position == mOpenedPosition) {
				closeOpenedItems();
				return;
			}
			if (mListener != null) {
				mListener.onClickFrontView(v, position);
			}
		}
	};

	private final OnClickListener mBackClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = getPositionForView(v);
			if (position != INVALID_POSITION && mListener != null) {
				mListener.onClickBackView(position);
			}
		}
	};

	public SwipeListView(Context context) {
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setRecyclerListener(new RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				// A row leaving the screen, or rebound after a data change, comes back closed.
				View front = view.findViewById(R.id.swipe_front);
				if (front == null) {
					return;
				}
				front.animate().cancel();
				boolean animating = mAnimating.remove(front);
				if (mSwiping && front == mDownFront) {
					mSwiping = false;
					mSwallowing = true;
				} else if (!animating && front.getTranslationX() != 0) {
					mOpenedPosition = INVALID;
				}
				front.setTranslationX(0);
			}
		});
	}

	public void setDisplayMetrics(DisplayMetrics metrics) {
		mScreenWidth = metrics.widthPixels;
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		mListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mObservedAdapter != null) {
			mObservedAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mObservedAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mDataObserver);
		}
		mOpenedPosition = INVALID;
		super.setAdapter(adapter);
	}

	/**
	 * Slides the open row's front view back over its back view.
	 */
	public void closeOpenedItems() {
		if (mOpenedPosition == INVALID) {
			return;
		}
		final int position = mOpenedPosition;
		mOpenedPosition = INVALID;
		if (mListener != null) {
			mListener.onStartClose(position, false);
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View front = row == null ? null : row.findViewById(R.id.swipe_front);
		if (front != null) {
			animateFront(front, 0, new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						mListener.onClosed(position, false);
					}
				}
			});
		} else if (mListener != null) {
			mListener.onClosed(position, false);
		}
	}

	private void listChanged() {
		// Positions may now name other items: the open row closes when the rows are rebound.
		mOpenedPosition = INVALID;
		if (mListener != null) {
			mListener.onListChanged();
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			View front = row.findViewById(R.id.swipe_front);
			View back = row.findViewById(R.id.swipe_back);
			if (front == null) {
				continue;
			}
			front.setOnClickListener(mFrontClick);
			if (back != null) {
				back.setOnClickListener(mBackClick);
			}
			if (mAnimating.contains(front) || (mSwiping && front == mDownFront)) {
				continue;
			}
			front.setTranslationX(first + i == mOpenedPosition && back != null ? -back.getWidth() : 0);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (handleSwipe(ev)) {
			if (!mCancelSent) {
				// Children and the list itself drop the press they started with this gesture.
				mCancelSent = true;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Returns true when the event belongs to a swipe (or a swallowed touch) and not to the list.
	 */
	private boolean handleSwipe(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mSwiping = false;
			mSwallowing = false;
			mCancelSent = false;
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
			mDownFront = null;
			mDownBack = null;
			if (mOpenedPosition != INVALID && mDownPosition != mOpenedPosition) {
				// A touch elsewhere only closes the open row.
				closeOpenedItems();
				mSwallowing = true;
				mCancelSent = true;
				return true;
			}
			if (mDownPosition != INVALID_POSITION && isEnabled()) {
				View row = getChildAt(mDownPosition - getFirstVisiblePosition());
				if (row != null) {
					mDownFront = row.findViewById(R.id.swipe_front);
					mDownBack = row.findViewById(R.id.swipe_back);
				}
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (mSwallowing) {
				return true;
			}
			if (mSwiping) {
				moveFront(ev.getX() - mDownX);
				return true;
			}
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			if (mDownFront != null && mDownBack != null && Math.abs(dx) > mTouchSlop
					&& Math.abs(dx) > Math.abs(dy) && !mAnimating.contains(mDownFront)) {
				boolean opened = mDownPosition == mOpenedPosition;
				// A closed row opens to the left only; an open row may go either way.
				if (dx < 0 || opened) {
					mSwiping = true;
					mStartTranslation = mDownFront.getTranslationX();
					ViewParent parent = getParent();
					if (parent != null) {
						parent.requestDisallowInterceptTouchEvent(true);
					}
					if (mListener != null) {
						if (opened) {
							mListener.onStartClose(mDownPosition, false);
						} else {
							mListener.onStartOpen(mDownPosition, SWIPE_ACTION_REVEAL, false);
						}
					}
					moveFront(dx);
					return true;
				}
			} else if (Math.abs(dy) > mTouchSlop && mOpenedPosition != INVALID) {
				closeOpenedItems();
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mSwallowing) {
				mSwallowing = false;
				return true;
			}
			if (mSwiping) {
				mSwiping = false;
				finishSwipe(ev.getActionMasked() == MotionEvent.ACTION_CANCEL);
				return true;
			}
			return false;
		default:
			return mSwiping || mSwallowing;
		}
	}

	private void moveFront(float dx) {
		float translation = mStartTranslation + dx;
		if (translation > 0) {
			translation = 0;
		}
		if (translation < -mDownFront.getWidth()) {
			translation = -mDownFront.getWidth();
		}
		mDownFront.setTranslationX(translation);
		if (mListener != null) {
			mListener.onMove(mDownPosition, translation);
		}
	}

	private void finishSwipe(boolean cancelled) {
		final int position = mDownPosition;
		final View front = mDownFront;
		float moved = -front.getTranslationX();
		int openWidth = mDownBack.getWidth();
		int half = mScreenWidth > 0 ? mScreenWidth / 2 : front.getWidth() / 2;
		boolean open;
		if (cancelled) {
			open = position == mOpenedPosition;
		} else if (moved > Math.max(openWidth, half)) {
			dismiss(position, front);
			return;
		} else {
			open = moved > openWidth / 2f;
		}
		if (open) {
			mOpenedPosition = position;
			animateFront(front, -openWidth, new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						mListener.onOpened(position, false);
					}
				}
			});
		} else {
			if (mOpenedPosition == position) {
				mOpenedPosition = INVALID;
			}
			animateFront(front, 0, new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						mListener.onClosed(position, false);
					}
				}
			});
		}
	}

	private void dismiss(final int position, final View front) {
		if (mOpenedPosition == position) {
			mOpenedPosition = INVALID;
		}
		animateFront(front, -front.getWidth(), new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onDismiss(new int[] { position });
				}
				// The row is rebound by the data change; without one it comes back.
				front.setTranslationX(0);
			}
		});
	}

	private void animateFront(final View front, float translation, final Runnable end) {
		mAnimating.add(front);
		front.animate().translationX(translation).setDuration(ANIMATION_TIME).withEndAction(new Runnable() {
			@Override
			public void run() {
				mAnimating.remove(front);
				end.run();
			}
		});
	}

}
