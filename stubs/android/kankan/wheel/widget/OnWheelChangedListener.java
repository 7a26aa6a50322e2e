// Stand-in for the android-wheel library's OnWheelChangedListener (not served by any registry),
// written from its callers (ProvinceActivity).
package kankan.wheel.widget;

/**
 * Told when the current item of a wheel changes.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
