// Stand-in for the emojicon library's EmojiconTextView (github.ankushsachdeva.emojicon, not
// served by any registry): emoji are plain Unicode text here, so a TextView shows them as they are.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {

	public EmojiconTextView(Context context) {
		super(context);
	}

	public EmojiconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
