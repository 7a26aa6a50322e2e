/*
 * Lists the pending friend requests for the signed-in user. onActivityCreated checks that the host
 * implements InterfaceMain, binds an adapter over mContactList to the list view, and fetches the
 * requests from User/getApplyFriendList. The response is rebuilt into FriendRequest objects and
 * the adapter is notified. In each row, the request button accepts through User/acceptFriend and
 * updates the row at once, tapping the avatar opens FragmentUserProfile, and a long press asks for
 * confirmation and then drops the row from the local list. Every listener finds its row's
 * FriendRequest through view tags that getView sets on each bind.
 */
package com.renrono.mihuaer.personal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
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
import com.renrono.mihuaer.personal.object.FriendRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRequest extends Fragment {
	private static final String TAG = FragmentRequest.class.getSimpleName();

	private InterfaceMain mCallback;
	private AQuery aq, aq_title;
	private View vTitleView;
	private ListViewAdapter mListViewAdapter;
	/**
	 * This backing list is shared by reference with mListViewAdapter. Any change to it must be
	 * followed by notifyDataSetChanged before the list shows it.
	 */
	private ArrayList<FriendRequest> mContactList = new ArrayList<FriendRequest>();

	@Override
	public void onResume() {
		super.onResume();

		// The title view is rebuilt with flag 0 and its back button rewired on every resume, since
		// the activity's action bar is shared between screens.
		vTitleView = Config.getTitleView(getActivity(),
				this.getClass().getSimpleName(), 0);
		getActivity().getActionBar().setCustomView(vTitleView);

		aq_title = new AQuery(vTitleView);
		aq_title.id(R.id.iv_back).clicked(ocl);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_request, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		aq = new AQuery(view);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActivity().getActionBar().setCustomView(vTitleView);

		try {
			mCallback = (InterfaceMain) getActivity();
		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new RuntimeException(
					"Hosting Activity must implement InterfaceMain");
		}

		// Resource id 0 is passed because getView inflates its own row layout. The long-press
		// listener is attached to the AdapterView that aq returns.
		mListViewAdapter = new ListViewAdapter(getActivity(), 0, mContactList);
		((AdapterView<?>) aq.id(R.id.lv_contact).adapter(mListViewAdapter).getView()).setOnItemLongClickListener(oilcl);
		getFriendRequest();
	}

	/**
	 * Sends target_id and action 1. The response is only logged; error_code is read but nothing
	 * depends on it. request_ocl updates the row before this reply arrives.
	 */
	private void acceptRequest(FriendRequest contact) {
		String url = MihuaerConfig.APIHost + "User/acceptFriend";
		Map<String, Object> params = new HashMap<String, Object>();
		SharedPreferences pref = getActivity().getSharedPreferences(
				"pref_name", Context.MODE_PRIVATE);
		String api_token = pref.getString("api_token", "");
		params.put("api_token", api_token);
		params.put("target_id", contact.mId);
		params.put("action", 1);
		Log.e(TAG, "params: " + params.keySet());
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject data, AjaxStatus status) {
				Log.e(TAG, "url: " + url);

				if (data != null) {
					try {
						Log.e(TAG, "data: " + data.toString(5));
						data.getInt("error_code");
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
	 * Uses the same token source as the other calls. Only error_code 0 replaces the list, so any
	 * other code or a null response leaves the list as it was.
	 */
	private void getFriendRequest() {
		String url = MihuaerConfig.APIHost + "User/getApplyFriendList";
		Map<String, Object> params = new HashMap<String, Object>();

		SharedPreferences pref = getActivity().getSharedPreferences(
				"pref_name", Context.MODE_PRIVATE);
		String api_token = pref.getString("api_token", "");

		params.put("api_token", api_token);
		Log.e(TAG, "params: " + params.keySet());
		aq.ajax(url, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject data,
							AjaxStatus status) {
						Log.e(TAG, "url: " + url);

						if (data != null) {
							try {
								Log.e(TAG, "data: " + data.toString(5));
								int error_code = data.getInt("error_code");
								if (error_code == 0) {
									parseFriendRequest(data);
								} else {
									return;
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
	 * The list is cleared first, so a repeated load does not duplicate rows. If an element fails
	 * to parse, the exception leaves a partial list and skips the notify. tv_no_data is only shown
	 * here, never hidden.
	 */
	private void parseFriendRequest(JSONObject data) throws JSONException {
		mContactList.clear();
		JSONArray dataArray = data.getJSONArray("data");

		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject objRequest = dataArray.getJSONObject(i);
			mContactList.add(new FriendRequest(objRequest));
		}
		if (mContactList.size() == 0) {
			aq.id(R.id.tv_no_data).visible();
		}

		mListViewAdapter.notifyDataSetChanged();
	}

	private OnClickListener ocl = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				getActivity().onBackPressed();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Only rows in state REQUEST_RECEIVED react. After accepting, the state becomes
	 * REQUEST_FRIEND, so getView redraws the button as added, and a second tap does nothing
	 * because the state no longer matches.
	 */
	private OnClickListener request_ocl = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.e(TAG, "request_ocl");
			FriendRequest contact = (FriendRequest) v.getTag();
			if (contact.mRelationship == Config.REQUEST_RECEIVED) {
				acceptRequest(contact);
				contact.mRelationship = Config.REQUEST_FRIEND;
				mListViewAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * The row position is captured as final for the dialog callback, and removal only changes the
	 * local list. Returning true consumes the long press.
	 */
	private OnItemLongClickListener oilcl = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_title_delete_friend_request)
					.setMessage(R.string.dialog_message_delete_friend_request)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mContactList.remove(position);
									mListViewAdapter.notifyDataSetChanged();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			return true;
		}
	};

	/**
	 * Opens the tapped user's profile, passing that contact's id and gender read from the avatar's
	 * tag.
	 */
	private OnClickListener list_ocl = new OnClickListener() {
		@Override
		public void onClick(View v) {
			FriendRequest contact = (FriendRequest) v.getTag();
			Fragment fProfile = new FragmentUserProfile();
			Bundle data = new Bundle();
			data.putString("user_id", contact.mId);
			data.putInt("gender", contact.mGender);
			fProfile.setArguments(data);
			mCallback.showFullFragment(fProfile,
					FragmentUserProfile.class.getSimpleName());
		}
	};

	/**
	 * The adapter keeps its own AQuery built on the context, separate from the fragment's aq. It
	 * is re-pointed at each row through recycle.
	 */
	private class ListViewAdapter extends ArrayAdapter<FriendRequest> {
		private LayoutInflater inflater;
		private AQuery aq;

		public ListViewAdapter(Context context, int resourceId, List<FriendRequest> objects) {
			super(context, resourceId, objects);
			inflater = LayoutInflater.from(context);
			aq = new AQuery(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			// Child views are looked up and the shared listeners attached only when a row is first
			// inflated. Recycled rows reuse the ViewHolder stored in the view's tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_personal_request,
						parent, false);

				holder = new ViewHolder();
				holder.iv_avatar = (ImageView) convertView
						.findViewById(R.id.iv_avatar);
				holder.iv_avatar.setOnClickListener(list_ocl);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_status = (TextView) convertView
						.findViewById(R.id.tv_status);
				holder.ll_gender = (LinearLayout) convertView
						.findViewById(R.id.ll_gender);
				holder.iv_gender = (ImageView) convertView
						.findViewById(R.id.iv_gender);
				holder.tv_age = (TextView) convertView.findViewById(R.id.tv_age);
				holder.tv_request = (TextView) convertView
						.findViewById(R.id.tv_request);
				holder.tv_request.setOnClickListener(request_ocl);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// recycle points the adapter's AQuery at this row, so the image calls below target
			// this row's views.
			aq.recycle(convertView);

			FriendRequest contact = getItem(position);

			// Decodes URL escapes as UTF-8; for example "Wang%20Wei" becomes "Wang Wei".
			try {
				holder.tv_name.setText(URLDecoder.decode(contact.mName,
						"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			try {
				holder.tv_status.setText(URLDecoder.decode(contact.mStatus,
						"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			holder.tv_age.setText(Integer.toString(contact.mAge));

			// Any gender value other than GENDER_FEMALE gets the male icon and color.
			if (contact.mGender == Config.GENDER_FEMALE) {
				holder.iv_gender
						.setImageResource(R.drawable.ic_person_friendlist_famale_v2);
				holder.ll_gender.setBackgroundColor(getActivity()
						.getResources().getColor(R.color.gender_tag_bg_female));
			} else {
				holder.iv_gender
						.setImageResource(R.drawable.ic_person_friendlist_male_v2);
				holder.ll_gender.setBackgroundColor(getActivity()
						.getResources().getColor(R.color.gender_tag_bg_male));
			}

			// Checks AQuery's memory cache for this url at width 100 first. On a miss it loads
			// with memory cache on, file cache off and a placeholder, and the callback stores the
			// Config.getCircleBitmap result under the url.
			Bitmap cacheBitmap = aq.getCachedImage(contact.mAvatarUrl, 100);
			if (cacheBitmap != null) {
				aq.id(holder.iv_avatar).image(cacheBitmap);
			} else {
				aq.id(holder.iv_avatar).image(contact.mAvatarUrl, true, false,
						100, R.drawable.btn_singup_head, new BitmapAjaxCallback() {
							@Override
							protected void callback(String url, ImageView iv,
									Bitmap bitmap, AjaxStatus status) {
								if (bitmap != null) {
									Bitmap bmp = Config.getCircleBitmap(bitmap);
									memPut(url, bmp);
									iv.setImageBitmap(bmp);
								}
							}
						});
			}
			// REQUEST_NONE and REQUEST_RECEIVED show the orange add button. REQUEST_SENT and
			// REQUEST_FRIEND show grey added text with no background. Other values keep whatever
			// the recycled button last showed.
			switch (contact.mRelationship) {
			case Config.REQUEST_NONE:
			case Config.REQUEST_RECEIVED:
				holder.tv_request
						.setText(R.string.personal_request_add_as_friend);
				holder.tv_request.setTextColor(Color.parseColor("#FFB400"));
				holder.tv_request
						.setBackgroundResource(R.drawable.btn_person_lookme_apply);
				break;
			case Config.REQUEST_SENT:
			case Config.REQUEST_FRIEND:
				holder.tv_request.setText(R.string.personal_request_added);
				holder.tv_request.setTextColor(Color.parseColor("#B3B3B3"));
				holder.tv_request.setBackground(null);
				break;
			default:
				break;
			}
			// The tags are set on every bind, not only at inflation, so the shared listeners
			// always read the contact at this row's current position.
			holder.tv_request.setTag(contact);
			holder.iv_avatar.setTag(contact);

			return convertView;
		}

	}

	/**
	 * Caches a row's child views once per inflated row. It is stored as that row view's tag.
	 */
	private static class ViewHolder {
		public ImageView iv_avatar;
		public LinearLayout ll_gender;
		public ImageView iv_gender;
		public TextView tv_name;
		public TextView tv_status;
		public TextView tv_age;
		public TextView tv_request;
	}
}
