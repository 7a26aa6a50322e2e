/*
 * Lets the user write a text post, attach up to six pictures and a place name, publish it, and
 * optionally share it to one social target. Publishing starts in onClick: it checks that a place
 * was set and the text is not empty, then uploads each picture through uploadImage. Each success
 * adds a resource id to resPonsePathlist, and the last success calls sendmsg, which posts the
 * text, address and ids with Volley; with no pictures, sendmsg is called at once. On a stored
 * post, the selected share method runs and the activity finishes. Location fixes and the map
 * picker fill the address label that publishing depends on.
 */
package com.renrono.activityboard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.renrono.chatroom.view.MihuaInputBar;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.MihuaerMainFragment;
import com.renrono.mihuaer.PersonalItem;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.location.ShareLocationActivity;
import com.renrono.mihuaer.login.ActivityQQLogin;
import com.renrono.mihuaer.login.ActivityWBLogin;
import com.renrono.mihuaer.wxapi.WXEntryActivity;
import com.renrono.mihuar.util.ImageFactoryCenter;
import com.renrono.mihuar.util.MihuaerGPSService;
import com.renrono.mihuar.util.Uploaddata;
import com.renrono.multi_image_selector.MultiImageSelectorActivity;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateActivity extends Activity implements View.OnClickListener,ViewTreeObserver.OnGlobalLayoutListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,Uploaddata.OnResponseListener,AMapLocationListener,MihuaInputBar.onBGItemClicklistener,TextView.OnEditorActionListener,TextWatcher {
	/**
	 * Used both to create the WeChat API client in onCreate and to register the app with it.
	 */
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private static String TAG = CreateActivity.class.getSimpleName();
	private Intent it;
	/**
	 * Taken from the "user_token" extra of the launching intent and sent as api_token with every
	 * upload and post; it stays null when the intent has no extras.
	 */
	private String mihuaid;
	private EditText etv_msgbox;//view
	private ImageView img_publish_return;//view
	private ImageView imgShareWechat; //view
	private ImageView imgShareFriend;//view
	private ImageView imgShareWeibo;//view
	private ImageView imgShareQQ;//view
	private TextView txt_publish;//view
	private ActivityBoardData mbdata;//model
	private LinearLayout ll_rootview;
	private GridView gv_imglayout;
	private RequestQueue rq_server;
	/**
	 * Set by detectLocation and by each location fix; openMap opens the map picker only while it
	 * is true.
	 */
	private Boolean isGPSon =false;
	private LocationManagerProxy mAMapLocationManager;
	private MihuaerGPSService msGPS;

	/**
	 * Endpoint for the post itself; pictures go first to the separate upload endpoint in
	 * uploadImage.
	 */
	private String szRequestUrl = MihuaerConfig.APIHost + "Post/publishPost";
	
	
	private TextView txtAddr;
	
	/**
	 * Request codes for the map picker (69) and the picture viewer (70); the picture selector and
	 * the login screens use the literal codes 2, 41, 42 and 43.
	 */
	private int RESULT_LOAD_MAP = 69;
	private int RESULT_VIEW_IMAGE = 70;
	/**
	 * Local paths of the picked pictures; each selector or viewer result replaces the whole list
	 * and rebuilds the grid adapter around it.
	 */
	private ArrayList<String> pathlist;
	/**
	 * Resource ids of the uploaded pictures, in the order the uploads finished rather than the
	 * order they were picked.
	 */
	private ArrayList<String> resPonsePathlist;
	/**
	 * Only uploadfileResponse reads and advances these two counters.
	 */
	private int FileRequestCount;
	private int FileResponseCount;
	/**
	 * Successful uploads in the current publish attempt; uploadImage compares it with the picture
	 * count to decide when to post.
	 */
	private int uploadCount = 0;
	private ImageAdapter imgada;	
	private ProgressDialog publishProgress;
	/**
	 * Sent as refer_type with every post and never changed in this class.
	 */
	private String postType="1";
	public MihuaerMainFragment mainFragment;
	private IWXAPI api;
	/**
	 * The pictures of the current publish attempt; the share methods read it to decide whether to
	 * attach pictures or use a plain link card.
	 */
	public ArrayList<File> files = new ArrayList<File>();
	/**
	 * Read when the activity is constructed; its user name fills the share titles and texts.
	 */
	private PersonalItem personaldata = MihuaerConfig.getPersonalData();
	
	private AQuery aq;
	private DisplayMetrics metrics;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//initial location
		msGPS = new MihuaerGPSService(this);	
		rq_server = Volley.newRequestQueue(this);			
			
		// Locks the screen to portrait before the layout is inflated.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// A window feature must be requested before setContentView; setFeatureInt below can only
		// install the custom title after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.create_activityboard_view);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_publish_title);

		mbdata = new ActivityBoardData();
        
		it=getIntent();
		Bundle extras = it.getExtras();
		
		if(extras != null){

			mihuaid = extras.getString("user_token");
		}
        // Shared fragment instance that answers whether the WeChat, QQ and Weibo accounts are
        // authorized.
        mainFragment = MihuaerMainFragment.getInstance();  
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        api.registerApp(APP_ID);
        
        aq = new AQuery(this);
        metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Runs last because it looks up views in the layout set above.
		setupView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from the location settings opened by the alert
		// checks the providers again.
		detectLocation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the Volley queue's dispatchers along with the activity.
		rq_server.stop();
		if (mAMapLocationManager != null) {
			// Unregisters this listener before the location manager is destroyed, so no more fixes
			// are sent to a dead activity.
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destroy();
		}
		mAMapLocationManager = null;
	}



	/**
	 * 偵測是否開啟GPS地圖
	 */
	private void detectLocation() {
		// A new service replaces the one built in onCreate on every check.
		msGPS = new MihuaerGPSService(this);
		if(!msGPS.checkGPSAndNetworkProvider()){
			msGPS.showAlertDialog();
			isGPSon = false;
		}else{
			isGPSon = true;
			// The manager is created only once, so repeated resumes do not register this listener
			// a second time.
			if (mAMapLocationManager == null) {
				mAMapLocationManager = LocationManagerProxy.getInstance(this);

				// Fixes from the network provider are delivered to
				// onLocationChanged(AMapLocation), which writes the address label.
				mAMapLocationManager.requestLocationData(
						LocationProviderProxy.AMapNetwork, -1, 10, this);
			}
		}
	}

	private void setupView() {
		ll_rootview = (LinearLayout)findViewById(R.id.ll_create_activityboard_rootview);
		img_publish_return = (ImageView)findViewById(R.id.imgActivityPublishCancel);//view
		txtAddr = (TextView)findViewById(R.id.txt_publish_addr);//view
		txtAddr.setOnClickListener(this);//view
		img_publish_return.setOnClickListener(this);//view
		txt_publish = (TextView)findViewById(R.id.txtActivityPublish);//view
		// Disabled until text is typed; onTextChanged and onEditorAction enable it.
		txt_publish.setEnabled(false);
		etv_msgbox = (EditText) findViewById(R.id.tv_activityboard_create_Text);//view
		etv_msgbox.addTextChangedListener(this); 
		etv_msgbox.setOnEditorActionListener(this);

		
				
				
		gv_imglayout =(GridView)findViewById(R.id.gv_activityboard_gallery);//view
		gv_imglayout.setOnItemClickListener(this);
		gv_imglayout.setOnItemLongClickListener(this);
		
		imgShareWechat = (ImageView)findViewById(R.id.iv_activity_share_weixin);
		imgShareWechat.setOnClickListener(this);
		imgShareFriend = (ImageView)findViewById(R.id.iv_activity_share_friend);
		imgShareFriend.setOnClickListener(this);
		imgShareWeibo = (ImageView)findViewById(R.id.iv_activity_share_weibo);
		imgShareWeibo.setOnClickListener(this);
		imgShareQQ = (ImageView)findViewById(R.id.iv_activity_share_qqspace);
		imgShareQQ.setOnClickListener(this);
	
		imgShareWechat.setSelected(false);
		imgShareFriend.setSelected(false);
		imgShareQQ.setSelected(false);
		imgShareWeibo.setSelected(false);
		
		// Starts empty, so the grid first shows only the add-picture cell at position 0.
		pathlist = new ArrayList<String>();
		
		imgada = new ImageAdapter(this, pathlist);
		gv_imglayout.setAdapter(imgada);
		
		txt_publish.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.imgActivityPublishCancel:
			finish();
			break;
		case R.id.txtActivityPublish:
			// The label still showing the location hint means no fix or map choice has filled it
			// yet; publishing is refused and the location alert is shown.
			String strAddr=txtAddr.getText().toString();
			showMsg(strAddr);
			showMsg(getResources().getString(R.string.location_hint));
			
			if(strAddr.compareTo(getResources().getString(R.string.location_hint))==0){
				msGPS.showAlertDialog();
				break;
			}
			// With empty text the tap does nothing.
			if(etv_msgbox.getText().length()>0){
				// A fresh list, file list and count for each attempt keep ids, pictures and answers
				// from an earlier publish out of this post.
				resPonsePathlist = new ArrayList<String>();
				resPonsePathlist.clear();
				files.clear();
				uploadCount = 0;
			
				// The dialog stays open until publishFailed or the post's success handler
				// dismisses it.
				publishProgress = new ProgressDialog(this,ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
				publishProgress.setMessage(getString(R.string.publishing));
				publishProgress.show();		
				
				
				
				// Uploads run in parallel; for 3 pictures the adapter count is 4, the loop starts
				// three uploads, and the third success makes uploadCount 3, equal to 4 - 1, which
				// triggers sendmsg.
				if(pathlist.size()>0){
					// the grid's last cell is the add-picture entry, not an image
					for(int i=0;i<imgada.getCount()-1;i++){
						File file = new File(imgada.getItem(i));
						files.add(file);
						uploadImage(file);
					}
					
				}else{
					sendmsg();
				}	
													
			}
			break;
			
		case R.id.txt_publish_addr:
			openMap();
			break;
		// Both WeChat icons share one authorization check; when it fails, the auth screen opens
		// with request code 41 and the icon is left unchanged.
		case R.id.iv_activity_share_weixin:
		case R.id.iv_activity_share_friend:
			if(!mainFragment.isWeChatAuthorized()){
				Intent wechatIntent = new Intent(this, WXEntryActivity.class);
				wechatIntent.putExtra("authorize", true);
				startActivityForResult(wechatIntent, 41);
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				break;
			}
			
			// Selecting one icon clears the other three, so at most one share target is selected;
			// a second tap on the same icon deselects it.
			if(v == imgShareWechat){
				imgShareFriend.setSelected(false);
				imgShareQQ.setSelected(false);
				imgShareWeibo.setSelected(false);
				v.setSelected(v.isSelected()?false:true);
			}
			else if(v == imgShareFriend){
				imgShareWechat.setSelected(false);
				imgShareQQ.setSelected(false);
				imgShareWeibo.setSelected(false);
				v.setSelected(v.isSelected()?false:true);
			}
			break;
		// Without Weibo authorization, the login screen opens with request code 43 instead of
		// toggling the icon.
		case R.id.iv_activity_share_weibo:
			if(!mainFragment.isWeiBoAuthorized()){
				Intent weiboIntent = new Intent(this, ActivityWBLogin.class);
				startActivityForResult(weiboIntent, 43);
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				break;
			}
			if(v == imgShareWeibo){
				imgShareWechat.setSelected(false);
				imgShareFriend.setSelected(false);
				imgShareQQ.setSelected(false);
				v.setSelected(v.isSelected()?false:true);
			}
			break;
		// Without QQ authorization, the login screen opens with request code 42 instead of
		// toggling the icon.
		case R.id.iv_activity_share_qqspace:
			if(!mainFragment.isQQAuthorized()){
				Intent qqIntent = new Intent(this, ActivityQQLogin.class);
				startActivityForResult(qqIntent, 42);
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				break;
			}
			if(v == imgShareQQ){
				imgShareWechat.setSelected(false);
				imgShareFriend.setSelected(false);
				imgShareWeibo.setSelected(false);
				v.setSelected(v.isSelected()?false:true);
			}
			break;
		}
		
	}

	/**
	 * Resolves a content uri to a file path through the MediaStore DATA column; it returns null
	 * for a null uri, a null cursor or an empty result.
	 */
	private String getPath(Uri uri) {
		if( uri == null ) {
			return null;
		}
	
		Cursor cursor;
	
		// Above API 19 a document uri's id is "image:x*", or just the number; any other uri (e.g. a
		// plain media uri) is queried itself.
		if(Build.VERSION.SDK_INT > 19 && DocumentsContract.isDocumentUri(this, uri)) {
			String[] projection = { MediaStore.Images.Media.DATA };
			//Will return "image:x*"
			String wholeID = DocumentsContract.getDocumentId(uri);
			//The part after the colon, or the whole id
			String id = wholeID.substring(wholeID.indexOf(':') + 1);
		    String sel = MediaStore.Images.Media._ID + "=?";
		    
			cursor = getContentResolver().
		               query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
		                     projection, sel, new String[]{ id }, null);
		    
		} else {
			// Other uris are queried with every column, and only the DATA column is then read.
			cursor = getContentResolver().query(uri, null, null, null, null);
		}
		
		if (cursor == null) {
			return null;
		}
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		cursor.close();
		return path;
	}
	
	/**
	 * The picked place returns through onActivityResult under RESULT_LOAD_MAP.
	 */
	private void openMap() {
		if(isGPSon){
			Intent iMap = new Intent(this,ShareLocationActivity.class);
			startActivityForResult(iMap, RESULT_LOAD_MAP);
		}else{
			msGPS.showAlertDialog();
		}
		
	}
	/**
	 * Uploads one picture: json_data carries the token and data type 1, and the File value under
	 * "source" makes AQuery send the request as a multipart upload.
	 */
	private void uploadImage(File file){
		String url=MihuaerConfig.APIHost + "Resource/uploadData";
		showMsg(url + " file:"+file.getPath());
		JSONObject obj = new JSONObject();
    	try {
			obj.put("api_token", mihuaid);
			obj.put("data_type", 1);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	Map<String, Object> params = new HashMap<String, Object>();
		params.put("json_data", obj.toString());
		params.put("source", file);
		
		// The existence check only logs; the upload is attempted either way.
		if(file.exists()){
			showMsg("file exisit " + file.getPath());
		}else{
			showMsg("file not found"	);
		}
		AQuery aq = new AQuery(this);
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject data, AjaxStatus status) {
				// A null result means the request or its JSON parsing failed. Any failure calls
				// publishFailed, while the other uploads of the attempt keep running, and since
				// successes can no longer reach the picture count, sendmsg is not called.
				if(data != null){
					try {
						Log.e(TAG,"data: " + data.toString(5));
						int code = data.getInt("error_code");
						if(code==0){
							// The link is only read, not kept. If it is missing, getString throws,
							// and the publish fails.
							data.getJSONObject("data").getString("link");
							// The id is appended when this upload finishes, so the ids follow
							// completion order.
							String avatarId = data.getJSONObject("data").getString("resource_id");
							resPonsePathlist.add(avatarId);
							uploadCount ++;
							Log.e(TAG,"upload ok" + uploadCount + "   imgCount:"+imgada.getCount());
							// publish the post once every picture has been uploaded
							if(uploadCount==imgada.getCount()-1){
								uploadCount = 0;
								sendmsg();
							}
						}else{
							publishFailed();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						publishFailed();
					}
					
				}else{
					Log.e(TAG," photo upload failed - null response");
					publishFailed();
				}  
			}
		});
	}

	/**
	 * Posts the text with the uploaded ids; for ids ["7","9"] the loop builds "7,9", and the break
	 * skips the trailing comma. With no ids, source is sent empty.
	 */
	private void sendmsg() {
		StringBuilder strSource = new StringBuilder();
		if(resPonsePathlist.size()>0){
			for(int i=0;i<resPonsePathlist.size();i++){
				strSource.append(resPonsePathlist.get(i));
				
				if(i==resPonsePathlist.size()-1)
					break;
				strSource.append(",");
			}
			showMsg("source list str-->" + strSource);
		}
		
			
		// Volley delivers both listeners on the main thread, so they update views and dialogs
		// directly.
		StringRequest sr = new StringRequest(Method.POST,szRequestUrl, 
			new Response.Listener<String>() { 
				@Override 
				public void onResponse(String response) { 
					// Only error_code 0 means the post was stored.
					int code = -1;
					try {
						// A response that is not JSON, or has no error_code, leaves code at -1 and
						// is handled as a failure.
						code = new JSONObject(response).getInt("error_code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (code != 0) {
						publishFailed();
						return;
					}
					// Each share runs only if it is selected and its account is still authorized,
					// and the activities it starts stay on screen after finish().
					setResult(UploadPopupWindowActivityBoard.RESULT_LOAD_TEXT,it);
					if (publishProgress != null) {
						publishProgress.dismiss();
					}
					if(mainFragment.isWeChatAuthorized()){
						if(imgShareWechat.isSelected())
							shareToWechat(false);
						// Moments sharing with no pictures sends a link card through
						// shareToWechat(true); with pictures it hands the files to the app's
						// timeline screen.
						if(imgShareFriend.isSelected())
							if(files.size()==0)
								shareToWechat(true);
							else
								shareToWechat2();
							
					}
					if(mainFragment.isQQAuthorized() && imgShareQQ.isSelected())
						shareToQQSpace();
					if(mainFragment.isWeiBoAuthorized() && imgShareWeibo.isSelected())
						ShareToWeibo();
					finish(); 
				} 
			}, new Response.ErrorListener() { 
				@Override
				public void onErrorResponse(VolleyError error) { 
					// Network or HTTP errors end the attempt the same way as a rejected post.
					publishFailed();
				} 
			}) { 
				@Override 
				protected Map<String, String> getParams() throws AuthFailureError { 
					Map<String, String> params = new HashMap<String, String>(); 
					params.put("api_token", mihuaid);
					params.put("refer_type", postType);
					// The coordinates are always zero; the place travels only as the address text.
					params.put("latitude", "0.000000");
					params.put("longitude", "0.000000");
					params.put("address", txtAddr.getText().toString());
					params.put("region_id", "");
					// The content is URL-encoded here, and Volley then form-encodes every
					// parameter again when it builds the body.
					params.put("content", URLEncoder.encode(etv_msgbox.getText().toString()));
					params.put("social", "");
					params.put("source", strSource.toString());
					showMsg("content:"+etv_msgbox.getText().toString());
					showMsg("source->"+strSource.toString());
					return params; 
				} 
			};
			rq_server.add(sr); 
		
	}

	/**
	 * Closes the publishing dialog and says the post was not sent, so the user can publish again.
	 */
	private void publishFailed() {
		// The dialog is null if no publish has started yet.
		if (publishProgress != null) {
			publishProgress.dismiss();
		}
		Toast.makeText(this, "发布失败，请重试", Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Only logs the key; the default handling, including Back finishing the activity, still
		// runs.
		showMsg("onKeyDown-"+keyCode);
		
		return super.onKeyDown(keyCode, event);
	}

	
	private static void showMsg(String string) {
		// All debug output of the class goes to the warning log under TAG.
		Log.w(TAG,string);
		
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Either the IME Done action or an Enter key event toggles the soft keyboard.
		if (actionId == EditorInfo.IME_ACTION_DONE || (event!=null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			if (imm != null) {
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
			// Runs for every editor action, so any action with text present enables publish and
			// moves focus to it.
			if(etv_msgbox.length()>0){
				txt_publish.setEnabled(true);
				txt_publish.requestFocus();
			}
		// Returning false lets the EditText also run its own action handling.
		return false;

	}

	@Override
	public void onGlobalLayout() {

		
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		showMsg("onActivityResult requestCode-"+requestCode);
		showMsg("onActivityResult resultCode-"+resultCode);	
		
		// The viewer returns the possibly changed list, so the grid is rebuilt around the new
		// list.
		if(requestCode==RESULT_VIEW_IMAGE && resultCode==RESULT_OK){
			
			
			pathlist = data.getStringArrayListExtra("select_result");
			imgada = new ImageAdapter(this, pathlist);
			gv_imglayout.setAdapter(imgada);
		}	
		if(requestCode==RESULT_LOAD_MAP&& resultCode==RESULT_OK){
			// The JSON is only logged; just the place name is shown, and it replaces the location
			// hint, which lets the publish check pass.
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("sjson", jobj.toString());
				jobj.put("sLocName", data.getExtras().getString("prefLocName"));
				jobj.put("sAddress", data.getExtras().getString("prefAddress"));
				jobj.put("sLanPoint", data.getExtras().getString("prefLanPoint"));
				jobj.put("sLonPoint", data.getExtras().getString("prefLonPoint"));
				showMsg(jobj.toString());
				txtAddr.setText(jobj.getString("sLocName"));
								
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		// Request code 2 is the picture selector opened by loadImagefromGallery.
		if(requestCode==2 && resultCode == RESULT_OK){
			pathlist = data.getStringArrayListExtra("select_result");
			imgada = new ImageAdapter(this, pathlist);
			gv_imglayout.setAdapter(imgada);
		}else if(requestCode==42){
			if(resultCode==RESULT_OK){
				Bundle bundle = data.getExtras();
				if(bundle != null){
					for(String key:bundle.keySet()){
						Log.e(TAG, key+" "+bundle.getString(key));
					}
				}
			}
		}else if(requestCode==43){
			if(resultCode==RESULT_OK){
				Bundle bundle = data.getExtras();
				if(bundle != null){
					for(String key:bundle.keySet()){
						Log.e(TAG, key+" "+bundle.getString(key));
					}
				}
			}
		}
	}
	private void loadImagefromGallery(){
		// Passing the current pathlist as the default list keeps earlier picks selected when the
		// picker reopens.
		int selectedMode = 1;
		showMsg("selectedMode:"+selectedMode);
		boolean showCamera = true;
		Intent intent = new Intent(this, MultiImageSelectorActivity.class);
		
		// 是否显示照相机
		intent.putExtra("show_camera", showCamera);
		// 选择模式
		intent.putExtra("select_count_mode", selectedMode);
		// 最大可选择图片数量
		intent.putExtra("max_select_count", 6);
		//已经选好的图片list
		intent.putExtra("default_list", pathlist);

		// The picked list comes back under request code 2 in onActivityResult.
		startActivityForResult(intent, 2);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The cell after the last picture is the add cell: with two pictures, positions 0 and 1
		// open the viewer and position 2 opens the picker.
		if(position==pathlist.size()){
			showMsg("position:"+position);
			loadImagefromGallery();
		}
		else{
			showMsg(pathlist.get(position).toString());
			
			// The viewer gets the whole list plus the tapped file's uri, and returns an edited
			// list under RESULT_VIEW_IMAGE.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClass(this, ImageViewHttpActivity.class);
			intent.putStringArrayListExtra("FileList", pathlist);
			intent.setData(Uri.parse("file://"+pathlist.get(position).toString()));
			startActivityForResult(intent, RESULT_VIEW_IMAGE);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Long-pressing a cell after the first only logs and refreshes the grid; pathlist is not
		// changed.
		if(position>0){
			showMsg("del position:"+position);
			imgada.notifyDataSetChanged();
		}
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Checked on every change, so the publish button is enabled exactly while the box has
		// text.
		if(etv_msgbox.length()>0){
			txt_publish.setEnabled(true);
		}else
			txt_publish.setEnabled(false);
	}



	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	/**
	 * Shares the app link as a web page card titled with the user name; the thumbnail is the
	 * launcher icon when the attempt had no pictures, otherwise the first picked picture scaled
	 * down.
	 */
	public void shareToWechat(boolean isTimelineCb){
		showMsg("-----發佈到微信---" + isTimelineCb);
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = MihuaerConfig.ShareLink;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = getString(R.string.share_title,personaldata.getUser_name());
		msg.description = getString(R.string.share_content,personaldata.getUser_name(),MihuaerConfig.ShareLink);
		Bitmap thumb;
		if(files.size()==0){
			thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		}
		else
			thumb = ImageFactoryCenter.getScaleBitmapFromPath(imgada.getItem(0));

		msg.setThumbImage(thumb);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the request's transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// true targets the WeChat timeline and false a chat session.
		req.scene = isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
		
	}
	/**
	 * Opens the WeChat timeline share screen directly with every picture of the attempt as a
	 * stream, when that screen can be resolved; otherwise it shows a toast.
	 */
	public void shareToWechat2(){
		showMsg("-----發佈到朋友圈---");
		if(isInstalled(this,"com.tencent.mm","com.tencent.mm.ui.tools.ShareToTimeLineUI")){
			Intent intent = new Intent();
			ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
			intent.setComponent(comp);
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("image/*");
			// Kdescription carries the caption shown with the pictures.
			intent.putExtra("Kdescription", getString(R.string.share_title,personaldata.getUser_name()));
			ArrayList<Uri> imageUris = new ArrayList<Uri>();
			for(File f:files){
				imageUris.add(Uri.fromFile(f));
			}
			if (imageUris.size() > 0){
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
			}
			startActivity(intent);
		}else{
			Toast.makeText(this, "您还没有安装微信！",
				Toast.LENGTH_LONG).show();
		}
		
	}
	/**
	 * Shares to QQ Zone with the local paths of the pictures, the link and the user-name title;
	 * results are reported through BaseUiListener.
	 */
	public void shareToQQSpace() {


		showMsg("-----發佈到QQ space---");
		ArrayList<String> imageUris = new ArrayList<String>();
		for(File f:files){
			imageUris.add(f.getAbsolutePath());
		}
		Log.e(TAG, imageUris.toString());
		// A new Tencent instance is created on every share.
		Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",this);
		  final Bundle params = new Bundle();
		    params.putInt("req_type", 1);
		    params.putString("title", getString(R.string.share_title,personaldata.getUser_name()));
		    params.putString("summary", getString(R.string.share_content,personaldata.getUser_name(),MihuaerConfig.ShareLink));
		    params.putString("targetUrl", MihuaerConfig.ShareLink);
		    params.putStringArrayList("imageUrl", imageUris);
		    params.putInt("cflag", 1);
		   mTencent.shareToQzone(this, params, new BaseUiListener() );
	}

	   /**
	    * Turns QQ share outcomes into toasts; a completed share does nothing further, because
	    * doComplete is empty.
	    */
	   private class BaseUiListener implements IUiListener {
		    @Override
		    public void onComplete(Object response) {
		        doComplete((JSONObject)response);
		    }

		    protected void doComplete(JSONObject values) {

		    }

		    @Override
		    public void onError(UiError e) {
		    	// An error without a detail is reported as QQ Zone not being installed; otherwise
		    	// the detail is shown.
		    	if(e.errorDetail == null){
		    		 Toast.makeText(CreateActivity.this,"您还没有安装QQ空间！",Toast.LENGTH_LONG).show();
		    	}
		    	else
		    		Toast.makeText(CreateActivity.this,"QQ空間分享失敗:"+e.errorDetail,Toast.LENGTH_LONG).show();
		    }

		    @Override
		    public void onCancel() {
		        Toast.makeText(CreateActivity.this,"取消分享",Toast.LENGTH_LONG).show();
		      
		    }
		}
	/**
	 * Prefers an installed client activity, which gets the share text and only the first picture;
	 * otherwise it posts through the Weibo open API.
	 */
	public void ShareToWeibo(){
		showMsg("-----發佈到微博---");
		if(isInstalled(this,"com.tencent.WBlog","com.tencent.WBlog.intentproxy.TencentWeiboIntent")){
			Intent intent = new Intent();
			ComponentName comp = new ComponentName("com.tencent.WBlog", "com.tencent.WBlog.intentproxy.TencentWeiboIntent");
			intent.setComponent(comp);
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content,personaldata.getUser_name(),MihuaerConfig.ShareLink));
			intent.setType("image/*");
			ArrayList<Uri> imageUris = new ArrayList<Uri>();
			for(File f:files){
				imageUris.add(Uri.fromFile(f));
			}
			if (imageUris.size() > 0){
				intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
			}
			startActivity(intent);
		}else{
			SharedPreferences prefs = getSharedPreferences("pref_name", MODE_PRIVATE);
			// The saved token is read from private preferences and is an empty string when none
			// was stored.
			String mAccessToken = prefs.getString("weibo_token", "");
			WeiboParameters params = new WeiboParameters(getString(R.string.share_title,personaldata.getUser_name()));
			params.put( "source", "YOUR_WEIBO_APP_KEY");
			params.put( "access_token", mAccessToken);
			params.put( "status", getString(R.string.share_content,personaldata.getUser_name(),MihuaerConfig.ShareLink));
			params.put( "visible", "0");
			params.put( "redirect_uri", MihuaerConfig.ShareLink);
			// No thumbnail when the attempt had no pictures, which selects the text-only endpoint
			// below.
			final Bitmap thumb = files.size() == 0 ? null : ImageFactoryCenter.getScaleBitmapFromPath(imgada.getItem(0));
			if (thumb != null) {
				params.put( "pic",  thumb);
			}
			AsyncWeiboRunner asyncWeiboRunner = new AsyncWeiboRunner(this);
			// upload.json needs the picture: a status without one goes to update.json
			asyncWeiboRunner.requestAsync(thumb != null ? "https://api.weibo.com/2/statuses/upload.json" : "https://api.weibo.com/2/statuses/update.json", params, "POST", new RequestListener() {
				
				@Override
				public void onWeiboException(WeiboException exception) {
					Toast.makeText(CreateActivity.this, "新浪微博分享失败",
							Toast.LENGTH_SHORT).show();
					exception.printStackTrace();
				}
				
				@Override
				public void onComplete(String response) {
					Toast.makeText(CreateActivity.this, "新浪微博分享成功",
							Toast.LENGTH_SHORT).show();
					// The scaled bitmap is freed once the upload has completed.
					if (thumb != null && !thumb.isRecycled())
						thumb.recycle();
				}
			});
		}
		
	}
	/**
	 * True when at least one activity matches the explicit package and class name.
	 */
	public static boolean isInstalled(Context context, String packageName,
            String activityName) {
        Intent intent = new Intent();
        intent.setClassName(packageName, activityName);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        return list.size() > 0;
    }

	@Override
	public void uploadfileResponse(String result) {
		// Completion path for Uploaddata: each response adds its file_url, and the post is sent
		// once the response count equals the request count.
		FileResponseCount++;
	
		try {
			JSONObject jObj = new JSONObject(result);
			resPonsePathlist.add(jObj.getString("file_url"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(FileRequestCount == FileResponseCount)
			sendmsg();
	}

	@Override
	public void uploadfilefail(JSONException e) {
		
	}

	/**
	 * The platform location callbacks are empty; fixes arrive through the AMapLocation overload
	 * below.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {

		// Null fixes are ignored; each fix overwrites the label, including a place picked on the
		// map.
		if(aLocation!=null){
			showMsg(aLocation.getAddress());
			txtAddr.setText(aLocation.getAddress());
			// A fix proves location works, so the map picker can open.
			isGPSon = true;
			
		}
		
	}

	@Override
	public void notifyBackground(Bitmap img, int res) {
		
	}




}
