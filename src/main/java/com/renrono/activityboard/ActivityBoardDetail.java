/*
 * Shows the detail screen for one activity-board post. onCreate reads the post id, token, source
 * type and coordinates from the intent extras, then getDetailData asks an ActivityBoardData
 * instance to load the post. Results come back through MsgBoarddata: type 0 binds the first post
 * entry in setupView, which requests comments when the count is not "0"; type 1 rebuilds the
 * comment rows. The comment button's popup offers like, which toggles the like state and calls
 * setLike, or comment, which shows the input bar; sending calls replyMsg. Tapping a grid image
 * opens a viewer with every attachment path. PostIndex, imgada and commentList are shared across
 * these paths.
 */
package com.renrono.activityboard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.renrono.chatroom.view.MihuaInputBar;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.personal.FragmentUserProfile;
import com.renrono.mihuar.util.ActionItem;
import com.renrono.mihuar.util.CircleImageViewFromWeb;
import com.renrono.mihuar.util.ImageFactoryCenter;
import com.renrono.mihuar.util.PopupComment;
import com.renrono.mihuar.util.Util;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;

public class ActivityBoardDetail extends FragmentActivity implements ActivityBoardData.MessageBoardEventLinstenrt,
        View.OnClickListener,
        PopupComment.OnItemOnClickListener,
        TextView.OnEditorActionListener,
        MihuaInputBar.InputBarOnclickListener,
        MihuaInputBar.onBGItemClicklistener,
        AdapterView.OnItemClickListener {
    /**
     * Static because the static timeLogic also logs with it.
     */
    private static String TAG = "ActivityBoardDetail";
    private ImageView imgComment_function;
    private ImageView imgActivityDetailMore;
    private ImageView imgActivityDetailReturn;
    private Intent it;
    private RequestQueue rq_server;
    private String userid;
    private String sourceid;
    private String sourcetype;
    /**
     * Starts as the post id from the intent. setupView then overwrites it with the loaded
     * "post_id", and the like, reply and more-menu actions use that value.
     */
    private String PostIndex;
    private String gps_longitude;
    private String gps_latitude;
    /**
     * Holds the poster's user id, taken from the loaded post's "user_id" entry in setupView.
     */
    private String PostUserId;

    private LayoutInflater inf;

    private CircleImageViewFromWeb imgDot;

    private TextView txtChatMemberNM;

    private ImageView imgGender;

    private TextView txtTime;

    private TextView txtLocation;
    private TextView txtDistance;

    private EmojiconTextView txtMsg;

    private ImageGridView imgGrid;

    private TextView txtWatchedCount;
    private TextView txtlikeCount;
    private TextView txtCommentCount;

    private ImageView btn_like;
    private ImageView btn_comment;

    private LinearLayout ll_commentList;


    /**
     * Image paths from the post's "source" entry; imgada is built over this list.
     */
    private ArrayList<String> arrAttachMedia;
    /**
     * Post entries from a type-0 callback; only the entry at index 0 is displayed.
     */
    private ArrayList<Map<String, Object>> msgList;
    /**
     * Created in setupView only when the comment count is not "0"; that is also the only place
     * comments are requested.
     */
    private ArrayList<Map<String, Object>> commentList;
    private ActivityBoardData MBDATA;
    /**
     * The view and like flags arrive as strings, where exactly "1" means set.
     */
    private String bIs_view;
    private String bIs_like;

    private Typeface fontface;
    private ImageView iv_background;

    private PopupComment commentPopup;

    private LinearLayout ll_input;
    private View inputview;

    /**
     * Shown in getDetailData and dismissed in setupView, but only after at least one post entry
     * has arrived.
     */
    private ProgressDialog loadDetailProgress;
    private android.widget.PopupWindow imgPop;

    private ImageView ic_view;
    /**
     * One adapter shared by the image grid, the more-menu popup and the grid click handler.
     */
    private ImageAdapter imgada;

    private UploadPopupWindowActivityBoard popupMenuWindow;
    private RelativeLayout rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView and setFeatureInt after it,
        // so these three calls must stay in this order.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 竖屏
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_detail_view);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.activity_detail_title);

        // Views and listeners are wired before loading starts, because the load callbacks write
        // straight into these views.
        findView();

        // The request queue belongs to this activity and is stopped in onDestroy.
        rq_server = Volley.newRequestQueue(this);
        it = this.getIntent();
        Bundle data = it.getExtras();
        // If there are no extras, every field stays null and is passed to initData as null.
        if (data != null) {
            sourcetype = data.getString("source_type");
            userid = data.getString("user_token");
            PostIndex = data.getString("post_id");
            gps_latitude = data.getString("location_latitude");
            gps_longitude = data.getString("location_longitude");
        }
        // Created before getDetailData because that method shows it immediately.
        loadDetailProgress = new ProgressDialog(ActivityBoardDetail.this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        getDetailData();
    }


    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers before the activity is torn down, so waiting requests are
        // not sent afterwards.
        rq_server.stop();
        super.onDestroy();
    }

    /**
     * Shows the progress dialog and creates a fresh ActivityBoardData with this activity as its
     * listener. It then requests the post by PostIndex, and the results arrive in MsgBoarddata.
     */
    public void getDetailData() {
        loadDetailProgress.setMessage(getString(R.string.load_activity));
        loadDetailProgress.show();
        MBDATA = new ActivityBoardData();
        MBDATA.setEventListener(this);
        MBDATA.initData(this, rq_server, userid, sourceid, sourcetype, gps_latitude, gps_longitude, "",1, PostIndex);
        inf = LayoutInflater.from(this);
    }

    public void findView() {
        // The asset font is applied only to comment text, in setupCommentView.
        fontface = Typeface.createFromAsset(getAssets(), "fonts/FZHTJW.TTF");
        imgActivityDetailMore = (ImageView) findViewById(R.id.imgActivityDetailMore);
        imgActivityDetailReturn = (ImageView) findViewById(R.id.imgActivityDetailReturn);
        imgActivityDetailMore.setOnClickListener(this);
        imgActivityDetailReturn.setOnClickListener(this);
        rootView = (RelativeLayout) findViewById(R.id.ll_activity_detail_rootview);

        imgDot = (CircleImageViewFromWeb) findViewById(R.id.cl_activitydetail_UserIcon);
        imgDot.setOnClickListener(this);

        txtChatMemberNM = (TextView) findViewById(R.id.tv_activitydetail_user_name);

        imgGender = (ImageView) findViewById(R.id.img_activitydetail_gender);

        txtTime = (TextView) findViewById(R.id.tv_activitydetail_time);

        txtDistance = (TextView) findViewById(R.id.tv_activitydetail_distance);
        txtLocation = (TextView) findViewById(R.id.tv_activitydetail_location);

        txtMsg = (EmojiconTextView) findViewById(R.id.tv_activitydetail_msgtext);

        imgGrid = (ImageGridView) findViewById(R.id.grid_activitydetail_img);
        imgGrid.setOnItemClickListener(this);
        txtWatchedCount = (TextView) findViewById(R.id.tv_activitydetail_watched_count);

        ic_view = (ImageView) findViewById(R.id.iv_activitydetail_watched_count);
        txtlikeCount = (TextView) findViewById(R.id.tv_activitydetail_like_count);
        txtCommentCount = (TextView) findViewById(R.id.tv_activitydetail_comment_count);

        btn_like = (ImageView) findViewById(R.id.iv_activitydetail_like_count);
        btn_comment = (ImageView) findViewById(R.id.iv_activitydetail_comment_count);

        imgComment_function = (ImageView) findViewById(R.id.img_comment_function);
        imgComment_function.setOnClickListener(this);
        ll_commentList = (LinearLayout) findViewById(R.id.ll_comment_list);

        inputview = this.getLayoutInflater().inflate(R.layout.chat_room_privateroom_more_item, null);

        // The input bar is built against rootView and reports send and background clicks to this
        // activity. The view from initView replaces inputview, and the extra-options area is
        // turned off.
        MihuaInputBar mInputView = new MihuaInputBar(this, rootView);
        mInputView.setInputBarOnclickListener(this);
        mInputView.setBackgroundItemClickListener(this);
        inputview = mInputView.initView();
        mInputView.EnableMoreOption(false);

        ll_input = (LinearLayout) findViewById(R.id.ll_comment_input_bar);
        ll_input.addView(inputview);
        // INVISIBLE keeps the bar's layout space. gotoAddNewComment makes it visible, and
        // SendButtonOnclick hides it again.
        ll_input.setVisibility(View.INVISIBLE);

        iv_background = (ImageView) findViewById(R.id.iv_comment_input_alpha);
    }


    /**
     * Binds the first post entry to the header, counters, image grid and like and view icons. When
     * msgList is empty it does nothing, so the progress dialog stays up.
     */
    public void setupView() {
        if (msgList.size() >= 1) {
            String strPostId = "";
            String strName = "";
            String strMsg = "";
            String strSex = "";
            String strPublishTime = "";
            String strPublishLocation = "";
            String strWatchedCount = "";
            String strLikeCount = "";
            String strCommentCount = "";
            String strUser_photo = "";
            int index = 0;
            strPostId = (String) msgList.get(index).get("post_id");
            PostUserId = (String) msgList.get(index).get("user_id");
            strName = (String) msgList.get(index).get("user_name");
            strMsg = (String) msgList.get(index).get("content");
            strSex = (String) msgList.get(index).get("sex");
            strPublishTime = (String) msgList.get(index).get("time");
            strPublishLocation = (String) msgList.get(index).get("address");
            strWatchedCount = (String) msgList.get(index).get("view_count");
            strLikeCount = (String) msgList.get(index).get("like_count");
            strCommentCount = (String) msgList.get(index).get("comment_count");
            strUser_photo = (String) msgList.get(index).get("user_photo");


            arrAttachMedia = new ArrayList<String>();
            // Replaces the empty list just created with the list stored under "source"; the cast
            // is unchecked.
            arrAttachMedia = (ArrayList<String>) msgList.get(index).get("source");
            imgada = new ImageAdapter(this, arrAttachMedia);
            // The adapter is attached to the grid only when there is at least one attachment.
            if (arrAttachMedia.size() > 0) {
                for (int iAtt = 0; iAtt < arrAttachMedia.size(); iAtt++) {
                    showlog(arrAttachMedia.get(iAtt));
                }
                imgGrid.setAdapter(imgada);
                imgada.notifyDataSetChanged();
            }
            // Two or more images get 3 columns sized from the grid's current width: for example,
            // 900 px gives 300 px each. Zero or one image gets 2 columns.
            if (arrAttachMedia.size() > 1) {
                imgGrid.setNumColumns(3);
                imgGrid.setColumnWidth(imgGrid.getWidth() / 3);
            } else {
                imgGrid.setNumColumns(2);
            }
            bIs_view = (String) msgList.get(index).get("isview");
            // compareTo of 0 means an exact string match, so any value other than "1", such as
            // "0", clears the icon.
            if (bIs_view.compareTo("1") == 0) {
                ic_view.setSelected(true);
            } else {
                ic_view.setSelected(false);
            }

            bIs_like = (String) msgList.get(index).get("islike");
            if (bIs_like.compareTo("1") == 0) {
                btn_like.setSelected(true);
            } else {
                btn_like.setSelected(false);
            }

            // Comments are fetched only when the count is not exactly "0". commentList is created
            // here before the request, so the type-1 callback has a list to fill.
            if (strCommentCount.compareTo("0") != 0) {
                commentList = new ArrayList<Map<String, Object>>();
                MBDATA.getCommentList(userid, strPostId);
            }

            // The photo URL gets "?type=s" appended. The signup head drawable is used as the
            // default and error image.
            imgDot.setImageUrl(strUser_photo+"?type=s", ImageFactoryCenter.getInstance()
                    .getImageLoader());
            imgDot.setErrorImageResId(R.drawable.btn_singup_head);
            imgDot.setDefaultImageResId(R.drawable.btn_singup_head);

            txtChatMemberNM.setText(strName);
            txtLocation.setText(strPublishLocation);
            // timeLogic turns the Unix-seconds string into a relative label or a full date.
            txtTime.setText(timeLogic(strPublishTime));
            txtDistance.setText(strPublishLocation);
            txtMsg.setText(strMsg);
            txtlikeCount.setText(strLikeCount);
            txtCommentCount.setText(strCommentCount);
            txtWatchedCount.setText(strWatchedCount);
            // Later like, reply and menu actions use the id that came back from the server.
            PostIndex = strPostId;
            // "1" shows the male icon; any other value shows the female icon.
            if (strSex.compareTo("1") == 0) {
                imgGender.setImageResource(R.drawable.ic_dynamic_male);
            } else {
                imgGender.setImageResource(R.drawable.ic_dynamic_famale);
            }
            rootView.requestFocus();
            if (loadDetailProgress != null) {
                loadDetailProgress.dismiss();
            }
        }
    }


    /**
     * Clears the container and inflates one row per comment in list order, each with its avatar,
     * name, gender icon, relative time and message. An empty list leaves the container empty.
     */
    public void setupCommentView() {
        ll_commentList.removeAllViews();
        for (int Commentindex = 0; Commentindex < commentList.size(); Commentindex++) {
            // Inflating with a null parent means the row's root layout params are not applied
            // until addView gives it the container's defaults.
            View vItem = LayoutInflater.from(this).inflate(R.layout.activityboard_comment_itemview, null);
            final CircleImageViewFromWeb UserIcon = (CircleImageViewFromWeb) vItem.findViewById(R.id.cl_activityboard_comment_UserIcon);
            TextView UserName = (TextView) vItem.findViewById(R.id.tv_activityboard_comment_user_name);
            ImageView userGender = (ImageView) vItem.findViewById(R.id.img_activityboard_comment_gender);
            TextView comment_time = (TextView) vItem.findViewById(R.id.tv_activityboard_comment_time);
            EmojiconTextView UserMsg = (EmojiconTextView) vItem.findViewById(R.id.tv_activityboard_comment_msgtext);

            String szName = "";
            String szMsg = "";
            String szTime = "";
            String szGender = "";
            String szProfileUrl = "";

            szName = (String) commentList.get(Commentindex).get("user_name");
            szProfileUrl = (String) commentList.get(Commentindex).get("user_photo");
            szMsg = (String) commentList.get(Commentindex).get("content");
            szGender = (String) commentList.get(Commentindex).get("sex");
            szTime = (String) commentList.get(Commentindex).get("time");
            UserMsg.setTypeface(fontface);

            UserName.setText(szName);
            UserMsg.setText(szMsg);
            // Uses the same "?type=s" suffix and default and error avatar as the post header.
            UserIcon.setImageUrl(szProfileUrl+"?type=s", ImageFactoryCenter.getInstance()
                    .getImageLoader());
            UserIcon.setErrorImageResId(R.drawable.btn_singup_head);
            UserIcon.setDefaultImageResId(R.drawable.btn_singup_head);
            comment_time.setText(timeLogic(szTime));
            // Same rule as the header: "1" is male, anything else female.
            if (szGender.compareTo("1") == 0) {
                userGender.setImageResource(R.drawable.ic_dynamic_male);
            } else {
                userGender.setImageResource(R.drawable.ic_dynamic_famale);
            }

            ll_commentList.addView(vItem);
        }

        rootView.requestFocus();
    }

    /**
     * Debug logging under the fixed tag "msgada".
     */
    private void showlog(String message) {
        Log.d("msgada", message);
    }

    @Override
    public void MsgBoarddata(int msgType, ArrayList<Map<String, Object>> ay_userList, String strPostId) throws JSONException {
        if (msgType == 0) {
            // A new list each time, so entries from an earlier load are dropped before the copy.
            msgList = new ArrayList<Map<String, Object>>();
            msgList.clear();
            for (int index = 0; index < ay_userList.size(); index++) {
                msgList.add(ay_userList.get(index));
            }
            this.setupView();
        }

        if (msgType == 1) {
            // Clearing first makes a repeated comment callback replace the rows instead of
            // appending to them.
            commentList.clear();
            for (int iComm = 0; iComm < ay_userList.size(); iComm++) {
                commentList.add(ay_userList.get(iComm));
                showlog(ay_userList.get(iComm).toString());
            }
            this.setupCommentView();
        }

    }

    @Override
    public void notifyBackground(Bitmap img, int res) {

    }

    @Override
    public void onClick(View v) {

        if (v == imgComment_function) {
            // The popup is 165 by 40 dp, converted to pixels. Like is added first (position 0) and
            // comment second (position 1), and onItemClick depends on that order.
            commentPopup = new PopupComment(this, Util.dip2px(this, 165), Util.dip2px(this, 40));
            commentPopup.addAction(new ActionItem(this, getResources().getString(R.string.like), R.drawable.ic_dynamic_like));
            commentPopup.addAction(new ActionItem(this, getResources().getString(R.string.comment), R.drawable.ic_dynamic_comment));
            commentPopup.setItemOnClickListener(this);
            commentPopup.setAnimationStyle(R.style.cricleBottomAnimation);
            commentPopup.show(v);
        }
        if (v == imgActivityDetailReturn) {
            finish();
        }

        if (v == imgActivityDetailMore) {
            // The menu receives the current post id and the attachment adapter.
            popupMenuWindow = new UploadPopupWindowActivityBoard(this, this, PostIndex, imgada);
            // MATCH_PARENT for both dimensions, so the menu covers the whole window.
            popupMenuWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            popupMenuWindow.showAtLocation(this.rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            // Returns focus to the root layout when the menu closes.
            popupMenuWindow.setOnDismissListener(new android.widget.PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    rootView.requestFocus();
                }
            });
        }
    }

    /**
     * Puts the user id under the "user_id" argument key of a new FragmentUserProfile.
     */
    public void gotoPersonalPage(String userId) {
        showlog("-------" + userId);

        Fragment targetUserFragment = new FragmentUserProfile();
        Bundle bundle = new Bundle();
        bundle.putString("user_id", userId);
        targetUserFragment.setArguments(bundle);
    }

    @Override
    public void itemonclick(int eventExpression) {

    }

    @Override
    public void onItemClick(ActionItem item, int position) {

        if (position == 0) {
            Log.w(TAG, "item-->" + item.mTitle + " position-->" + position);
            gotoSetLike();
        } else {
            Log.w(TAG, "item-->" + item.mTitle + " position-->" + position);
            gotoAddNewComment();
        }
    }

    /**
     * Flips the like icon first, then sends 1 to like or 0 to unlike, passing the like-count view
     * and the post id to setLike.
     */
    public void gotoSetLike() {
        if (btn_like.isSelected()) {
            btn_like.setSelected(false);
            MBDATA.setLike(txtlikeCount,PostIndex, 0);
        } else {
            btn_like.setSelected(true);
            MBDATA.setLike(txtlikeCount,PostIndex, 1);
        }
    }

    /**
     * Shows the input bar and the dimming overlay only when the input method service is available,
     * then opens the keyboard.
     */
    public void gotoAddNewComment() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            ll_input.setVisibility(View.VISIBLE);
            ll_input.requestFocus();
            iv_background.setVisibility(View.VISIBLE);
            // toggleSoftInput shows the keyboard when it is hidden; SHOW_IMPLICIT marks this as an
            // implicit request.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    @Override
    public void itemonclick(int eventSend, String message) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

    /**
     * Sends the typed text as a reply to PostIndex under userid. It then hides the keyboard, the
     * input bar and the overlay opened in gotoAddNewComment.
     */
    @Override
    public void SendButtonOnclick(int eventSend, String message) {
        MBDATA.replyMsg(userid, PostIndex, message);

        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless the user opened it explicitly.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        ll_input.setVisibility(View.INVISIBLE);
        // The overlay becomes GONE here but was only made VISIBLE on open, so it no longer takes
        // layout space.
        iv_background.setVisibility(View.GONE);
    }

    // Turns a publish time in Unix seconds into a relative label for recent posts,
    // otherwise into a full date string.
    public static String timeLogic(String dateStr) {
        // Converts seconds to milliseconds. A null or non-numeric string makes Long.valueOf throw
        // NumberFormatException.
        long publishMillis = Long.valueOf(dateStr) * 1000;
        Log.w(TAG, "Time--->" + publishMillis);

        Date publish_date = new Date(publishMillis);
        // The full date string is the fallback, kept when no range below matches, such as a future
        // time, zero elapsed seconds, or three or more days ago.
        String dateString = DateFormat.format("yyyy-MM-dd hh:mm:ss", publish_date).toString();

        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        // Elapsed whole seconds. For example, 7,500 s ago falls in the hour range, and 7500 / 3600
        // = 2 gives the label "2小时前".
        long time = (now - publishMillis) / 1000;
        StringBuffer sb = new StringBuffer();
        // Each range is half-open, so 59 s gives the just-now label and 60 s gives "1分钟前".
        if ((time > 0) && (time < 60)) {
            dateString = sb.append("剛剛").toString();
        } else if ((time >= 60) && (time < 3600)) {
            dateString = sb.append(time / 60 + "分钟前").toString();
        } else if ((time >= 3600) && (time < 3600 * 24)) {
            dateString = sb.append(time / 3600 + "小时前").toString();
        } else if ((time >= 3600 * 24) && (time < 3600 * 24 * 2)) {
            // 86,400 to 172,799 seconds gives the one-day label; 172,800 to 259,199 gives the
            // two-day label.
            dateString = sb.append("一天前").toString();
        } else if ((time >= 3600 * 24 * 2) && (time < 3600 * 24 * 3)) {
            dateString = sb.append("二天前").toString();
        }
        return dateString;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Collects every adapter item as a string, so the viewer gets the full image list and the
        // tapped path as its data URI.
        ArrayList<String> imgPathList = new ArrayList<String>();
        for (int iPath = 0; iPath < this.imgada.getCount(); iPath++) {
            imgPathList.add(this.imgada.getItem(iPath).toString());
        }
        String imgPath = imgada.getItem(position).toString();
        showlog(imgPath);
        // ACTION_VIEW combined with an explicit class means only ImageViewHttpActivity handles
        // this intent.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, ImageViewHttpActivity.class);
        intent.setData(Uri.parse(imgPath));
        intent.putStringArrayListExtra("ImageList", imgPathList);
        startActivity(intent);
        // Must follow startActivity so the fade animations apply to this transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


}
