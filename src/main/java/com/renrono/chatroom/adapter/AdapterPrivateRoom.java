/*
 * Binds a list of chat-message maps to a ListView, picking one of eight row layouts by sender and
 * message kind. getItemViewType compares each map's openfireID with the signed-in user's ID and
 * reads its subject code. getView then inflates or recycles the matching layout and fills it, and
 * status, resend, map, image and avatar taps are handed out through the getCallback interface.
 * ArrayFilter, from getFilter, does not narrow the list: it marks one message, found by packet id,
 * as sent or failed and refreshes the rows. The adapter and the filter share the same list and
 * change the same maps in place.
 */
package com.renrono.chatroom.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.PersonalItem;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.location.ShowMapActivity;
import com.renrono.mihuar.util.CircleImageView;
import com.renrono.mihuar.util.CustomNetworkImageView;
import com.renrono.mihuar.util.IMService;
import com.renrono.mihuar.util.ImageFactoryCenter;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterPrivateRoom extends BaseAdapter implements Filterable {

    /**
     * Receives the user actions the adapter does not handle itself: opening a contact's profile,
     * showing a tapped image, scrolling the list after a filter update, and sending a message
     * again from its body and subject code.
     */
    public interface getCallback {
        void showFirendInfo(String userid);

        void clickImagemsg(Bitmap Photo);

        void clickImagemsgFromWeb(String url);

        void notifyScrollMyListViewToBottom();

        /**
         * msg is the message body, which for a map retry is a JSON string, and iType is its
         * subject code, for example "4" for a map.
         */
        void retryMessage(String msg, String iType);
    }

    /**
     * Used as a status updater rather than a search: the constraint names one packet and a sent or
     * failed flag, and the matching map's statusImage is rewritten before the whole list is
     * published again.
     */
    public class ArrayFilter extends Filter {
        private Context context;
        ArrayList<Map<String, Object>> allmsglist;

        /**
         * Keeps a reference to the list passed in, so status changes land on the same maps the
         * adapter reads in getView.
         */
        public ArrayFilter(ArrayList<Map<String, Object>> msgsList) {
            this.allmsglist = msgsList;
        }

        // constraint format: "<packetid>@@<1 = sent, otherwise failed>"
        @Override
        protected FilterResults performFiltering(CharSequence pd) {

            // Example: "abc123@@1" gives constraint "abc123" and flag "1". A non-empty packet id
            // must carry the "@@flag" part, because PecketData[1] is parsed as soon as a row
            // matches.
            String[] PecketData = pd.toString().split("@@");
            String constraint = PecketData[0];

            FilterResults results = new FilterResults();
            // An empty constraint changes nothing and publishes the full list.
            if (constraint == null || constraint.length() == 0) {

                results.values = allmsglist;
                results.count = allmsglist.size();
                return results;
            } else {
                ArrayList<Map<String, Object>> FilterMsgList = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> MsgMap : allmsglist) {
                    // Every map must hold a packetid. The match is an exact string comparison.
                    String packetID = MsgMap.get("packetid").toString();
                    if (packetID.compareTo(constraint) == 0) {
                        // Flag 1 sets statusImage to 0, which getView treats as delivered. Any
                        // other flag stores the send-fail drawable id, so the row shows its resend
                        // button. The map is changed in place.
                        if (Integer.valueOf(PecketData[1]) == 1) {
                            MsgMap.put("statusImage", 0);
                        } else {
                            MsgMap.put("statusImage", R.drawable.ic_chat_sendfail);
                        }
                    }

                    FilterMsgList.add(MsgMap);

                }
                // The result is the original list object with its maps updated, so the count is
                // always the full list size.
                results.values = allmsglist;
                results.count = allmsglist.size();
                return results;
            }

        }

        private void showlog(String str) {
            Log.d(this.getClass().getSimpleName(), str);
        }

        /**
         * Runs on the UI thread after performFiltering. It swaps the adapter's list for the result
         * and forces every row to rebind and read its statusImage again. It then calls the
         * callback to scroll to the bottom, so setCallback must already have been called.
         */
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {

            msgsList = (ArrayList<Map<String, Object>>) results.values;

            notifyDataSetInvalidated();
            callback.notifyScrollMyListViewToBottom();

        }


    }


    /**
     * Rows whose openfireID equals the signed-in user's get types 0-3, and all other rows get
     * types 4-7. Within each group, subject "0" maps to the first type, "1" to the second, "4" to
     * the third and "5" to the fourth, and any other subject falls back to text (0 or 4). Example:
     * another user's subject "4" row gives 6. Both keys must be present as strings.
     */
    @Override
    public int getItemViewType(int index) {

        String user = (String) msgsList.get(index).get("openfireID");
        String subject = (String) msgsList.get(index).get("subject");
        if (user.compareTo(personaldata.getOpenfireID()) == 0) {
            if (subject.compareToIgnoreCase("0") == 0) {
                return 0;
            } else if (subject.compareToIgnoreCase("1") == 0) {
                return 1;
            } else if (subject.compareToIgnoreCase("4") == 0) {
                return 2;
            } else if (subject.compareToIgnoreCase("5") == 0) {
                return 3;
            } else
                return 0;

        } else {
            if (subject.compareToIgnoreCase("0") == 0) {
//                text
                return 4;
            } else if (subject.compareToIgnoreCase("1") == 0) {
//                image
                return 5;
            } else if (subject.compareToIgnoreCase("4") == 0) {
//                map
                return 6;
            } else if (subject.compareToIgnoreCase("5") == 0) {
                return 7;
            } else
                return 4;

        }

    }

    /**
     * Must match the range 0-7 that getItemViewType returns. ListView keeps a recycle pool per
     * type, and a reused convertView has to carry a holder filled for that same layout.
     */
    @Override
    public int getViewTypeCount() {
        return 8;
    }

    private String personalName;

    /**
     * Screen width minus 20 px, set in the constructor. getView subtracts the avatar width and a
     * fixed margin from it to cap the width of text and map labels.
     */
    private int MsgViewMaxWidth;

    /**
     * Caches one inflated row's child views and is stored as the row's tag. Which fields are
     * filled depends on the type: msg for text rows, Imagemsg for image rows, the map fields for
     * map rows. chatStatus and chatReSend are filled only for types 0-3 and 5, which are exactly
     * the types whose status block reads them.
     */
    class ViewHolder {
        //        自己的头像，谁和谁聊天，聊天时间
        TextView name;
        TextView timstamp;
        CircleImageView icon;

        View include_map_view;

        EmojiconTextView msg;
        TextView map_name;
        TextView map_address;

        LinearLayout inputbarLayout;
        ImageView Imagemsg;
        public NetworkImageView ImagemsgWeb;
        CustomNetworkImageView Imagemsg_web;

        ImageView chatStatus;
        ImageView chatReSend;

        Bitmap PhotoTmp;
    }

    private getCallback callback;
    private Context context;
    /**
     * Shared with ArrayFilter and replaced by its results. Maps are read by key: openfireID,
     * subject, statusImage (an Integer), msg, packetid, timestamp (a long as text) and Name. Photo
     * and MihuaID are read for the avatar. Map rows also read Lan, Lon, name and address, and
     * image rows read msgImage and msgImage_noScale.
     */
    private ArrayList<Map<String, Object>> msgsList;
    private ArrayFilter af;
    private DisplayMetrics metrics;
    private PersonalItem personaldata;

    /**
     * Reads the signed-in user's data once here. getItemViewType compares every message's
     * openfireID with it to decide which side a row belongs to.
     */
    public AdapterPrivateRoom(Context context,
                              ArrayList<Map<String, Object>> msgs, DisplayMetrics metrics) {
        this.msgsList = msgs;
        this.context = context;
        this.metrics = metrics;
        MsgViewMaxWidth = this.metrics.widthPixels - 20;
        personaldata = MihuaerConfig.getPersonalData();
    }

    @Override
    public int getCount() {
        return msgsList.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return msgsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when a row is removed on resend.
        return position;
    }


    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(context);
        // The type decides both which layout is inflated below and which holder fields get filled.
        final int viewType = getItemViewType(index);

        // A row is inflated only when ListView offers no recycled view of this type. Otherwise the
        // tagged holder is reused and only the data are bound again.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (viewType) {
//                text消息 (subject "5" is shown as text)
                case 3:
                case 0:
                    convertView = inflater.inflate(R.layout.chat_room_privateroom_item_from_default, null);
                    holder.name = (TextView) convertView
                            .findViewById(R.id.tv_chat_room_privateroom_item_from_username);
                    holder.timstamp = (TextView) convertView
                            .findViewById(R.id.tv_chat_room_privateroom_item_from_timestamp);
                    holder.icon = (CircleImageView) convertView
                            .findViewById(R.id.iv_chat_room_privateroom_item_from_icon);
                    holder.msg = (EmojiconTextView) convertView
                            .findViewById(R.id.tv_chat_room_privateroom_item_from_msg);
                    holder.chatStatus = (ImageView) convertView
                            .findViewById(R.id.iv_chat_room_privateroom_item_from_msg_wait);
                    holder.chatReSend = (ImageView) convertView
                            .findViewById(R.id.iv_chat_room_privateroom_item_from_msg_fail);
                    holder.inputbarLayout = (LinearLayout) convertView
                            .findViewById(R.id.ll_chat_room_privateroom_item_from_layout);
                    break;
//                image消息
                case 1:
                    convertView = inflater.inflate(R.layout.chat_room_privateroom_item_from_image, null);
                    holder.name = (TextView) convertView
                            .findViewById(R.id.tv_chat_room_privateroom_item_from_image_username);
                    holder.timstamp = (TextView) convertView
                            .findViewById(R.id.tv_chat_room_privateroom_item_from_image_timestamp);
                    holder.icon = (CircleImageView) convertView
                            .findViewById(R.id.iv_chat_room_privateroom_item_from_image_icon);
                    holder.Imagemsg = (ImageView) convertView
                            .findViewById(R.id.iv_chat_room_privateroom_item_from_image_msg);
                    holder.chatStatus = (ImageView) convertView
                            .findViewById(R.id.iv_chat_room_privateroom_item_from_image_msg_wait);
                    holder.chatReSend = (ImageView) convertView
                            .findViewById(R.id.iv_chat_room_privateroom_item_from_image_msg_fail);

                    holder.inputbarLayout = (LinearLayout) convertView
                            .findViewById(R.id.ll_chat_room_privateroom_item_from_image_layout);
                    break;
//                地图消息
                case 2:
                    convertView = inflater.inflate(R.layout.chat_room_privateroom_item_from_map, null);
                    holder.include_map_view = convertView
                            .findViewById(R.id.include_map_info_view);

                    holder.name = (TextView) convertView
                            .findViewById(R.id.tv_chat_room_privateroom_item_from_username);
                    holder.timstamp = (TextView) convertView
                            .findViewById(R.id.tv_chat_room_privateroom_item_from_timestamp);
                    holder.icon = (CircleImageView) convertView
                            .findViewById(R.id.iv_chat_room_privateroom_item_from_icon);
                    // The map labels are looked up inside the included map view. Both map layouts
                    // use the same ids for these labels.
                    holder.map_name = (TextView) holder.include_map_view.findViewById(R.id.tv_chat_room_privateroom_item_map_text_name);
                    holder.map_address = (TextView) holder.include_map_view.findViewById(R.id.tv_chat_room_privateroom_item_map_text_address);

                    holder.chatStatus = (ImageView) convertView
                            .findViewById(R.id.iv_chat_room_privateroom_item_from_msg_wait);
                    holder.chatReSend = (ImageView) convertView
                            .findViewById(R.id.iv_chat_room_privateroom_item_from_msg_fail);
                    holder.inputbarLayout = (LinearLayout) convertView
                            .findViewById(R.id.ll_chat_room_privateroom_item_from_layout);
                    break;

//                text消息
                case 7:
                case 4:
                    convertView = inflater.inflate(R.layout.chat_room_privateroom_item_to_default, null);
                    holder.name = (TextView) convertView
                            .findViewById(R.id.tv_chat_room_privateroom_item_to_username);
                    holder.timstamp = (TextView) convertView
                            .findViewById(R.id.tv_chat_room_privateroom_item_to_timestamp);
                    holder.icon = (CircleImageView) convertView
                            .findViewById(R.id.iv_chat_room_privateroom_item_to_icon);
                    holder.msg = (EmojiconTextView) convertView
                            .findViewById(R.id.tv_chat_room_privateroom_item_to_msg);
                    holder.inputbarLayout = (LinearLayout) convertView
                            .findViewById(R.id.ll_chat_room_privateroom_item_to_layout);
                    break;

//                image消息
                case 5:
                    convertView = inflater.inflate(R.layout.chat_room_privateroom_item_to_image, null);
                    holder.name = (TextView) convertView
                            .findViewById(R.id.tv_chat_room_privateroom_item_to_image_username);
                    holder.timstamp = (TextView) convertView
                            .findViewById(R.id.tv_chat_room_privateroom_item_to_image_timestamp);
                    holder.icon = (CircleImageView) convertView
                            .findViewById(R.id.iv_chat_room_privateroom_item_to_image_icon);
                    holder.Imagemsg = (ImageView) convertView
                            .findViewById(R.id.iv_chat_room_privateroom_item_to_image_msg);
                    holder.chatStatus = (ImageView) convertView
                            .findViewById(R.id.iv_chat_room_privateroom_item_to_image_wait);
                    holder.chatReSend = (ImageView) convertView
                            .findViewById(R.id.iv_chat_room_privateroom_item_to_image_fail);
                    break;
//                地图消息
                case 6:
                    convertView = inflater.inflate(R.layout.chat_room_privateroom_item_to_map, null);
                    holder.include_map_view = convertView
                            .findViewById(R.id.include_map_info_view);
                    holder.name = (TextView) convertView
                            .findViewById(R.id.tv_chat_room_privateroom_item_to_username);
                    holder.timstamp = (TextView) convertView
                            .findViewById(R.id.tv_chat_room_privateroom_item_to_timestamp);
                    holder.icon = (CircleImageView) convertView
                            .findViewById(R.id.iv_chat_room_privateroom_item_to_icon);
                    holder.map_name = (TextView) holder.include_map_view.findViewById(R.id.tv_chat_room_privateroom_item_map_text_name);
                    holder.map_address = (TextView) holder.include_map_view.findViewById(R.id.tv_chat_room_privateroom_item_map_text_address);

                    holder.inputbarLayout = (LinearLayout) convertView
                            .findViewById(R.id.ll_chat_room_privateroom_item_to_layout);
                    break;

            }

            // Storing the holder as the tag lets a recycled row skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //        名字和头像占去的宽度
        int WasteWidth = holder.icon.getLayoutParams().width + 110;
        // Example: a 1080 px wide screen gives MsgViewMaxWidth 1060. With a 100 px avatar the
        // waste is 210, so text is capped at 850 px and map labels at 840 px.
        int maxwidth = MsgViewMaxWidth - WasteWidth;

//设置消息发送状态
        if (viewType < 4 || viewType == 5) {
            // The resend button starts hidden on each bind and is shown below only for failed
            // rows.
            holder.chatReSend.setVisibility(View.INVISIBLE);

            // statusImage must be an Integer. 0 means sent, the send-fail drawable id means
            // failed, and any other value is treated as still sending.
            int resourceid = (int) msgsList.get(index).get("statusImage");

            final Animation animation = AnimationUtils.loadAnimation(context,
                    R.drawable.ic_loading);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setDuration(1000);
            // Splits progress into 20 steps, so the loading image moves in frames instead of
            // turning smoothly. With the 1000 ms duration, that is one step every 50 ms. Example:
            // input 0.37 gives floor(7.4)/20 = 0.35.
            animation.setInterpolator(new Interpolator() {
                int frameCount = 20;

                @Override
                public float getInterpolation(float input) {
                    return (float) Math.floor(input * frameCount) / frameCount;
                }
            });

            // The sent case is handled by the second if below. That branch also clears any
            // animation left on a recycled view.
            if (resourceid == 0) {
            } else if (resourceid == R.drawable.ic_chat_sendfail) {
                holder.chatReSend.setVisibility(View.VISIBLE);
                holder.chatStatus.setVisibility(View.GONE);
            } else {
                holder.chatReSend.setVisibility(View.GONE);
                holder.chatStatus.setVisibility(View.VISIBLE);
                holder.chatStatus.startAnimation(animation);
            }

            if (resourceid == 0) {
                holder.chatStatus.clearAnimation();
                holder.chatStatus.setVisibility(View.GONE);
            } else {
                // Attached for both pending and failed rows, though the button is visible only on
                // failed ones. Body, subject, packet id and position are captured at bind time. A
                // click removes the row, refreshes the list, deletes the stored message by packet
                // id and hands the same body and subject to the callback.
                holder.chatReSend.setOnClickListener(new View.OnClickListener() {
                    String msg = msgsList.get(index).get("msg").toString();
                    String subject = msgsList.get(index).get("subject").toString();
                    String packetid = msgsList.get(index).get("packetid").toString();
                    int position = index;

                    @Override
                    public void onClick(View v) {
                        showlog("retry: msg =>" + msg);
                        showlog("retry: iType =>" + subject);
                        msgsList.remove(position);
                        notifyDataSetChanged();
                        IMService.delSqliteMessage(packetid);
                        callback.retryMessage(msg, subject);

                    }
                });
            }
        }

        // Each row is dated against the previous message, so a label appears only after a gap of
        // ten minutes or more. The first row is compared with 0, so it gets a label unless its
        // timestamp is within ten minutes of the epoch.
        String time = null;
        if (index == 0) {
            time = DateDistance(0,
                    Long.valueOf(msgsList.get(index).get("timestamp").toString()));
        } else {
            long prevTimestamp = Long.valueOf(msgsList.get(index - 1).get(
                    "timestamp").toString());
            long thisTimestamp = Long.valueOf(msgsList.get(index)
                    .get("timestamp").toString());
            time = DateDistance(prevTimestamp, thisTimestamp);
        }

        // DateDistance returns an empty string rather than null for short gaps, so the label text
        // is cleared.
        if (time != null) {
            holder.timstamp.setText(time);
        } else {
            holder.timstamp.setVisibility(View.GONE);
        }

        // Name must be present. Photo is optional, and the avatar is set only when a bitmap is
        // there.
        holder.name.setText(msgsList.get(index).get("Name").toString());
        Bitmap _PhotoTmp = (Bitmap) msgsList.get(index).get("Photo");

        if (_PhotoTmp != null) {
            holder.icon.setImageBitmap(_PhotoTmp);
        }

        // Rows that are not images are either text (types 0, 3, 4, 7) or maps (types 2, 6).
        if (!(viewType == 1 || viewType == 5)) {

            if (!(viewType == 2 || viewType == 6)) {
//text 消息
                holder.msg.setMaxWidth(maxwidth);
                holder.msg.setText(msgsList.get(index).get("msg").toString());
            } else {

                holder.map_name.setMaxWidth(maxwidth - 10);
                holder.map_address.setMaxWidth(maxwidth - 10);

                // Lan and Lon are stored as strings and parsed here. The final copies feed the
                // click listeners below.
                final double map_lan = Double.valueOf((String) msgsList.get(index).get("Lan"));
                final double map_lon = Double.valueOf((String) msgsList.get(index).get("Lon"));

                final String map_name = msgsList.get(index).get("name").toString();

                final String map_address = msgsList.get(index).get("address").toString();


                // Tapping the map card opens ShowMapActivity with the parsed latitude, longitude
                // and address.
                holder.include_map_view
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent map = new Intent(context, ShowMapActivity.class);
                                map.putExtra("latPoint", map_lan);
                                map.putExtra("lonPoint", map_lon);
                                map.putExtra("address", map_address);
                                context.startActivity(map);
                            }
                        });

                holder.map_name.setText(map_name);
                holder.map_address.setText(map_address);

                // For the user's own map rows, this replaces the resend listener set in the status
                // block. A map retry therefore sends a JSON body rebuilt from the parsed name,
                // address and coordinates, with subject "4", instead of the stored msg.
                if (viewType == 2) {
                    holder.chatReSend.setOnClickListener(new View.OnClickListener() {
                        String subject = msgsList.get(index).get("subject").toString();
                        String packetid = msgsList.get(index).get("packetid").toString();
                        JSONObject map_json = new JSONObject();
                        int position = index;

                        @Override
                        public void onClick(View v) {
                            // A JSONException only prints its stack trace, and the retry still
                            // goes ahead with the fields that were put.
                            try {
                                map_json.put("sLocName", map_name);
                                map_json.put("sAddress", map_address);
                                map_json.put("sLanPoint", map_lan);
                                map_json.put("sLonPoint", map_lon);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            msgsList.remove(position);
                            notifyDataSetChanged();

                            IMService.delSqliteMessage(packetid);

                            callback.retryMessage(map_json.toString(), "4");
                        }
                    });
                }
            }


        } else {
            if (viewType == 1 || viewType == 5) {
//image 消息
                Bitmap img_bitmap = (Bitmap) msgsList.get(index)
                        .get("msgImage");

                // The msgImage thumbnail is center-cropped to fill the image view.
                holder.Imagemsg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.Imagemsg.setImageBitmap(img_bitmap);
                holder.Imagemsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showlog(msgsList.get(index).get("msg").toString());

                        // The user's own images are reloaded from the file path kept in msg and
                        // scaled to the screen size. Images from others use the msgImage_noScale
                        // bitmap already stored in the map.
                        if (viewType == 1) {
                            ImageFactoryCenter ReviewImage = new ImageFactoryCenter();
                            ReviewImage.setMaxSize(metrics.widthPixels, metrics.heightPixels);
                            Bitmap ReviewBitmap = ImageFactoryCenter.getScaleBitmapFromPath(msgsList
                                    .get(index).get("msg").toString());
                            callback.clickImagemsg(ReviewBitmap);

                        } else {
                            Bitmap ReviewBitmap = (Bitmap) msgsList
                                    .get(index).get("msgImage_noScale");
                            callback.clickImagemsg(ReviewBitmap);
                        }
                    }
                });
            }
        }

        // Avatar taps open a profile only for other users' rows (types 4-7), using the MihuaID
        // captured at bind time.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            String userid = (String) msgsList.get(index).get("MihuaID");

            @Override
            public void onClick(View v) {
                if (viewType >= 4) {
                    callback.showFirendInfo(userid);
                }
            }
        });


        return convertView;
    }

    public void showlog(String msg) {
        Log.d("adapter", msg);
    }

    private void sendMessage(String msg, String iType) {
    }

    /**
     * Returns "" when endtime is less than ten whole minutes after starttime, and otherwise
     * endtime formatted as MM-dd HH:mm in the default time zone. An endtime of 0 means now.
     * Example: 10:00 to 10:05 is 5 minutes and gives "", while 10:00 to 10:15 gives the later
     * time. Integer division truncates, so 9 min 59 s counts as 9, and out-of-order stamps give
     * "".
     */
    private String DateDistance(long starttime, long endtime) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
        sdf.setTimeZone(TimeZone.getDefault());

        if (endtime == 0) {
            Calendar calendar = Calendar.getInstance();
            endtime = calendar.getTimeInMillis();
        }

        long times = (endtime - starttime) / 1000 / 60;
        String destdate;
        if (times < 10) {
            destdate = "";
        } else {
            destdate = sdf.format(endtime);
        }

        return destdate;
    }

    @Override
    public Filter getFilter() {
        // Created on first call and reused after that. It keeps the list that msgsList referred to
        // at that first call.
        if (af == null) af = new ArrayFilter(this.msgsList);
        return af;
    }

    /**
     * Must be called before any filter result is published or any row is tapped, since those paths
     * call the callback directly.
     */
    public void setCallback(getCallback _callback) {
        callback = _callback;
    }

}
