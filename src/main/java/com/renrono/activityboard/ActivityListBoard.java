/*
 * Shows a paged list of activity posts inside a fragment. On each resume, SetActionBar installs a
 * custom action bar and findView binds the views and builds a fresh ActivityBoardData over one
 * shared Volley queue; onResume then asks it for the first page of 20. Answers come back through
 * MsgBoarddata, which fills msgList and rebinds the list adapter. Pull-to-refresh reloads from
 * time 0.0, and load-more asks for the next page from the last row's "time" value. Taps open the
 * detail or create screens with the stored token, and the two title views switch the source filter
 * kept in MessageBoardConfig.
 */
package com.renrono.activityboard;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.renrono.mihuaer.R;
import com.renrono.mihuar.util.ImageFactoryCenter;
import com.renrono.mihuar.util.MihuaerGPSService;

import github.ankushsachdeva.emojicon.EmojiconEditText;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

public class ActivityListBoard extends Fragment implements
		ActivityBoardData.MessageBoardEventLinstenrt, AdapterView.OnItemClickListener,
		ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener, AbsListView.OnScrollListener,
		SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {

	private String TAG = "ActivityListBoard";
	private ListView ll_msgboard;
	private LinearLayout ll_root_view;
	private EmojiconEditText eet_msgboard_inputbox;
	private RequestQueue rq_server;
	private ArrayList<Map<String, Object>> msgList;
	private ActivityBoardAdapter msgBoardAda;
	private ImageView bt_addActivity;
	private TextView txtAroundTitle, txtFriendTitle;
	/**
	 * Written only by the AMap callback registered in onResume, so both stay 0.0 until a fix
	 * arrives; findView and gotoActivityDetail send whatever they hold at that moment.
	 */
	public double location_latitude, location_longitude;
	/**
	 * sourcetype is set to "1" in both branches of switchActivityList, so only the source id tells
	 * the two lists apart.
	 */
	private String token, sourcetype = "1";
	/**
	 * Static, so the last tapped post id outlives this fragment instance; onItemClick sets it just
	 * before opening the detail screen.
	 */
	public static String szPostID = "";
	private ProgressDialog loadProgress;
	private ActivityBoardData mbdata;
	private MihuaerGPSService msGPS;
	private View actionbarView;
	private RelativeLayout rl_rootview;
	private ImageView imgPersonalReturn;
	/**
	 * Filled from the "user_id" argument only in the personal view; SetActionBar runs before
	 * findView in onResume, so initData receives it.
	 */
	private String owner_id = "";
	private RefreshLayout mSwipeLayout;
	public Typeface fontFace;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_board, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "ActivityListBoard onActivityCreated");
		// An empty string is used when no token has been saved yet; it is passed to every request
		// and to the screens this fragment starts.
		token = this.getActivity()
				.getSharedPreferences("pref_name", Activity.MODE_PRIVATE)
				.getString("api_token", "");

		msGPS = new MihuaerGPSService(getActivity());
		loadProgress = new ProgressDialog(getActivity(),
				ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
		// Only prompts the user; the fragment goes on loading whether or not a provider is on.
		if (!msGPS.checkGPSAndNetworkProvider()) {
			msGPS.showAlertDialog();
		}
	}

	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// The queue is created once in findView and reused across resumes, so it is stopped only
		// here.
		if (rq_server != null)
			rq_server.stop();
		super.onDestroy();
	}

	/**
	 * Called on every onResume, so the item list and ActivityBoardData are rebuilt on each resume;
	 * the request queue is made once and stopped in onDestroy. It must run before onResume uses
	 * mbdata.
	 */
	public void findView() {
		// 1024 * 1024 * 10 = 10,485,760 bytes of disk image cache.
		final int DISK_IMAGECACHE_SIZE = 1024 * 1024 * 10;
		/***
		 * 初始化图片资源单例
		 */
		ImageFactoryCenter.getInstance().init(getActivity(),
				getActivity().getPackageCodePath(), DISK_IMAGECACHE_SIZE);
		// These ids live in whichever title layout SetActionBar installed on the host's action
		// bar, so each lookup may return null and is checked before use.
		bt_addActivity = (ImageView) this.getActivity().findViewById(
				R.id.imgAddActivity);
		txtAroundTitle = (TextView) this.getActivity().findViewById(
				R.id.txtActivityAround);
		txtFriendTitle = (TextView) this.getActivity().findViewById(
				R.id.txtActivityFriend);
		imgPersonalReturn = (ImageView) this.getActivity().findViewById(
				R.id.imgActivityPersonalReturn);
		if (bt_addActivity != null)
			bt_addActivity.setOnClickListener(this);
		fontFace = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/FZHTJW.TTF");
		if (txtAroundTitle != null) {
			txtAroundTitle.setOnClickListener(this);
			txtAroundTitle.setTypeface(fontFace);
		}
		if (txtFriendTitle != null) {	
			txtFriendTitle.setOnClickListener(this);
			txtFriendTitle.setTypeface(fontFace);
		}
		if (imgPersonalReturn != null)
			imgPersonalReturn.setOnClickListener(this);
		if (!MessageBoardConfig.isFromPersonal) {
			// sourceid must parse as an integer here. "1" highlights the around title and anything
			// else the friend title. On the first resume mbdata is still null, so only the titles
			// change; on later resumes the previous mbdata also starts a fetch.
			int iType = Integer.valueOf(MessageBoardConfig.sourceid);
			showlog("iType:" + iType);
			if (iType == 1) {
				switchActivityList(1);
			} else
				switchActivityList(2);
		}
		ll_msgboard = (ListView) this.getView().findViewById(
				R.id.lv_activityboard_body);
		ll_root_view = (LinearLayout) this.getView().findViewById(
				R.id.ll_activityboard_root_view);
		if (rq_server == null)
			rq_server = Volley.newRequestQueue(getActivity());
		// Both are replaced on every resume, so rows from an earlier visit are dropped and the new
		// mbdata reports to this listener.
		msgList = new ArrayList<Map<String, Object>>();
		mbdata = new ActivityBoardData();
		mbdata.setEventListener(this);
		// The trailing 20 matches the page size that every later getMessageData call asks for.
		mbdata.initData(getActivity(), rq_server, token,
				MessageBoardConfig.sourceid, sourcetype,
				String.valueOf(location_latitude),
				String.valueOf(location_longitude), owner_id, 20, "");
		ll_msgboard.setOnItemClickListener(this);
		ll_msgboard.setOnScrollListener(this);
		ll_msgboard.requestFocus();
		mSwipeLayout = (RefreshLayout) this.getView().findViewById(
				R.id.swipe_container);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setOnLoadListener(this);
		mSwipeLayout.setColorScheme(android.R.color.white,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		DisplayMetrics metrics=new DisplayMetrics(); 
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics); 		
		// Puts the refresh spinner a third of the way down; on a 1920-pixel-tall screen it stops
		// at 640.
		mSwipeLayout.setProgressViewOffset(false, 0, metrics.heightPixels/3);
		
	}
	
	/**
	 * An empty result keeps the current adapter and rows. A non-empty answer to a load more goes
	 * under the rows shown; any other replaces them. The progress dialog and the loading state
	 * are always cleared.
	 */
	@Override
	public void MsgBoarddata(int msgType,
			ArrayList<Map<String, Object>> ay_userList, String strPostid)
			throws JSONException {
		Log.d(TAG, "--MsgBoarddata--" + ay_userList.size());
		if (ay_userList.size() >= 1) {
			if (!mSwipeLayout.isLoad())
				msgList.clear();
			msgList.addAll(ay_userList);
			// A new adapter is built over the same msgList each time, and onLoad reads the last
			// row's time from it, so load-more needs at least one delivered row.
			msgBoardAda = new ActivityBoardAdapter(getActivity(), rq_server,
					mbdata, msgList);
			ll_msgboard.setAdapter(msgBoardAda);
			msgBoardAda.notifyDataSetChanged();
		}
		if (loadProgress != null)
			loadProgress.dismiss();
		if(mSwipeLayout.isLoad())
			mSwipeLayout.setLoading(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("onResume", "onResume:" + MessageBoardConfig.sourceid);
		// SetActionBar must run first: it sets owner_id and inflates the title views that findView
		// then looks up and wires.
		SetActionBar();
		findView();
		if (msGPS != null) {
			// Of the callbacks, only the AMapLocation overload stores the coordinates.
			msGPS.initPositioning(new AMapLocationListener() {

				@Override
				public void onLocationChanged(Location location) {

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

				@Override
				public void onLocationChanged(AMapLocation aMapLocation) {
					location_latitude = aMapLocation.getLatitude();
					location_longitude = aMapLocation.getLongitude();
				}
			});
		}
		loadProgress.setMessage(getString(R.string.load_activity));
		// Dismissed in MsgBoarddata when the answer arrives.
		loadProgress.show();
		Log.d(TAG, "--Fragment onResume--");
		mbdata.setActivityFilter(MessageBoardConfig.sourceid, sourcetype);
		// A time of 0.0 and a count of "20" ask for the first page; onRefresh and
		// switchActivityList use the same arguments.
		mbdata.getMessageData(0.0, "20","");
	}

	private void SetActionBar() {
		this.getActivity().getActionBar().show();
		Bundle bundle = this.getArguments();
		showlog("isFromPersonal : " + MessageBoardConfig.isFromPersonal);
		if (MessageBoardConfig.isFromPersonal) {
			if (bundle != null) {
				owner_id = bundle.getString("user_id", "");
				actionbarView = this.getActivity().getLayoutInflater()
						.inflate(R.layout.activity_personal_title, null);
				showlog(owner_id);
			} else {
				actionbarView = this.getActivity().getLayoutInflater()
						.inflate(R.layout.activity_title_view, null);
			}

		} else {
			actionbarView = this.getActivity().getLayoutInflater()
					.inflate(R.layout.activity_title_view, null);
		}
		this.getActivity().getActionBar().setCustomView(actionbarView);
	}

	private void showlog(String string) {
		Log.d("msgboard", string);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row's tag is the adapter's ViewHolder, and its PostID becomes the id sent to the
		// detail screen.
		ActivityBoardAdapter.ViewHolder vh = (ActivityBoardAdapter.ViewHolder) view
				.getTag();

		Log.e(TAG, view.toString() + "-->id:" + id);
		Log.e(TAG, "On list item click - " + vh.PostID + " msg:"
				+ vh.txtMsg.getText().toString());
		szPostID = vh.PostID;
		gotoActivityDetail(szPostID);
	}

	@Override
	public void onClick(View v) {
		if (v == bt_addActivity) {
			gotoAddNewActivity();
		}
		if (v == txtAroundTitle) {
			switchActivityList(1);
		}
		if (v == txtFriendTitle) {
			switchActivityList(2);
		}
		if (v == imgPersonalReturn) {
			// Clearing the flag makes the next SetActionBar inflate the normal title layout
			// instead of the personal one.
			MessageBoardConfig.isFromPersonal = false;
			getActivity().onBackPressed();
		}

	}

	/**
	 * 1 selects source "1" and every other value selects "3"; the chosen title is drawn at 18sp
	 * and the other at 12sp. Both title views are used without null checks, so the normal title
	 * layout must be installed.
	 */
	public void switchActivityList(int currentActivity) {
		if (currentActivity == 1) {
			txtAroundTitle.setTextSize(18);
			txtFriendTitle.setTextSize(12);
			MessageBoardConfig.sourceid = "1";
			sourcetype = "1";
		} else {
			txtFriendTitle.setTextSize(18);
			txtAroundTitle.setTextSize(12);
			MessageBoardConfig.sourceid = "3";
			sourcetype = "1";
		}
		// Without mbdata only the titles and config change; findView creates it and onResume
		// issues the fetch.
		if (mbdata != null) {
			showlog("Switch -> source from:" + MessageBoardConfig.sourceid);
			if (loadProgress != null)
				loadProgress.show();
			mbdata.setActivityFilter(MessageBoardConfig.sourceid, sourcetype);
			mbdata.getMessageData(0.0, "20", "");
		}
	}

	public void gotoAddNewActivity() {
		Intent intent = new Intent(getActivity(), CreateActivity.class);
		Bundle bd = new Bundle();
		bd.putString("user_token", token);
		intent.putExtras(bd);
		startActivity(intent);
	}

	public void gotoActivityDetail(String idActivity) {
		Intent intent = new Intent(getActivity(), ActivityBoardDetail.class);
		Bundle bd = new Bundle();
		// The detail screen gets the token, post id, source type and the current coordinates as
		// strings, for example "0.0" before any fix.
		bd.putString("user_token", token);
		bd.putString("post_id", idActivity);
		bd.putString("source_type", sourcetype);
		bd.putString("location_latitude", String.valueOf(location_latitude));
		bd.putString("location_longitude", String.valueOf(location_longitude));
		intent.putExtras(bd);
		startActivity(intent);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		AnimatorSet as = new AnimatorSet();
		if (scrollState == SCROLL_STATE_IDLE) {
			as.start();
		} else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			as.start();
		}

	}

	@Override
	public void onGlobalLayout() {
		Rect r = new Rect();
		// The gap between the root view's height and the visible frame is read as the soft
		// keyboard. For example, a 1920 root with a frame from 0 to 1100 gives 820, which is above
		// 100, so the input box takes focus.
		ll_root_view.getWindowVisibleDisplayFrame(r);
		int screenHeight = ll_root_view.getRootView().getHeight();

		int heightDifference = screenHeight - (r.bottom - r.top);

		if (heightDifference > 100)
			eet_msgboard_inputbox.requestFocus();
	}
	
	/** 
     * 加载更多 
     */  
    @Override  
    public void onLoad() {  
        // 3秒后从列表最后一条的时间起加载下一页
        new Handler().postDelayed(new Runnable() {  
            @Override  
            public void run() {  
            	// Reads the "time" value of the adapter's last row as a double, so a list of
            	// "1234.5" then "1200.0" asks for the page from 1200.0; an empty list or a missing
            	// or non-numeric "time" throws here.
            	double queryTime = Double.valueOf(msgBoardAda.getItem(msgBoardAda.getCount() -1).get("time").toString());
            	mbdata.setActivityFilter(MessageBoardConfig.sourceid, sourcetype);
        		mbdata.getMessageData(queryTime, "20", "");
        		// This ends the spinner as soon as the request is sent, not when rows arrive; the
        		// loading flag itself is cleared in MsgBoarddata.
        		mSwipeLayout.setRefreshing(false);
            }  
        }, 3000);  
    }
	
	/** 
     * 更新数据 
     */  
    @Override  
    public void onRefresh() {  
        // 3秒后重新加载第一页
        new Handler().postDelayed(new Runnable() {  
            @Override  
            public void run() {  
        		mbdata.setActivityFilter(MessageBoardConfig.sourceid, sourcetype);
        		mbdata.getMessageData(0.0, "20", "");
        		mSwipeLayout.setRefreshing(false);
            }  
        }, 3000);  
    }  
}
