// Stand-in for the emojicon library's Emojicon class (github.ankushsachdeva.emojicon, not served
// by any registry): one emoji, held as its Unicode text.
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {
	private final String emoji;

	public Emojicon(String emoji) {
		this.emoji = emoji;
	}

	/**
	 * The emoji as text, ready to be inserted into an EditText.
	 */
	public String getEmoji() {
		return emoji;
	}
}
