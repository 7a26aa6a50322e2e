/*
 * Shows the list of recent conversations and opens chats and profiles from it. On each resume,
 * findView checks whether IMService is among the running services. Only if it is does InitView
 * wire the swipe list to an AdapterChatRoom backed by mRecentDatas, register this fragment as the
 * IMService SQLite change listener and start the periodic refresh. getRecentList rebuilds the rows
 * from IMService.queryLastMessage, fills in names and photos from the MihuaerConfig friend list,
 * then sorts them. notifyMsgChange repeats that rebuild whenever IMService reports a change.
 * InitView needs the layout from onCreateView and the title view inflated in onResume, so it only
 * runs after both.
 */
package com.renrono.chatroom;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrono.chatroom.adapter.AdapterChatRoom;
import com.renrono.chatroom.entity.RecentItem;
import com.renrono.chatroom.view.BaseSwipeListViewListener;
import com.renrono.chatroom.view.SwipeListView;
import com.renrono.mihuaer.FirendItem;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.MihuaerMainFragment;
import com.renrono.mihuaer.PersonalItem;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.personal.FragmentUserProfile;
import com.renrono.mihuar.util.IMService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.Message;

public class ChatRoomActivity extends Fragment implements IMService.SQLiteChangeListener, View.OnClickListener,
		AdapterChatRoom.GetUserInfoCallback {
	// 定义UI控件
	private ImageView iv_firend;
	/**
	 * Refreshed from MihuaerConfig on every getRecentList; its openfire ID builds each room tag
	 * and names rows whose sender is the current user.
	 */
	private PersonalItem personalData;
	private FragmentActivity fa;
	/**
	 * The same list instance is handed to the adapter, so getRecentList clears and refills it in
	 * place rather than replacing it.
	 */
	private LinkedList<RecentItem> mRecentDatas;
	private AdapterChatRoom mAdapter;
	private SwipeListView mRecentListView;
	private TextView mEmpty;
	/**
	 * Only ever assigned true, in findView.
	 */
	private boolean serviceStatus = false;
	private View vTitleView;
	private MihuaerMainFragment mParentActivity;
	private View view;
	/**
	 * Cancelled in onPause and before InitView schedules a new one.
	 */
	private Timer timer;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "Chatroom onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		// The title view is re-inflated and findView runs on every resume, so InitView builds a
		// new adapter and a new Timer each time the service is running; onPause cancels the Timer.
		super.onResume();
		// 初始化actionbar
		vTitleView = getActivity().getLayoutInflater().inflate(R.layout.activity_title_view_chat, null);
		getActivity().getActionBar().setCustomView(vTitleView);
		findView();
		showlog("onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Matches running services by fully qualified class name; while IMService is not running, the
	 * list is not built and no change listener is registered.
	 */
	public void findView() {
		fa = super.getActivity();
		ActivityManager myManager = (ActivityManager) getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = myManager
				.getRunningServices(Integer.MAX_VALUE);
		for (int i = 0; i < runningService.size(); i++) {
			if ("com.renrono.mihuar.util.IMService".equals(runningService.get(i).service
					.getClassName())) {
				serviceStatus = true;
			}
		}
		if (serviceStatus) {
			// IMService.connection is static and is read only after the service was found running.
			showlog("connection" + IMService.connection.isConnected());
			showlog("user:" + IMService.connection.getUser());
			InitView();
			showlog("already login");
		}
	}

	/**
	 * The root view is made focusable in touch mode and requests focus, so it holds focus once
	 * shown.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.chat_room_activity, container, false);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		return view;

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * getView() and vTitleView must both be non-null here, so this runs only after onCreateView
	 * and after the title inflation in onResume.
	 */
	private void InitView() {
		// 获取屏幕分辨率
		DisplayMetrics metric = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);

		mRecentListView = (SwipeListView) getView().findViewById(R.id.lv_chat_room_list);
		mRecentListView.setDisplayMetrics(metric);
		iv_firend = (ImageView) vTitleView.findViewById(R.id.iv_chat_room_firend);

		// 初始化recentlist
		mRecentDatas = new LinkedList<RecentItem>();
		// The list view is passed in so the adapter's delete button can close the swiped-open row.
		mAdapter = new AdapterChatRoom(getContext(), mRecentDatas, mRecentListView);
		mAdapter.setGetUserInfoCallback(this);
		mEmpty = ((TextView) getView().findViewById(R.id.empty));
		mRecentListView.setEmptyView(mEmpty);
	
		mRecentListView.setAdapter(mAdapter);
		mRecentListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onClickFrontView(View view, int position) {
				Intent it = new Intent(getActivity(), PrivateRoom.class);
				RecentItem ViewItem = mAdapter.getItem(position);
				it.putExtra("privateID", ViewItem.getRoomEventID());
				it.putExtra("firendIcon", ViewItem.getRoomPhotoUrl());
				it.putExtra("firendName", ViewItem.getRoomName());
				it.putExtra("MihuaID", ViewItem.getRoomID());
				it.putExtra("firendPhotoUrl", ViewItem.getRoomPhotoUrl());
				 showlog("MihuaID:"+ViewItem.getRoomID());
				 showlog("firendID:"+ViewItem.getRoomEventID()); 
				 showlog("firendName:"+ViewItem.getRoomName());
				// Started from the host activity, so the result for MihuaerConfig.PrivateRoom goes to the
				// activity, not this fragment.
				getActivity().startActivityForResult(it, MihuaerConfig.PrivateRoom);
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				for (int position : reverseSortedPositions) {
					mAdapter.remove(position);
				}
			}

			@Override
			public void onClickBackView(int position) {
				mRecentListView.closeOpenedItems();
			}

		});

		// fa was set by findView just before this call.
		if (fa != null) {
			LinkSQLite();
			// TimerTask runs on the timer thread, so the refresh is posted to the UI thread.
			// Rebinding re-runs the relative time text ("分钟前") in the adapter. Timer(true) is a
			// daemon timer: first refresh after 1 s, then every 60 s. It replaces the one of an
			// earlier InitView (MihuaerMainFragment also calls onResume itself).
			TimerTask tt = new TimerTask() {
				public void run() {
					fa.runOnUiThread(new Runnable() {
						public void run() {
							if (mAdapter != null) {
								mAdapter.notifyDataSetChanged();
							}
						}
					});
				}
			};
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer(true);
			timer.schedule(tt, 1000, 60000); // 1秒后启动更新，每隔1分钟刷新一次
		}

		// If the title layout has no iv_chat_room_firend view, the NullPointerException is logged
		// and the friend button gets no listener.
		try {
			iv_firend.setOnClickListener(this);
		} catch (NullPointerException e) {
			showlog(e.toString());
		}

	}

	/**
	 * Each query row becomes a RecentItem with defaults: name "匿名", empty ID and sex, an empty
	 * FirendItem and the sender as event name. A friend whose openfire ID equals the row's
	 * recusername then supplies the ID, name, photo, sex and data.
	 */
	public void getRecentList() {
		mRecentDatas.clear();
		personalData = MihuaerConfig.getPersonalData();
		ArrayList<FirendItem> firendlist = MihuaerConfig.getFirendsList();
		ArrayList<Map<String, Object>> LastMsgData = IMService.queryLastMessage();
		for (int index = 0; index < LastMsgData.size(); index++) {
			Map<String, Object> msgItem = LastMsgData.get(index);
			String openfireID = (String) msgItem.get("recusername");
			String event_openfireID = (String) msgItem.get("username");
			RecentItem item = new RecentItem(index);
			item.setRoomEventID(openfireID);
			item.setRoomPhotoUrl((String) msgItem.get("icon"));
			item.setRoomMessage((String) msgItem.get("msg"));
			item.setRoomMsgTimeStamp((String) msgItem.get("timestamp"));
			item.setRoomMsgSubject((String) msgItem.get("subject"));
			item.setRoomEventPacketID((String) msgItem.get("packetid"));
			item.setRoomID("");
			item.setRoomSex("");
			item.setRoomName("匿名");
			item.setRoomPhoto(null);
			item.setRoomData(new FirendItem());
			item.setRoomEventName(event_openfireID);
			// Built from the own openfire ID, MihuaerConfig.ParseKey and the peer ID; the
			// adapter's delete button passes this tag to IMService.delSqlitePrivateRoom.
			item.setRoomTag(personalData.getOpenfireID() + MihuaerConfig.ParseKey + openfireID);

			for (FirendItem firendMap : firendlist) {
				if (openfireID.compareTo(firendMap.getOpenfireID()) == 0) {
					item.setRoomID(firendMap.getUserid());
					item.setRoomName(firendMap.getUser_name());
					item.setRoomPhoto(firendMap.getUser_photo());
					item.setRoomSex(firendMap.getSex());
					item.setRoomData(firendMap);
				}
				// The continue statements only skip the rest of this iteration; the loop goes on,
				// so a later friend can still match the receiver.
				if (event_openfireID.compareTo(firendMap.getOpenfireID()) == 0) {
					item.setRoomEventName(firendMap.getUser_name());
					continue;
				}
				if (event_openfireID.compareTo(personalData.getOpenfireID()) == 0) {
					item.setRoomEventName(personalData.getUser_name());
					continue;
				}
			}
			mRecentDatas.add(item);
		}

		// Uses RecentItem's natural ordering, then rebinds the visible rows.
		Collections.sort(mRecentDatas);

		mAdapter.notifyDataSetChanged();

	}

	private void LinkSQLite() {
		// The listener is registered before the first load, so changes reported after this point
		// trigger a rebuild.
		IMService.setSQLiteChangeListener(this);
		fa.runOnUiThread(new Runnable() {
			public void run() {
				getRecentList();
			}
		});

	}

	private void showlog(String string) {
		Log.d(TAG, string);
	}

	@Override
	public void onClick(View view) {
		showlog("firend");

		// The friend list replaces whatever is in realtabcontent; the back stack entry lets Back
		// return here.
		Fragment firendFragment = new ChatFirend();
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		ft.replace(R.id.realtabcontent, firendFragment);
		ft.commit();

	}

	@Override
	public void onAttach(Activity activity) {
		showlog("onAttach");
		super.onAttach(activity);
		// If the host is not a MihuaerMainFragment, the singleton from getInstance is used
		// instead.
		if (activity instanceof MihuaerMainFragment) {
			mParentActivity = (MihuaerMainFragment) activity;
		}
		if (mParentActivity == null) {
			mParentActivity = MihuaerMainFragment.getInstance();
		}

	}

	private static final String TAG = "ChatRoomActivity";

	@Override
	public void notifyMsgChange(Message message) {
		Log.d("chatMain", "message Change");
		if (fa != null) {
			fa.runOnUiThread(new Runnable() {
				public void run() {
					getRecentList();
				}
			});

		}

	}

	@Override
	public void notifyUserInfo(String mihuaID) {
		showlog("notifyUserInfo");
		gotoPersonalPage(mihuaID);
	}

	/**
	 * The profile fragment reads the ID from the "user_id" argument. It replaces the content of
	 * R.id.container, not realtabcontent, and the back stack entry is named after this class.
	 */
	public void gotoPersonalPage(String userId) {
		showlog("-------" + userId);
		// 用户ID通过Bundle传给FragmentUserProfile
		Fragment targetUserFragment = new FragmentUserProfile();
		Bundle bundle = new Bundle();
		bundle.putString("user_id", userId);
		targetUserFragment.setArguments(bundle);

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.container, targetUserFragment);
		transaction.addToBackStack(getClass().getSimpleName());
		transaction.commit();
	}

}
