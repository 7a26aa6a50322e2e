/*
 * Lists people the user may know, fetched from the server's User/getFamiliarList endpoint, and
 * opens a user profile when a row's avatar is tapped. onViewCreated creates aq. onActivityCreated
 * then takes the host as InterfaceMain, attaches ListViewAdapter over mContactList and starts the
 * request, so the request relies on the view already existing. The response is parsed into Friend
 * objects that replace the contents of mContactList, the list the adapter shares, and
 * notifyDataSetChanged redraws the rows. Avatars load through AQuery and are cropped to circles by
 * Config.getCircleBitmap.
 */
package com.renrono.mihuaer.personal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.login.InterfaceMain;
import com.renrono.mihuaer.personal.object.Friend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentConnection extends Fragment {

	private static final String TAG = FragmentConnection.class.getSimpleName();
	private AQuery aq;
	private AQuery aq_title;
	private InterfaceMain mCallback;
	private ArrayList<Friend> mContactList = new ArrayList<Friend>();

	private ListViewAdapter mListViewAdapter;

	private View vTitleView;
	private View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back: {
				getActivity().onBackPressed();
				break;
			}
			default:
				break;
			}

		}
	};
	/**
	 * Every row's avatar shares this listener. The Friend comes from the view tag that getView
	 * sets on each binding, so a recycled row opens the profile of the item it currently shows.
	 * The user id and gender reach FragmentUserProfile under the Config keys.
	 */
	private View.OnClickListener list_ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_avatar: {
				Friend item = (Friend) v.getTag();

				Fragment newFragment = new FragmentUserProfile();
				Bundle bundle = new Bundle();
				bundle.putString(Config.KEY_USER_ID, item.mId);
				bundle.putInt(Config.KEY_GENDER, item.mGender);
				newFragment.setArguments(bundle);
				mCallback.showFullFragment(newFragment, FragmentUserProfile.class.getSimpleName());

				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		vTitleView = Config.getTitleView(getActivity(), getClass().getSimpleName(), 0);
		getActivity().getActionBar().setCustomView(vTitleView);
		aq_title = new AQuery(vTitleView);
		aq_title.id(R.id.iv_back).clicked(ocl);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_connection, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		aq = new AQuery(view);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			mCallback = (InterfaceMain) getActivity();

		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new RuntimeException("Hosting Activity must implement InterfaceMain");
		}
		// Resource 0 is never inflated, because getView inflates its own row layout.
		mListViewAdapter = new ListViewAdapter(getActivity(), 0, mContactList);
		aq.id(R.id.lv_contact).adapter(mListViewAdapter);
		getPeopleYouMayKnow();
	}

	/**
	 * Posts the stored API token, which is empty when none is saved, to User/getFamiliarList. Only
	 * an error_code of 0 reaches the parser. A null response, another code or a JSON error leaves
	 * the current list and its empty-state label as they were.
	 */
	private void getPeopleYouMayKnow() {
		String url = MihuaerConfig.APIHost + "User/getFamiliarList";
		Map<String, Object> params = new HashMap<String, Object>();
		SharedPreferences pref = getActivity().getSharedPreferences(Config.PREF_NAME, Context.MODE_PRIVATE);
		String token = pref.getString(Config.KEY_API_TOKEN, "");
		params.put(Config.KEY_API_TOKEN, token);
		// Only the parameter names are logged, never the token itself
		Log.e(TAG, "params: " + params.keySet().toString());
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject data, AjaxStatus status) {
				Log.e(TAG, "url: " + url);
				if (data != null) {
					try {
						// toString(5) pretty-prints the JSON with a five-space indent.
						Log.e(TAG, "data: " + data.toString(5));
						int code = data.getInt("error_code");
						if (code == 0) {
							parsePeopleYouMayKnow(data);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Log.e(TAG, "null response");
				}
			}

		});
	}

	/**
	 * Clears first so that each load replaces the list instead of appending to it. If an element
	 * fails to parse, the exception reaches the caller's catch after the earlier items were added,
	 * and notifyDataSetChanged is skipped.
	 */
	private void parsePeopleYouMayKnow(JSONObject data) throws JSONException {

		mContactList.clear();
		JSONArray dataAry = data.getJSONArray("data");
		for (int i = 0; i < dataAry.length(); i++) {
			JSONObject obj = dataAry.getJSONObject(i);
			Friend item = new Friend(obj);
			mContactList.add(item);
		}
		if (mContactList.size() == 0) {
			aq.id(R.id.tv_no_data).visible();
		} else {
			// invisible, unlike gone, keeps the label's space in the layout.
			aq.id(R.id.tv_no_data).invisible();
		}
		mListViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Loads images through its own AQuery bound to the context, which is separate from the
	 * fragment's aq.
	 */
	private class ListViewAdapter extends ArrayAdapter<Friend> {
		private LayoutInflater inflater;
		private AQuery aq;

		public ListViewAdapter(Context context, int resource, List<Friend> objects) {
			super(context, resource, objects);
			inflater = LayoutInflater.from(context);
			aq = new AQuery(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Holder pattern: the lookups and the avatar listener are set once per inflated row,
			// and reused rows take the holder from the view's tag.
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.item_personal_friend, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
				viewHolder.iv_avatar.setOnClickListener(list_ocl);
				viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
				viewHolder.ll_gender = (LinearLayout) convertView.findViewById(R.id.ll_gender);
				viewHolder.iv_gender = (ImageView) convertView.findViewById(R.id.iv_gender);
				viewHolder.tv_age = (TextView) convertView.findViewById(R.id.tv_age);
				viewHolder.tv_online_status = (TextView) convertView.findViewById(R.id.tv_online_status);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Points this AQuery at the current row before it is used on that row's views.
			aq.recycle(convertView);
			final Friend item = this.getItem(position);
			viewHolder.tv_name.setText(item.mName);
			viewHolder.tv_status.setText(item.mStatus);
			viewHolder.tv_age.setText(Integer.toString(item.mAge));
			// Only GENDER_FEMALE picks the female icon and color; any other value is shown as
			// male.
			if (item.mGender == Config.GENDER_FEMALE) {
				viewHolder.iv_gender.setImageResource(R.drawable.ic_person_friendlist_famale_v2);
				viewHolder.ll_gender.setBackgroundColor(
						getActivity().getResources().getColor(R.color.gender_tag_bg_female));
			} else {
				viewHolder.iv_gender.setImageResource(R.drawable.ic_person_friendlist_male_v2);
				viewHolder.ll_gender.setBackgroundColor(
						getActivity().getResources().getColor(R.color.gender_tag_bg_male));
			}
			if (item.mOnlineStatus) {
				viewHolder.tv_online_status.setText(R.string.personal_online);
			} else {
				viewHolder.tv_online_status.setText(R.string.personal_offline);
			}
			viewHolder.tv_online_status.setSelected(item.mOnlineStatus);
			// The memory cache is checked first at target width 100. On a miss the image loads
			// with memory caching on, file caching off and btn_singup_head as the fallback. The
			// callback stores the circular bitmap under the URL with memPut, so a later cache hit
			// is already circular and is shown as it is.
			Bitmap bmp = aq.getCachedImage(item.mAvatarUrl, 100);
			if (bmp != null) {
				this.aq.id(viewHolder.iv_avatar).image(bmp);
			} else {
				this.aq.id(viewHolder.iv_avatar).image(item.mAvatarUrl, true, false, 100,
						R.drawable.btn_singup_head, new BitmapAjaxCallback() {
							@Override
							protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
								if (bm != null) {
									Bitmap bmp = Config.getCircleBitmap(bm);
									memPut(url, bmp);
									iv.setImageBitmap(bmp);
								}
							}
						});
			}
			// Set on every binding so that the avatar click finds this row's current item.
			viewHolder.iv_avatar.setTag(item);
			return convertView;
		}
	}

	/**
	 * Holds a row's child views so that getView skips findViewById when a row is reused.
	 */
	private static class ViewHolder {
		public TextView tv_age;
		public ImageView iv_gender;
		public TextView tv_name;
		public ImageView iv_avatar;
		public TextView tv_status;
		public TextView tv_online_status;
		public LinearLayout ll_gender;
	}

}
