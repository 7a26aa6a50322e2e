/*
 * Loads, from the server's User/getSeenList endpoint, the users who appear in the current user's
 * seen list and shows them in a list. Each row shows a name, a status, an age, a gender tag, a
 * round avatar and a marker that depends on that user's relationship state. The request is sent
 * with the stored api_token. The parsed Viewer objects refill mContactList, which is the same list
 * the adapter holds, so a notify redraws the rows. Tapping a row's request marker posts
 * User/applyFriend and turns that row to pending. Tapping an avatar opens that user's profile. The
 * code depends on this order: onViewCreated binds aq, then onActivityCreated attaches the adapter,
 * and only then starts the load.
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
import android.view.View.OnClickListener;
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
import com.renrono.mihuaer.MihuaerMainFragment;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.login.InterfaceMain;
import com.renrono.mihuaer.personal.object.Viewer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentViewer extends Fragment {
	private final static String TAG = FragmentViewer.class.getSimpleName();

	private InterfaceMain mCallback;

	/**
	 * Owned by this fragment and shared by reference with the adapter, so it is refilled in place
	 * rather than replaced, which keeps the adapter pointing at the live rows.
	 */
	private ArrayList<Viewer> mContactList = new ArrayList<Viewer>();
	private ListViewAdapter mListViewAdapter;
	/**
	 * Bound to the title view that onResume builds, so it is rebuilt each time the fragment
	 * resumes.
	 */
	private AQuery aq_title;
	/**
	 * Bound to the fragment's root view in onViewCreated; the list adapter, both server requests
	 * and the empty-data label all go through it.
	 */
	private AQuery aq;
	private View vTitleView;
	
	@Override
	public void onResume(){
		super.onResume();
		// The custom title is recreated on every resume, so the back listener has to be attached
		// again to each new view.
		vTitleView = Config.getTitleView(getActivity(),getClass().getSimpleName(),0);
		getActivity().getActionBar().setCustomView(vTitleView);
		aq_title = new AQuery(vTitleView);
		
		aq_title.id(R.id.iv_back).clicked(ocl);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.fragment_watcher,
				container, false);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// This must run before onActivityCreated, which uses aq to attach the adapter and to send
		// the list request.
		aq= new AQuery(view);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (InterfaceMain) getActivity();
		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new RuntimeException(
					"Hosting Activity must implement InterfaceMain");
		}

		// Resource id 0 is never read, because getView inflates its own row layout.
		mListViewAdapter = new ListViewAdapter(getActivity(), 0, mContactList);
		aq.id(R.id.lv_contact).adapter(mListViewAdapter);

		// The load starts only after the adapter is attached, so the notify in the callback
		// reaches a list that is already on screen.
		getViewList();
	}

	/**
	 * Only the back image is handled; a click from any other id falls through and does nothing.
	 */
	private OnClickListener ocl = new OnClickListener(){
		@Override
		public void onClick(final View v) {
			switch(v.getId()){
				case R.id.iv_back:
					getActivity().onBackPressed();
					break;
			}
		}};
		
	/**
	 * The clicked view's tag must be the Viewer that getView set on the request marker; the row's
	 * data is read from there rather than from a position.
	 */
	private OnClickListener request_ocl = new OnClickListener(){
		@Override
		public void onClick(final View v) {
			Viewer friend = (Viewer) v.getTag();
			sendFriendRequest(friend);
		}};

	/**
	 * Posts the token, the target user's id and action 1. The Viewer passed in is changed in
	 * place, so the later notify redraws that same row object.
	 */
	private void sendFriendRequest(final Viewer viewer){
		String ajaxUrl = MihuaerConfig.APIHost + "User/applyFriend";
		Map<String, Object> params = new HashMap<String, Object>();
		SharedPreferences preference = getActivity().getSharedPreferences("pref_name", getActivity().MODE_PRIVATE);
		// If no token is stored, an empty string is sent and the request still goes out.
		String api_token = preference.getString("api_token", "");
		params.put("api_token", api_token);
		params.put("target_id", viewer.mId);
		params.put("action", 1);
		// only the keys are logged so the token stays out of the log
		Log.e(TAG, "params: " + params.keySet());

		aq.ajax(ajaxUrl, params, JSONObject.class,
				new AjaxCallback<JSONObject> () {
				    @Override
				    public void callback(String url, JSONObject json, AjaxStatus status) {
						Log.e(TAG, "url: " + url);
						if (json != null) {
							try {
								Log.e(TAG, "data: " + json.toString(5));
								// The row switches to pending (relationship 1) only when the server
								// has taken the request; otherwise it still offers it.
								if (json.getInt("error_code") == 0) {
									viewer.mRelationship=Config.WATCHER_REQUEST_SENT;
									mListViewAdapter.notifyDataSetChanged();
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
	 * Opens the profile of the avatar's user, passing its id and gender as arguments. The host
	 * activity must be a MihuaerMainFragment, or the cast throws ClassCastException.
	 */
	private OnClickListener list_ocl = new OnClickListener(){
		@Override
		public void onClick(final View v) {
			Viewer viewer = (Viewer) v.getTag();
			Fragment fragment = new FragmentUserProfile();
			Bundle args = new Bundle();
			args.putString("user_id", viewer.mId);//讓下一個fragment知道user的id
			args.putInt("gender", viewer.mGender);
			fragment.setArguments(args);
			MihuaerMainFragment main_page = (MihuaerMainFragment)getActivity();
			main_page.showTargetFragment(fragment, this.getClass().getSimpleName());
		}};
		
	/**
	 * Fetches the whole list again each time it is called. Rows are replaced only when error_code
	 * is 0; otherwise the current list stays as it is.
	 */
	private void getViewList() {
		String ajaxUrl = MihuaerConfig.APIHost + "User/getSeenList";
		Map<String, Object> params = new HashMap<String, Object>();
		SharedPreferences preference = getActivity().getSharedPreferences("pref_name", getActivity().MODE_PRIVATE);
		String api_token = preference.getString("api_token", "");
		params.put("api_token", api_token);
		// only the keys are logged so the token stays out of the log
		Log.e(TAG, "params: " + params.keySet());

		aq.ajax(ajaxUrl, params, JSONObject.class,
				new AjaxCallback<JSONObject> () {
				    @Override
				    public void callback(String url, JSONObject json, AjaxStatus status) {
						Log.e(TAG, "url: " + url);
						if (json != null) {
							try {
								Log.e(TAG, "data: " + json.toString(5));
								// A response without error_code throws JSONException, which is
								// caught and logged, so the list is left untouched.
								int error_code = json.getInt("error_code");

								if (error_code == 0) {
									parseViewerList(json);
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
	 * Rebuilds the list from the data array, one Viewer per element, in server order.
	 */
	private void parseViewerList(final JSONObject json) throws JSONException {
		// The list is cleared before data is read. A missing array or a bad element therefore
		// throws with the list already emptied or partly filled, and the notify below is skipped.
		mContactList.clear();

		JSONArray data = json.getJSONArray("data");

		for (int i = 0; i < data.length(); i++) {
			mContactList.add(new Viewer(data.getJSONObject(i)));
		}

		// The empty label is only ever shown, never hidden again here, so it stays visible after
		// an empty load.
		if(mContactList.size()==0)aq.id(R.id.tv_no_data).visible();

		mListViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Caches each row's child views, so findViewById runs once per inflated row and not on every
	 * bind.
	 */
	private static class ViewHolder {
		public ImageView iv_avatar;
		public TextView tv_name;
		public TextView tv_status;
		public LinearLayout ll_gender;
		public ImageView iv_gender;
		public TextView tv_age;

		public TextView tv_friend;
		public TextView tv_pending;
		public TextView tv_request;
	}

	private class ListViewAdapter extends ArrayAdapter<Viewer> {

		private LayoutInflater inflater;
		/**
		 * This AQuery is separate from the fragment's. It is bound to the context and pointed at
		 * each row by recycle before images are loaded.
		 */
		private AQuery aq;

		public ListViewAdapter(final Context context, final int textViewResourceId,
				final List<Viewer> objects) {
			super(context, textViewResourceId, objects);

			inflater = LayoutInflater.from(context);
			aq = new AQuery(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder ;

			// Listeners are attached only when a row is inflated; they stay correct on reuse
			// because they read the current Viewer from tags that are reset on every bind.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.item_personal_watcher, parent, false);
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

				holder.tv_friend = (TextView) convertView.findViewById(R.id.tv_friend);
				holder.tv_pending = (TextView) convertView.findViewById(R.id.tv_pending);
				holder.tv_request = (TextView) convertView.findViewById(R.id.tv_request);
				holder.tv_request.setOnClickListener(request_ocl);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Rebinds the adapter's AQuery to this row, so id(...).image calls act on the views of
			// this row.
			aq.recycle(convertView);

			Viewer contact = getItem(position);

			try {
				// Names and statuses are URL-decoded for display. If decoding throws, a recycled
				// row keeps the text of its previous occupant.
				holder.tv_name.setText(URLDecoder.decode(contact.mName, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				holder.tv_status.setText(URLDecoder.decode(contact.mStatus, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			holder.tv_age.setText(Integer.toString(contact.mAge));

			// Any gender value other than female gets the male icon and color.
			if (contact.mGender == Config.GENDER_FEMALE) {
				holder.iv_gender.setImageResource(R.drawable.ic_person_friendlist_famale_v2);
				holder.ll_gender.setBackgroundColor(getActivity().getResources()
						.getColor(R.color.gender_tag_bg_female));
			} else {
				holder.iv_gender.setImageResource(R.drawable.ic_person_friendlist_male_v2);
				holder.ll_gender.setBackgroundColor(getActivity().getResources()
						.getColor(R.color.gender_tag_bg_male));
			}

			// A memory-cache hit at width 100 is already round, because the download callback
			// below stores the circular bitmap under the same url.
			Bitmap icon = aq.getCachedImage(contact.mAvatarUrl, 100);

			if (icon != null) {
				aq.id(holder.iv_avatar).image(icon);
			} else {
				// On a miss, the image is downloaded into the memory cache only (no file cache) at
				// target width 100, with the placeholder head shown meanwhile. The circular copy
				// replaces the cached entry, so the next bind hits the branch above.
				aq.id(holder.iv_avatar).image(contact.mAvatarUrl, true, false,
						100, R.drawable.btn_singup_head, new BitmapAjaxCallback() {
							@Override
							protected void callback(String url, ImageView iv, Bitmap bm,
									AjaxStatus status) {
								if (bm != null) {
									Bitmap bitmap = Config.getCircleBitmap(bm);
									memPut(url, bitmap);
									iv.setImageBitmap(bitmap);
								}
							}
						});
			}
			
			// Exactly one of the three markers is made visible for each known state; sent and
			// received both show pending. A state outside these constants leaves the visibilities
			// from the row's previous use.
			switch(contact.mRelationship){
			case Config.WATCHER_NONE:
				holder.tv_friend.setVisibility(View.INVISIBLE);
				holder.tv_pending.setVisibility(View.INVISIBLE);
				holder.tv_request.setVisibility(View.VISIBLE);
				break;
			case Config.WATCHER_REQUEST_SENT:
			case Config.WATCHER_REQUEST_RECEIVED:
				holder.tv_friend.setVisibility(View.INVISIBLE);
				holder.tv_pending.setVisibility(View.VISIBLE);
				holder.tv_request.setVisibility(View.INVISIBLE);
				break;
			case Config.WATCHER_FRIEND:
				holder.tv_friend.setVisibility(View.VISIBLE);
				holder.tv_pending.setVisibility(View.INVISIBLE);
				holder.tv_request.setVisibility(View.INVISIBLE);
				break;
			}
			
			// Tags are reset on every bind, so on a recycled row the listeners act on this
			// position's Viewer.
			holder.tv_request.setTag(contact);
			holder.iv_avatar.setTag(contact);

			return convertView;
		}
	}
}
