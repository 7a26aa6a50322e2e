/*
 * Shows one movie-date invitation with its owner, details, sign-up list and comments, and lets the
 * viewer apply, withdraw, comment, or, as owner, open the approval screen. Each onResume rebuilds
 * the views, loads movie, region and theater id-to-name maps from shared preferences and asks
 * DWDating for the post. DWDating answers through myHandler, which routes to fillDWDatingData or
 * fillDWDatingComment. fillDWDatingData flattens the post into a map that GetDatingListTask
 * renders; that render then starts getApplyList and the comment request. strApprovalStatus,
 * ownerPreferredGender and isfull are set only by the render and are read by the click handlers
 * and dialogs, so those handlers expect a rendered post.
 */
package com.renrono.mihuaer.dating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.devsmart.android.ui.HorizontalListView;
import com.renrono.activityboard.UploadPopupWindowActivityBoard;
import com.renrono.chatroom.view.MihuaInputBar;
import com.renrono.chatroom.view.MihuaInputBar.InputBarOnclickListener;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.PersonalItem;
import com.renrono.mihuaer.R;
import com.renrono.mihuar.util.CircleImageViewFromWeb;
import com.renrono.mihuar.util.DataAccess.DataWidow.DWDating;
import com.renrono.mihuar.util.ImageFactoryCenter;
import com.renrono.mihuar.util.MapCompare;
import com.renrono.mihuar.util.MihuaUtil;
import com.renrono.mihuar.util.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener for its own buttons and InputBarOnclickListener so that MihuaInputBar
 * reports send and item events back to this activity.
 */
public class DatingDetailActivity extends Activity implements OnClickListener,
		InputBarOnclickListener {

	// Screen View Component
	private TextView txtName, txtAge, txtTime, txtContent, txtMovie, txtPlace,
			txtTheater, txtDateTime, txtInviteWay, txtInviteTarget,
			txtInviteMaxCount, txtAddress, txtViewCount, txtInviteApplyCount,
			txtCommentCount;
	private CircleImageViewFromWeb imgItem;
	private ImageView imgGender;
	private AQuery aq;
	private String TAG = "DatingDetailActivity";

	private ListView listView;

	private View inputview;

	private CheckBox cbSignup;
	private TextView cbAprove;
	private TextView btComment;

	private LinearLayout ll_input;
	private ImageView iv_background;
	/**
	 * api_token is first taken from MihuaerConfig in getPersonalData, then replaced by the intent
	 * extra in onResume when extras exist.
	 */
	private String api_token;
	private String post_id;
	/**
	 * Copied from the rendered post's approval_status. Values "1" and "2" are treated as signed
	 * up. It stays null until GetDatingListTask.onPostExecute has run, and the dialog cancel
	 * handlers call equals on it.
	 */
	private String strApprovalStatus;

	private RelativeLayout rootView;

	private LinearLayout iuputbarLayout, bottomLayout;

	// Adapter
	private DatingDetailAdapter datingDetailAdapter;
	// Data List
	private ArrayList<Map<String, Object>> mShowDatingList, mCommentList;

	/**
	 * Id-to-name lookups built from cached JSON in shared preferences. fillDWDatingData passes
	 * them to MihuaUtil.convertedName to turn region, movie and theater ids into display names.
	 */
	private Map movieMap, regionMap, theaterMap;

	/**
	 * full is the parsed invite_approval_count and max the parsed invite_max_count. isfull is set
	 * true in GetDatingListTask only when full > 0 and full == max, and is cleared only after a
	 * successful withdrawal.
	 */
	private int full, max;
	private boolean isfull;

	// Handler: the dating data and the comment list loaded
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// DWDating sends this message once the single post has been fetched.
			case DWDating.DWDating_getParticularDate:
				fillDWDatingData();
				break;
			// DWDating sends this message once the comments for post_id have been fetched.
			case DWDating.DWDating_getCommentList:
				fillDWDatingComment();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	// DataWindow
	public DWDating dwDating = new DWDating();

	/**
	 * ownerPreferredGender uses the same "1"/"2" coding as myGender (taken from the user's sex),
	 * or "genderless". onClick compares the two before opening the apply form.
	 */
	private String myUserId, ownerUserId, myGender, ownerPreferredGender;

	// Android
	private ProgressDialog progDialog = null;

	private LinearLayout ll_SignupApprove;

	/**
	 * Apply and withdraw share this endpoint and differ only in the action parameter: "1" applies,
	 * "0" withdraws.
	 */
	private String url_ApplyDate = MihuaerConfig.APIHost
			+ "Invite/applyDate";
	private String url_PublishComment = MihuaerConfig.APIHost
			+ "Invite/publishComment";
	private ImageView bt_dating_cancel, bt_dating_more;
	private TextView tv_dating_title, txtInviteApplyCountList;
	private HorizontalListView hListView;
	private HLVAdapter mHLVAdapter;
	private LinearLayout checkApplyListOwner;

	/**
	 * After getApplyList finishes, mRejectList holds the merged list (rejected, then approved,
	 * then applied), and that merged list is what the horizontal list shows.
	 */
	private ArrayList<Map<String, Object>> mApplyList, mApproveList,
			mRejectList;
	private UploadPopupWindowActivityBoard popupMenuWindow;

	/**
	 * Counters shown in the count views. Successful apply, withdraw and comment calls change them
	 * at once, and fillDWDatingData overwrites them with the server value whenever one is present.
	 */
	private int local_comment_count = 0, local_apply_count = 0;

	/**
	 * Only sets up the window. requestWindowFeature must come before setContentView. Views, data
	 * and requests are all set up in onResume, so they are rebuilt on every resume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_dating_detail);
		getWindow()
				.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
						R.layout.title_dating_detail);
	}

	// Screen View Component
	private void setupViewComponent() {

		// Runs on every onResume. It looks up the views again, re-registers this activity as their
		// click listener and replaces the three sign-up lists with new empty ones.
		bt_dating_cancel = (ImageView) findViewById(R.id.bt_dating_cancel);
		bt_dating_more = (ImageView) findViewById(R.id.bt_dating_more);
		bt_dating_cancel.setOnClickListener(this);
		bt_dating_more.setOnClickListener(this);

		tv_dating_title = (TextView) findViewById(R.id.tv_dating_title);
		tv_dating_title.setText(getString(R.string.dating_detail));

		rootView = (RelativeLayout) findViewById(R.id.dating_detail_rootview);
		bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
		bottomLayout.setVisibility(View.VISIBLE);
		iuputbarLayout = (LinearLayout) findViewById(R.id.iuputbarLayout);

		inputview = getLayoutInflater().inflate(
				R.layout.chat_room_privateroom_more_item, null);
		final MihuaInputBar mInputView = new MihuaInputBar(
				DatingDetailActivity.this, rootView);
		mInputView.setInputBarOnclickListener(this);

		// initView's view replaces the inflated placeholder, and only this one is added to
		// ll_input, in place of the bar of an earlier resume.
		inputview = mInputView.initView();
		mInputView.EnableMoreOption(false);

		ll_input = (LinearLayout) findViewById(R.id.ll_comment_input_bar);
		ll_input.removeAllViews();
		ll_input.addView(inputview);
		// The comment bar starts hidden. gotoAddNewComment reveals it and SendButtonOnclick hides
		// it again.
		ll_input.setVisibility(View.INVISIBLE);
		iuputbarLayout.setVisibility(View.GONE);

		iv_background = (ImageView) findViewById(R.id.iv_comment_input_alpha);
		// 大頭貼
		imgItem = (CircleImageViewFromWeb) findViewById(R.id.imgItem);
		// 名子
		txtName = (TextView) findViewById(R.id.txtName);
		// 性別
		imgGender = (ImageView) findViewById(R.id.imgGender);
		// 年齡
		txtAge = (TextView) findViewById(R.id.txtAge);
		// 時間
		txtTime = (TextView) findViewById(R.id.txtTime);
		// 內容
		txtContent = (TextView) findViewById(R.id.txtContent);
		// 電影
		txtMovie = (TextView) findViewById(R.id.txtMovie);
		// 地點
		txtPlace = (TextView) findViewById(R.id.txtPlace);
		// 戲院
		txtTheater = (TextView) findViewById(R.id.txtTheater);
		// 約會時間
		txtDateTime = (TextView) findViewById(R.id.txtDateTime);
		// 邀請方式
		txtInviteWay = (TextView) findViewById(R.id.txtInviteWay);
		// 同意男女
		txtInviteTarget = (TextView) findViewById(R.id.txtInviteTarget);
		// 人數上限
		txtInviteMaxCount = (TextView) findViewById(R.id.txtInviteMaxCount);
		// 地址
		txtAddress = (TextView) findViewById(R.id.txtAddress);
		// 觀看次數
		txtViewCount = (TextView) findViewById(R.id.txtViewCount);
		// 申請次數
		txtInviteApplyCount = (TextView) findViewById(R.id.txtInviteApplyCount);
		// 評論次數
		txtCommentCount = (TextView) findViewById(R.id.txtCommentCount);
		// 留言列表
		listView = (ListView) findViewById(R.id.commentList);
		// 我要報名
		cbSignup = (CheckBox) findViewById(R.id.cbSignup);
		// 加入評論
		btComment = (TextView) findViewById(R.id.btComment);
		cbSignup.setOnClickListener(this);
		btComment.setOnClickListener(this);
		// 審核報名
		cbAprove = (TextView) findViewById(R.id.cbAprove);
		cbAprove.setOnClickListener(this);
		// 報名列表
		hListView = (HorizontalListView) findViewById(R.id.hlistview);
		// 申請人數
		txtInviteApplyCountList = (TextView) findViewById(R.id.txtInviteApplyCountList);
		// 使用者看得到的報名列表
		checkApplyListOwner = (LinearLayout) findViewById(R.id.checkApplyListOwner);
		// 報名
		ll_SignupApprove = (LinearLayout) findViewById(R.id.ll_SignupApprove);
		// 申請清單
		mApplyList = new ArrayList<Map<String, Object>>();
		// 同意清單
		mApproveList = new ArrayList<Map<String, Object>>();
		// 拒絕清單
		mRejectList = new ArrayList<Map<String, Object>>();
	}

	/**
	 * Must run before setupViewComponent's callers read myUserId or myGender. GetDatingListTask
	 * and onClick both use them.
	 */
	void getPersonalData() {
		api_token = MihuaerConfig.token;
		PersonalItem temp = MihuaerConfig.getPersonalData();
		myUserId = temp.getUserid();
		myGender = temp.getSex();
	}

	// ListView Adapter
	private void setupCommentListAdapter() {
		// A new adapter is built on the freshly built mCommentList each time comments load.
		datingDetailAdapter = new DatingDetailAdapter(DatingDetailActivity.this,
				mCommentList);
		listView.setAdapter(datingDetailAdapter);
	}

	/**
	 * Clears the three lists, then fetches the post's applicants, approved users and rejected
	 * users. The lists are refilled only inside the callback, so they stay empty until the
	 * response arrives. api_token and post_id travel both in the query string and in the params
	 * map.
	 */
	public void getApplyList() {

		mApplyList.clear();
		mApproveList.clear();
		mRejectList.clear();

		String url = MihuaerConfig.APIHost + "Invite/getApprovalList?" + "api_token=" + api_token + "&post_id=" + post_id;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("api_token", api_token);
		params.put("post_id", post_id);

		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject data, AjaxStatus status) {
				// A null result means the request or the JSON parse failed. In that case only a
				// log line is written and the horizontal list is left as it was.
				if (data != null) {
					try {
						// Only error_code 0 fills the lists. Any other code leaves all three empty
						// and starts no task.
						int code = data.getInt("error_code");
						if (code == 0) {
							JSONArray jsonary = data.getJSONArray("data");
							// Each element of data carries its own apply, approval and reject
							// arrays, and all elements are folded into the same three lists.
							for (int i = 0; i < jsonary.length(); i++) {
								
								JSONArray jsonary_list_apply = jsonary
										.getJSONObject(i).getJSONArray("apply");

								for (int j = 0; j < jsonary_list_apply
										.length(); j++) {
									Map<String, Object> map = new HashMap<String, Object>();
									String user_id = jsonary_list_apply
											.getJSONObject(j).getString(
													"user_id");
									// Names arrive URL-encoded and are decoded as UTF-8. An
									// encoding error lands in the catch below and stops the rest
									// of the parse.
									String user_name = URLDecoder.decode(jsonary_list_apply.getJSONObject(j).getString(
											"user_name"), "UTF-8");
									String user_photo = jsonary_list_apply
											.getJSONObject(j).getString(
													"user_photo");
									String post_time = jsonary_list_apply
											.getJSONObject(j).getString(
													"post_time");
									String state_approval = jsonary_list_apply
											.getJSONObject(j).getString(
													"state_approval");

									map.put("user_id", user_id);
									map.put("user_name", user_name);
									// The "?type=s" suffix is appended to every photo URL in this
									// activity before it is handed to an image view.
									map.put("user_photo", user_photo + "?type=s");
									// The first ten characters of post_time are read as seconds
									// and multiplied by 1000 to get milliseconds. For example,
									// "12345678901" gives "1234567890" and then 1234567890000. A
									// string shorter than ten characters, or one that is not
									// numeric, throws an exception that neither catch block
									// handles.
									long ltime = Long.valueOf(post_time
											.substring(0, 10)) * 1000;
									Timestamp afterTimestamp = new Timestamp(ltime);
									map.put("post_time", afterTimestamp);
									map.put("state_approval", state_approval);
									mApplyList.add(map);
								}
								
								
								// Approved users are parsed the same way as applicants but go to
								// mApproveList.
								JSONArray jsonary_list_approve = jsonary
										.getJSONObject(i).getJSONArray(
												"approval");

								for (int j = 0; j < jsonary_list_approve
										.length(); j++) {
									Map<String, Object> map = new HashMap<String, Object>();
									String user_id = jsonary_list_approve
											.getJSONObject(j).getString(
													"user_id");
									String user_name = URLDecoder.decode(jsonary_list_approve.getJSONObject(j).getString(
											"user_name"), "UTF-8");
									String user_photo = jsonary_list_approve
											.getJSONObject(j).getString(
													"user_photo");
									String post_time = jsonary_list_approve
											.getJSONObject(j).getString(
													"post_time");
									String state_approval = jsonary_list_approve
											.getJSONObject(j).getString(
													"state_approval");

									map.put("user_id", user_id);
									map.put("user_name", user_name);
									map.put("user_photo", user_photo + "?type=s");
									long ltime = Long.valueOf(post_time
											.substring(0, 10)) * 1000;
									Timestamp afterTimestamp = new Timestamp(ltime);
									map.put("post_time", afterTimestamp);
									map.put("state_approval", state_approval);
									mApproveList.add(map);
								}

								// Rejected users are parsed the same way but go to mRejectList.
								JSONArray jsonary_list_reject = jsonary
										.getJSONObject(i).getJSONArray("reject");

								for (int j = 0; j < jsonary_list_reject
										.length(); j++) {
									Map<String, Object> map = new HashMap<String, Object>();
									String user_id = jsonary_list_reject
											.getJSONObject(j).getString(
													"user_id");
									String user_name = URLDecoder.decode(jsonary_list_reject.getJSONObject(j).getString(
											"user_name"), "UTF-8");
									String user_photo = jsonary_list_reject
											.getJSONObject(j).getString(
													"user_photo");
									String post_time = jsonary_list_reject
											.getJSONObject(j).getString(
													"post_time");
									String state_approval = jsonary_list_reject
											.getJSONObject(j).getString(
													"state_approval");

									map.put("user_id", user_id);
									map.put("user_name", user_name);
									map.put("user_photo", user_photo + "?type=s");
									long ltime = Long.valueOf(post_time
											.substring(0, 10)) * 1000;
									Timestamp afterTimestamp = new Timestamp(ltime);
									map.put("post_time", afterTimestamp);
									map.put("state_approval", state_approval);
									mRejectList.add(map);
								}
							}

							/**
							 * 將報名、同意、不同意清單各依發布時間排序
							 * 然後串成 不同意 -> 同意 -> 報名 的順序
							 */
							Collections.sort(mApplyList, new MapCompare("post_time"));
							// Each list is sorted on its own by the Timestamp stored under
							// post_time, so the order holds only within each group.
							Collections.sort(mApproveList, new MapCompare("post_time"));
							Collections.sort(mRejectList, new MapCompare("post_time"));

							
							// The order of these two calls matters. Applicants are appended to the
							// approved list first, and that combined list is then appended to the
							// rejected list. For example, 1 rejected, 2 approved and 3 applied
							// users give a 6-entry mRejectList. After this, mApproveList also
							// contains the applicants.
							mApproveList.addAll(mApplyList);
							mRejectList.addAll(mApproveList);

							// The task only hands mRejectList back to the UI thread. Its
							// onPostExecute sets the adapter and re-checks whether the date is
							// full.
							GetDatingApplyListTask task = new GetDatingApplyListTask();

							task.execute();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					Log.e(TAG, "null response");
				}
			}
		});
	}

	// Window Update UI
	private void fillDWDatingData() {
		// A new list is built on each call, so a reload after apply or withdraw replaces the
		// previous data instead of appending to it.
		mShowDatingList = new ArrayList<Map<String, Object>>();
		int dataCount = 0;
		if (dwDating.returnCode == 0) { // 0:success
			dataCount = dwDating.mDatingList.count;
			if (dataCount > 0) {
				// Fields are read by index from parallel lists inside mDatingList. Every entry is
				// flattened, but GetDatingListTask renders only entry 0.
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
					String address = dwDating.mDatingList.address.get(i);
					String region_id = dwDating.mDatingList.region_id.get(i);
					String theater_id = dwDating.mDatingList.theater_id.get(i);
					String movie_id = dwDating.mDatingList.movie_id.get(i);
					String region_name = dwDating.mDatingList.region_name.get(i);
					String theater_name = dwDating.mDatingList.theater_name
							.get(i);
					String movie_name = dwDating.mDatingList.movie_name.get(i);
					String apply_flag = dwDating.mDatingList.apply_flag.get(i);
					// 0:付款 1:收款 2:各付
					String invite_way = dwDating.mDatingList.invite_way.get(i);
					// 0:男 1:女 2:無所謂
					String invite_target = dwDating.mDatingList.invite_target
							.get(i);
					String invite_max_count = dwDating.mDatingList.invite_max_count
							.get(i);

					// Holds the max count of the last entry read. gotoAprovePage forwards it to
					// DatingApproveActivity.
					check_max_count = invite_max_count;
					String invite_approval_count = dwDating.mDatingList.invite_approval_count
							.get(i);
					String invite_apply_count = dwDating.mDatingList.invite_apply_count
							.get(i);

					Log.d(TAG, "invite_max_count : " + invite_max_count);
					Log.d(TAG, "invite_approval_count : " + invite_approval_count);
					Log.d(TAG, "invite_apply_count : " + invite_apply_count);

					String invite_time_str = dwDating.mDatingList.invite_time_str
							.get(i);
					String isview = dwDating.mDatingList.isview.get(i);
					String approval_status = dwDating.mDatingList.approval_status
							.get(i);
					String view_count = dwDating.mDatingList.view_count.get(i);
					String comment_count = dwDating.mDatingList.comment_count
							.get(i);

					map.put("post_id", post_id);
					map.put("user_id", user_id);
					map.put("user_photo", user_photo + "?type=s");
					map.put("user_name", user_name);
					map.put("sex", sex);

					if (birthday != "" && birthday != null
							&& birthday != "birthday") {
						// The birthday is turned into an age text by MihuaUtil.AgeCalculator.
						// Otherwise the literal "n/a" is stored and later displayed.
						String after = MihuaUtil.AgeCalculator(birthday);
						map.put("birthday", after);
					} else {
						map.put("birthday", "n/a");
					}

					// time is in seconds, so it is multiplied by 1000 before DateDistance turns it
					// into relative text. A non-numeric value throws NumberFormatException here.
					String cTime = MihuaUtil.DateDistance(Long.valueOf(time) * 1000);
					map.put("time", cTime);

					map.put("content", content);
					map.put("invite_time_str", invite_time_str);

					// When the region id has no name in regionMap, a fixed district name is stored
					// instead of the id.
					String nameRegion = MihuaUtil.convertedName(regionMap,
							region_id);

					if (nameRegion == null) {
						map.put("region_id", "東城區");
					} else if (region_id == "110101") {
						map.put("region_id", "東城區");
					} else {
						map.put("region_id", nameRegion);
					}

					// Movie and theater fall back to their raw ids when their maps have no name,
					// so the screen then shows the id itself.
					String name = MihuaUtil.convertedName(movieMap, movie_id);
					if (name == null) {
						map.put("movie_id", movie_id);
					} else {
						map.put("movie_id", name);
					}

					String nameTheater = MihuaUtil.convertedName(theaterMap,
							theater_id);

					if (nameTheater == null) {
						map.put("theater_id", theater_id);
					} else {
						map.put("theater_id", nameTheater);
					}

					map.put("invite_way", invite_way);
					map.put("invite_target", invite_target);
					map.put("invite_max_count", invite_max_count);
					map.put("address", address);
					map.put("apply_flag", apply_flag);
					map.put("approval_status", approval_status);
					map.put("view_count", view_count);
					map.put("invite_approval_count", invite_approval_count);

					// A count is parsed only when present (DWDating marks an empty one with the key's
					// name). Otherwise the local counter keeps its previous value and the map gets it.
					if (invite_apply_count.isEmpty()
							|| invite_apply_count == "null"
							|| invite_apply_count.equals("invite_apply_count")
							|| invite_apply_count == null) {
						Log.e(TAG, "null issue!");
						map.put("invite_apply_count", String.valueOf(local_apply_count));
					} else {
						local_apply_count = Integer.valueOf(invite_apply_count);
						map.put("invite_apply_count", invite_apply_count);
					}
					if (comment_count.isEmpty() || comment_count == "null"
							|| comment_count.equals("comment_count")
							|| comment_count == null) {
						Log.e(TAG, "null issue!");
						map.put("comment_count", String.valueOf(local_comment_count));
					} else {
						local_comment_count = Integer.valueOf(comment_count);
						map.put("comment_count", comment_count);
					}

					Log.d(TAG, "apply_flag : " + apply_flag);
					Log.d(TAG, "approval_status : " + approval_status);
					mShowDatingList.add(map);

				}

				// Rendering is deferred to GetDatingListTask.onPostExecute, which also starts the
				// apply-list and comment requests. The progress dialog stays up until
				// fillDWDatingComment runs.
				GetDatingListTask task = new GetDatingListTask();
				task.execute();

			} else {

				Log.d(TAG, "dwDating.mDatingList is empty !");
				// With no entries, or a non-zero returnCode below, nothing is rendered and no
				// comment request is made, so only the progress dialog is closed.
				dismissProgDialog();
			}
		} else {
			Log.d(TAG, " data not found");
			dismissProgDialog();
		}

	}

	// Window Update UI
	private void fillDWDatingComment() {
		// Comments come as objects in mCommentArrayList, counted by mCommentArrayList_count rather
		// than by the list's own size.
		mCommentList = new ArrayList<Map<String, Object>>();
		int commentCount = 0;
		if (dwDating.returnCode == 0) { // 0:success
			commentCount = dwDating.mCommentArrayList_count;
			if (commentCount > 0) {
				for (int i = 0; i < commentCount; i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					String user_name = dwDating.mCommentArrayList.get(i).user_name;
					String user_photo = dwDating.mCommentArrayList.get(i).user_photo;
					String sex = dwDating.mCommentArrayList.get(i).sex;
					String birthday = dwDating.mCommentArrayList.get(i).birthday;
					String time = dwDating.mCommentArrayList.get(i).time;
					String content = dwDating.mCommentArrayList.get(i).content;

					map.put("user_name", user_name);
					map.put("user_photo", user_photo + "?type=s");
					map.put("sex", sex);

					if (birthday != "" && birthday != null
							&& birthday != "birthday") {
						String after = MihuaUtil.AgeCalculator(birthday);
						map.put("birthday", after);
					} else {
						map.put("birthday", "n/a");
					}

					// Comment time is also in seconds and is converted to milliseconds for
					// DateDistance.
					long ltime = Long.valueOf(time) * 1000;

					String cTime = MihuaUtil.DateDistance(ltime);
					map.put("time", cTime);
					map.put("content", content);

					mCommentList.add(map);
				}

				// The adapter is replaced only when at least one comment exists. With zero
				// comments the list view keeps whatever adapter it already had.
				setupCommentListAdapter();
				// This is the normal end of the loading sequence started in onResume.
				dismissProgDialog();
			} else {

				Log.d(TAG, "dwDating.mDatingArrayList is empty !");
				dismissProgDialog();
			}
		} else {
			Log.d(TAG, " data not found");
			dismissProgDialog();
		}

	}

	private void showDatingFullAlert() {
		// A plain cancelable message, shown by GetDatingApplyListTask when the date is full and
		// the viewer is not signed up.
		new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setMessage(getString(R.string.full))
				.setCancelable(true).show();
	}

	// 報名表單
	private void showApplyDialog() {
		// The dialog is not cancelable, so only its send or cancel button can close it.
		final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
		dialog.getWindow();

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dating_customalertdialog);
		dialog.setCancelable(false);

		final EditText ad_input = (EditText) dialog.findViewById(R.id.ad_input);
		Button ad_send = (Button) dialog.findViewById(R.id.ad_send);
		Button ad_cancel = (Button) dialog.findViewById(R.id.ad_cancel);

		ad_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String input = ad_input.getText().toString();
				// Empty input only shows a toast and leaves the dialog open.
				if (input.isEmpty()) {
					ToastUtil
							.show(DatingDetailActivity.this, "请输入内容");

				} else {
					// The dialog closes right after the request is sent, without waiting for the
					// server's answer.
					applyDateInfo(input);

					dialog.dismiss();
				}

			}
		});

		ad_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The click that opened this dialog has already checked the box, so cancelling
				// resets it to match strApprovalStatus: "1" or "2" shows the signed-up state,
				// anything else shows the sign-up state.
				if (strApprovalStatus.equals("1")
						|| strApprovalStatus.equals("2")) {
					cbSignup.setChecked(true);
					cbSignup.setText(getString(R.string.alreadysignup));
					ll_SignupApprove.setBackgroundColor(Color.parseColor("#656565"));
				} else {
					cbSignup.setChecked(false);
					cbSignup.setText(getString(R.string.signup));
					ll_SignupApprove.setBackgroundColor(Color.parseColor("#353535"));
				}

				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Sends an application with the user's message. On success it bumps the local count and then
	 * reloads the whole post.
	 */
	private void applyDateInfo(String applyMsg) {

		String url = url_ApplyDate;
		String tempStr = applyMsg;
		try {
			// If encoding fails, the stack trace is printed and the unencoded text is sent.
			tempStr = URLEncoder.encode(tempStr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("api_token", api_token);
		params.put("post_id", post_id);
		// Action "1" applies. applyDateCancelInfo sends "0" to the same URL.
		params.put("action", "1");
		params.put("content", tempStr);

		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject data, AjaxStatus status) {
				if (data != null) {
					try {
						int code = data.getInt("error_code");
						// Any non-zero error_code is ignored without feedback, and the checkbox
						// stays checked.
						if (code == 0) {

							Log.e(TAG, "update success");
							// The apply count is bumped locally so the screen updates at once.
							// getParticularDate then reloads the full date through handler message
							// DWDating_getParticularDate, which re-renders every field, including the server's count.
							local_apply_count++;
							txtInviteApplyCount.setText(String
									.valueOf(local_apply_count));

							dwDating.getAPIdata(myHandler, "getParticularDate",
									api_token, post_id);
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
	 * 取消報名確認表單
	 */
	private void showApplyCancelDialog() {
		// Confirmation before withdrawing. Like the apply form, it is not cancelable.
		final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
		dialog.getWindow();

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dating_cancelapplyalertdialog);
		dialog.setCancelable(false);

		Button ca_confrim = (Button) dialog.findViewById(R.id.ca_confrim);
		Button ca_cancel = (Button) dialog.findViewById(R.id.ca_cancel);

		ca_confrim.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox is reset to the unsigned state at once, before the server confirms
				// the withdrawal.
				applyDateCancelInfo();
				cbSignup.setChecked(false);
				cbSignup.setText(getString(R.string.signup));
				ll_SignupApprove.setBackgroundColor(Color.parseColor("#353535"));
				dialog.dismiss();

			}
		});

		ca_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Cancelling restores the checkbox to match strApprovalStatus, since the click
				// that opened this dialog already unchecked it.
				if (strApprovalStatus.equals("1")
						|| strApprovalStatus.equals("2")) {
					cbSignup.setChecked(true);
					cbSignup.setText(getString(R.string.alreadysignup));
					ll_SignupApprove.setBackgroundColor(Color.parseColor("#656565"));
				} else {
					cbSignup.setChecked(false);
					cbSignup.setText(getString(R.string.signup));
					ll_SignupApprove.setBackgroundColor(Color.parseColor("#353535"));
				}

				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Withdraws the current user's application and, on success, reloads the post.
	 */
	private void applyDateCancelInfo() {
		String url = url_ApplyDate;
		Map<String, String> params = new HashMap<String, String>();
		params.put("api_token", api_token);
		params.put("post_id", post_id);
		params.put("action", "0");

		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject data, AjaxStatus status) {
				if (data != null) {
					try {
						// toString(5) pretty-prints the response with five spaces of indentation.
						Log.e(TAG, "applyDateCancelInfo data: "
								+ data.toString(5));
						int code = data.getInt("error_code");
						if (code == 0) {

							Log.e(TAG, "update success");
							// The count never goes below zero. For example, 0 stays 0 and 3
							// becomes 2.
							if (local_apply_count > 0) {
								local_apply_count--;
							} else {
								local_apply_count = 0;
							}
							txtInviteApplyCount.setText(String
									.valueOf(local_apply_count));

							cbSignup.setChecked(false);
							cbSignup.setText(getString(R.string.signup));
							ll_SignupApprove.setBackgroundColor(Color.parseColor("#353535"));

							// isfull is cleared after the reload request is issued. The reload's
							// render can set it back to true if the post is still full.
							dwDating.getAPIdata(myHandler, "getParticularDate",
									api_token, post_id);
							isfull = false;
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

	// 增加留言
	public void gotoAddNewComment() {

		// The input views are shown only when the input method service is available. The bottom
		// action bar is hidden while the comment bar and dimmed background are shown.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			bottomLayout.setVisibility(View.GONE);
			iuputbarLayout.setVisibility(View.VISIBLE);
			ll_input.setVisibility(View.VISIBLE);

			ll_input.requestFocus();
			iv_background.setVisibility(View.VISIBLE);

			// Toggles the soft keyboard rather than forcing it, so whether it appears depends on
			// its current state.
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

		}
	}

	// check send
	private void gotoReplyMsg(String edMsg) {

		// Empty text shows only a toast and sends nothing. SendButtonOnclick still closes the
		// input bar afterwards.
		if (edMsg.isEmpty()) {
			ToastUtil
					.show(DatingDetailActivity.this, "请输入评论内容");

		} else {
			Log.e(TAG, "gotoReplyMsg: " + edMsg);
			publishCommentInfo(edMsg);
		}

	}

	// 發佈留言
	private void publishCommentInfo(String edMsg) {
		String url = url_PublishComment;
		Map<String, String> params = new HashMap<String, String>();
		params.put("api_token", api_token);
		params.put("post_id", post_id);
		// The comment is sent with comment_refer_type "0".
		params.put("comment_refer_type", "0");

		try {
			// The comment text is sent URL-encoded as UTF-8. If encoding fails, the content
			// parameter is left out of the request.
			params.put("content", URLEncoder.encode(edMsg, "UTF-8"));
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject data, AjaxStatus status) {
				if (data != null) {
					try {
						int code = data.getInt("error_code");
						if (code == 0) {
							Log.e(TAG, "update success");
							// The comment count is bumped locally. getCommentList then reloads the
							// list through handler message DWDating_getCommentList.
							local_comment_count++;

							txtCommentCount.setText(String
									.valueOf(local_comment_count));

							dwDating.getAPIdata(myHandler, "getCommentList",
									api_token, post_id);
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

	// ---------------------------------------------------------------------------------------------------------
	public void showProgDialog() {
		// Requires progDialog to have been created in onResume first, because it is not
		// null-checked here.
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(true);
		progDialog.setMessage(getString(R.string.loading_data));
		progDialog.show();
	}

	public void dismissProgDialog() {
		// Null-checked so the fill methods can call it on any path.
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	/**
	 * Builds movie_id to movie_name pairs from the JSON cached under "movie_list". If parsing
	 * fails partway, the error is logged and the entries read so far are returned.
	 */
	private Map loadMovieList() {
		Map<String, String> mMap = new Hashtable<String, String>();
		SharedPreferences prefs = getSharedPreferences("pref_name", MODE_PRIVATE);
		String result = prefs.getString("movie_list", "");
		try {
			JSONObject jObject = new JSONObject(result);
			JSONArray jsonary = jObject.getJSONArray("data");

			for (int i = 0; i < jsonary.length(); i++) {
				String movie_name = jsonary.getJSONObject(i).getString(
						"movie_name");
				String movie_id = jsonary.getJSONObject(i).getString("movie_id");
				mMap.put(movie_id, movie_name);
			}
			return mMap;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mMap;
	}

	/**
	 * The cached region JSON is nested: each province has a regions array. Every region from every
	 * province goes into one flat region_id to region_name map, so a repeated id keeps the last
	 * name read.
	 */
	private Map loadRegionalList() {
		Map<String, String> mMap = new Hashtable<String, String>();
		try {
			SharedPreferences prefs = getSharedPreferences("pref_name", MODE_PRIVATE);
			String result = prefs.getString("region_list", "");

			JSONObject jObject = new JSONObject(result);
			JSONArray jsonary = jObject.getJSONArray("data");

			String[] namePro = new String[jsonary.length()];
			for (int i = 0; i < jsonary.length(); i++) {
				namePro[i] = jsonary.getJSONObject(i).getString("province");
				JSONArray jsonAryRegions = jsonary.getJSONObject(i)
						.getJSONArray("regions");
				for (int j = 0; j < jsonAryRegions.length(); j++) {
					String region_name = jsonAryRegions.getJSONObject(j)
							.getString("region_name");
					String region_id = jsonAryRegions.getJSONObject(j)
							.getString("region_id");
					mMap.put(region_id, region_name);

				}
			}
			return mMap;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mMap;
	}

	/**
	 * Builds theater_id to theater_name pairs from the cached "theater_list" JSON. A parse failure
	 * is handled the same way as for movies.
	 */
	private Map loadTheaterlList() {
		Map<String, String> mMap = new Hashtable<String, String>();
		try {
			SharedPreferences prefs = getSharedPreferences("pref_name", MODE_PRIVATE);
			String result = prefs.getString("theater_list", "");

			JSONObject jObject = new JSONObject(result);
			JSONArray jsonary = jObject.getJSONArray("data");

			for (int i = 0; i < jsonary.length(); i++) {
				String theater_name = jsonary.getJSONObject(i).getString(
						"theater_name");
				String theater_id = jsonary.getJSONObject(i).getString(
						"theater_id");
				mMap.put(theater_id, theater_name);
			}
			return mMap;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mMap;
	}

	@Override
	protected void onDestroy() {
		// Holds no cleanup of its own. Requests already issued through aq or dwDating are not
		// cancelled here.
		super.onDestroy();
	}

	@Override
	public void onResume() {

		// The AQuery instance and progress dialog are recreated on every resume, together with the
		// views in setupViewComponent.
		super.onResume();
		aq = new AQuery(this);

		progDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

		// Runs before setupViewComponent and before the bundle is read, so the intent's api_token
		// below overrides the one from MihuaerConfig.
		getPersonalData();

		setupViewComponent();

		Bundle bundle = this.getIntent().getExtras();
		// Without extras no lookup maps are loaded, no request is made and no progress dialog is
		// shown, so the screen keeps only its empty views.
		if (bundle != null) {

			movieMap = new Hashtable<String, String>();
			// The lookup maps must be loaded before the post request, because fillDWDatingData
			// reads them as soon as the post arrives.
			movieMap = loadMovieList();
			regionMap = new Hashtable<String, String>();
			regionMap = loadRegionalList();
			theaterMap = new Hashtable<String, String>();
			theaterMap = loadTheaterlList();
			// Closed by dismissProgDialog in fillDWDatingData or fillDWDatingComment, depending on
			// where the loading sequence stops.
			showProgDialog();

			api_token = bundle.getString("api_token");
			post_id = bundle.getString("post_id");

			Log.i(TAG, "result: " + post_id);

			// DWDating gets this context before its first request, and its results come back
			// through myHandler.
			dwDating.setContext(this);
			dwDating.getAPIdata(myHandler, "getParticularDate", api_token,
					post_id);

		}

	}

	private void gotoAprovePage() {

		// Only the owner sees the button that leads here. The approval screen receives the post
		// id, the token and the max count taken from the last loaded entry.
		Intent intent = new Intent(this, DatingApproveActivity.class);
		intent.putExtra("api_token", api_token);
		intent.putExtra("post_id", post_id);
		intent.putExtra("invite_max_count", check_max_count);

		startActivity(intent);

	}

	private String check_max_count;

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		//報名
		case R.id.cbSignup:
			Log.e(TAG, "cbSignup Check Status#2:" + cbSignup.isChecked());
			// isChecked already reflects the toggle caused by this click. Checked means the user
			// is signing up, and unchecked means the user is withdrawing.
			if (cbSignup.isChecked()) {

				Log.i(TAG, "myGender: " + myGender);
				Log.i(TAG, "ownerPreferredGender: " + ownerPreferredGender);
				// For example, myGender "2" against an owner who wants "1" falls to the next
				// branch: an alert is shown and the box is reset. An owner preference of
				// "genderless" never equals a sex value, so it reaches the last branch and the
				// user may apply.
				if (myGender.equals(ownerPreferredGender)) {
					Log.i(TAG, "Gender: 資格符合");
					showApplyDialog();
				} else if (!myGender.equals(ownerPreferredGender)
						&& ownerPreferredGender.equals("1")) {
					Log.i(TAG, "Gender: 對方要男生");
					new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
							.setMessage(getString(R.string.only_boy))
							.setCancelable(true).show();

					cbSignup.setChecked(false);
					cbSignup.setText(getString(R.string.signup));
					ll_SignupApprove.setBackgroundColor(Color.parseColor("#353535"));
				} else if (!myGender.equals(ownerPreferredGender)
						&& ownerPreferredGender.equals("2")) {
					Log.i(TAG, "Gender: 對方要女生");
					new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
							.setMessage(getString(R.string.only_gril))
							.setCancelable(true).show();

					cbSignup.setChecked(false);
					cbSignup.setText(getString(R.string.signup));
					ll_SignupApprove.setBackgroundColor(Color.parseColor("#353535"));
				} else {
					Log.i(TAG, "Gender: 性別不限!資格符合!");
					showApplyDialog();
				}
			} else {
				// Unchecking means withdrawing, so the confirmation dialog is shown first.
				showApplyCancelDialog();
			}
			break;
		case R.id.cbAprove:

			gotoAprovePage();
			break;
		case R.id.btComment:

			gotoAddNewComment();
			break;

		case R.id.bt_dating_cancel:
			finish();
			break;

		case R.id.bt_dating_more:

			// Opens the shared popup menu for this post, filling the screen and anchored at the
			// bottom of rootView. Its dismiss listener does nothing.
			popupMenuWindow = new UploadPopupWindowActivityBoard(this, this,
					post_id, null);
			popupMenuWindow.setWindowLayoutMode(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);

			popupMenuWindow.showAtLocation(rootView,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			popupMenuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
				}
			});
			break;

		default:
			break;
		}

	}

	@Override
	public void itemonclick(int event) {

		// Restores the bottom action bar after an item of the input bar is clicked.
		bottomLayout.setVisibility(View.VISIBLE);

	}

	@Override
	public void SendButtonOnclick(int event, String edMsg) {
		// Sends the comment, or only toasts on empty text, then always hides the keyboard, the
		// input bar and the dimmed background and brings back the bottom bar.
		gotoReplyMsg(edMsg);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

		ll_input.setVisibility(View.INVISIBLE);
		iuputbarLayout.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.VISIBLE);
		iv_background.setVisibility(View.GONE);

	}

	@Override
	public void itemonclick(int event, String title) {

	}

	/**
	 * doInBackground only returns the shared mShowDatingList, and all rendering happens in
	 * onPostExecute on the UI thread. The task is started only when the list has at least one
	 * entry, which the repeated get(0) calls depend on.
	 */
	private class GetDatingListTask extends
			AsyncTask<Void, Void, ArrayList<Map<String, Object>>> {

		@Override
		protected ArrayList<Map<String, Object>> doInBackground(Void... params) {

			ArrayList<Map<String, Object>> mapListReturn = new ArrayList<Map<String, Object>>();
			mapListReturn = mShowDatingList;
			return mapListReturn;
		}

		@Override
		protected void onPostExecute(ArrayList<Map<String, Object>> result) {

			// Both the error image and the default image are the same drawable.
			imgItem.setImageUrl(result.get(0).get("user_photo").toString(),
					ImageFactoryCenter.getInstance().getImageLoader());
			imgItem.setErrorImageResId(R.drawable.btn_singup_head);
			imgItem.setDefaultImageResId(R.drawable.btn_singup_head);

			// userid
			ownerUserId = result.get(0).get("user_id").toString();
			Log.i(TAG, "myUserId: " + myUserId);
			Log.i(TAG, "ownerUserId: " + ownerUserId);
			// The owner gets the approve button in place of the sign-up checkbox. The full-date
			// checks below rely on isShown to skip the owner.
			if (myUserId.equals(ownerUserId)) {
				cbSignup.setVisibility(View.GONE);
				cbAprove.setVisibility(View.VISIBLE);
			} else {
				cbSignup.setVisibility(View.VISIBLE);
				cbAprove.setVisibility(View.GONE);
			}

			// 名子
			txtName.setText(result.get(0).get("user_name").toString());

			// 年齡
			txtAge.setText(result.get(0).get("birthday").toString());

			// Sex "1" shows the male icon and a blue age color. Any other value is treated as
			// female.
			if (result.get(0).get("sex").toString().equals("1")) {
				txtAge.setTextColor(Color.rgb(178, 227, 255));
				imgGender.setImageResource(R.drawable.ic_dynamic_male);

			} else {
				txtAge.setTextColor(Color.rgb(255, 178, 252));
				imgGender.setImageResource(R.drawable.ic_dynamic_famale);
			}

			txtTime.setText(result.get(0).get("time").toString());
			txtContent.setText(result.get(0).get("content").toString());

			txtMovie.setText(result.get(0).get("movie_id").toString());

			txtPlace.setText(result.get(0).get("region_id").toString());

			txtTheater.setText(result.get(0).get("theater_id").toString());
			txtDateTime.setText(result.get(0).get("invite_time_str").toString());

			if (result.get(0).get("invite_way").toString().equals("0")) {
				txtInviteWay.setText(R.string.my_treat);
			} else if (result.get(0).get("invite_way").toString().equals("1")) {
				txtInviteWay.setText(R.string.treat_me);
			} else {
				txtInviteWay.setText(R.string.dutch_treat);
			}

			// invite_target 0 and 1 are mapped to "1" and "2" so they can be compared with
			// myGender in onClick. Any other value becomes "genderless".
			if (result.get(0).get("invite_target").toString().equals("0")) {
				ownerPreferredGender = "1";
				txtInviteTarget.setText(getString(R.string.male)
						+ getString(R.string.gender_unit));
			} else if (result.get(0).get("invite_target").toString()
					.equals("1")) {
				ownerPreferredGender = "2";
				txtInviteTarget.setText(getString(R.string.female)
						+ getString(R.string.gender_unit));
			} else {
				ownerPreferredGender = "genderless";
				txtInviteTarget.setText(getString(R.string.genderless));
			}
			// 0:申請前
			// 1:同意
			// 2:申請中
			// 3:不同意

			// 0,3報名 2,1取消報名

			strApprovalStatus = result.get(0).get("approval_status").toString();
			Log.e(TAG, "strApprovalStatus: " + strApprovalStatus);

			if (strApprovalStatus.equals("1")
					|| strApprovalStatus.equals("2")) {
				cbSignup.setChecked(true);
				cbSignup.setText(getString(R.string.alreadysignup));
				ll_SignupApprove.setBackgroundColor(Color.parseColor("#656565"));
			} else {
				cbSignup.setChecked(false);
				cbSignup.setText(getString(R.string.signup));
				ll_SignupApprove.setBackgroundColor(Color.parseColor("#353535"));
			}

			String strApplyPpl = result.get(0).get("invite_approval_count")
					.toString();
			String strManyPpl = result.get(0).get("invite_max_count")
					.toString();

			// full and max are parsed only when both counts are present. For example, 3 of 3 sets
			// isfull, while 0 of 0 does not, because full must be above zero. isfull is never
			// cleared here.
			if (!strApplyPpl.isEmpty() && !strApplyPpl.equals("null")) {
				if (!strManyPpl.isEmpty() && !strManyPpl.equals("null")) {
					full = Integer.valueOf(strApplyPpl);
					max = Integer.valueOf(strManyPpl);
					if (full > 0 && full == max) {
						Log.e(TAG, "full vs. max: " + full + " " + max
								+ " [isfull]: " + isfull);
						isfull = true;
					}
				}
			}

			if (strManyPpl.isEmpty() || strManyPpl.equals("null")) {
				Log.e(TAG, "null issue!");
			} else {

				// 0 shows the no-limit text and 1 to 10 show the number plus the unit. Any other
				// value leaves the view's text as it was.
				int type = Integer.valueOf(strManyPpl);
				switch (type) {
				case 0:
					txtInviteMaxCount.setText(getString(R.string.people_nolimit));
					break;
				case 1:
					txtInviteMaxCount.setText(Integer.toString(type)
							+ getString(R.string.people_unit));
					break;
				case 2:
					txtInviteMaxCount.setText(Integer.toString(type)
							+ getString(R.string.people_unit));
					break;
				case 3:
					txtInviteMaxCount.setText(Integer.toString(type)
							+ getString(R.string.people_unit));
					break;
				case 4:
					txtInviteMaxCount.setText(Integer.toString(type)
							+ getString(R.string.people_unit));
					break;
				case 5:
					txtInviteMaxCount.setText(Integer.toString(type)
							+ getString(R.string.people_unit));
					break;
				case 6:
					txtInviteMaxCount.setText(Integer.toString(type)
							+ getString(R.string.people_unit));
					break;
				case 7:
					txtInviteMaxCount.setText(Integer.toString(type)
							+ getString(R.string.people_unit));
					break;
				case 8:
					txtInviteMaxCount.setText(Integer.toString(type)
							+ getString(R.string.people_unit));
					break;

				case 9:
					txtInviteMaxCount.setText(Integer.toString(type)
							+ getString(R.string.people_unit));
					break;
				case 10:
					txtInviteMaxCount.setText(Integer.toString(type)
							+ getString(R.string.people_unit));
					break;
				}
			}

			// A missing address, or one that holds DWDating's "address" placeholder, is shown as
			// "n/a".
			if (result.get(0).get("address") == null
					|| "address".equals(result.get(0).get("address"))) {
				txtAddress.setText("n/a");
			} else {
				txtAddress.setText(result.get(0).get("address").toString());
			}

			txtViewCount.setText(result.get(0).get("view_count").toString());

			// Both apply-count views show the same value, which may be the local counter when the
			// server sent none.
			txtInviteApplyCount.setText(result.get(0).get("invite_apply_count")
					.toString());
			txtCommentCount.setText(result.get(0).get("comment_count")
					.toString());
			txtInviteApplyCountList.setText(result.get(0)
					.get("invite_apply_count").toString());

			// The apply list and comments are requested only after the post is rendered. The
			// comment response is what finally closes the progress dialog.
			getApplyList();

			dwDating.getAPIdata(myHandler, "getCommentList", api_token, post_id);

			// When the date is full and the checkbox is visible, status "2" or "3" disables
			// sign-up and any other status enables it. GetDatingApplyListTask later runs its own
			// full check when the apply list arrives, and that result then stands.
			if (isfull && cbSignup.isShown()) {
				Log.d(TAG, "LogicalCheck");
				if (!strApprovalStatus.equals("2")
						&& !strApprovalStatus.equals("3")) {
					cbSignup.setEnabled(true);
				} else {
					cbSignup.setEnabled(false);
				}
			}

		}
	}

	/**
	 * Returns the merged mRejectList (rejected, then approved, then applied) so it can be shown on
	 * the UI thread. A new HLVAdapter is built for every load.
	 */
	private class GetDatingApplyListTask extends
			AsyncTask<Void, Void, ArrayList<Map<String, Object>>> {

		@Override
		protected ArrayList<Map<String, Object>> doInBackground(Void... params) {
			ArrayList<Map<String, Object>> mapListReturn = new ArrayList<Map<String, Object>>();
			mapListReturn = mRejectList;
			return mapListReturn;
		}

		@Override
		protected void onPostExecute(ArrayList<Map<String, Object>> dataList) {
			if (dataList != null) {
				mHLVAdapter = new HLVAdapter(DatingDetailActivity.this,
						dataList);
				hListView.setAdapter(mHLVAdapter);
				
			}

			// For a full date, users already signed up (status "1" or "2") keep the checkbox
			// enabled so they can withdraw. Everyone else sees the full alert and gets a disabled
			// checkbox.
			if (isfull && cbSignup.isShown()) {
				Log.d(TAG, "LogicalCheck");
				if (strApprovalStatus.equals("1")
						|| strApprovalStatus.equals("2")) {
					cbSignup.setEnabled(true);
				} else {
					showDatingFullAlert();
					cbSignup.setEnabled(false);
				}
			}

		}
	}

}
