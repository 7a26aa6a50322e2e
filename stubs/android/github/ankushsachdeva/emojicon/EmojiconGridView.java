// Stand-in for the emojicon library's EmojiconGridView (github.ankushsachdeva.emojicon, not served
// by any registry): a grid of emoji drawn as text; a tap on a cell reports that Emojicon.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconGridView extends GridView implements AdapterView.OnItemClickListener {

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	private final Emojicon[] emojicons;
	private OnEmojiconClickedListener clickedListener;

	public EmojiconGridView(Context context, Emojicon[] emojicons) {
		super(context);
		this.emojicons = emojicons;
		setNumColumns(7);
		setStretchMode(STRETCH_COLUMN_WIDTH);
		setGravity(Gravity.CENTER);
		setAdapter(new EmojiAdapter());
		setOnItemClickListener(this);
	}

	public void setOnEmojiconClickedListener(OnEmojiconClickedListener listener) {
		clickedListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (clickedListener != null) {
			clickedListener.onEmojiconClicked(emojicons[position]);
		}
	}

	private class EmojiAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return emojicons.length;
		}

		@Override
		public Emojicon getItem(int position) {
			return emojicons[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView cell = (TextView) convertView;
			if (cell == null) {
				cell = new TextView(getContext());
				cell.setGravity(Gravity.CENTER);
				cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
				int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
						getResources().getDisplayMetrics());
				cell.setPadding(0, pad, 0, pad);
			}
			cell.setText(emojicons[position].getEmoji());
			return cell;
		}
	}
}
