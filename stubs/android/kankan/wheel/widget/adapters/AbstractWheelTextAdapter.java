// Stand-in for the android-wheel library's AbstractWheelTextAdapter (not served by any registry),
// written from its callers (ProvinceActivity and its ProvinceAdapter subclass).
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A wheel adapter whose items show the text of getItemText. With an item layout the text goes into
 * the TextView whose id is the item text resource (or the layout itself when it is a TextView);
 * without one a plain centred TextView is made for each item.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	/** No layout or id given. */
	public static final int NO_RESOURCE = 0;

	protected Context context;
	protected LayoutInflater inflater;
	protected int itemResourceId;
	protected int itemTextResourceId;

	private int textSize = 18;

	protected AbstractWheelTextAdapter(Context context) {
		this(context, NO_RESOURCE, NO_RESOURCE);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
	}

	/** Text size in sp of the TextViews this adapter makes itself. */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		if (convertView == null) {
			if (itemResourceId == NO_RESOURCE) {
				TextView text = new TextView(context);
				configureTextView(text);
				convertView = text;
			} else {
				convertView = inflater.inflate(itemResourceId, parent, false);
			}
		}
		TextView textView = getTextView(convertView);
		if (textView != null) {
			CharSequence text = getItemText(index);
			textView.setText(text == null ? "" : text);
		}
		return convertView;
	}

	/** Styles a TextView made by this adapter. */
	protected void configureTextView(TextView view) {
		view.setTextColor(Color.parseColor("#FF333333"));
		view.setGravity(Gravity.CENTER);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
		view.setPadding(pad, pad, pad, pad);
	}

	private TextView getTextView(View view) {
		if (itemTextResourceId == NO_RESOURCE) {
			return view instanceof TextView ? (TextView) view : null;
		}
		View found = view.findViewById(itemTextResourceId);
		return found instanceof TextView ? (TextView) found : null;
	}
}
