/*
 * Builds and drives a chat input bar: it inflates the bar layout and a full-screen
 * background-picker popup, wires click and text listeners, and reports user actions to an
 * InputBarOnclickListener. The constructor must be followed by initView before any tap or
 * EnableMoreOption call, because initView resolves every view, creates both popups and attaches
 * the listeners. Typing swaps the more button for the send button; send passes the text with
 * EVENT_SEND and clears the field. The more panel opens the image selector or location screen for
 * a result, or the background grid, whose choice goes to onBGItemClicklistener and is stored under
 * "bg" in the "background" preferences.
 */
package com.renrono.chatroom.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrono.mihuaer.R;
import com.renrono.mihuaer.location.ShareLocationActivity;
import com.renrono.mihuar.util.ImageFactoryCenter;
import com.renrono.mihuar.util.MihuaerGPSService;
import com.renrono.multi_image_selector.MultiImageSelectorActivity;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.util.ArrayList;

public class MihuaInputBar implements android.view.View.OnClickListener,
		EmojiconGridView.OnEmojiconClickedListener, TextWatcher, PopupWindow.OnDismissListener {
	public interface InputBarOnclickListener {
		public void SendButtonOnclick(int eventtype, String message);

		public void itemonclick(int itemstyle);

		public void itemonclick(int itemstyle, String content);
	}

	public interface onBGItemClicklistener {
		public void notifyBackground(Bitmap bmp, int res);
	}

	private String Tag = "inputbar";
	public final static int EVENT_EXPRESSION = 0;
	public final static int EVENT_MORE = 1;
	/**
	 * REQUEST_IMAGE and REQUEST_MAP are request codes handed to startActivityForResult, while the
	 * EVENT_ values go to the listener, so REQUEST_MAP and EVENT_SEND sharing the value 3 do not
	 * meet in the same call.
	 */
	public final static int REQUEST_IMAGE = 2;// 图库
	public final static int REQUEST_MAP = 3;
	public static final int EVENT_SEND = 3;
	public final static int EVENT_OPTION_PICTURE = 4;
	public final static int EVENT_OPTION_LOCATION = 5;
	public final static int EVENT_OPTION_BACKGROUND = 6;
	private View view;
	private LayoutInflater inf;
	private InputBarOnclickListener InputBarOnclickListener;
	private onBGItemClicklistener BGItemClicklistener;
	private EmojiconEditText et_input;
	private TextView tv_send;

	private LinearLayout ll_more_layout;
	/**
	 * When false, a tap on the more button can only hide the extra panel, never show it.
	 */
	private boolean moreOption = true;
	private ImageView iv_more;
	private ImageView iv_expression;
	private ImageView iv_pic;
	private ImageView iv_map;
	private ImageView iv_bg;
	private MihuaerGPSService msGPS;
	private EmojiconsPopup popup;
	private View rootview;
	Context con;

	private PopupWindow popBackground;
	private View vBackground;
	private RelativeLayout rl_background_rootview;
	private View iv_back;
	private GridView gv_backgroundlist;
	private DisplayMetrics metrics;
	private ImageFactoryCenter imgfac;
	private int[] BackgroundArray;
	private int[] BackgroundArray_thumb;
	/**
	 * Set when the background popup is shown and cleared in onDismiss, so openBackground cannot
	 * show it twice.
	 */
	private boolean popBackgroundStatus = false;

	public MihuaInputBar(Context _con, View _rootview) {
		// One entry per grid cell: a nonzero drawable is a selectable background, a 0 marks a cell
		// with no image. Index 0 is the plain white choice; the trailing zeros render as empty
		// tiles.
		BackgroundArray = new int[] { 0, R.drawable.bg_demo_chat_01,
				R.drawable.bg_demo_chat_02, R.drawable.bg_demo_chat_03,
				R.drawable.bg_demo_chat_04, R.drawable.bg_demo_chat_05,
				R.drawable.bg_demo_chat_06, 0, 0 };

		// Must stay the same length and order as BackgroundArray, because the adapter reads the
		// decoded thumbnails by BackgroundArray position.
		BackgroundArray_thumb = new int[] { 0, R.drawable.bg_demo_chat_01_thumb,
				R.drawable.bg_demo_chat_02_thumb,
				R.drawable.bg_demo_chat_03_thumb,
				R.drawable.bg_demo_chat_04_thumb,
				R.drawable.bg_demo_chat_05_thumb,
				R.drawable.bg_demo_chat_06_thumb, 0, 0 };
		con = _con;
		inf = LayoutInflater.from(con);
		view = inf.inflate(R.layout.chat_room_privateroom_more_item, null);
		vBackground = inf.inflate(R.layout.background_activity_default, null);
		WindowManager mWindowManager = (WindowManager) con
				.getSystemService(Context.WINDOW_SERVICE);
		metrics = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(metrics);
		// The decode limit is a third of the screen in each dimension, matching the cell size set
		// in the adapter; a 1080x1920 screen gives 360x640.
		showlog(metrics.widthPixels + "h:" + metrics.heightPixels);
		imgfac = new ImageFactoryCenter();
		imgfac.setMaxSize(metrics.widthPixels / 3, metrics.heightPixels / 3);
		rootview = _rootview;
	}

	public View initView() {
		ll_more_layout = (LinearLayout) view
				.findViewById(R.id.ll_chat_room_privateroom_more_item_more_layout);
		iv_more = (ImageView) view
				.findViewById(R.id.iv_chat_room_privateroom_more_item_inputbar_more);
		iv_expression = (ImageView) view
				.findViewById(R.id.iv_chat_room_privateroom_more_item_inputbar_expression);
		iv_pic = (ImageView) view
				.findViewById(R.id.iv_chat_room_privateroom_more_item_pic);
		iv_map = (ImageView) view
				.findViewById(R.id.iv_chat_room_privateroom_more_item_map);
		iv_bg = (ImageView) view
				.findViewById(R.id.iv_chat_room_privateroom_more_item_bg);
		et_input = (EmojiconEditText) view
				.findViewById(R.id.et_chat_room_privateroom_more_item_input_chat);
		tv_send = (TextView) view
				.findViewById(R.id.tv_chat_room_privateroom_more_item_inputbar_send);

		gv_backgroundlist = (GridView) vBackground
				.findViewById(R.id.gv_background_activity_default_list);
		// All thumbnails are decoded here, once, before the grid is shown.
		gv_backgroundlist.setAdapter(new backgroundAdapter(getBitmaps()));
		rl_background_rootview = (RelativeLayout) vBackground
				.findViewById(R.id.rl_background_activity_default_rootview);
		rl_background_rootview.getLayoutParams().width = metrics.widthPixels;
		rl_background_rootview.getLayoutParams().height = metrics.heightPixels;
		iv_back = vBackground.findViewById(R.id.iv_back);
		// The popup covers the whole screen, the same size given to its root layout just above.
		popBackground = new PopupWindow(vBackground, metrics.widthPixels,
				metrics.heightPixels);
		// Lets onDismiss clear popBackgroundStatus however the popup closes.
		popBackground.setOnDismissListener(this);
		iv_expression.setOnClickListener(this);
		tv_send.setOnClickListener(this);
		iv_back.setOnClickListener(this);

		iv_pic.setOnClickListener(this);
		iv_map.setOnClickListener(this);
		iv_more.setOnClickListener(this);
		iv_bg.setOnClickListener(this);
		et_input.addTextChangedListener(this);
		setemojiView();
		return view;
	}

	/**
	 * Builds one entry per thumbnail index, adding null for 0 entries, so list position i always
	 * matches grid position i.
	 */
	private ArrayList<Bitmap> getBitmaps() {
		ArrayList<Bitmap> bgs = new ArrayList<>();
		for (int index = 0; index < BackgroundArray_thumb.length; index++) {
			if (BackgroundArray_thumb[index] != 0) {
				Bitmap img = imgfac.getScaleBitmapFromResource(con,
						BackgroundArray_thumb[index]);
				bgs.add(img);
			} else {
				bgs.add(null);
			}
		}
		return bgs;
	}

	public View getView() {
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v == iv_expression) {// 表情
			popupEmoji();
		} else if (v == iv_more) {// more
			// The panel opens only if more options are enabled and it is currently hidden; any
			// other tap hides it.
			if (moreOption && ll_more_layout.getVisibility() == View.GONE) {
				ll_more_layout.setVisibility(View.VISIBLE);
			} else {
				ll_more_layout.setVisibility(View.GONE);
			}
			// The listener is told EVENT_MORE whether the panel opened or closed. This branch and
			// the send, background and map branches call the listener with no null check, so
			// setInputBarOnclickListener must be called first.
			this.InputBarOnclickListener.itemonclick(EVENT_MORE);

		} else if (v == tv_send) {
			// Empty input sends nothing. Clearing the text afterwards fires onTextChanged with
			// length 0, which swaps the more button back in.
			if (et_input.getText().length() != 0) {
				InputBarOnclickListener.SendButtonOnclick(
						MihuaInputBar.EVENT_SEND, et_input.getText()
								.toString());
				et_input.setText("");
			}
		} else if (v == iv_pic) {

			ll_more_layout.setVisibility(View.GONE);
			openGallery();
		} else if (v == iv_bg) {
			this.InputBarOnclickListener.itemonclick(EVENT_OPTION_BACKGROUND);
			openBackground();
		} else if (v == iv_map) {
			this.InputBarOnclickListener.itemonclick(EVENT_OPTION_LOCATION);

			openMap();

		} else if (v == iv_back) {
			if (popBackground.isShowing()) {
				popBackground.dismiss();
			}
		}

	}

	/**
	 * A new GPS service is made on each call. The location screen opens only when its provider
	 * check passes; otherwise its alert dialog is shown. con must be an Activity for the cast.
	 */
	private void openMap() {
		msGPS = new MihuaerGPSService(con);
		Boolean b = msGPS.checkGPSAndNetworkProvider();
		if (b) {
			showlog("ok");
			Intent i = new Intent(con, ShareLocationActivity.class);
			Activity ac = (Activity) con;
			ll_more_layout.setVisibility(View.GONE);
			ac.startActivityForResult(i,
					this.REQUEST_MAP);
		} else {
			showlog("not ok");
			msGPS.showAlertDialog();
		}
	}

	private void openBackground() {
		if (!popBackgroundStatus) {
			ll_more_layout.setVisibility(View.GONE);
			// Shown at the top of the root view passed to the constructor; the flag set next
			// blocks a second show until dismiss.
			popBackground.showAtLocation(rootview,
					Gravity.TOP, 0, 0);
			popBackgroundStatus = true;
		}
	}

	private void showlog(String message) {
		Log.d(Tag, message);
	}

	private void openGallery() {

		// Mode 0 is passed as select_count_mode with the camera option on; the result comes back
		// to the hosting Activity with REQUEST_IMAGE.
		final int selectedMode = 0;
		showlog("selectedMode:" + selectedMode);
		final boolean showCamera = true;
		Intent intent = new Intent(con, MultiImageSelectorActivity.class);
		// whether show camera
		intent.putExtra("show_camera",
				showCamera);
		// select mode
		intent.putExtra("select_count_mode",
				selectedMode);

		((Activity) con).startActivityForResult(intent,
				REQUEST_IMAGE);
	}

	private void setemojiView() {
		// The emoji popup is anchored to the same root view and sizes itself from the soft
		// keyboard.
		popup = new EmojiconsPopup(rootview, con);

		// Will automatically set size according to the soft keyboard size
		popup.setSizeForSoftKeyboard();

		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});

		// If the text keyboard closes, also dismiss the emoji popup
		popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

			@Override
			public void onKeyboardOpen(int keyBoardHeight) {

			}

			@Override
			public void onKeyboardClose() {
				if (popup.isShowing())
					popup.dismiss();
			}
		});

		popup.setOnEmojiconClickedListener(this);
		popup.setOnEmojiconClickedListener(this);
		popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

			@Override
			public void onEmojiconBackspaceClicked(View v) {
				// Sends a synthetic DEL key-down to the input, so the emoji backspace deletes the
				// way the keyboard's delete key would.
				KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0,
						0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
				et_input.dispatchKeyEvent(event);
			}
		});
	}

	/**
	 * Toggles the emoji popup. With the keyboard closed, it focuses the input, queues the popup to
	 * show when the keyboard appears, then asks for the soft keyboard.
	 */
	private void popupEmoji() {
		if (!popup.isShowing()) {

			// If keyboard is visible, simply show the emoji popup
			if (popup.isKeyBoardOpen()) {
				popup.showAtBottom();
			}

			// else, open the text keyboard first and immediately after that
			// show the emoji popup
			else {
				et_input.setFocusableInTouchMode(true);
				et_input.requestFocus();
				popup.showAtBottomPending();
				InputMethodManager imm = (InputMethodManager) con
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(et_input, InputMethodManager.SHOW_IMPLICIT);
			}
		}

		// If popup is showing, simply dismiss it to show the underlying text
		// keyboard
		else {
			popup.dismiss();
		}
	}

	public void setInputBarOnclickListener(
			InputBarOnclickListener _InputBarOnclickListener) {
		this.InputBarOnclickListener = _InputBarOnclickListener;
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		if (et_input == null || emojicon == null) {
			return;
		}

		// A negative selection start means the field has no cursor, so the emoji is appended;
		// otherwise it replaces the selected range. min and max handle a reversed selection: start
		// 5 and end 2 replace characters 2 to 5.
		int start = et_input.getSelectionStart();
		int end = et_input.getSelectionEnd();
		if (start < 0) {
			et_input.append(emojicon.getEmoji());
		} else {
			et_input.getText().replace(Math.min(start, end),
					Math.max(start, end), emojicon.getEmoji(), 0,
					emojicon.getEmoji().length());
		}

	}

	/**
	 * Disabling also hides the panel at once; ll_more_layout exists only after initView.
	 */
	public void EnableMoreOption(boolean b) {
		moreOption = b;
		ll_more_layout.setVisibility(View.GONE);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The buttons swap only on a change of state: text becoming empty brings back the more
		// button, text becoming non-empty brings in send.
		if (s.length() == 0) {
			if (tv_send.getVisibility() == View.VISIBLE) {
				ToggleButton(iv_more, tv_send);

			}

		} else {
			if (tv_send.getVisibility() == View.GONE) {
				ToggleButton(tv_send, iv_more);
			}
		}
	}

	private void ToggleButton(View openview, View closeview) {

		openview.setVisibility(View.VISIBLE);
		closeview.setVisibility(View.GONE);
	}

	/**
	 * The grid has one cell per BackgroundArray entry, nine in all, and getItem returns the
	 * drawable ID at that position.
	 */
	private class backgroundAdapter extends BaseAdapter {
		public backgroundAdapter(ArrayList<Bitmap> bitmaps) {
			backgrounds = bitmaps;
		}

		ArrayList<Bitmap> backgrounds;

		@Override
		public int getCount() {
			return BackgroundArray.length;
		}

		@Override
		public Integer getItem(int position) {
			return BackgroundArray[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View parentview, ViewGroup parent) {
			// Cells of type 0 and type 1 inflate the same layout sized to a third of the screen;
			// the two types keep a recycled cell from the wrong branch being reused.
			int itype = getItemViewType(pos);
			viewholder vh;
			if (parentview == null) {
				vh = new viewholder();
				if (itype != 0) {
					parentview = inf.inflate(R.layout.background_activity_item,
							null);
					vh.iv_backgroundView = (ImageView) parentview
							.findViewById(R.id.iv_background_activity_item_img);
					vh.iv_backgroundView.getLayoutParams().height = metrics.heightPixels / 3;
					vh.iv_backgroundView.getLayoutParams().width = metrics.widthPixels / 3;
				} else {
					parentview = inf.inflate(R.layout.background_activity_item,
							null);
					vh.iv_backgroundView = (ImageView) parentview
							.findViewById(R.id.iv_background_activity_item_img);
					vh.iv_backgroundView.getLayoutParams().height = metrics.heightPixels / 3;
					vh.iv_backgroundView.getLayoutParams().width = metrics.widthPixels / 3;
				}

				parentview.setTag(vh);
			} else {
				vh = (viewholder) parentview.getTag();
			}
			if (itype != 0) {
				// The full-size drawable ID is paired with the thumbnail bitmap. A tap only acts
				// when a background listener is set: it notifies, saves the ID under "bg" and
				// closes the popup.
				final int res = BackgroundArray[pos];
				final Bitmap img = backgrounds.get(pos);
				vh.iv_backgroundView.setImageBitmap(img);
				vh.iv_backgroundView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (BGItemClicklistener != null) {
							BGItemClicklistener.notifyBackground(img, res);
							SharedPreferences settings = con
									.getSharedPreferences("background",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("bg", res);
							editor.commit();
							popBackground.dismiss();
						}

					}
				});

			} else {
				// Position 0 is the white "no background" choice, which reports a null bitmap and
				// 0 and saves 0. Other zero cells only get the default item color and no click
				// handler.
				if (pos == 0) {
					vh.iv_backgroundView
							.setImageResource(com.renrono.mihuaer.R.color.white);
					vh.iv_backgroundView.setPadding(1, 1, 1, 1);
					vh.iv_backgroundView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (BGItemClicklistener != null) {
								BGItemClicklistener.notifyBackground(null, 0);
								SharedPreferences settings = con
										.getSharedPreferences("background",
												Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = settings.edit();
								editor.putInt("bg", 0);
								editor.commit();
								popBackground.dismiss();
							}

						}
					});
				} else {
					vh.iv_backgroundView
							.setBackgroundResource(R.color.background_default_item);
				}

			}

			return parentview;
		}

		@Override
		public int getItemViewType(int position) {

			// Type 0 for cells with no drawable, 1 for selectable backgrounds; getViewTypeCount
			// must stay 2 to match.
			return BackgroundArray[position] == 0 ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		class viewholder {

			ImageView iv_backgroundView;
		}
	}

	public void setBackgroundItemClickListener(
			onBGItemClicklistener BGItemClicklistener) {
		this.BGItemClicklistener = BGItemClicklistener;
	}

	@Override
	public void onDismiss() {
		// Runs on every dismissal, whether from the back button or after a choice, so the next
		// background tap can show the popup again.
		popBackgroundStatus = false;
	}

	/**
	 * Returns the popup made in initView, or null before it.
	 */
	public PopupWindow getbackgroundPopWindows() {
		return popBackground;
	}
}
