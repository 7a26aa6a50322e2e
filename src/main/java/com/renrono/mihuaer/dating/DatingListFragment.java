/*
 * Shows a list of dating posts in one of three modes picked from the fragment arguments:
 * everyone's posts, the user's own posts, or another user's posts. On each resume it sets up the
 * custom action bar and loads movie, region and theater name tables from saved preferences. It
 * also starts network location updates, reads the last saved coordinates and asks the shared
 * DWDating object for the first page, passing myHandler. When DWDating posts a result code, the
 * handler calls fillDWDatingData, which builds row maps into the static mShowDatingList and runs
 * GetDatingApplyTask to set a new adapter on the UI thread. Pull-to-refresh and load-more post
 * delayed requests that reuse identity and the stored user ids.
 */
package com.renrono.mihuaer.dating;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.renrono.activityboard.RefreshLayout;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.MihuaerMainFragment;
import com.renrono.mihuaer.R;
import com.renrono.mihuar.util.DataAccess.DataWidow.DWDating;
import com.renrono.mihuar.util.MihuaUtil;
import com.renrono.mihuar.util.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on the two action bar buttons, for the swipe-down refresh gesture and for the
 * load-more gesture at the end of the list.
 */
public class DatingListFragment extends Fragment implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {
	private static String TAG = "DatingListFragment";

	/**
	 * Set in onAttach, either from the host activity or from MihuaerMainFragment.getInstance().
	 */
	private MihuaerMainFragment mParentActivity;
	private RefreshLayout mSwipeLayout;
	private ListView listView;
	private JSONObject mProfile;
	/**
	 * A new dialog is created on every onResume and shown before the first request. Each ending
	 * path of fillDWDatingData and of the task dismisses it.
	 */
	private ProgressDialog progDialog = null;
	private View actionbarView;
	/**
	 * Found through the activity rather than the fragment root, after onResume has installed the
	 * action bar custom view.
	 */
	private ImageView bt_dating_cancel, bt_dating_add;
	private TextView tv_dating_title;
	private View line;

	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Read from the "LOCATION" preferences by loadLocPref, with "0" as the default. Each location
	 * fix overwrites them, and every DWDating request sends them as text.
	 */
	private String latitude;
	private String longitude;
	private String api_token;
	/**
	 * 0 is the full list, 1 is the own list (argument "my_profile_json") and 2 is another user's
	 * list (argument "user_id"). checkIdentity sets it, and onRefresh and onLoad read it to choose
	 * which user id to send.
	 */
	public int identity;
	private String myUserId;
	private String taUserId;

	/**
	 * One instance serves every request. fillDWDatingData reads returnCode and mDatingList from
	 * this same object when a handler message arrives.
	 */
	public DWDating dwDating = new DWDating();
	// Dating list results from DWDating all refresh the list
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DWDating.DWDating_getDateList:
					fillDWDatingData();
					break;
				case DWDating.DWDating_getMyDateList:
					fillDWDatingData();
					break;
				case DWDating.DWDating_getTaDateList:
					fillDWDatingData();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Static, so it is shared by all instances of this fragment. fillDWDatingData replaces it with
	 * a new list on each result, and GetDatingApplyTask hands that list to the adapter.
	 */
	private static ArrayList<Map<String, Object>> mShowDatingList;
	private DatingListAdapter datingListAdapter;

	// 地區清單
	private Map regionMap;
	// 電影清單
	private Map movieMap;
	/**
	 * Maps theater id to theater name. Like the two maps above, it is rebuilt on each onResume and
	 * used by fillDWDatingData to turn ids into display names.
	 */
	private Map theaterMap;

	/**
	 * Falls back to the singleton when the host activity is not a MihuaerMainFragment, so
	 * mParentActivity is assigned in both cases.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof MihuaerMainFragment) {
			mParentActivity = (MihuaerMainFragment) activity;
		}

		if (mParentActivity == null) {
			mParentActivity = MihuaerMainFragment.getInstance();
		}
	}
	/**
	 * The order matters. The custom view must be set before the buttons and title are found, and
	 * the coordinates must be loaded before checkIdentity sends its request. Every resume repeats
	 * the first-page request and shows the progress dialog again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");

		actionbarView = getActivity().getLayoutInflater().inflate(R.layout.title_dating, null);
		android.app.ActionBar aBar = getActivity().getActionBar();
		aBar.setCustomView(actionbarView);
		aBar.show();

		// Each new Hashtable is replaced at once by the loader's result. A loader returns an empty
		// map when its preference is missing or cannot be parsed.
		movieMap = new Hashtable();
		movieMap = loadMovieList();
		regionMap = new Hashtable();
		regionMap = loadRegionalList();
		theaterMap = new Hashtable();
		theaterMap = loadTheaterlList();

		bt_dating_cancel = (ImageView) getActivity().findViewById(R.id.bt_dating_cancel);
		bt_dating_cancel.setOnClickListener(this);

		bt_dating_add = (ImageView) getActivity().findViewById(R.id.bt_dating_add);
		bt_dating_add.setOnClickListener(this);

		line = getActivity().findViewById(R.id.line);
		tv_dating_title = (TextView) getActivity().findViewById(R.id.tv_dating_title);

		progDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
		showProgDialog();

		api_token = MihuaerConfig.token;
		Log.d(TAG, "api_token: " + api_token);

		// A location fix arrives later through the listener, so the first request uses the saved
		// coordinates, which are "0" if no fix has ever been stored.
		initPositioning();
		loadLocPref();

		checkIdentity();
	}

	/**
	 * The profile key is checked first, so it wins if both keys are present. If the profile JSON
	 * fails to parse, identity is still 1, the exception is logged and no request is sent.
	 */
	private void checkIdentity(){
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey("my_profile_json")) {
			//Check My List
			Log.e(TAG, "Show My List");
			identity = 1;
			try {
				mProfile = new JSONObject(bundle.getString("my_profile_json"));
				myUserId = mProfile.getString("user_id");
				Log.e(TAG, "Check user_id:" + myUserId);

				bt_dating_add.setVisibility(View.INVISIBLE);
				bt_dating_cancel.setVisibility(View.VISIBLE);

				tv_dating_title.setText(getString(R.string.mydating));

				if (getActivity() != null) {
					dwDating.setContext(getActivity());

					dwDating.getAPIdata(myHandler, "getMyDateList", api_token,
							latitude, longitude, myUserId);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				Log.e(TAG, "did not receive profile json String");
			}
		} else if (bundle != null && bundle.containsKey("user_id")) {
			//Check Ta list
			Log.e(TAG, "Show Ta List");
			identity = 2;
			// The key is known to be present here, so the "" default only applies when its value
			// is null.
			taUserId = bundle.getString("user_id", "");
			Log.e(TAG, "Check user_id:" + taUserId);

			bt_dating_add.setVisibility(View.INVISIBLE);
			bt_dating_cancel.setVisibility(View.VISIBLE);
			tv_dating_title.setText(getString(R.string.mydating));

			if (getActivity() != null) {
				dwDating.setContext(getActivity());
				// Sends the same "getMyDateList" request as the own list, but with the other
				// user's id.
				dwDating.getAPIdata(myHandler, "getMyDateList", api_token,
						latitude, longitude, taUserId);
			}

		} else {
			//Show All list
			Log.e(TAG, "Show All List");
			identity = 0;
			bt_dating_cancel.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
			bt_dating_add.setVisibility(View.VISIBLE);
			tv_dating_title.setText(getString(R.string.dating));

			if (getActivity() != null) {
				dwDating.setContext(getActivity());
				// onRefresh sends the same "20" and "0", while onLoad replaces the "0" with the
				// time of the last row shown.
				dwDating.getAPIdata(myHandler, "getDateList", api_token,
						latitude, longitude, "20", "0", "");
			}
		}
	}

	/**
	 * Stops location updates while the fragment is paused. onResume starts them again through
	 * initPositioning.
	 */
	@Override
	public void onPause() {
		super.onPause();
		stopPositioning();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		final View rootView = inflater.inflate(R.layout.activity_dating_list, container, false);
		listView = (ListView) rootView.findViewById(R.id.datinglist);
		mSwipeLayout = (RefreshLayout) rootView.findViewById(R.id.swipe_container);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setOnLoadListener(this);

		mSwipeLayout.setColorScheme(android.R.color.white,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The refresh spinner is pulled down to a third of the screen height, for example 640 px
		// on a 1920 px display.
		mSwipeLayout.setProgressViewOffset(false, 0, metrics.heightPixels / 3);

		// With no container the inflated view is thrown away, though listView and mSwipeLayout
		// have already been assigned from it.
		if (container == null) {
			return null;
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Each call replaces the static list with a new one: the answer to a load more goes under the
	 * rows shown, any other answer replaces them. The answer ends the loading state. The DWDating
	 * lists are read in parallel by index, so every one of them needs at least count entries.
	 */
	private void fillDWDatingData() {
		mShowDatingList = mSwipeLayout.isLoad() ? new ArrayList<Map<String, Object>>(mShowDatingList)
				: new ArrayList<Map<String, Object>>();
		mSwipeLayout.setLoading(false);
		// Only a returnCode of 0 is treated as data. Any other code just closes the dialog and
		// leaves the list empty or unchanged.
		if (dwDating.returnCode == 0) {
			int dataCount = dwDating.mDatingList.count;
			if (dataCount > 0){
				Log.d(TAG, "dataCount > 0 : " + dataCount);
				for (int i = 0; i < dataCount; i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					String post_id = dwDating.mDatingList.post_id.get(i);
					String user_name = dwDating.mDatingList.user_name.get(i);
					String user_photo = dwDating.mDatingList.user_photo.get(i);
					String user_id = dwDating.mDatingList.user_id.get(i);

					String user_jid = dwDating.mDatingList.user_jid.get(i);
					String sex = dwDating.mDatingList.sex.get(i);
					String birthday = dwDating.mDatingList.birthday.get(i);
					String refer_type = dwDating.mDatingList.refer_type.get(i);
					String time = dwDating.mDatingList.time.get(i);
					String content = dwDating.mDatingList.content.get(i);
					String source = dwDating.mDatingList.source.get(i);

					String address= dwDating.mDatingList.address.get(i);
					String region_id = dwDating.mDatingList.region_id.get(i);
					String theater_id = dwDating.mDatingList.theater_id.get(i);
					String movie_id = dwDating.mDatingList.movie_id.get(i);

					String region_name = dwDating.mDatingList.region_name.get(i);
					String theater_name = dwDating.mDatingList.theater_name.get(i);
					String movie_name = dwDating.mDatingList.movie_name.get(i);

					String apply_flag = dwDating.mDatingList.apply_flag.get(i);
					String invite_way = dwDating.mDatingList.invite_way.get(i);
					String invite_target = dwDating.mDatingList.invite_target.get(i);
					String invite_max_count = dwDating.mDatingList.invite_max_count.get(i);
					String invite_approval_count = dwDating.mDatingList.invite_approval_count.get(i);
					String invite_apply_count = dwDating.mDatingList.invite_apply_count.get(i);
					String invite_time_str = dwDating.mDatingList.invite_time_str.get(i);

					String isview = dwDating.mDatingList.isview.get(i);
					String approval_status = dwDating.mDatingList.approval_status.get(i);
					String view_count = dwDating.mDatingList.view_count.get(i);
					String comment_count = dwDating.mDatingList.comment_count.get(i);

					map.put("post_id", post_id);
					// Appends the "?type=s" query to the photo URL given by DWDating.
					map.put("user_photo",
							user_photo + "?type=" + "s");
					map.put("user_id", user_id);
					map.put("user_name", user_name);
					map.put("sex", sex);
					// A value equal to the key name "birthday" is handled like a missing one and
					// shown as "n/a". Otherwise MihuaUtil.AgeCalculator turns the birthday into
					// the string that is displayed.
					if (birthday != null && !"birthday".equals(birthday)) {
						String after = MihuaUtil.AgeCalculator(birthday);
						map.put("birthday", after);
					} else {
						map.put("birthday", "n/a");
					}

					map.put("time", time);
					map.put("content", content);

					// An id that is not in regionMap falls back to a fixed district name. Unknown
					// movie and theater ids below are shown as raw ids instead.
					String nameRegion = MihuaUtil.convertedName(regionMap, region_id);
					if (nameRegion == null){
						map.put("region_id", "東城區");
					}else if( region_id == "110101" ){
						map.put("region_id", "東城區");
					} else {
						map.put("region_id", nameRegion);
					}
					String nameMovie = MihuaUtil.convertedName(movieMap, movie_id);
					if (nameMovie == null){
						map.put("movie_id", movie_id);
					} else {
						map.put("movie_id", nameMovie);
					}
					String nameTheater = MihuaUtil.convertedName(theaterMap, theater_id);
					if (nameTheater == null){
						map.put("theater_id", theater_id);
					} else {
						map.put("theater_id", nameTheater);
					}

					map.put("invite_time_str", invite_time_str);
					map.put("invite_way", invite_way);
					map.put("invite_target", invite_target);
					map.put("invite_max_count", invite_max_count);
					map.put("address", address);
					map.put("approval_status", approval_status);
					map.put("view_count", view_count);
					map.put("invite_approval_count", invite_approval_count);
					// When the apply count is null, empty (DWDating gives the key's name) or "null",
					// the key is left out of the map, so the adapter has to cope with a missing
					// "invite_apply_count".
					if ( invite_apply_count == null || invite_apply_count.isEmpty() || "null".equals(invite_apply_count) || "invite_apply_count".equals(invite_apply_count) ){
						Log.e(TAG,"null issue!");
					} else {
						map.put("invite_apply_count", invite_apply_count);
					}
					map.put("comment_count", comment_count);

					mShowDatingList.add(map);
				}
				// The adapter is only replaced when at least one row arrived; an empty or failed
				// response leaves the current list and closes the progress dialog.
				GetDatingApplyTask getDatingApplyTask = new GetDatingApplyTask();
				getDatingApplyTask.execute();
			} else {
				Log.d(TAG, "dwDating.mDatingList is empty !");
				dismissProgDialog();
			}
		} else {
			Log.d(TAG, " data not found");
			dismissProgDialog();
		}
	}

	/**
	 * Does the same setup as GetDatingApplyTask.onPostExecute, but reads the static list when a
	 * row is clicked and shows a toast when the list is empty.
	 */
	private void setupListViewAdapter() {
		if (!mShowDatingList.isEmpty()) {
			datingListAdapter = new DatingListAdapter(getActivity(), mShowDatingList,this);
			listView.setAdapter(datingListAdapter);

			datingListAdapter.notifyDataSetChanged();

			listView.setItemsCanFocus(false);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					Log.e(TAG, "onItemClick position: " + position);
					// 取得所選到的 item的 post_id
					String post_id = mShowDatingList.get(position).get("post_id").toString();
					Intent i = new Intent(getActivity(), DatingDetailActivity.class);
					i.putExtra("api_token", api_token);
					i.putExtra("post_id", post_id);

					startActivity(i);
				}
			});
			dismissProgDialog();
		} else {
			dismissProgDialog();
			ToastUtil.show(getActivity(), "API ERR!");
		}
	}

	/**
	 * The cancel button works like the back key. The add button opens NewDatingActivity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_dating_cancel:
				getActivity().onBackPressed();
				break;
			case R.id.bt_dating_add:
				newDatingEvent();
				break;
			default:
				break;
		}
	}

	private void newDatingEvent() {
		Intent i = new Intent(getActivity(), NewDatingActivity.class);
		startActivity(i);
	}

	/**
	 * Uses only the AMap network provider, with GPS turned off. Each fix goes to
	 * amapLocationListener, which saves it.
	 */
	private void initPositioning() {
		mLocationManagerProxy = LocationManagerProxy.getInstance(getActivity());
		mLocationManagerProxy.requestLocationUpdates(
				LocationProviderProxy.AMapNetwork, -1L, 1.0F, amapLocationListener);
		mLocationManagerProxy.setGpsEnable(false);
	}

	/**
	 * Clearing the field makes a second stop do nothing until initPositioning creates a new proxy.
	 */
	private void stopPositioning() {

		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(amapLocationListener);
			mLocationManagerProxy.destory();

		}
		mLocationManagerProxy = null;
	}

	/**
	 * After a 3000 ms delay it uses the last adapter row's "time" as the paging point, so it needs
	 * datingListAdapter, which is set only after a response that had rows. The time is parsed as a
	 * double and cut to a long, for example "1400000000.0" becomes 1400000000. If the time is 0,
	 * the current time in seconds is used.
	 */
	@Override
	public void onLoad() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				long queryTime = Double.valueOf(datingListAdapter.getItem(datingListAdapter.getCount() - 1).get("time").toString()).longValue();
				if (queryTime == 0){
					Calendar calendar = Calendar.getInstance();
					queryTime = calendar.getTimeInMillis() / 1000L;
					Log.d(TAG,"queryTime: " + String.valueOf(queryTime));
				}
				// All three modes send "getDateList". They differ only in the user id: "" for
				// everyone, myUserId for the own list, taUserId for another user.
				if ( identity == 0 ){
					dwDating.setContext(getActivity());
					dwDating.getAPIdata(myHandler, "getDateList",
							api_token, latitude, longitude, "20", String.valueOf(queryTime), "");
				}

				if ( identity == 1 ){
					dwDating.setContext(getActivity());
					dwDating.getAPIdata(myHandler, "getDateList",
							api_token, latitude, longitude, "20", String.valueOf(queryTime), myUserId);
				}

				if ( identity == 2 ){
					dwDating.setContext(getActivity());
					dwDating.getAPIdata(myHandler, "getDateList",
							api_token, latitude, longitude, "20", String.valueOf(queryTime), taUserId);
				}

				// Only the refresh spinner is stopped here. The loading state is cleared when
				// fillDWDatingData receives the answer.
				mSwipeLayout.setRefreshing(false);
			}
		}, 3000);
	}

	/**
	 * Requests the first page again with time "0" after 3000 ms. The layout is not loading at this
	 * point, so fillDWDatingData replaces the rows instead of appending to them.
	 */
	@Override
	public void onRefresh() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if ( identity == 0 ){
					dwDating.setContext(getActivity());
					dwDating.getAPIdata(myHandler, "getDateList", api_token,
							latitude, longitude, "20", "0", "");
				}

				if ( identity == 1 ){
					dwDating.setContext(getActivity());
					dwDating.getAPIdata(myHandler, "getDateList", api_token,
							latitude, longitude, "20", "0", myUserId);
				}

				if ( identity == 2 ){
					dwDating.setContext(getActivity());
					dwDating.getAPIdata(myHandler, "getDateList", api_token,
							latitude, longitude, "20", "0", taUserId);
				}

				mSwipeLayout.setRefreshing(false);
			}
		}, 3000);
	}

	/**
	 * Only the AMapLocation callback does any work, and it ignores a null location.
	 */
	private AMapLocationListener amapLocationListener = new AMapLocationListener() {

		@Override
		public void onLocationChanged(Location location) {

		}

		@Override
		public void onLocationChanged(AMapLocation aMapLocation) {
			if (aMapLocation != null) {
				savePositioningData(aMapLocation);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status,
									Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

	};

	/**
	 * Writes the fix under the keys that loadLocPref reads, so the next resume's first request
	 * uses this position. commit writes the values synchronously before it returns.
	 */
	private void savePositioningData(AMapLocation amaplocation) {
		double latPoint = amaplocation.getLatitude();
		double lonPoint = amaplocation.getLongitude();

		latitude = String.valueOf(latPoint);
		longitude = String.valueOf(lonPoint);

		SharedPreferences data = getActivity().getSharedPreferences("LOCATION",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();

		editor.putString("LocLanPoint", latitude);
		editor.putString("LocLonPoint", longitude);
		editor.commit();

	}

	/**
	 * Without a saved fix, both values default to "0".
	 */
	protected void loadLocPref() {
		SharedPreferences data = getActivity().getSharedPreferences("LOCATION",
				Context.MODE_PRIVATE);
		latitude = data.getString("LocLanPoint", "0");
		longitude = data.getString("LocLonPoint", "0");
	}

	/**
	 * The dialog can be cancelled, so the user can close it with back before the answer arrives.
	 */
	public void showProgDialog() {
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(true);
		progDialog.setMessage(getString(R.string.loading_data));
		progDialog.show();
	}

	/**
	 * Does nothing before onResume has created the dialog.
	 */
	public void dismissProgDialog() {
		if (progDialog != null)
			progDialog.dismiss();
	}

	/**
	 * Expects {"data":[{"movie_id":…,"movie_name":…}]} under "movie_list" in the "pref_name"
	 * preferences. A missing value or bad JSON ends in a caught JSONException, and the map keeps
	 * the entries added before it.
	 */
	private Map loadMovieList() {
		Map showMovie_MAP = new Hashtable();
		String result = "";
		SharedPreferences prefs = getActivity().getSharedPreferences("pref_name", Context.MODE_PRIVATE);
		result = prefs.getString("movie_list", "");
		try {
			JSONObject jsonResponse = new JSONObject(result);
			JSONArray moviearray = jsonResponse
					.getJSONArray("data");
			for (int i = 0; i < moviearray.length(); i++) {
				String movieName = moviearray.getJSONObject(i).getString("movie_name");
				String movieId = moviearray.getJSONObject(i).getString("movie_id");
				showMovie_MAP.put(movieId, movieName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return showMovie_MAP;
	}

	/**
	 * Flattens the regions of every province into one map from region id to region name. When a
	 * region id repeats, the later name overwrites the earlier one.
	 */
	private Map loadRegionalList() {
		Map showRigion_MAP = new Hashtable();
		String[] provincearray;
		String result = "";
		SharedPreferences prefs = getActivity().getSharedPreferences("pref_name", Context.MODE_PRIVATE);
		result = prefs.getString("region_list", "");
		try {
			JSONObject jsonResponse = new JSONObject(result);
			JSONArray arraypro = jsonResponse
					.getJSONArray("data");
			provincearray = new String[arraypro.length()];
			for (int i = 0; i < arraypro.length(); i++) {

				String proData = arraypro.getJSONObject(i).getString(
						"province");
				provincearray[i] = proData;
				JSONArray areaarray = arraypro.getJSONObject(i).getJSONArray(
						"regions");

				for (int j = 0; j < areaarray.length(); j++) {

					String areaName = areaarray.getJSONObject(j).getString(
							"region_name");
					String areaId = areaarray.getJSONObject(j).getString("region_id");
					showRigion_MAP.put(areaId,areaName);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return showRigion_MAP;
	}

	/**
	 * Reads "theater_list" in the same flat "data" array shape as the movie list, keyed by
	 * theater_id.
	 */
	private Map loadTheaterlList() {
		Map showTheater_MAP = new Hashtable();
		String result = "";
		SharedPreferences prefs = getActivity().getSharedPreferences("pref_name", Context.MODE_PRIVATE);
		result = prefs.getString("theater_list", "");
		try {
			JSONObject jsonResponse = new JSONObject(result);
			JSONArray moviearray = jsonResponse
					.getJSONArray("data");
			for (int i = 0; i < moviearray.length(); i++) {
				String theaterName = moviearray.getJSONObject(i).getString("theater_name");
				String theaterId = moviearray.getJSONObject(i).getString("theater_id");
				showTheater_MAP.put(theaterId, theaterName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return showTheater_MAP;
	}

	/**
	 * Hands the list built in fillDWDatingData to onPostExecute, which runs on the UI thread where
	 * the adapter and click listener are set, unless the fragment has left its activity.
	 */
	private class GetDatingApplyTask extends AsyncTask<Void, Void, ArrayList<Map<String, Object>>> {
		@Override
		protected ArrayList<Map<String, Object>> doInBackground(Void... voids) {
			return mShowDatingList;
		}

		@Override
		protected void onPostExecute(final ArrayList<Map<String, Object>> datingList) {
			Log.d(TAG, "onPostExecute...");
			// The adapter needs a live activity context. Without one, only the dialog is
			// dismissed.
			if (datingList != null && getActivity() != null) {
				datingListAdapter = new DatingListAdapter(getActivity(), datingList, DatingListFragment.this);
				listView.setAdapter(datingListAdapter);

				datingListAdapter.notifyDataSetChanged();

				listView.setItemsCanFocus(false);

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						Log.e(TAG, "onItemClick position: " + position);
						// 取得所選到的 item的 post_id
						String post_id = datingList.get(position).get("post_id").toString();
						Intent i = new Intent(getActivity(), DatingDetailActivity.class);
						i.putExtra("api_token", api_token);
						i.putExtra("post_id", post_id);

						startActivity(i);
					}
				});
				dismissProgDialog();
			} else {
				dismissProgDialog();
			}

		}
	}
}
