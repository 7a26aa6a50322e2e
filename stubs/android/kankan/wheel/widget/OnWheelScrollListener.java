// Stand-in for the android-wheel library's OnWheelScrollListener (not served by any registry),
// written from its callers (ProvinceActivity).
package kankan.wheel.widget;

/**
 * Told when the user starts and stops moving a wheel, by dragging it or tapping a neighbour item.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
