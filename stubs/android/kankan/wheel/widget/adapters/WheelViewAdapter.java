// Stand-in for the android-wheel library's WheelViewAdapter (not served by any registry),
// written from its callers (ProvinceActivity).
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the items a WheelView shows.
 */
public interface WheelViewAdapter {
	int getItemsCount();

	/**
	 * Returns the view of item index, reusing convertView when it is not null.
	 */
	View getItem(int index, View convertView, ViewGroup parent);
}
