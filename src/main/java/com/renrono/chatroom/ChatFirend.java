/*
 * Shows the user's friends from MihuaerConfig as a list sorted by the "namepinyin" key, with a
 * letter header at the first row of each initial, a search filter, and taps that open a private
 * chat or a user profile. onActivityCreated builds the progress dialog. Each onResume shows the
 * dialog and runs initView. initView wires the views, registers this fragment through
 * setOnLoadFirendCallBack and calls onRefresh, which asks MihuaerConfig to reload. CompleteLoadOK
 * leads, three seconds later, to getFirendList, which rebuilds the rows and dismisses the dialog.
 * Every FirendAdapter reads rows through the shared firendListRequest field.
 */
package com.renrono.chatroom;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renrono.activityboard.RefreshLayout;
import com.renrono.mihuaer.FirendItem;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.personal.FragmentUserProfile;
import com.renrono.mihuar.util.CharacterParser;
import com.renrono.mihuar.util.CircleImageView;
import com.renrono.mihuar.util.ClearEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatFirend extends Fragment implements AdapterView.OnItemClickListener,
		View.OnFocusChangeListener, ViewTreeObserver.OnGlobalLayoutListener, TextWatcher,
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener,
		MihuaerConfig.OnLoadFirendCallBack {
	private String TAG = "ChatFirend";
	private View actionbarView;
	private CharacterParser characterParser;

	private ProgressDialog loadProgress;

	private String token;
	/**
	 * Each FirendAdapter constructor overwrites this field, and every adapter reads rows from it,
	 * so all adapters show the list of the adapter built last.
	 */
	public ArrayList<Map<String, Object>> firendListRequest;
	private LayoutInflater inf;
	private Comparator<? super Map<String, Object>> comparator;

	private ListView lv_firendList;
	private FirendAdapter firendada;
	/**
	 * Full unfiltered rows, replaced on each getFirendList; filterData searches it and returns it
	 * as is for an empty query.
	 */
	private ArrayList<Map<String, Object>> firendsList;
	private ArrayList<Map<String, Object>> s_firendsList;
	private boolean isOpened = false;
	/**
	 * Set to true when a row is tapped; the shown code only logs it in onResume.
	 */
	private boolean Status = false;

	private ImageView iv_cancle;
	private ClearEditText et_search;
	private LinearLayout ll_rootview;
	/**
	 * loadProgress comes from onActivityCreated, which runs before onResume, so it is non-null
	 * here; getFirendList later dismisses the dialog shown here.
	 */
	@Override
	public void onResume() {
		showLog(""+Status);
		super.onResume();
		loadProgress.setMessage(getString(R.string.load_activity));
		loadProgress.show();
		initView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		showLog(" firend onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// Missing preference yields an empty token rather than null.
		token = getActivity().getSharedPreferences("pref_name",
				Context.MODE_PRIVATE).getString("api_token", "");
		loadProgress = new ProgressDialog(getActivity(),
				ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept so FirendAdapter.getView can inflate rows after this method returns.
		inf = inflater;
		View view = inflater.inflate(R.layout.chat_room_serch_firend, container,
				false);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		return view;
	}

	/**
	 * Runs on every onResume, so the action bar view is re-inflated and listeners are attached
	 * again each time; the global layout listener added here is removed in onStop to keep each add
	 * paired with a removal.
	 */
	private void initView() {
		actionbarView = getActivity().getLayoutInflater().inflate(
				R.layout.activity_title_view_chat_firend, null);

		getActivity().getActionBar().setCustomView(actionbarView);
		lv_firendList = (ListView) getView().findViewById(
				R.id.lv_chat_room_search_firend_list);
		et_search = (ClearEditText) getView().findViewById(
				R.id.et_chat_room_search_firend_searchbar);
		ll_rootview = (LinearLayout) getView().findViewById(
				R.id.ll_chat_room_search_firend_rootview);
		iv_cancle = (ImageView) actionbarView
				.findViewById(R.id.bt_chat_room_search_firend_cancel);

		ll_rootview.getViewTreeObserver().addOnGlobalLayoutListener(this);

		iv_cancle.setOnClickListener(this);
		lv_firendList.setOnItemClickListener(this);
		et_search.addTextChangedListener(this);
		et_search.setEnabled(false);
		characterParser = CharacterParser.getInstance();

		mSwipeLayout = (RefreshLayout) getView().findViewById(R.id.swipe_container);
		mSwipeLayout.setOnRefreshListener(this);
  		mSwipeLayout.setOnLoadListener(this);
		mSwipeLayout.setColorScheme(android.R.color.white,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		
		// Puts the refresh spinner a third of the way down the screen, e.g. a 1920-pixel-high
		// display gives an offset of 640.
		mSwipeLayout.setProgressViewOffset(false, 0,
				dm.heightPixels/3);
		
	new MihuaerConfig().setOnLoadFirendCallBack(this);

	// Shows the spinner before onRefresh starts the reload; onRefresh clears it again right after
	// the request.
	mSwipeLayout.setRefreshing(true);
onRefresh();
	}

	/**
	 * Builds a new list and binds a new adapter to it before filling it; rows added afterwards
	 * reach the screen through the notify in notifylistChange. Assumes
	 * MihuaerConfig.getFirendsList returns a non-null list.
	 */
	private void getFirendList() {

        firendsList = new ArrayList<Map<String, Object>>();
		ArrayList<FirendItem> firendData = MihuaerConfig.getFirendsList();
		showLog("firend size : " + firendData.size());
		firendada = new FirendAdapter(firendsList);
		lv_firendList.setAdapter(firendada);
		
		for (FirendItem data : firendData) {
            Map<String, Object> firendInfo = getFirendMap(data.getOpenfireID(), data.getUser_name(), data.getUser_photo(),
                        data.getSex(),data.getSign(), data.getUserid(),
                        data.getUser_jid(), data);
                // Every friend map gets a namepinyin from getFirendMap, which the sort and section
                // lookup rely on.
                firendsList.add(firendInfo);
        }
        notifylistChange();

		if (loadProgress != null) {
			loadProgress.dismiss();
		}
	}

	/**
	 * Sorts by namepinyin whatever its case, so every entry needs a non-null namepinyin.
	 */
	private void notifylistChange() {
		// 排序(实现了中英文混排)
		Collections.sort(firendsList,new Comparator<Map<String, Object>>() {
					@Override
					public int compare(Map<String, Object> lhs,Map<String, Object> rhs) {

						String o1_username = (String)lhs.get("namepinyin");
						String o2_username = (String)rhs.get("namepinyin");

						return o1_username.compareToIgnoreCase(o2_username);
					}
				});
// 通知接口，即刷新
		firendada.notifyDataSetChanged();
	}

	/**
	 * Packs one friend into the map keys the adapter reads. namepinyin needs characterParser, so
	 * this only works after initView has set it.
	 */
	private Map<String, Object> getFirendMap(String firendAccount,
			String firendName, Bitmap firendIcon, String firendSex,
			String firendMessage, String userid, String user_jid, FirendItem data) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("firendAccount", firendAccount);
		map.put("firendName", firendName);
		map.put("firendIcon", firendIcon);
		map.put("firendSex", firendSex);
		map.put("firendMessage", firendMessage);
		map.put("userid", userid);
		map.put("user_jid", user_jid);
		map.put("user_data", data);
		String pinyin = characterParser.getSelling(firendName);
		map.put("namepinyin", pinyin);
		return map;
	}

	/**
	 * The tag is the ViewHolder that getView stored on the row, holding the values bound for this
	 * position.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
		FirendAdapter.ViewHolder vh = (FirendAdapter.ViewHolder) v.getTag();

		Status = true;
		Intent it_private = new Intent(getActivity(), PrivateRoom.class);
		it_private.putExtra("privateID", vh.firendID);
		it_private.putExtra("firendPhotoUrl", vh.strUser_photo);
		
		it_private.putExtra("firendName", vh.firendName);
		it_private.putExtra("MihuaID", vh.MihuaID);

		// Started through the activity, so MihuaerConfig.PrivateRoom comes back to the activity's
		// onActivityResult.
		getActivity().startActivityForResult(it_private, MihuaerConfig.PrivateRoom);
	}

	
	/**
	 * Before Jelly Bean only removeGlobalOnLayoutListener exists; newer releases add
	 * removeOnGlobalLayoutListener.
	 */
	@Override
	public void onStop() {
		showLog("onStop");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			ll_rootview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}else {
			ll_rootview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}

		
		super.onStop();
	}

	private void showLog(String string) {
		 Log.d(TAG, string);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		showLog("" + hasFocus);
	}

	@Override
	public void onGlobalLayout() {

	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Filters again on every keystroke, including deletions back to an empty field.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		filterData(s.toString());

	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		// An empty query reuses firendsList itself, so the sort below reorders the full list in
		// place. Otherwise a row matches when its namepinyin contains the query ignoring case,
		// e.g. "zhangsan" matches "ANG", or when the parser's output for that pinyin starts with
		// the query.
		showLog(filterStr);
		ArrayList<Map<String, Object>> filterDateList = new ArrayList<Map<String, Object>>();

		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = firendsList;
		} else {
			filterDateList.clear();
			for (Map<String, Object> sortModel : firendsList) {
				String name = sortModel.get("namepinyin").toString();
				if (name.toUpperCase().indexOf(
						filterStr.toString().toUpperCase()) != -1
						|| characterParser.getSelling(name).toUpperCase()
								.startsWith(filterStr.toString().toUpperCase())) {
					filterDateList.add(sortModel);
				}
			}
		}

		// 根据a-z进行排序
		Collections.sort(filterDateList,new Comparator<Map<String, Object>>() {
					@Override
					public int compare(Map<String, Object> lhs,Map<String, Object> rhs) {
						String o1_username = (String)lhs.get("namepinyin");
						String o2_username = (String)rhs.get("namepinyin");

						return o1_username.compareToIgnoreCase(o2_username);
					}
				});

		showLog("filterDateList:" + filterDateList.size());

		// This local adapter hides the firendada field, so the field keeps the adapter from
		// getFirendList. The constructor repoints firendListRequest to the filtered rows.
		FirendAdapter firendada = new FirendAdapter(filterDateList);
		lv_firendList.setAdapter(firendada);
	}

	private ArrayList<Map<String, Object>> filledData(
			ArrayList<Map<String, Object>> fList) {
		ArrayList<Map<String, Object>> mSortList = new ArrayList<Map<String, Object>>();
		String StrartChar = "";
		for (int i = 0; i < fList.size(); i++) {
			String username = String.valueOf(fList.get(i).get("namepinyin")
					.toString().charAt(0));
			// 英文正则式匹配
			Pattern p = Pattern.compile("[a-zA-Z]");
			Matcher m = p.matcher(username);
			
			int compar;
			if (m.matches()){
				compar = StrartChar.compareToIgnoreCase(username);
				showLog("matches true:"+compar);
			}else {
				compar = StrartChar.compareToIgnoreCase(username);
				showLog("matches null:"+compar);
			}
		
			if (compar < 0) {
				mSortList.add(getFirendMap(null, username.toUpperCase(), null,
						null, null, null, null, null));
				StrartChar = username;
			} else if (compar == 0) {
				StrartChar = username;
			}
				mSortList.add(fList.get(i));
		}
		return mSortList;
	}

	/**
	 * Binds row views to the maps in firendListRequest; the constructor's only job is to set that
	 * field.
	 */
	public class FirendAdapter extends BaseAdapter {

		public FirendAdapter(ArrayList<Map<String, Object>> filterDateList) {
			firendListRequest = filterDateList;
		}

		@Override
		public int getCount() {

			return firendListRequest.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {

			return firendListRequest.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		/**
		 * Reuses convertView and its ViewHolder when the list recycles a row, so each field set
		 * below must be set for every position to avoid showing an earlier friend's data.
		 */
		@Override
		public View getView(final int position, View convertView,

		ViewGroup parent) {

			ViewHolder viewHolder;
			// 如果缓存convertView为空，则需要创建View
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inf.inflate(
						R.layout.chat_room_serch_firend_item, null);
				viewHolder.tv_firend_name = (TextView) convertView
						.findViewById(R.id.tv_chat_room_search_firend_item_name);
				viewHolder.iv_firend_icon = (CircleImageView) convertView
						.findViewById(R.id.iv_chat_room_search_firend_item_icon);
				viewHolder.iv_divder = (ImageView) convertView
						.findViewById(R.id.iv_chat_room_search_firend_item_divder2);
				viewHolder.tv_firend_msg = (TextView) convertView
						.findViewById(R.id.tv_chat_room_search_firend_item_msg);
				viewHolder.tag = (TextView) convertView
						.findViewById(R.id.tv_chat_room_search_firend_tag_index);
				viewHolder.iv_sex = (ImageView) convertView
						.findViewById(R.id.iv_chat_room_search_firend_item_sex);

				convertView.setTag(viewHolder);

			} else {
				// 否则获取缓存的viewHolder实例
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.index = position;
			final String strUser_name = (String) firendListRequest
					.get(position).get("firendName");
			
			final String strSex = (String) firendListRequest.get(position)
					.get("firendSex");
			final String MihuaID = (String) firendListRequest.get(position).get(
					"userid");
			// firendSex must be non-null. An empty string shows no icon, "1" sets male and "2" sets
			// female, and a non-numeric value throws NumberFormatException.
			viewHolder.iv_sex.setImageDrawable(null);
			if (!strSex.equals("")) {
				int nSex = Integer.valueOf(strSex);
				if (nSex == 2) {
					viewHolder.iv_sex
							.setImageResource(R.drawable.ic_chat_chat_famale);
				}
				if (nSex == 1) {
					viewHolder.iv_sex
							.setImageResource(R.drawable.ic_chat_chat_male);
				}
			}

			viewHolder.firendID = (String) firendListRequest.get(position).get(
					"firendAccount");
			viewHolder.tv_firend_name.setText(strUser_name);

			viewHolder.tv_firend_msg.setText((String) firendListRequest.get(
					position).get("firendMessage"));
			viewHolder.pinyin = firendListRequest.get(position)
					.get("namepinyin").toString();

			viewHolder.firendName = strUser_name;

			FirendItem userdata = (FirendItem) firendListRequest.get(position).get(
					"user_data");
			viewHolder.user_data = userdata;

			Bitmap b = (Bitmap) firendListRequest.get(position).get(
					"firendIcon");
			// A friend without a photo clears the icon that a recycled row still shows.
			viewHolder.iv_firend_icon.setImageBitmap(b);
			
			// Opens the tapped friend's profile with the row's userid as "user_id", replacing the
			// R.id.container content and adding the change to the back stack so back returns to
			// this list.
			viewHolder.iv_firend_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						showLog( MihuaID  );
			Fragment targetUserFragment = new FragmentUserProfile();
			Bundle bundle = new Bundle();
           bundle.putString("user_id",  MihuaID);
			targetUserFragment.setArguments(bundle);
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.container,  targetUserFragment);
			transaction.addToBackStack(getClass().getSimpleName());
		transaction.commit();
				}
			});
			
			
			// 根据position获取分类的首字母的Char ascii值
			char section = getSectionForPosition(position);

			// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
			if (position == getPositionForSection(section)) {
				// A row shows the letter header only when it is the first row whose namepinyin
				// starts with its letter, ignoring case. Example: rows "li", "Liu", "ma" give an L
				// header on row 0, a divider on row 1 and an M header on row 2. This works only
				// because the list is sorted.
				viewHolder.tag.setVisibility(View.VISIBLE);
				viewHolder.iv_divder.setVisibility(View.GONE);
				viewHolder.tag.setText(String.valueOf(section).toUpperCase());
			} else {
				viewHolder.tag.setVisibility(View.GONE);
				viewHolder.iv_divder.setVisibility(View.VISIBLE);
			}

			viewHolder.MihuaID = MihuaID;
			return convertView;
		}

		/**
		 * Linear scan from the top, so each getView call costs one pass over the rows. It returns
		 * -1 when nothing matches, and an empty namepinyin throws at charAt(0).
		 */
		private int getPositionForSection(char section) {
			String sectionChar = String.valueOf(section).toUpperCase();
			for (int i = 0; i < getCount(); i++) {
				String sortStr = (String) firendListRequest.get(i).get(
						"namepinyin");
				String firstChar = String.valueOf(sortStr.toUpperCase().charAt(
						0));
				if (firstChar.compareToIgnoreCase(sectionChar) == 0) {
					return i;
				}
			}

			return -1;
		}

		/**
		 * Section is the raw first character, unchanged in case; getPositionForSection and the
		 * header text upper-case it.
		 */
		private char getSectionForPosition(int position) {
			return firendListRequest.get(position).get("namepinyin")
					.toString().charAt(0);
		}

		/**
		 * Cached child views plus the values onItemClick reads back from the row's tag.
		 */
		class ViewHolder {
			TextView tv_firend_name;
			CircleImageView iv_firend_icon;
			ImageView iv_divder;
			ImageView iv_sex;
			TextView tv_firend_msg;
			TextView tag;// 用来确定首字母所在位置
			String firendName;
			String firendID;
			String strUser_photo;
			String MihuaID;
			String pinyin;
			Integer index;

			FirendItem user_data;

		}
	}

	/**
	 * The cancel icon in the custom action bar pops the back stack.
	 */
	@Override
	public void onClick(View v) {
		if (v == iv_cancle) {
			getActivity().getSupportFragmentManager().popBackStack();
			
		}
	}

	/**
	 * 延时后重新读取好友列表
	 */
	@Override
	public void onLoad() {
		// new Handler() binds to the looper of the calling thread, so onLoad must be called on a
		// thread that has one; the rebuild then runs on that thread after 3000 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showlog("----onLoad-----");
				getFirendList();
				// Clears the spinner that a swipe or initView may have left showing.
				mSwipeLayout.setRefreshing(false);
			}
		}, 3000);
	}

	private void showlog(String string) {
		Log.d(getClass().getSimpleName(), string);
		
	}

	/**
	 * Assigned in initView; onRefresh and onLoad assume initView has run.
	 */
	private RefreshLayout mSwipeLayout;
	/**
	 * 下拉刷新的监听器执行方法
	 * */
	@Override
	public void onRefresh() {
		// Called by a pull-down swipe and by initView. It only starts the reload; the list is
		// rebuilt later through CompleteLoadOK.
		MihuaerConfig.RefreshFirendItem(getActivity());
	  
		mSwipeLayout.setRefreshing(false);

	}

	/**
	 * Called when MihuaerConfig reports that the friend load has finished; it hands off to onLoad
	 * for the delayed rebuild.
	 */
	@Override
	public void CompleteLoadOK() {
		showlog("----CompleteLoadOK-----");
		onLoad();
	}
}
