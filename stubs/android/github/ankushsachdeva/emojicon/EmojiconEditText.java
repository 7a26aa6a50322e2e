// Stand-in for the emojicon library's EmojiconEditText (github.ankushsachdeva.emojicon, not
// served by any registry): emoji are plain Unicode text here, so an EditText edits them as they are.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

	public EmojiconEditText(Context context) {
		super(context);
	}

	public EmojiconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
