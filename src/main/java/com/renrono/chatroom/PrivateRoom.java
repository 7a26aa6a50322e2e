/*
 * Runs a one-to-one XMPP chat screen built on Smack. It first makes sure the IM service is running
 * and logged in, then builds the views, loads the stored history for this pair of users and opens
 * a Chat to the peer. Each message is a Map in msgs, which the list adapter shows. Outgoing text,
 * image and location messages are added with status 2 and a waiting icon, stored through
 * IMService, sent, then marked 1. Incoming messages from the peer arrive through OnProcessMessage
 * and are parsed by their JSON "type". Delivery receipts refresh the list, and the send and
 * receive paths need the adapter, chat and views that initView creates.
 */
package com.renrono.chatroom;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.androidquery.AQuery;
import com.renrono.chatroom.adapter.AdapterPrivateRoom;
import com.renrono.chatroom.view.MihuaInputBar;
import com.renrono.mihuaer.FirendItem;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.PersonalItem;
import com.renrono.mihuaer.R;
import com.renrono.mihuar.util.IMService;
import com.renrono.mihuar.util.ImageFactoryCenter;
import com.renrono.mihuar.util.Uploaddata;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateRoom extends FragmentActivity implements IMService.ChatListener,MihuaInputBar.InputBarOnclickListener,MihuaInputBar.onBGItemClicklistener,AdapterPrivateRoom.getCallback,IMService.ServiceConnection,View.OnClickListener {
	private Intent it;
	private String Tag="privateroom";
	private String PersonalID;
	private String PersonalMihuaID;
	private String PersonalName;
	private Bitmap PersonalPhoto;
	/**
	 * Message rows shared by reference with the adapter, using keys such as "username", "subject",
	 * "msg", "packetid", "status", "timestamp" and "msgImage"; rows added here appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<Map<String, Object>> msgs=new ArrayList<Map<String,Object>>();
	private AdapterPrivateRoom pada;
	private ListView lv_private_messageList;
	private TextView tv_title;
	private ImageView iv_cancel,iv_background,tv_personal_info;
	private RelativeLayout rl_rootview,rl_msgreivew_rootview;
	private String password;
	private String accout;
	private View inputview,ImageReView,MessageReView;
	private MihuaInputBar mInputView;
    private Bitmap img_bg;
    private ScrollView sv_content;
	private ProgressBar pb_loading;
	private String ToUser;
	private FrameLayout reviewImageRootview;
	private Chat chat;
	private ProgressDialog progressBar;
	private AQuery aq;
	private DisplayMetrics metrics;
	private ImageFactoryCenter imgfac;
	private PopupWindow imgPop,Pop_firendInfo,fragmentFirendInfo;
	/**
	 * Screen width minus 20 pixels, so a 1080-pixel-wide display gives 1060.
	 */
	private int MsgViewMaxWidth;
	private String PersonalPhotoURL;
	private ImageView imagereview;
	/**
	 * Conversation key built in initView from the own id, ParseKey and the peer id; history is
	 * loaded and stored under it.
	 */
	private String pri_tag;
	private TextView tv_msgReview;
	/**
	 * Sender description (userId, userName, userPhoto) placed as "fromUser" in every outgoing JSON
	 * body.
	 */
	private JSONObject fromUser;
	private String ToUserPhotoUrl;
	private String ToUserMihuaID;
	private String ToUserID;
	private String ToUserName;
	private Bitmap ToUserPhoto;
	private FrameLayout fl_bot_tab_holder;
	/**
	 * Kept so that onDestroy can unregister the same listener that initView added.
	 */
	private ReceiptReceivedListener receiptListener;
	@Override
	public void onBackPressed() {
		// mInputView is null until initView runs, so no background popup exists yet in that case.
		PopupWindow popBG=mInputView==null?null:mInputView.getbackgroundPopWindows();
		// Back closes the background popup first, then the image popup, and only when neither is
		// showing does it leave the screen.
		if(popBG!=null&&popBG.isShowing()){
			popBG.dismiss();
		}else{
			if(imgPop!=null&&imgPop.isShowing()){
				imgPop.dismiss();
			}else{
				super.onBackPressed();
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_room_privateroom);
		// Both credentials default to empty strings and are used only when checkService has to log
		// in.
		accout=getSharedPreferences("pref_name",Context.MODE_PRIVATE).getString("openfire_user", "");
		password=getSharedPreferences("pref_name",Context.MODE_PRIVATE).getString("openfire_password", "");
		// Registering here lets the service's isready and isLogin callbacks reach this screen
		// before any view is built.
		IMService.setServiceConnection(this);
		metrics=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		imgfac=new ImageFactoryCenter();
		// Images are bounded to a third of the screen in each direction, so a 1080x1920 display
		// gives 360x640.
		IMService.setImageMsgSize(metrics.widthPixels/3, metrics.heightPixels/3);
		imgfac.setMaxSize(metrics.widthPixels/3, metrics.heightPixels/3);
		MsgViewMaxWidth=metrics.widthPixels-20;
		this.showlog("start check");
		// initView runs only once the service is connected and authenticated; otherwise the
		// callbacks call checkService again later.
		checkService();

    }
	@Override
	protected void onPause() {
		super.onPause();
		showlog("onPause");
	}
	@Override
	protected void onStop() {
		super.onStop();
		showlog("onStop");
	}
	@Override
	protected void onDestroy() {
		// Both the scaled and the unscaled bitmap of each row are recycled; rows without images
		// hold null and are skipped.
		for (Map<String, Object> msgItem : msgs) {
			Bitmap b=(Bitmap) msgItem.get("msgImage");
			Bitmap b_noscale=(Bitmap) msgItem.get("msgImage_noScale");
			if(b!=null)
				b.recycle();
			if(b_noscale!=null)
				b_noscale.recycle();
		}
		// The listener is null when initView never ran, for example when login did not finish.
		if(receiptListener!=null)
			DeliveryReceiptManager.getInstanceFor(IMService.connection).removeReceiptReceivedListener(receiptListener);
		super.onDestroy();
		showlog("onDestroy");
	}
	
	private void initView(){
		// A saved value of 0 means no background was chosen, so the default colour is used
		// instead.
		int bgResource=getSharedPreferences("background", Context.MODE_PRIVATE).getInt("bg", 0);
		lv_private_messageList=(ListView) findViewById(R.id.lv_chat_room_privateroom_list);
		iv_cancel=(ImageView) findViewById(R.id.bt_chat_room_privateroom_cancel);
		tv_title=(TextView) findViewById(R.id.tv_chat_room_privateroom_title);
		rl_rootview=(RelativeLayout) findViewById(R.id.rl_chat_room_privateroom_rootview);
		inputview=this.getLayoutInflater().inflate(R.layout.chat_room_privateroom_more_item, null);
		ImageReView=this.getLayoutInflater().inflate(R.layout.chat_room_privateroom_image_review, null);
		MessageReView=this.getLayoutInflater().inflate(R.layout.chat_room_privateroom_msgreview, null);
		iv_background=(ImageView) findViewById(R.id.iv_chat_room_privateroom_background);
		reviewImageRootview=(FrameLayout) ImageReView.findViewById(R.id.fl_chat_room_privateroom_image_review_rootview);
		// The review view fills the screen so the popup that holds it covers the whole display.
		reviewImageRootview.getLayoutParams().width=metrics.widthPixels;
		reviewImageRootview.getLayoutParams().height=metrics.heightPixels;
		imagereview=(ImageView) ImageReView.findViewById(R.id.iv_chat_room_privateroom_image_review_img);
		imgPop=new PopupWindow(ImageReView,metrics.widthPixels, metrics.heightPixels);
		rl_msgreivew_rootview=(RelativeLayout) findViewById(R.id.rl_chat_room_privateroom_msgreivew_rootview);
		tv_msgReview=(TextView) findViewById(R.id.tv_chat_room_privateroom_msgreivew_text);
		tv_personal_info=(ImageView) findViewById(R.id.bt_chat_room_privateroom_info);
		tv_personal_info.setOnClickListener(this);
		if(bgResource!=0){
			this.setBackground(bgResource);
		}else{
			iv_background.setBackgroundResource(R.color.background_default_item);
		}
		// The input bar builds its own view, which replaces the inflated inputview before it is
		// added to the layout.
		mInputView = new MihuaInputBar(this, rl_rootview);
		inputview=mInputView.initView();
		mInputView.setInputBarOnclickListener(this);
		mInputView.setBackgroundItemClickListener(this);
		mInputView.EnableMoreOption(true);
		// Registering as chat listener is what routes incoming messages to OnProcessMessage.
		IMService.setChatListener(this);
		iv_cancel.setOnClickListener(this);
		LinearLayout ll_inputLayout=(LinearLayout) this.findViewById(R.id.ll_chat_room_privateroom_inputbar);
		ll_inputLayout.addView(inputview);
		it=this.getIntent();
		PersonalItem personaldata=MihuaerConfig.getPersonalData();
		// The peer's JID is its id plus "@" and the connection's service name, for example "u2"
		// and "host" give "u2@host".
		ToUser=it.getStringExtra("privateID")+"@"+IMService.connection.getServiceName();
		ToUserID=it.getStringExtra("privateID");
		ToUserName=it.getStringExtra("firendName");
		// The photo comes from the friend list and stays null when the peer is not in it.
		ToUserPhoto=this.getUserPhoto(ToUserID);
		ToUserMihuaID=it.getStringExtra("MihuaID");
		showlog("ToUserMihuaID:"+ToUserMihuaID);
		showlog("ToUserMihuaID:"+ToUserPhotoUrl);
		PersonalID=personaldata.getOpenfireID();
		PersonalMihuaID=personaldata.getUserid();
		PersonalName=personaldata.getUser_name();
		PersonalPhoto=personaldata.getUser_photo();
		PersonalPhotoURL=personaldata.getUserPhotoURL();
		fromUser=new JSONObject();
		try {
			fromUser.put("userId", PersonalMihuaID);
			fromUser.put("userName", PersonalName);
			fromUser.put("userPhoto", PersonalPhotoURL);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		showlog(fromUser.toString());
		tv_title.setText(ToUserName);
		// For own id "u1" and peer id "u2" the key is "u1", then ParseKey, then "u2".
		pri_tag=PersonalID+MihuaerConfig.ParseKey+ToUserID;
		// Stored rows are filled with sender details and cached images before the adapter is
		// created.
		msgs=getUserInfo(IMService.getAllMessage(pri_tag));
		if(msgs.size()==0){
			msgs=new ArrayList<Map<String,Object>>();
		}
		// The adapter receives this same list object, so later adds to msgs show after a notify.
		pada=new AdapterPrivateRoom(this, msgs,metrics);
		pada.setCallback(this);
		lv_private_messageList.setAdapter(pada);
		scrollMyListViewToBottom();
		ChatManager cm=ChatManager.getInstanceFor(IMService.connection);
		// Receipts arrive off the UI thread, so the handling is posted; each row whose "packetid"
		// equals the receipt id refreshes the list and scrolls down, and every row needs a
		// non-null "packetid" for the comparison.
		DeliveryReceiptManager.getInstanceFor(IMService.connection).addReceiptReceivedListener(receiptListener=new ReceiptReceivedListener() {

			@Override
			public void onReceiptReceived(final String fromJid, String toJid, final String receiptId) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (Map<String, Object> map : msgs) {
							String id=(String) map.get("packetid");
							if(id.compareTo(receiptId)==0){
								pada.notifyDataSetChanged();
								scrollMyListViewToBottom();
							}
						}
					}
				});
			}
		});
		// The chat has no message listener of its own; incoming messages come through IMService's
		// ChatListener.
		chat=cm.createChat(ToUser,null);
		
	}
	private Bitmap getUserPhoto(String toUserOpenfireID) {
		Bitmap b=null;
		ArrayList<FirendItem> firendlist = MihuaerConfig.getFirendsList();
		// Scans the whole friend list, so when several friends share the id the last match's photo
		// is returned.
		for (FirendItem firendMap : firendlist) {
			if(firendMap.getOpenfireID().compareTo(toUserOpenfireID)==0){
				b=firendMap.getUser_photo();
				
			}
		}
		return b;
	}
	private ArrayList<Map<String, Object>> getUserInfo(ArrayList<Map<String, Object>> msgs) {
		ArrayList<Map<String, Object>> newmsgs=new ArrayList<Map<String,Object>>();
		// Rows are changed in place, so the returned list holds the updated maps.
		for (final Map<String, Object> map : msgs) {
			String UserID=(String) map.get("username");
			String subject=(String) map.get("subject");
			// The sender decides the display data: the peer, the own user, or anyone else shown as
			// "匿名" with no photo.
			if(UserID.compareTo(ToUserID)==0){
				map.put("openfireID", ToUserID);
				map.put("MihuaID", ToUserMihuaID);
				map.put("Photo", ToUserPhoto);
				map.put("Name", ToUserName);
			}
			else if(UserID.compareTo(PersonalID)==0){
				map.put("openfireID", PersonalID);
				map.put("Photo", PersonalPhoto);
				map.put("Name", PersonalName);
			}else{
				map.put("openfireID", UserID);
				map.put("Photo", null);
				map.put("Name", "匿名");
			}
			Bitmap photoTmp=(Bitmap) map.get("msgImage");
			Bitmap photoTmp_noscale=(Bitmap) map.get("msgImage_noScale");
			// Only subject "1" rows whose msg is an http or https address get image handling.
			if(subject.compareTo("1")==0){
				final String url=(String) map.get("msg");
				if(url.contains("http://")||url.contains("https://")){
					if(photoTmp==null){
						// With no cached scaled image, the picture is loaded asynchronously and
						// the callback fills both bitmaps, caches the bytes by URL in IMService
						// and refreshes the list.
						ImageFactoryCenter.getBitmapFromUrl(url,metrics ,new ImageFactoryCenter.BitmapCallBack() {
							
							@Override
							public void CompleteLoadBitmap(Bitmap b,Bitmap no_scale) {
								// This runs before pada is assigned in initView, so a callback
								// that fires before the adapter exists leaves the row without
								// images.
								if(pada!=null){
									map.put("msgImage", b);
									map.put("msgImage_noScale", no_scale);
									IMService.setPhotoTmp(url, ImageFactoryCenter.Bitmap2Bytes(no_scale));
									pada.notifyDataSetChanged();
								}
							}
						});
					}
					// When both bitmaps are already cached, the scaled one is rebuilt at a third
					// of the screen size.
					if(photoTmp!=null&&photoTmp_noscale!=null){
						map.put("msgImage", ImageFactoryCenter.createScaleBitmap(photoTmp, metrics.widthPixels/3,metrics.heightPixels/3));
						map.put("msgImage_noScale", photoTmp_noscale);
					}
				}
			}
			newmsgs.add(map);
		}
		return msgs;
	}
	public void showlog(String string){
		Log.d(Tag, string);
	}
	//开启服务
	private void checkService(){
		// Looks for IMService among running services; when found, it logs the connection state and
		// moves on to the login check.
		boolean Status=false;
		ActivityManager am=(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> rsis=am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo rsi : rsis) {
			if("com.renrono.mihuar.util.IMService".equals(rsi.service.getClassName())){
				this.showlog("Connected"+IMService.connection.isConnected());
				this.showlog("User:"+IMService.connection.getUser());
				Status=true;
			}
		}
		// Running and authenticated leads to initView; running but not logged in shows a dialog
		// and logs in, and isLogin later calls back here.
		if(Status){
			if(IMService.connection.isConnected() && IMService.connection.isAuthenticated()){
				initView();
			}else{
				 progressBar=new ProgressDialog(this);
				 progressBar.setMessage("伺服器连接中...");
				 progressBar.show();
				 IMService.logoin(accout, password);
			}
		}else {
			// Without a running service it starts one with the Openfire host and domain, and
			// isready calls back here once it runs.
			Intent itservice=new Intent(PrivateRoom.this,IMService.class);
			itservice.putExtra("openfireHost", MihuaerConfig.OpenfireHost);
			itservice.putExtra("openfiewDomain", MihuaerConfig.OpenfireDomain);
			startService(itservice);
			this.showlog("no service");
		}
	}
	@Override
	public void OnProcessMessage(Chat receivedChat, final Message message, final long timestamp) {
		// The sender is the part of the from address before the last "@", so "u2@host/res" gives
		// "u2".
		String fromUser=message.getFrom().substring(0, message.getFrom().lastIndexOf("@"));
		this.showlog("OnProcessMessage:"+fromUser);
		// Messages from anyone other than the current peer are ignored.
		if(fromUser.compareTo(ToUserID)==0){
			if(message!=null && message.getBody()!=null){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							// The body's "type" field picks the handler: "1" is an image, "4" a
							// location and any other value text; a body without "type" throws
							// JSONException and adds no row.
							JSONObject jobj=new JSONObject(message.getBody());
							String subject=jobj.getString("type");
							showlog("subject:"+subject);
							if(subject==null){
								subject="0";
							}
							if(subject.compareTo("1")==0){
								getImageData(message, timestamp);
							}else if(subject.compareTo("4")==0){
								getMapData(message, timestamp);
							}else{
								getDefaultTextData(message, timestamp);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					private void getDefaultTextData(Message message, long timestamp) {
						// Builds a peer row with status 1 and subject "0" whose msg is the body's
						// "content" text.
						Map<String, Object> ImageData=new HashMap<String, Object>();
						String MessageBody=message.getBody();
						try {
							JSONObject MsgjsonObject=new JSONObject(MessageBody);
							String msgText=MsgjsonObject.getString("content");
							showlog(msgText);
							ImageData.put("openfireID", ToUserID);
							ImageData.put("MihuaID", ToUserMihuaID);
							ImageData.put("Name", ToUserName);
							ImageData.put("username", ToUserID);
							ImageData.put("Photo", ToUserPhoto);
							ImageData.put("msg", msgText);
							ImageData.put("status", 1);
							ImageData.put("packetid", message.getPacketID());
							ImageData.put("subject", "0");
							ImageData.put("timestamp", timestamp);
							msgs.add(ImageData);
							pada.notifyDataSetChanged();
							// Near the bottom the list scrolls down and the preview is hidden;
							// otherwise the preview shows the text and fades out over 8 seconds,
							// staying invisible afterwards because of fill-after.
							Boolean b=checkisMyListViewBottom();
							tv_msgReview.setText(msgText);
							if(!b){
								rl_msgreivew_rootview.setAlpha(255);
								rl_msgreivew_rootview.setVisibility(View.VISIBLE);
								AnimationSet animationSet = new AnimationSet(true);  
								AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);  
								animationSet.setDuration(8000);  
							    animationSet.addAnimation(alphaAnimation);  
							    animationSet.setFillAfter(true); 
								rl_msgreivew_rootview.startAnimation(animationSet);
							}else{
								rl_msgreivew_rootview.setVisibility(View.GONE);
								scrollMyListViewToBottom();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					private void getMapData(Message message, long timestamp) throws JSONException {
						Map<String, Object> ImageData=new HashMap<String, Object>();
						String MessageBody=message.getBody();
						JSONObject MessageJsonObj=new JSONObject(MessageBody);
						// "content" holds a nested JSON string with the location fields; a missing
						// one of the four throws before the row is added.
						JSONObject map_data=new JSONObject(MessageJsonObj.getString("content"));
						ImageData.put("openfireID", ToUserID);
						ImageData.put("MihuaID", ToUserMihuaID);
						ImageData.put("Name", ToUserName);
						ImageData.put("username", ToUserID);
						ImageData.put("Photo", ToUserPhoto);
						// For location rows msg keeps the whole received body, not only the
						// content.
						ImageData.put("msg", message.getBody());
						ImageData.put("status", 1);
						ImageData.put("packetid", message.getPacketID());
						ImageData.put("subject", "4");
						ImageData.put("timestamp", timestamp);
						ImageData.put("json", map_data.toString());
						ImageData.put("name", map_data.getString("sLocName"));
						ImageData.put("address", map_data.getString("sAddress"));
						ImageData.put("Lan", map_data.getString("sLanPoint"));
						ImageData.put("Lon", map_data.getString("sLonPoint"));
						
						msgs.add(ImageData);
						pada.notifyDataSetChanged();
						Boolean b=checkisMyListViewBottom();
						tv_msgReview.setText(map_data.toString());
						if(!b){
							rl_msgreivew_rootview.setAlpha(255);
							rl_msgreivew_rootview.setVisibility(View.VISIBLE);
							AnimationSet animationSet = new AnimationSet(true);  
							AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);  
							animationSet.setDuration(8000);  
						    animationSet.addAnimation(alphaAnimation);  
						    animationSet.setFillAfter(true); 
							rl_msgreivew_rootview.startAnimation(animationSet);
						}else{
							rl_msgreivew_rootview.setVisibility(View.GONE);
							scrollMyListViewToBottom();
						}
					}
					private void getImageData(Message message, long timestamp) {
						showlog("getImageData:"+message.getBody());
						String MessageBody=message.getBody();
						// When the body cannot be parsed, url stays null and is still stored as
						// msg.
						String url = null;
						try {
							JSONObject MsgjsonObject=new JSONObject(MessageBody);
							url=MsgjsonObject.getString("content");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The row is shown at once with the waiting icon and no image, then filled
						// when the download ends.
						final Map<String, Object> ImageData=new HashMap<String, Object>();
						ImageData.put("statusImage", R.drawable.ic_chat_sendwait);
						ImageData.put("openfireID", ToUserID);
						ImageData.put("MihuaID", ToUserMihuaID);
						ImageData.put("Name", ToUserName);
						ImageData.put("username", ToUserID);
						ImageData.put("Photo", ToUserPhoto);
						ImageData.put("msg", url);
						ImageData.put("status", 1);
						ImageData.put("packetid", message.getPacketID());
						ImageData.put("subject", "1");
						ImageData.put("timestamp", timestamp);
						ImageData.put("msgImage",null);
						msgs.add(ImageData);
						pada.notifyDataSetChanged();
						final String UrlTmp=url;
						ImageFactoryCenter.getBitmapFromUrl(url, metrics, new ImageFactoryCenter.BitmapCallBack() {
							private byte[] Imagebyte;
							private byte[] ImagebyteScale;
							@Override
							public void CompleteLoadBitmap(Bitmap b,Bitmap no_scale) {
								if(pada!=null){
									Imagebyte=ImageFactoryCenter.Bitmap2Bytes(no_scale);
									ImageData.put("msgImage", b);
									ImageData.put("msgImage_noScale", no_scale);
									IMService.setPhotoTmp(UrlTmp, Imagebyte);
									ImageData.put("statusImage", 0);
									pada.notifyDataSetChanged();
									Boolean bCheck=checkisMyListViewBottom();
									tv_msgReview.setText(UrlTmp);
									if(!bCheck){
										rl_msgreivew_rootview.setAlpha(255);
										rl_msgreivew_rootview.setVisibility(View.VISIBLE);
										AnimationSet animationSet = new AnimationSet(true);  
									    AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);  
									    animationSet.setDuration(8000);  
									    animationSet.addAnimation(alphaAnimation);  
									    animationSet.setFillAfter(true); 
									    rl_msgreivew_rootview.startAnimation(animationSet);
									}else{
										rl_msgreivew_rootview.setVisibility(View.GONE);
										scrollMyListViewToBottom();
									}
								}
							}
						});
					}
				});
			}
		}
	}
	private Boolean checkisMyListViewBottom() {
		// Counts as at the bottom when fewer than 3 rows lie past the last visible one: with 20
		// rows, position 18 gives 2 and true, position 17 gives 3 and false.
		int i=(lv_private_messageList.getLastVisiblePosition());
		Log.d("check", i+" "+pada.getCount());
		if(pada.getCount()-i<3){
			return true;
		}else{
			return false;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_IMAGE returns picked image paths. They are joined with no separator, so exactly
        // one selection yields a usable path.
        if (requestCode == MihuaInputBar.REQUEST_IMAGE && resultCode == RESULT_OK) {
            ArrayList<String> mSelectPath= data.getStringArrayListExtra("select_result");
            StringBuilder sb=new StringBuilder();
            for (String p : mSelectPath) {
            	sb.append(p);
			}
            sendMessage(sb.toString(),"1");
        }
        // REQUEST_MAP returns a location. Its four string extras become the JSON that sendMessage
        // parses for type "4".
        if (requestCode == MihuaInputBar.REQUEST_MAP && resultCode == RESULT_OK) {
        	JSONObject jobj=new JSONObject();
        	try {
        		jobj.put("sLocName", data.getExtras().getString("prefLocName"));
        		jobj.put("sAddress", data.getExtras().getString("prefAddress"));
        		jobj.put("sLanPoint", data.getExtras().getString("prefLanPoint"));
        		jobj.put("sLonPoint", data.getExtras().getString("prefLonPoint"));
        		showlog(jobj.toString());
        		sendMessage(jobj.toString(),"4");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * The local file is uploaded first. The upload result becomes the content of a type "1" body,
	 * and only then is the message sent. The stored status becomes 1 on send, or 2 when not
	 * connected or when the upload fails.
	 */
	private void UploadImage(String imgPath, final Message messageBody,final JSONObject fromUser) {
		// Both outcomes of the upload arrive through the listener, so the message is sent only
		// after the upload result is known.
		Uploaddata uploaddata=new Uploaddata(this);
		uploaddata.setOnResponseListener(new Uploaddata.OnResponseListener() {
			@Override
			public void uploadfileResponse(String result) {
				try {
					JSONObject imageBody=new JSONObject();
					imageBody.put("type", "1");
					imageBody.put("fromUser", fromUser);
					imageBody.put("content", result);
					messageBody.setBody(imageBody.toString());
					showlog("upload img result:"+imageBody.toString());
					// The body must be set before sending; a JSONException here leaves the stored
					// status unchanged.
					chat.sendMessage(messageBody);
					Boolean b=IMService.sendMessageStatus(messageBody.getPacketID(), 1);
					RemoveStatusMessageComplete(messageBody.getPacketID());
				} catch (SmackException.NotConnectedException e) {
					Boolean b=IMService.sendMessageStatus(messageBody.getPacketID(), 2);
					ReLoadStatusMessageFail(messageBody.getPacketID());
					e.printStackTrace();
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void uploadfilefail(JSONException e) {
				// A failed upload is handled like a lost connection, storing status 2 and running
				// the failure filter.
				IMService.sendMessageStatus(messageBody.getPacketID(), 2);
				ReLoadStatusMessageFail(messageBody.getPacketID());
			}
		});
		uploaddata.getFilebyLocPath(imgPath);
	}
	private void sendMessage(final String m, final String iType) {
		// The whole send runs on the UI thread because it changes msgs and the adapter.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Message msgBody = null;
				try {
					final Calendar calendartime=Calendar.getInstance();
					long time=calendartime.getTimeInMillis();
					// A new Message gets a new packet id, which links the row, the stored record
					// and later receipts.
					msgBody=new Message();
					JSONObject mapobj=new JSONObject();
					JSONObject finalMsgBody=new JSONObject();
					String MessageType=iType;
					msgBody.setType(Message.Type.chat);
					Map<String, Object> msg=new HashMap<String, Object>();
					msg.put("openfireID", PersonalID);
					msg.put("Name", PersonalName);
					msg.put("username", PersonalName);
					msg.put("Photo", PersonalPhoto);
					// For an image the row shows a scaled bitmap read from the local path, and msg
					// is that path.
					if(iType.compareTo("1")==0){
						imgfac.setMaxSize(metrics.widthPixels/3, metrics.heightPixels/3);
						Bitmap img=ImageFactoryCenter.getScaleBitmapFromPath(m);
						msg.put("msg",m);
						msg.put("msgImage", img);
					}else if(iType.compareTo("4")==0){
						JSONObject mapData=new JSONObject(m);
						msg.put("name", mapData.getString("sLocName"));
						msg.put("address", mapData.getString("sAddress"));
						msg.put("Lan", mapData.getString("sLanPoint"));
						msg.put("Lon", mapData.getString("sLonPoint"));
						msg.put("msg", m);
						mapobj.put("sLocName", mapData.getString("sLocName"));
						mapobj.put("sAddress", mapData.getString("sAddress"));
						mapobj.put("sLanPoint", mapData.getString("sLanPoint"));
						mapobj.put("sLonPoint", mapData.getString("sLonPoint"));
					}else{
						msg.put("msg",m);
					}
					msg.put("subject", MessageType);
					msg.put("packetid",  msgBody.getPacketID());
					// Rows start as status 2 with the waiting icon and keep them if sending fails.
					msg.put("status", 2);
					msg.put("timestamp",time );
					msg.put("statusImage", R.drawable.ic_chat_sendwait);
					msgs.add(msg);
					pada.notifyDataSetChanged();
					// Images are stored with the local path and then sent by UploadImage once the
					// upload finishes.
					if(iType.compareTo("1")==0){	
						DeliveryReceiptManager.addDeliveryReceiptRequest(msgBody);
						showlog("MessageType:"+MessageType);
						// The record is stored before sending so that sendMessageStatus can update
						// it by packet id.
						IMService.setSqliteMessage(pri_tag, PersonalID, null, m, MessageType, msgBody.getPacketID(),time);
						UploadImage(m,msgBody,fromUser);
					}else if(iType.compareTo("4")==0){
						showlog("MessageType:"+MessageType);
						JSONObject mapBody=new JSONObject();
						mapBody.put("type", "4");
						mapBody.put("fromUser", fromUser);
						mapBody.put("content", mapobj);
						msgBody.setBody(mapBody.toString());
						showlog(mapBody.toString());
						DeliveryReceiptManager.addDeliveryReceiptRequest(msgBody);
						IMService.setSqliteMessage(pri_tag, PersonalID, null, m, MessageType, msgBody.getPacketID(),time);
						chat.sendMessage(msgBody);
						Boolean b=IMService.sendMessageStatus(msgBody.getPacketID(), 1);
						RemoveStatusMessageComplete(msgBody.getPacketID());
					}else{
						JSONObject TextBody=new JSONObject();
						TextBody.put("type", "0");
						TextBody.put("fromUser", fromUser);
						TextBody.put("content", m);
						msgBody.setBody(TextBody.toString());
						DeliveryReceiptManager.addDeliveryReceiptRequest(msgBody);
						showlog("pri_tag:"+pri_tag);
						showlog("personalName:"+PersonalName);
						showlog("m:"+TextBody.toString());
						showlog("MessageType:"+MessageType);
						IMService.setSqliteMessage(pri_tag, PersonalID, null, m, MessageType, msgBody.getPacketID(),time);
						chat.sendMessage(msgBody);
						Boolean b=IMService.sendMessageStatus(msgBody.getPacketID(), 1);
						RemoveStatusMessageComplete(msgBody.getPacketID());
					}
				} catch (SmackException.NotConnectedException e) {
					Boolean b=IMService.sendMessageStatus(msgBody.getPacketID(), 2);
					ReLoadStatusMessageFail(msgBody.getPacketID());
					e.printStackTrace();
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
		// Runs right after the send is queued, and the scroll itself is posted to the list again.
		scrollMyListViewToBottom();
	}
	private void ReLoadStatusMessageFail(String packetID) {
		// Passes the packet id, ParseKey and 0 joined into one filter string.
		pada.getFilter().filter(packetID+MihuaerConfig.ParseKey+0);
	}
	private void RemoveStatusMessageComplete(String packetID) {
		this.showlog("remove:"+packetID);
		// Passes the packet id, "@@" and 1 joined into one filter string.
		pada.getFilter().filter(packetID+"@@"+1);
	}
	private void scrollMyListViewToBottom() {
	     // Posting delays the selection until the list has laid out newly added rows.
	     lv_private_messageList.post(new Runnable() {
	         @Override
	         public void run() {
	             // Select the last row so it will scroll into view...
	        	 lv_private_messageList.setSelection(pada.getCount() - 1);
	         }
	     });
	}
	@Override
	public void itemonclick(int eventExpression) {
		// EVENT_MORE scrolls to the newest row, and EVENT_OPTION_BACKGROUND opens the background
		// view. Other events are ignored.
		switch (eventExpression) {
		case MihuaInputBar.EVENT_MORE:
			scrollMyListViewToBottom();
			break;
		case MihuaInputBar.EVENT_OPTION_BACKGROUND:
			showPopBackgroundVIew();
			break;
		}
	}
	private void showPopBackgroundVIew() {
		
	}
	@Override
	public void itemonclick(int eventOptionPicture, String string) {
		showlog(string);
	}
	@Override
	public void SendButtonOnclick(int eventSend, String string) {
		// Text from the send button goes out as type "0".
		sendMessage(string,"0");
	}
	@Override
	public void notifyBackground(Bitmap img,int res) {
		// Only the resource id is used; the given bitmap is ignored.
		setBackground(res);
	}
	private void setBackground(int res) {
		// A new background first recycles the old bitmap, then loads the resource scaled to the
		// screen; 0 clears the image.
		if(res!=0){
			ImageFactoryCenter ifc=new ImageFactoryCenter();
			ifc.setMaxSize(metrics.widthPixels, metrics.heightPixels);
			if(img_bg!=null){
				img_bg.recycle();
			}
			img_bg=ifc.getScaleBitmapFromResource(this, res);
			iv_background.setImageBitmap(img_bg);
		}else{
			iv_background.setImageBitmap(null);
		}
	}
	@Override
	public void notifyScrollMyListViewToBottom() {
		scrollMyListViewToBottom();
	}
	@Override
	public void clickImagemsg(final Bitmap reviewBitmap) {
		// Shows the tapped bitmap in the full-screen popup, which a touch outside can dismiss.
		imagereview.setImageBitmap(reviewBitmap);
		imgPop.setOutsideTouchable(true);
		imgPop.showAtLocation(ImageReView, Gravity.TOP, 0, 0);
	}
	@Override
	public void onReceiptReceived(String fromJid, String toJid, String receiptId) {
	}
	@Override
	public void prepareConnection() {
		
	}
	@Override
	public void isConnect() {
		
	}
	@Override
	public void isready() {
		// The service started by checkService is running now.
		checkService();
	}
	@Override
	public void failLogin() {
		// Login runs on the service thread, so the dialog text is changed on the UI thread; the
		// dialog stays open.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(progressBar!=null)
					progressBar.setMessage("登入失败...");
			}
		});
	}
	@Override
	public void isLogin(String account) {
		showlog("login");
		if(progressBar!=null)
			progressBar.dismiss();
		// After login, the check runs again so that it reaches initView, on the UI thread: the
		// service's login thread calls this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				checkService();
			}
		});
	}
	@Override
	public void onClick(View v) {
		// Cancel returns RESULT_OK with the intent that opened this screen.
		if(v==iv_cancel){
			setResult(RESULT_OK,it);
			finish();
		}
		if(v==tv_personal_info){
			showFirendInfo(ToUserMihuaID);
		}
	}
	@Override
	public void retryMessage(String msg,String iType) {
		// A retry goes through sendMessage again, so it gets a new packet id and a new row.
		sendMessage(msg,iType);;
	}
	@Override
	public void showFirendInfo(String userid) {
		Intent getInfoIntent=new Intent();
		getInfoIntent.putExtra("userid", userid);
		// The caller gets RESULT_OK_GETUSERINFO with the user id and this screen closes.
		this.setResult(MihuaerConfig.RESULT_OK_GETUSERINFO,getInfoIntent);
		ChatRoomConfig.setFromChatRoom(true);
		finish();
	}
	private void SetPoPFirendView(View v){
		
	}

	@Override
	public void clickImagemsgFromWeb(String webUrl) {
		// The image is fetched through the shared Volley ImageLoader, and errors are ignored.
		ImageLoader loader=ImageFactoryCenter.getInstance().getImageLoader();
		loader.get(webUrl, new ImageLoader.ImageListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				
			}
			
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				Bitmap reviewBitmap=response.getBitmap();
				// Volley can answer first with a null bitmap while loading, so only a real bitmap
				// opens the popup.
				if(reviewBitmap!=null){
					// The bitmap is scaled to fit the full screen before being shown in the review
					// popup.
					Bitmap b_scale=ImageFactoryCenter.createScaleBitmapNoRecyle(reviewBitmap, PrivateRoom.this.metrics.widthPixels, metrics.heightPixels);
					if(b_scale!=null){
						PrivateRoom.this.imagereview.setImageBitmap(b_scale);
						PrivateRoom.this.imgPop.setOutsideTouchable(true);
						PrivateRoom.this.imgPop.showAtLocation(ImageReView, Gravity.TOP, 0, 0);
					}
				}
				
			}
		});
	}
}
