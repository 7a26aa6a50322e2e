package com.renrono.activityboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.MihuaerMainFragment;
import com.renrono.mihuaer.PersonalItem;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.personal.FragmentUserProfile;
import com.renrono.mihuar.util.CircleImageViewFromWeb;
import com.renrono.mihuar.util.ImageFactoryCenter;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Binds feed entries (maps keyed "user_name", "content", "time", "source" and so on) to rows. It
 * also opens the image viewer when a grid cell is tapped.
 */
public class ActivityBoardAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {
	private static String TAG = "ActivityBoardAdapter";
	/**
	 * Read once when the adapter is created. The avatar click compares post authors against this
	 * user.
	 */
	private PersonalItem personaldata = MihuaerConfig.getPersonalData();
	private DisplayMetrics metrics;
	private ArrayList<Bitmap> dataT;
	private ArrayList<Map<String, Object>> msgData;

	private RequestQueue rq_server;
	private View ll_root_view;
	private LayoutInflater inf;

	private String targetId;

	private Context con;
	private ActivityBoardData MBDATA;
	private ArrayList<String> arrAttachMedia;
	private ImageAdapter imgada;
	private UploadPopupWindowActivityBoard popupMenuWindow;
	private Typeface fontface;

	public ActivityBoardAdapter(Context activity, RequestQueue rq,
			ActivityBoardData mbdata, ArrayList<Map<String, Object>> msgList) {

		con = activity;
		rq_server = rq;
		msgData = msgList;
		inf = LayoutInflater.from(con);
		MBDATA = mbdata;
		// Loaded once per adapter and shared by every row instead of being loaded again on each
		// bind.
		fontface = Typeface.createFromAsset(con.getAssets(),
				"fonts/FZHTJW.TTF");
	}

	@Override
	public int getCount() {
		return msgData.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return msgData.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		OnClickFunction listener = null;
		if (convertView == null) {
			holder = new ViewHolder();
			listener = new OnClickFunction();
			convertView = inf.inflate(R.layout.activity_board_itemview, null);
			// Holds the most recently inflated row. The "more" popup is anchored to this view.
			ll_root_view = convertView;
			holder.rootView = (LinearLayout) convertView
					.findViewById(R.id.ll_activityboard_root_view);

			// 使用加入了网络缓存的ImageView控件
			holder.imgDot = (CircleImageViewFromWeb) convertView
					.findViewById(R.id.cl_activity_UserIcon);
			holder.imgDot.setOnClickListener(listener);
			convertView.setTag(holder.imgDot.getId(), listener);

			holder.txtChatMemberNM = (TextView) convertView
					.findViewById(R.id.tv_activity_user_name);
			holder.txtChatMemberNM.setTypeface(fontface);

			holder.imgGender = (ImageView) convertView
					.findViewById(R.id.img_activity_gender);
			holder.txtTime = (TextView) convertView
					.findViewById(R.id.tv_activity_time);

			holder.txtDistance = (TextView) convertView
					.findViewById(R.id.tv_activity_distance);
			holder.txtDistance.setTypeface(fontface);

			holder.txtMore = (ImageView) convertView
					.findViewById(R.id.iv_more);
			holder.txtMore.setOnClickListener(listener);
			convertView.setTag(holder.txtMore.getId(), listener);

			holder.txtMsg = (EmojiconTextView) convertView
					.findViewById(R.id.tv_activity_msgtext);

			holder.txtLocation = (TextView) convertView
					.findViewById(R.id.tv_activity_location);
			holder.txtLocation.setTypeface(fontface);

			holder.txtWatchedCount = (TextView) convertView
					.findViewById(R.id.tv_activity_watched_count);

			holder.ic_view = (ImageView) convertView
					.findViewById(R.id.iv_activity_watched_count);
			
			holder.txtlikeCount = (TextView) convertView
					.findViewById(R.id.tv_activity_like_count);
			
			// The listener keeps this row's like counter so that MBDATA.setLike can update it
			// after a toggle.
			listener.setTxtView(holder.txtlikeCount);
			
			holder.txtCommentCount = (TextView) convertView
					.findViewById(R.id.tv_activity_comment_count);

			holder.gridImg = (GridView) convertView
					.findViewById(R.id.grid_activity_img);
			holder.gridImg.setOnItemClickListener(this);

			holder.btn_like = (ImageView) convertView
					.findViewById(R.id.iv_activity_like_count);
			holder.btn_like.setOnClickListener(listener);
			convertView.setTag(holder.btn_like.getId(), listener);

			holder.btn_comment = (ImageView) convertView
					.findViewById(R.id.iv_activity_comment_count);

			convertView.setTag(holder);
		} else {
			// The row's listener is fetched back by view id so that setPosition below updates the
			// same instance the click views already use.
			holder = (ViewHolder) convertView.getTag();
			OnClickFunction tag = (OnClickFunction) convertView
					.getTag(holder.imgDot.getId());
			OnClickFunction tag1 = (OnClickFunction) convertView
					.getTag(holder.btn_like.getId());
			listener = (OnClickFunction) convertView
					.getTag(holder.txtMore.getId());
		}

		String strName = (String) msgData.get(position).get("user_name");
		// targetId is a field, so after each bind it holds the user id of the last row bound.
		targetId = (String) msgData.get(position).get("user_id");
		String strMsg = (String) msgData.get(position).get("content");

		String strSex = (String) msgData.get(position).get("sex");
		String strPublishTime = (String) msgData.get(position).get("time");
		String strPublishLocation = (String) msgData.get(position)
				.get("address");
		String strWatchedCount = (String) msgData.get(position)
				.get("view_count");
		String bIs_view = (String) msgData.get(position).get("isview");
		String strLikeCount = (String) msgData.get(position).get("like_count");
		String strComment = (String) msgData.get(position).get("comment_count");
		String strUser_photo = (String) msgData.get(position).get("user_photo");
		// Unlike the other fields, "islike" is turned into text with toString(), so it need not be
		// stored as a String. It must not be null.
		String bIs_like = msgData.get(position).get("islike").toString();
		String strPostId = (String) msgData.get(position).get("post_id");

		arrAttachMedia = new ArrayList<String>();
		imgada = new ImageAdapter(con, arrAttachMedia);

		// "source" must be a non-null list of image URLs. The empty adapter built just above is
		// replaced by one over this list.
		arrAttachMedia = (ArrayList<String>) msgData
				.get(position).get("source");

		if (arrAttachMedia.size() > 0) {
			imgada = new ImageAdapter(con, arrAttachMedia);
			for (int iAtt = 0; iAtt < arrAttachMedia.size(); iAtt++) {
				imgada.notifyDataSetChanged();
			}
		}
			// The "?type=s" suffix is added to every avatar URL. The signup head drawable is shown
			// while loading and if loading fails.
			holder.imgDot.setImageUrl(strUser_photo+"?type=s",
					ImageFactoryCenter.getInstance().getImageLoader());
			holder.imgDot.setErrorImageResId(R.drawable.btn_singup_head);
			holder.imgDot.setDefaultImageResId(R.drawable.btn_singup_head);
		// 配置图片
		holder.gridImg.setAdapter(imgada);
		// With more than one image, the grid uses 3 columns sized to a third of its current width,
		// for example 900 px gives 300. Before layout the width is 0. With zero or one image it
		// uses 2 columns.
		if (arrAttachMedia.size() > 1) {
			holder.gridImg.setNumColumns(3);

			holder.gridImg.setColumnWidth(holder.gridImg.getWidth() / 3);
		} else {
			holder.gridImg.setNumColumns(2);

		}

		holder.txtMsg.setText(strMsg);
		holder.txtChatMemberNM.setText(strName);

		holder.imgGender.setImageResource(R.drawable.ic_dynamic_male);

		holder.txtTime
				.setText(timeLogic(strPublishTime));
		holder.txtDistance.setText(strPublishLocation);

		// The "isview", "islike" and "sex" values must not be null. Only an exact "1" counts as
		// set.
		if (bIs_view.compareTo("1") == 0) {
			holder.ic_view.setSelected(true);
		} else {
			holder.ic_view.setSelected(false);
		}

		holder.txtWatchedCount.setText(strWatchedCount);

		if (bIs_like.compareTo("1") == 0) {
			holder.btn_like.setSelected(true);
		} else {
			holder.btn_like.setSelected(false);
		}

		holder.txtlikeCount.setText(strLikeCount);
		holder.txtCommentCount.setText(strComment);
		holder.txtLocation.setText(strPublishLocation);
		holder.PostID = strPostId;
		holder.TargetID = targetId;

		if (strSex.compareTo("1") == 0) {
			holder.imgGender.setImageResource(R.drawable.ic_dynamic_male);
		} else {
			holder.imgGender.setImageResource(R.drawable.ic_dynamic_famale);
		}
		// This must run on every bind. Without it, clicks on a recycled row would act on the entry
		// it showed earlier.
		listener.setPosition(position);
		return convertView;
	}

	private void showlog(String string) {
		Log.d(TAG, string);
	}

	/**
	 * 时间逻辑转换
	 */
	public static String timeLogic(String messageDate) {

		long publishMillis = Long.valueOf(messageDate) * 1000L;
		java.util.Date publish_date = new java.util.Date(publishMillis);
		String dateString = DateFormat.format("yyyy-MM-dd hh:mm:ss",
				publish_date).toString();
		Calendar calendar = Calendar.getInstance();
		long now = calendar.getTimeInMillis();
		long time = (now - publishMillis) / 1000L;

		StringBuffer sb = new StringBuffer();
		if (time > 0 && time < 60) {
			sb.append("剛剛");
			dateString = sb.toString();
		} else if (time >= 60 && time < 3600) {
			sb.append(Long.toString(time / 60) + "分钟前");
			dateString = sb.toString();
		} else if (time >= 3600 && time < 3600 * 24) {
			sb.append(Long.toString(time / 3600) + "小时前");
			dateString = sb.toString();
		} else if (time >= 3600 * 24 && time < 3600 * 48) {
			sb.append("一天前");
			dateString = sb.toString();
		} else if (time >= 3600 * 48 && time < 3600 * 72) {
			sb.append("二天前");
			dateString = sb.toString();
		}

		return dateString;
	}

	/**
	 * One instance serves all clickable views of a row. Which entry it acts on is set by
	 * setPosition.
	 */
	class OnClickFunction implements View.OnClickListener {
		TextView txtView;
		int position;

		public void setTxtView(TextView tempTxt) {
			this.txtView = tempTxt;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Log.w(TAG, msgData.get(position).get("post_id")
					.toString());
			switch (v.getId()) {
			case R.id.cl_activity_UserIcon:
				Log.w(TAG, "Go to Personal page");
				// 点击头像
				if (msgData.get(position).get("user_id")
						.toString().compareTo(personaldata.getUserid()) == 0) {
					gotoPersonalPage(personaldata.getUserid());
				} else {
					gotoOtherPersonalPage(msgData.get(position).get("user_id").toString());
				}
				break;
			case R.id.iv_more:
				// The popup receives the images of this row's post.
				popupMenuWindow = new UploadPopupWindowActivityBoard((Activity) con, this,
						msgData.get(position).get("post_id").toString(),
						new ImageAdapter(con, (ArrayList<String>) msgData.get(position).get("source")));
				// 显示窗口
				if (ll_root_view != null) {
					popupMenuWindow
							.setWindowLayoutMode(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT);
					popupMenuWindow.showAtLocation(ll_root_view,
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

					// Gives focus back to the anchor row when the popup closes.
					popupMenuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							ll_root_view.requestFocus();
						}
					});
				}
				break;
			case R.id.iv_activity_like_count:
				// The selected state is flipped before the request is sent. 0 means unlike and 1
				// means like.
				if (v.isSelected()) {
					v.setSelected(false);
					MBDATA.setLike(
							txtView,
							msgData.get(position)
									.get("post_id").toString(),
							0);
				} else {
					v.setSelected(true);
					MBDATA.setLike(
							txtView,
							msgData.get(position)
									.get("post_id").toString(),
							1);
				}
				break;
			default:
				break;
			}

		}
	}

	static class ViewHolder {
		LinearLayout rootView;
		CircleImageViewFromWeb imgDot;
		TextView txtChatMemberNM;
		ImageView imgGender;
		TextView txtTime;
		TextView txtDistance;
		ImageView txtMore;
		EmojiconTextView txtMsg;
		TextView txtLocation;
		TextView txtWatchedCount;
		ImageView ic_view;
		TextView txtlikeCount;
		TextView txtCommentCount;
		GridView gridImg;
		ImageView btn_like;
		ImageView btn_comment;
		String PostID;
		String TargetID;

	}

	/**
	 * Builds the full URL list of the tapped grid from its adapter's items. The tapped URL is
	 * passed as the intent data, and the whole list is passed as "ImageList".
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ArrayList<String> imgPathList = new ArrayList<String>();
		for (int iPath = 0; iPath < parent.getAdapter().getCount(); iPath++) {
			imgPathList.add(parent.getAdapter().getItem(iPath).toString());
		}

		String imgPath = parent.getAdapter().getItem(position).toString();
		showlog(imgPath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(con, ImageViewHttpActivity.class);
		intent.setData(Uri.parse(imgPath));
		intent.putStringArrayListExtra("ImageList", imgPathList);
		con.startActivity(intent);
		((Activity) con).overridePendingTransition(R.anim.fade_in,
				R.anim.fade_out);
	}

	/**
	 * 跳转到其它人的主页
	 */
	public void gotoOtherPersonalPage(String userId) {
		showlog("---other----" + userId);
		// When the flag is set, the flag is cleared and the user goes back instead of a new
		// profile fragment being pushed. The context must be a FragmentActivity here and a
		// MihuaerMainFragment otherwise.
		if (MessageBoardConfig.isFromPersonal) {
			MessageBoardConfig.isFromPersonal = false;
			FragmentActivity ac = (FragmentActivity) con;
			FragmentManager fm = ac.getSupportFragmentManager();
			ac.onBackPressed();
		}else{
			Fragment targetUserFragment = new FragmentUserProfile();
			Bundle bundle = new Bundle();
			bundle.putString("user_id", userId);
			targetUserFragment.setArguments(bundle);
			((MihuaerMainFragment) con).showTargetFragment(targetUserFragment, this
					.getClass().getSimpleName());
		}
		showlog(MessageBoardConfig.isFromPersonal+" <=isFromPersonal status");
	}

	/**
	 * 跳转到我的个人中心界面
	 */
	public void gotoPersonalPage(String userId) {
		showlog("---personal----" + userId);
		// The flag is cleared before going back, so a second call opens the tab directly.
		if (MessageBoardConfig.isFromPersonal) {
			FragmentActivity ac = (FragmentActivity) con;
			MessageBoardConfig.isFromPersonal = false;
			FragmentManager fm = ac.getSupportFragmentManager();
			showlog("getBackStackEntryCount" + fm.getBackStackEntryCount());
			ac.onBackPressed();
		}
		TabHost tabhost = (TabHost) ((MihuaerMainFragment) con)
				.findViewById(android.R.id.tabhost);
		// Tab index 3 is the personal center tab of MihuaerMainFragment's TabHost.
		tabhost.setCurrentTab(3);
	}

}
