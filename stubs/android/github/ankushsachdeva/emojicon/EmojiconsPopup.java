// Stand-in for the emojicon library's EmojiconsPopup (github.ankushsachdeva.emojicon, not served
// by any registry): a PopupWindow at the bottom of the root view, in the place of the soft
// keyboard, holding a grid of common emoji (Unicode text) and a backspace key. It watches the
// root view's layout to tell whether the soft keyboard is open and how tall it is.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconsPopup extends PopupWindow {

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	public interface OnSoftKeyboardOpenCloseListener {
		void onKeyboardOpen(int keyBoardHeight);

		void onKeyboardClose();
	}

	/** Shown when no keyboard height is known yet (dp). */
	private static final int DEFAULT_HEIGHT_DP = 250;
	/** A visible-frame loss above this (dp) is taken for an open soft keyboard. */
	private static final int KEYBOARD_MIN_DP = 100;
	/** How long showAtBottomPending waits for the soft keyboard before showing anyway (ms). */
	private static final long PENDING_WAIT_MS = 500;

	private static final int[] EMOJI_CODE_POINTS = { 0x1F600, 0x1F601, 0x1F602, 0x1F603,
			0x1F604, 0x1F605, 0x1F606, 0x1F609, 0x1F60A, 0x1F60B, 0x1F60D, 0x1F618, 0x1F61C,
			0x1F61D, 0x1F60E, 0x1F60F, 0x1F612, 0x1F614, 0x1F61E, 0x1F622, 0x1F62D, 0x1F620,
			0x1F621, 0x1F631, 0x1F633, 0x1F634, 0x1F637, 0x1F44D, 0x1F44E, 0x1F44C, 0x1F44F,
			0x1F64F, 0x1F4AA, 0x270C, 0x2764, 0x1F494, 0x1F339, 0x1F382, 0x1F381, 0x2600,
			0x1F319, 0x2B50, 0x1F37A, 0x2615, 0x1F3B5, 0x1F3AC };

	private final View rootView;
	private final Context mContext;
	private final EmojiconGridView gridView;
	private OnEmojiconBackspaceClickedListener backspaceListener;
	private OnSoftKeyboardOpenCloseListener keyboardListener;
	private boolean isOpened = false;
	private boolean pendingOpen = false;
	private int keyBoardHeight = 0;

	public EmojiconsPopup(View rootView, Context mContext) {
		super(mContext);
		this.rootView = rootView;
		this.mContext = mContext;

		Emojicon[] emojicons = new Emojicon[EMOJI_CODE_POINTS.length];
		for (int i = 0; i < EMOJI_CODE_POINTS.length; i++) {
			emojicons[i] = new Emojicon(new String(Character.toChars(EMOJI_CODE_POINTS[i])));
		}
		gridView = new EmojiconGridView(mContext, emojicons);

		TextView backspace = new TextView(mContext);
		backspace.setText("\u232B");
		backspace.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		backspace.setTextColor(0xFF333333);
		backspace.setGravity(Gravity.CENTER);
		backspace.setContentDescription("删除");
		int pad = dp(8);
		backspace.setPadding(pad * 2, pad, pad * 2, pad);
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (backspaceListener != null) {
					backspaceListener.onEmojiconBackspaceClicked(v);
				}
			}
		});

		LinearLayout content = new LinearLayout(mContext);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(0xFFF5F5F5);
		content.addView(gridView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout.LayoutParams lpBack = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpBack.gravity = Gravity.END;
		content.addView(backspace, lpBack);

		setContentView(content);
		setBackgroundDrawable(new ColorDrawable(0xFFF5F5F5));
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(dp(DEFAULT_HEIGHT_DP));
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				mContext.getResources().getDisplayMetrics());
	}

	public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
		gridView.setOnEmojiconClickedListener(listener);
	}

	public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
		backspaceListener = listener;
	}

	public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
		keyboardListener = listener;
	}

	public Boolean isKeyBoardOpen() {
		return isOpened;
	}

	/**
	 * Watches the root view: when the visible part of the window shrinks by more than a keyboard's
	 * worth, the keyboard is open and the popup takes its height; the listener hears each opening
	 * and closing.
	 */
	public void setSizeForSoftKeyboard() {
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						rootView.getWindowVisibleDisplayFrame(r);
						int screenHeight = rootView.getRootView().getHeight();
						int heightDifference = screenHeight - r.bottom;
						if (heightDifference > dp(KEYBOARD_MIN_DP)) {
							keyBoardHeight = heightDifference;
							setHeight(keyBoardHeight);
							if (isShowing()) {
								update(LayoutParams.MATCH_PARENT, keyBoardHeight);
							}
							if (!isOpened && keyboardListener != null) {
								keyboardListener.onKeyboardOpen(keyBoardHeight);
							}
							isOpened = true;
							if (pendingOpen) {
								pendingOpen = false;
								showAtBottom();
							}
						} else {
							boolean wasOpened = isOpened;
							isOpened = false;
							if (wasOpened && keyboardListener != null) {
								keyboardListener.onKeyboardClose();
							}
						}
					}
				});
	}

	public void showAtBottom() {
		if (!isShowing()) {
			showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * Shows the popup once the soft keyboard has opened; with no keyboard opening within a short
	 * wait (a hardware keyboard, or none at all), it is shown at the bottom anyway.
	 */
	public void showAtBottomPending() {
		if (isKeyBoardOpen()) {
			showAtBottom();
			return;
		}
		pendingOpen = true;
		rootView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pendingOpen) {
					pendingOpen = false;
					showAtBottom();
				}
			}
		}, PENDING_WAIT_MS);
	}

	@Override
	public void dismiss() {
		pendingOpen = false;
		super.dismiss();
	}
}
