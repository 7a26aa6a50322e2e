/*
 * Binds recent-conversation rows from a LinkedList<RecentItem> that it shares with the caller.
 * getView reuses row views through ViewHolder and turns each item into a relative time text, a
 * message or a type label chosen by subject, a sex icon and a photo. It also attaches two click
 * handlers per row. The delete button removes the item from the list and its room from SQLite
 * through IMService. The user icon forwards the row's room ID to GetUserInfoCallback.
 */
package com.renrono.chatroom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrono.chatroom.entity.RecentItem;
import com.renrono.chatroom.view.SwipeListView;
import com.renrono.mihuaer.FirendItem;
import com.renrono.mihuaer.R;
import com.renrono.mihuar.util.CircleImageView;
import com.renrono.mihuar.util.IMService;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.TimeZone;

public class AdapterChatRoom extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private LinkedList<RecentItem> mData;
	/**
	 * Set through setGetUserInfoCallback; it stays null until then, and the icon click handler
	 * calls it.
	 */
	private GetUserInfoCallback UserInfoCallback;

	private SwipeListView mListView;

	public interface GetUserInfoCallback {
		public void notifyUserInfo(String mihuaID);
	}

	public AdapterChatRoom(Context context, LinkedList<RecentItem> data,
			SwipeListView listview) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		this.mData = data;
		this.mListView = listview;
	}

	/**
	 * Positions at or beyond the size are ignored.
	 */
	public void remove(int position) {
		if (position < mData.size()) {
			mData.remove(position);
			notifyDataSetChanged();
		}
	}

	public void remove(RecentItem item) {
		if (mData.contains(item)) {
			mData.remove(item);
			notifyDataSetChanged();
		}
	}

	/**
	 * An item already present, by RecentItem.equals, is moved to the front rather than duplicated.
	 */
	public void addFirst(RecentItem item) {
		if (mData.contains(item)) {
			mData.remove(item);
		}
		mData.addFirst(item);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public RecentItem getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The ID is just the position, so it changes whenever rows are removed or reordered.
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		RecentItem item = mData.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.chat_room_message_item, null);
			holder.tv_recusername = (TextView) convertView
					.findViewById(R.id.tv_chat_room_message_item_name);
			holder.tv_username = (TextView) convertView
					.findViewById(R.id.tv_chat_room_message_item_user);
			holder.tv_msg = (EmojiconTextView) convertView
					.findViewById(R.id.tv_chat_room_message_item_message2);
			holder.tv_timestamp = (TextView) convertView
					.findViewById(R.id.tv_chat_room_message_item_timestamp);
			holder.iv_userIcon = (CircleImageView) convertView
					.findViewById(R.id.tv_chat_room_message_item_icon);
			holder.iv_sex = (ImageView) convertView
					.findViewById(R.id.iv_chat_room_message_item_sex);
			holder.deleteBtn = (Button) convertView
					.findViewById(R.id.recent_del_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String iconurl = item.getRoomPhotoUrl();
		String name = item.getRoomName();
		String priname = item.getRoomEventName();
		// The stored timestamp string is parsed as epoch milliseconds; "0" yields a null time
		// text.
		String distamce = DateDistance(Long.valueOf(item.getRoomMsgTimeStamp()));
		String msg = item.getRoomMessage();
		String subject = item.getRoomMsgSubject();
		String privateID = item.getRoomID();
		String privateEventID = item.getRoomEventID();
		String szSex = item.getRoomSex();
		int nSex = 0;
		// An empty sex leaves 0, and 0 sets no icon.
		if (!szSex.equals("")) {
			nSex = Integer.valueOf(szSex);
		} else {
			Log.d(getClass().getSimpleName(), "nSex null" + name);
		}
		FirendItem user_data = item.getRoomData();

		SetViewHolder(holder, user_data, subject, msg, distamce, position,
				name, priname, iconurl, privateID, privateEventID, nSex);

		return convertView;
	}

	private void SetViewHolder(ViewHolder vh, final FirendItem user_data,
			String subject, String msg, String distamce, final int position,
			String name, String priname, String iconurl, String privateID,
			String privateEventID, int nSex) {

		vh.vUserdata = user_data;
		Bitmap photo = user_data.getUser_photo();
		// A null photo clears the icon that a recycled row still shows.
		vh.iv_userIcon.setImageBitmap(photo);

		// A null subject is treated as "0" and shows the message text; "1" shows the picture label
		// and "4" the map label.
		if (subject == null) {
			subject = "0";
		}
		if (subject.compareTo("1") == 0) {
			vh.tv_msg.setText(R.string.chat_room_picture);
		} else if (subject.compareTo("4") == 0) {
			vh.tv_msg.setText(R.string.chat_room_map);
		} else {
			vh.tv_msg.setText(msg);
		}

		// Cleared first so a recycled row does not keep the previous icon; 1 shows the male icon
		// and 2 the female icon.
		vh.iv_sex.setImageDrawable(null);
		if (nSex == 2)
			vh.iv_sex.setImageResource(R.drawable.ic_chat_chat_famale);
		if (nSex == 1)
			vh.iv_sex.setImageResource(R.drawable.ic_chat_chat_male);

		vh.deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// position was captured when the row was bound; notifyDataSetChanged rebinds the
				// rows so later clicks see the shifted indices.
				String RoomTag = mData.get(position).getRoomTag();
				mData.remove(position);
				IMService.delSqlitePrivateRoom(RoomTag);
				notifyDataSetChanged();
				if (null != mListView) {
					mListView.closeOpenedItems();
				}
			}
		});

		vh.iv_userIcon.setOnClickListener(new View.OnClickListener() {
			// The room ID is read when the row is bound, not when the icon is clicked.
			String MihuaID = mData.get(position).getRoomID();

			@Override
			public void onClick(View v) {
				Log.d("iv_userIcon", MihuaID);
				UserInfoCallback.notifyUserInfo(MihuaID);
			}
		});

		vh.tv_timestamp.setText(distamce);
		vh.index = position;
		vh.tv_recusername.setText(name);
		vh.tv_username.setText(priname);
		vh.strUser_photo = iconurl;
		vh.firendName = name;
		vh.MihuaID = privateID;
		vh.firendID = privateEventID;
	}

	public class ViewHolder {
		FirendItem vUserdata;
		TextView tv_recusername;
		TextView tv_username;
		EmojiconTextView tv_msg;
		TextView tv_timestamp;
		CircleImageView iv_userIcon;
		ImageView iv_sex;
		Integer index;
		public String strUser_photo;
		public String firendName;
		public String MihuaID;
		public String firendID;
		Button deleteBtn;
	}

	/**
	 * Buckets now minus Time, in milliseconds, with integer division. For 90 minutes: 5,400,000 is
	 * not under 3,600,000 but is under 86,400,000, so 5,400,000 / 3,600,000 = 1 gives "1小时前". A
	 * future time gives a negative difference and so "刚刚".
	 */
	private String DateDistance(long Time) {

		String s = null;
		if (Time == 0) {
			return s;
		}

		Long nowDate = Calendar.getInstance().getTimeInMillis();
		Long timeLong = nowDate - Time;

		if (timeLong < 1000 * 60) {
			s = "刚刚";
		} else if (timeLong < 1000 * 60 * 60) {
			timeLong = timeLong / 1000 / 60;

			s = (timeLong > 10 ? timeLong + "分钟前" : timeLong + "分钟前");
		} else if (timeLong < 1000 * 60 * 60 * 24) {
			timeLong = timeLong / 60 / 60 / 1000;
			s = timeLong + "小时前";
		} else if (timeLong < 1000 * 60 * 60 * 24 * 7) {
			timeLong = timeLong / 1000 / 60 / 60 / 24;
			s = timeLong + "天前";
		} else if (timeLong < 1000 * 60 * 60 * 24 * 7 * 4l) {
			timeLong = timeLong / 1000 / 60 / 60 / 24 / 7;
			s = timeLong + "周前";
		} else {
			// Anything 28 days or older shows the absolute date in the default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getDefault());
			s = sdf.format(Time);
		}
		return s;
	}


	/**
	 * Must be called before any user icon is tapped.
	 */
	public void setGetUserInfoCallback(GetUserInfoCallback callback) {
		this.UserInfoCallback = callback;
	}

}
