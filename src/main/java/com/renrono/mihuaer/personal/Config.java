/*
 * Shared constants and static helpers for the personal screens. The KEY_ strings name entries in
 * the private SharedPreferences file PREF_NAME, and some also serve as Bundle or Intent extra
 * keys. The int groups hold relationship states, genders and activity request codes.
 * getCircleBitmap crops an image to a centered circle, getRegionName looks a region id up in the
 * region JSON stored under KEY_REGION_LIST, and getTitleView builds the custom action bar title
 * that the fragments install in onResume.
 */
package com.renrono.mihuaer.personal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrono.mihuaer.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {
	public static final String PREF_NAME = "pref_name";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_API_TOKEN = "api_token";
	public static final String KEY_IS_LOGGED_IN = "is_logged_in";
	public static final String KEY_THEATER_LIST = "theater_list";
	public static final String KEY_REGION_LIST = "region_list";
	public static final String KEY_MOVIE_LIST = "movie_list";
	public static final String KEY_SOUND_ENABLED = "sound_enabled";
	public static final String KEY_VIBRATE_ENABLED = "vibrate_enabled";

	public static final String KEY_PHONE = "phone";
	public static final String KEY_MY_PROFILE_JSON = "my_profile_json";
	public static final String KEY_WEIBO_USER_TOKEN = "weibo_token";
	public static final String KEY_OPENFIRE_USER = "openfire_user";
	public static final String KEY_OPENFIRE_PASSWORD = "openfire_password";
	public static final String KEY_OPENFIRE_HOST = "openfire_host";
	public static final String KEY_GENDER = "gender";
	public static final String KEY_AVATAR_URL = "avatar_url";

	public static final String KEY_WECHAT_AUTHORIZED = "wechat_authorized";
	public static final String KEY_QQ_AUTHORIZED = "qq_authorized";
	public static final String KEY_WEIBO_AUTHORIZED = "weibo_authorized";

	public static final String KEY_WECHAT_PROFILE = "wechat_profile";
	public static final String KEY_QQ_PROFILE = "qq_profile";
	public static final String KEY_WEIBO_PROFILE = "weibo_profile";

	public static final String KEY_REG_RAW_DATA = "reg_raw_data";
	public static final String KEY_REG_NAME = "reg_name";
	public static final String KEY_REG_AGE = "reg_age";
	public static final String KEY_REG_GENDER = "reg_gender";

	public static final String KEY_AUTHORIZE = "authorize";

	/**
	 * The REQUEST_, WATCHER_ and FRIEND_ relationship groups each run from 0 to 3.
	 */
	public static final int REQUEST_NONE = 0;
	public static final int REQUEST_SENT = 1;
	public static final int REQUEST_RECEIVED = 2;
	public static final int REQUEST_FRIEND = 3;

	public static final int WATCHER_NONE = 0;
	public static final int WATCHER_REQUEST_SENT = 1;
	public static final int WATCHER_REQUEST_RECEIVED = 2;
	public static final int WATCHER_FRIEND = 3;

	public static final int FRIEND_UNKNOWN = 0;
	public static final int FRIEND_PENDING = 1;
	public static final int FRIEND_WAITING = 2;
	public static final int FRIEND_FRIEND = 3;

	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;

	public static final int CHINA_PHONE_LENGTH = 11;
	public static final int AVATAR_WIDTH = 400;

	public static final boolean DEBUG = true;

	public static final int REQUEST_CAMERA = 1;
	public static final int REQUEST_GALLERY = 2;

	/**
	 * Request codes that FragmentAuthorizeMain passes to startActivityForResult and matches again
	 * in its onActivityResult.
	 */
	public static final int REQUEST_AUTH_WECHAT = 41;
	public static final int REQUEST_AUTH_QQ = 42;
	public static final int REQUEST_AUTH_WEIBO = 43;

	/**
	 * Returns a new square ARGB_8888 bitmap whose side is the input's shorter edge, holding the
	 * input's centered square clipped to a circle; the input bitmap is only drawn from.
	 */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		Rect source;
		Rect destination;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Determine the width and height of the source image.
		Bitmap newBitmap;
		// Crop the centered square: for a 400x300 input w > h, so the result is 300x300 and the
		// source rect is (50, 0, 350, 300); a square input takes the else branch with an offset of
		// 0.
		if (w > h) {
			newBitmap = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
			source = new Rect((w - h) / 2, 0, (w + h) / 2, h);
			destination = new Rect(0, 0, h, h);
		} else {
			newBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
			source = new Rect(0, (h - w) / 2, w, (w + h) / 2);
			destination = new Rect(0, 0, w, w);
		}

		Canvas canvas = new Canvas(newBitmap);
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Clear canvas
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xFF575757);
		// Draw a circle with charcoal fill
		if (w > h) {
			canvas.drawCircle(newBitmap.getWidth() / 2, newBitmap.getHeight() / 2, h / 2, paint);
		} else {
			canvas.drawCircle(newBitmap.getWidth() / 2, newBitmap.getHeight() / 2, w / 2, paint);
		}
		// SRC_IN keeps the bitmap's pixels only where the circle was painted, so the corners stay
		// transparent; the circle adds its coverage but not its color.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Draw the bitmap on the circle
		canvas.drawBitmap(bitmap, source, destination, paint);
		return newBitmap;

	}

	/**
	 * Expects stored JSON shaped as data -> [ {province, regions -> [ {region_name, region_id} ]}
	 * ] and returns "province region" for the first matching id, e.g. id 7 named R under province
	 * P gives "P R". It returns "" when nothing matches, and also when nothing is stored, because
	 * parsing the "" default throws JSONException.
	 */
	public static String getRegionName(Context context, int regionId) {
		SharedPreferences pref;
		String distrcts;
		try {
			pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			distrcts = pref.getString(Config.KEY_REGION_LIST, "");

			JSONObject response = new JSONObject(distrcts);

			JSONArray dataArray = response.getJSONArray("data");
			// Province names are gathered first so a match in the inner loop can be prefixed with
			// the name at the same index i.
			String[] provinceNames = new String[dataArray.length()];
			for (int i = 0; i < dataArray.length(); i++) {
				provinceNames[i] = dataArray.getJSONObject(i).getString("province");
			}
			for (int i = 0; i < dataArray.length(); i++) {
				JSONArray citiesArray = dataArray.getJSONObject(i).getJSONArray("regions");
				String[] cityNames = new String[citiesArray.length()];

				for (int j = 0; j < citiesArray.length(); j++) {
					cityNames[j] = citiesArray.getJSONObject(j).getString("region_name");
					if (regionId == citiesArray.getJSONObject(j).getInt("region_id")) {
						return provinceNames[i] + " " + cityNames[j];
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Inflates a fresh title bar and takes its text from personal_fragment_name at the index where
	 * personal_fragment_title equals classname; the two arrays are read as parallel, and with no
	 * match the layout's own text stays. A nonzero index hides the back layout; both fragments
	 * here pass 0, which keeps it.
	 */
	public static View getTitleView(FragmentActivity mainActivity, String classname, int index) {
		View view = mainActivity.getLayoutInflater().inflate(R.layout.title_personal_fragment, null);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title_text);
		String[] titleAry = mainActivity.getResources().getStringArray(R.array.personal_fragment_title);
		String[] NameAry = mainActivity.getResources().getStringArray(R.array.personal_fragment_name);
		for (int i = 0; i < titleAry.length; i++) {
			String title = titleAry[i];
			if (title.compareTo(classname) == 0) {
				String name = NameAry[i];
				tv_title.setText(name);
			}
		}
		if (index != 0) {
			View vline = view.findViewById(R.id.vline_personal);
			LinearLayout ll_back_layout = (LinearLayout) view.findViewById(R.id.ll_title_personal_back_layout);
			ll_back_layout.setVisibility(View.GONE);
		}
		return view;
	}

}
