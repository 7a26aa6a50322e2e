// Stand-in for the android-wheel library's WheelView (not served by any registry), written from
// its callers (ProvinceActivity, ProvinceCityData): a vertical picker that shows the adapter's
// items around the current one.
package kankan.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * Shows visibleItems rows with the current item in the middle, on a shaded band. Dragging up or
 * down moves the current item by one for each row height dragged; tapping a row above or below the
 * middle makes it current. Changing listeners hear every change of the current item, scrolling
 * listeners hear the start and end of each drag or tap.
 */
public class WheelView extends ViewGroup {

	/**
	 * Stands in for the library's wheel by holding one child view per visible row, rebuilt around
	 * the current item whenever the adapter, the row count or the current item changes; onMeasure
	 * gives every row the same height and onLayout stacks the rows by slot. Touches move the
	 * current item in whole rows, with no animation and no fling. The library's wheel scrolls
	 * smoothly and keeps flinging after a quick release.
	 */
	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	private static final int DEFAULT_ITEM_HEIGHT_DP = 40;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;

	/** The item view in each row, or null for a row past either end of the list. */
	private View[] rows = new View[0];
	private int itemHeight;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final int touchSlop;
	private float downY;
	private float lastY;
	private float dragRemainder;
	private boolean dragging;

	private final Paint bandPaint = new Paint();
	private final Paint linePaint = new Paint();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		bandPaint.setColor(0x22000000);
		linePaint.setColor(0xFF999999);
		linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
		setWillNotDraw(false);
	}

	public void setVisibleItems(int count) {
		visibleItems = Math.max(1, count);
		rebuildRows();
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		int count = getItemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		rebuildRows();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Makes index (clamped to the list) the current item. Does nothing without an adapter or
	 * items; the changing listeners are told only when the item really changes.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		// An index past either end is clamped to the first or last item here. The library's wheel,
		// when it is not cyclic, ignores such an index and leaves the current item as it was.
		index = Math.max(0, Math.min(count - 1, index));
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		rebuildRows();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, currentItem);
		}
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private void rebuildRows() {
		View[] old = rows;
		View[] fresh = new View[visibleItems];
		removeAllViewsInLayout();
		int count = getItemsCount();
		int half = visibleItems / 2;
		for (int slot = 0; slot < visibleItems; slot++) {
			int index = currentItem - half + slot;
			if (viewAdapter == null || index < 0 || index >= count) {
				continue;
			}
			View cached = slot < old.length ? old[slot] : null;
			View item = viewAdapter.getItem(index, cached, this);
			if (item == null) {
				continue;
			}
			if (item.getParent() instanceof ViewGroup && item.getParent() != this) {
				((ViewGroup) item.getParent()).removeView(item);
			}
			item.setAlpha(slot == half ? 1f : 0.5f);
			LayoutParams lp = item.getLayoutParams();
			if (lp == null) {
				lp = generateDefaultLayoutParams();
			}
			addViewInLayout(item, -1, lp, true);
			fresh[slot] = item;
		}
		rows = fresh;
		requestLayout();
		invalidate();
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int padH = getPaddingLeft() + getPaddingRight();
		int padV = getPaddingTop() + getPaddingBottom();
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED
				? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(Math.max(0, widthSize - padH), MeasureSpec.AT_MOST);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		int widest = 0;
		int tallest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, unspecified);
			widest = Math.max(widest, child.getMeasuredWidth());
			tallest = Math.max(tallest, child.getMeasuredHeight());
		}
		if (tallest == 0) {
			tallest = (int) (DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
		}

		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			height = tallest * visibleItems + padV;
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}
		itemHeight = Math.max(1, (height - padV) / visibleItems);

		int width;
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			width = widest + padH;
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, widthSize);
			}
		}

		int exactWidth = MeasureSpec.makeMeasureSpec(Math.max(0, width - padH), MeasureSpec.EXACTLY);
		int exactHeight = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(exactWidth, exactHeight);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		for (int slot = 0; slot < rows.length; slot++) {
			View item = rows[slot];
			if (item == null) {
				continue;
			}
			int top = getPaddingTop() + slot * itemHeight;
			item.layout(left, top, left + item.getMeasuredWidth(), top + item.getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int top = getPaddingTop() + (visibleItems / 2) * itemHeight;
		int bottom = top + itemHeight;
		canvas.drawRect(0, top, getWidth(), bottom, bandPaint);
		canvas.drawLine(0, top, getWidth(), top, linePaint);
		canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			lastY = downY;
			return false;
		case MotionEvent.ACTION_MOVE:
			return Math.abs(event.getY() - downY) > touchSlop;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			lastY = downY;
			dragRemainder = 0;
			dragging = false;
			// A wheel inside a scrolling parent keeps its vertical drags.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
				dragging = true;
				dragRemainder = 0;
				lastY = event.getY();
				notifyScrollingStarted();
			}
			if (dragging) {
				dragRemainder += event.getY() - lastY;
				lastY = event.getY();
				// Each full row height dragged moves the current item by exactly one, and the rest
				// carries over to the next move. Letting go stops the wheel at once, where the
				// library's wheel would go on with a fling.
				int steps = (int) (dragRemainder / itemHeight);
				if (steps != 0) {
					dragRemainder -= steps * itemHeight;
					// Dragging down brings the earlier items into the middle.
					setCurrentItem(currentItem - steps);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				notifyScrollingFinished();
			} else {
				int slot = (int) ((event.getY() - getPaddingTop()) / itemHeight);
				int offset = slot - visibleItems / 2;
				int target = currentItem + offset;
				if (offset != 0 && slot >= 0 && slot < visibleItems && target >= 0
						&& target < getItemsCount()) {
					notifyScrollingStarted();
					setCurrentItem(target);
					notifyScrollingFinished();
				}
				performClick();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				notifyScrollingFinished();
			}
			return true;
		default:
			return true;
		}
	}

	private void notifyScrollingStarted() {
		for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
			listener.onScrollingStarted(this);
		}
	}

	private void notifyScrollingFinished() {
		for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
			listener.onScrollingFinished(this);
		}
	}
}
