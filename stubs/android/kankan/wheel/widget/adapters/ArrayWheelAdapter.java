// Stand-in for the android-wheel library's ArrayWheelAdapter (not served by any registry),
// written from its callers (ProvinceActivity).
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * A wheel adapter over an array; each item shows String.valueOf of its element.
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		T item = items[index];
		return item == null ? "" : String.valueOf(item);
	}
}
