/*
 * Drives the screen for composing and publishing a dating invitation, tied to the user's current
 * location. On each resume it shows the user's own name, age, gender and avatar, then checks the
 * location providers. If neither is on, a blocking dialog offers settings or leaves; otherwise it
 * starts an AMap network fix, binds the form and fills movie, theater and invite-count choices
 * from the "pref_name" preferences. A fix with nonzero coordinates stops location updates and
 * starts an async reverse geocode whose callback fills the address. Touching a form field opens a
 * picker that writes into the activity's fields, the radio groups set the treat mode and target,
 * and publishDating checks, converts and sends all of it through DWDating.
 */
package com.renrono.mihuaer.dating;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.PersonalItem;
import com.renrono.mihuaer.R;
import com.renrono.mihuar.util.CircleImageViewFromWeb;
import com.renrono.mihuar.util.DataAccess.DataWidow.DWDating;
import com.renrono.mihuar.util.DataAccess.DataWidow.Dating;
import com.renrono.mihuar.util.ImageFactoryCenter;
import com.renrono.mihuar.util.MihuaUtil;
import com.renrono.mihuar.util.ProvinceActivity;
import com.renrono.mihuar.util.ProvinceCityData;
import com.renrono.mihuar.util.ToastUtil;
import com.renrono.mihuar.util.pcdData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself receives touches, clicks, radio changes, spinner selections, geocode results
 * and the province data completion callback, so each handler below switches on which view or id
 * fired.
 */
public class NewDatingActivity extends Activity implements ProvinceCityData.LongProcessEventListener, View.OnTouchListener,
        RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener {
	
	private String TAG = "NewDatingActivity";
	private NewDatingActivity ctx;
	
	protected static final int GUIUPDATEIDENTIFIER = 0x109;
		
	private ImageView                 bt_dating_cancel;
	private TextView                  tv_dating_title;
	private ImageView                 imgGender;
	private CircleImageViewFromWeb    imgItem; // headshot
	private TextView                  txtName;
	private TextView                  txtAge;
	private TextView                  txtAddress;
	private RadioGroup                rgroup_treatway;
	private RadioGroup                rgroup_treattarget;
	
	private EditText                  ed_message;
	private TextView                  txt_Movie;
	private TextView                  txt_InviteCount;
	private TextView                  txt_Area;
	private TextView	              txt_Theater;
	private TextView                  txt_Time;
	Spinner                           spinner_movieList;
	private Spinner                   spinner_invitecount;
	private Button                    bt_publish_dating;
      	
	// Person data
	private String api_token;
	private String myAvatar;
	private String myName;
	private String myGender;
	private String myBirthday;
	/**
	 * publishDating recomputes this from mRegionId just before sending, so values written here by
	 * the broadcast receiver or onCompleted are replaced at that point.
	 */
	private String region_id = "0";  // if unknown mark it as "0" not "-1"
	
	// Send values 
	private String invite_way; // 0-我请, 1-请我, 2-AA
	private String invite_target; // 0-男, 1-女, 2-不限
	/**
	 * Written from mInviteCount in publishDating, so the value sent is the chosen list position,
	 * or "0" when nothing was picked.
	 */
	private String invite_max_count;
	/**
	 * Holds a position in invite_maxcount_array, not the count shown; picking the third label
	 * stores 2, and -1 means the picker was never used.
	 */
	private int    mInviteCount =-1;
	/**
	 * Unix seconds of the chosen date and start time; it is set in the same time handler as
	 * invite_time_str, but before the start/end check.
	 */
	private String invite_time; // TimeStamp
	private long   mCheckBase; // current time in milliseconds minus three minutes
	private long   mCheckTime; // = calendar.getTimeInMillis()/1000;
	private String invite_time_str; // yyyy年M月d日HH:mm~HH:mm
	private String address;
	
	/**
	 * Default ids sent when no choice is made; publishDating overwrites all three from the
	 * matching m...Id field.
	 */
	private String movie_id = "0";
	private String theater_id = "0";
	/**
	 * Constant sent with every published dating.
	 */
	private String refer_type = "4";
	/**
	 * Both stay null until the first location callback, and publishDating refuses to send while
	 * either is null.
	 */
	private String latitude;
	private String longitude;
	private String content;
	
	private ProgressDialog progDialog = null; // 获取地址信息时的等待进度框

	private LocationManagerProxy mLocationManagerProxy;
	private LatLonPoint latlonPoint;
	private GeocodeSearch geocoderSearch; // 初始化地理搜索对象
	/**
	 * Zero in either coordinate counts as "no usable fix", and such a fix does not trigger a
	 * reverse geocode.
	 */
	private double latPoint = 0;
	private double lonPoint = 0;
	
	/**
	 * Carries the request strings filled by Dating2Json and the reply fields that fillDWDatingData
	 * reads.
	 */
	public DWDating dwDating = new DWDating();
	
	/**
	 * mMonth is zero-based as the DatePicker returns it; the start and end times are 24-hour
	 * values from the two TimePickers.
	 */
	private int mYear, mMonth, mDay, mStartHour, mStartMinute, mEndHour, mEndMinute;
	
	/**
	 * -1 marks "not chosen"; publishDating sends "0" in that case.
	 */
	private int mRegionId = -1;
	private int mTheaterId = -1;
	private int mMovieId = -1;
	private String mSelectedDistrict;
	private String mSelectedProvince;
	private String mSelectedTheater;
	private String mSelectedMovie;
	private String mSelectedInviteCount;
	
	/**
	 * Province and City hold region codes written by the broadcast receiver; they are passed to
	 * ProvinceActivity and used by onCompleted to look up names.
	 */
	public String Province = "";
	public String ProvinceName = "";
	public String City = "";
	public String CityName = "";
	private boolean isPCDloadCompleted = false;
	/**
	 * Static, so every instance of this activity shares the same province data object.
	 */
	private static ProvinceCityData pcd;
			
	/**
	 * Parallel arrays: theater[i] is the label shown and theaterid[i] the id sent; movie/movieid
	 * and invitecount/invitecountid pair the same way.
	 */
	String[] theater;
	int[] theaterid;
	String[] movie;
	int[] movieid;
	String[] invitecount;
	int[] invitecountid;
	List<String> mMovieIdList;
	List<String> mMovieList;
	
	
	/**
	 * Built on the main thread as a field initializer, so handleMessage runs on the UI thread.
	 * Message DWDating_publishDate routes to fillDWDatingData.
	 */
	public Handler myHandler = new Handler(){ 
	   	@Override
	   	public void handleMessage(Message msg) {
	   		// 一般是在这里对ui控件的更新，获取消息后直接对控件进行update和refresh
	   		switch(msg.what){
	   			// Reached when DWDating posts its publish result to this handler; other message
	   			// codes are ignored.
	   			case DWDating.DWDating_publishDate:
	   				fillDWDatingData();
	   				break;
	   			default:
	   				break;
	   		}
	   		super.handleMessage(msg);
	   	}
	};
	
	
	/**
	 * Only the AMapLocation overload does work; the plain Location callback and the provider
	 * status callbacks are left empty.
	 */
	private AMapLocationListener amapLocationListener = new AMapLocationListener() {
	
		@Override
		public void onLocationChanged(AMapLocation aLocation) {
			// A null location is dropped, so the coordinates stay null and publishing stays
			// blocked until a real fix arrives.
			if(aLocation != null ){
				savePositioningData(aLocation);
			}
		}
	
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
 
		}
		@Override
		public void onLocationChanged(Location location) {
 
		}
		@Override
		public void onProviderEnabled(String provider) {
 
		}
		@Override
		public void onProviderDisabled(String provider) {
 
		}
	};
	

	/**
	 * Only window setup happens here; every view is looked up and filled in onResume, so it is
	 * redone each time the screen returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and the title layout
		// is installed after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_dating_newevent);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_dating_new);
		// Keeps the keyboard from opening on its own when the message field is laid out.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	
	/**
	 * Reads the token and profile from MihuaerConfig; setupTitleBarView needs these fields, which
	 * is why onResume calls this first.
	 */
	private void getPersonalData() {
		api_token = MihuaerConfig.token;
				
	    PersonalItem thePersonalData = MihuaerConfig.getPersonalData();
	    myAvatar = thePersonalData.getUserPhotoURL() + "?type=s"; // for small avatar
	    myName = thePersonalData.getUser_name();
	    myGender = thePersonalData.getSex(); // "1" is male
	    myBirthday = thePersonalData.getBirthday();
	}
	
	/**
	 * Fills the header as well as the title, and runs on every resume, so profile changes show up
	 * when the user comes back.
	 */
	private void setupTitleBarView() {
		tv_dating_title = (TextView) findViewById(R.id.tv_dating_title);
		tv_dating_title.setText(getString(R.string.newdating));
		
        bt_dating_cancel = (ImageView) findViewById(R.id.bt_dating_cancel);
        bt_dating_cancel.setOnClickListener(this);
        
        txtName = (TextView) findViewById(R.id.txtName);
        txtName.setText(myName);
                        
        txtAge = (TextView) findViewById(R.id.txtAge);
        // An empty birthday shows "n/a" instead of being passed to AgeCalculator.
        if (myBirthday.equals("")){
        	txtAge.setText("n/a");
        } else {
        	String age = MihuaUtil.AgeCalculator(myBirthday);
            txtAge.setText(age);
        }
        imgGender = (ImageView) findViewById(R.id.imgGender);
        // Only "1" selects the male icon; any other value, including an empty one, shows the
        // female icon.
        if(myGender.equals("1")){
        	imgGender.setImageResource(R.drawable.btn_date_released_malebig);
        } else {
        	imgGender.setImageResource(R.drawable.btn_date_released_famalebig);
        }
        
        imgItem = (CircleImageViewFromWeb) findViewById(R.id.imgItem);
	    imgItem.setImageUrl(myAvatar, ImageFactoryCenter.getInstance().getImageLoader());
	    // The same placeholder is used while the avatar loads and when loading fails.
	    imgItem.setErrorImageResId(R.drawable.btn_singup_head);
		imgItem.setDefaultImageResId(R.drawable.btn_singup_head);
	}

    
	/**
	 * The five choice fields get touch listeners rather than click listeners, so onTouch opens
	 * their pickers on finger down.
	 */
	private void setupMainView() {
		bt_publish_dating = (Button) findViewById(R.id.bt_publish_dating);
        bt_publish_dating.setOnClickListener(this);
        
        rgroup_treatway = (RadioGroup) findViewById(R.id.rgroup_treatway);
        rgroup_treatway.setOnCheckedChangeListener(this);
        rgroup_treattarget = (RadioGroup) findViewById(R.id.rgroup_treattarget);
        rgroup_treattarget.setOnCheckedChangeListener(this);

        txtAddress = (TextView) findViewById(R.id.txtAddress);
        
        ed_message = (EditText) findViewById(R.id.ed_message);
        // Shows a Done action on the keyboard for the message box.
        ed_message.setImeOptions(EditorInfo.IME_ACTION_DONE);
        
        txt_Movie = (TextView) findViewById(R.id.txt_Movie);
        txt_Movie.setOnTouchListener(this);
        txt_InviteCount = (TextView) findViewById(R.id.txt_InviteCount);
        txt_InviteCount.setOnTouchListener(this);
        txt_Area = (TextView) findViewById(R.id.txt_Area);
        txt_Area.setOnTouchListener(this);
        txt_Theater = (TextView) findViewById(R.id.txt_Theater);
        txt_Theater.setOnTouchListener(this);
        txt_Time = (TextView) findViewById(R.id.txt_Time);
        txt_Time.setOnTouchListener(this);
    }
	
	/**
	 * Each id equals its position in the resource array, so mInviteCount ends up as an index, not
	 * the count itself.
	 */
	private void loadInviteCountData() {
        String[] temp = getResources().getStringArray(R.array.invite_maxcount_array);
        
        invitecount = new String[temp.length];
        invitecountid = new int[temp.length];	        
        for(int i = 0; i < temp.length; i++){
        	invitecount[i] = temp[i];
        	invitecountid[i] = i;
        }
        // Only the label is preselected; mInviteCount stays at its old value until the user picks
        // from the dialog.
        mSelectedInviteCount = invitecount[0]; // first choice if not changed
        txt_InviteCount.setText(mSelectedInviteCount);
    }
   
	
	private void showInviteCountEditDialog() {
		
		// Lets use an AlertDialog.Builder to create the Dialog.
        // This lets us easily set options on the Dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择人数");
        
     // Set the items of the shown Dialog from the loaded invite counts.
     // The onClickListener stores whatever was selected.
     builder.setItems(invitecount, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
        	 mSelectedInviteCount = invitecount[which];
        	 txt_InviteCount.setText(mSelectedInviteCount);
        	 // Stores the position, so choosing the second label makes publishDating send "1".
        	 mInviteCount = invitecountid[which];
         }
     }); 
     
     builder.show();
    }

    
    /**
     * Runs on every onResume. Each time, the lists are reloaded and their labels and mTheaterId
     * and mMovieId reset to the first entries, while mInviteCount keeps its earlier pick. An
     * exception from isProviderEnabled counts as that provider being off.
     */
    private void checkGPSAndNetworkProvider(){
    	// Each provider is checked separately so that an error from one does not hide that the
    	// other is on.
    	LocationManager lm = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    	boolean gps_enabled = false;
    	boolean network_enabled = false;
       	try {
    		gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
       	} catch(Exception ex){
       		
       	}
       	try {
    		network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
       	} catch(Exception ex){
       		
       	}
       	// The form is built and positioning started only when at least one provider is on;
       	// otherwise the user must decide in the dialog.
       	if(gps_enabled==false && network_enabled==false){
       		showLocNotOpenAlertDialog();
       	} else {
       		initPositioning();
       		
       		// Finally, layout of main page could be opened
    		setupMainView();
	     	// 初始化地理搜索对象
	     	geocoderSearch = new GeocodeSearch(this);
	     	// 设置回调监听
	     	geocoderSearch.setOnGeocodeSearchListener(this);
	     	// 初始化ProgressDialog
	     	progDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
	     	
	     	// Load from SharedPreferences
	        loadMovieData();
	        loadTheaterData();
	        loadInviteCountData();
       	}
    }


    
    /**
     * Because the dialog cannot be cancelled, the user has to open location settings or leave the
     * screen.
     */
    private void showLocNotOpenAlertDialog(){
    	final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.location_customalertdialog);
        // Back cannot dismiss it, so the form is never shown while both providers are off.
        dialog.setCancelable(false);
        final Button ad_openservice = (Button) dialog.findViewById(R.id.ad_openservice);
        final Button ad_cancel      = (Button) dialog.findViewById(R.id.ad_cancel);
        ad_openservice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);           
	    		// Opening settings pauses this activity; when the user returns, onResume runs
	    		// checkGPSAndNetworkProvider again.
	    		startActivity(i);
				dialog.dismiss();
			}
        });
        ad_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// Cancelling closes the whole screen, not just the dialog.
				finish();
			}
		});
        dialog.show();
    }
	
    
	
	/**
	 * Stops location updates while the screen is hidden; onResume starts them again through
	 * checkGPSAndNetworkProvider.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		stopPositioning();
	}
    
	/**
     * 初始化定位
     */
	private void initPositioning(){
		// Requests fixes from AMap's network provider and turns GPS off, so the device's GPS
		// setting only matters to the check before this call.
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);

		mLocationManagerProxy.requestLocationUpdates(
		LocationProviderProxy.AMapNetwork, -1, 1, amapLocationListener);
		mLocationManagerProxy.setGpsEnable(false);
        
	}
	/**
     * 销毁定位
     */
	private void stopPositioning(){

		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(amapLocationListener);
			mLocationManagerProxy.destory();
		}
		mLocationManagerProxy = null;
	}
	
	/**
     * 保存定位信息
     */
	private void savePositioningData(AMapLocation aLocation)
	{
		latPoint = aLocation.getLatitude();
		lonPoint = aLocation.getLongitude();
		latitude = String.valueOf(latPoint);
		longitude = String.valueOf(lonPoint);
		// A fix of (0, 0) leaves address null, so publishDating still refuses to send.
		if(latPoint != 0 && lonPoint != 0){
    		stopPositioning();
    		// 每次查询坐标，并获取返回值
		    latlonPoint = new LatLonPoint(aLocation.getLatitude(), aLocation.getLongitude());
		    getAddress(latlonPoint);
    	}
	}
	
    /** 
	 * 响应地理编码
	 */
	public void getAddress(final LatLonPoint latLonPoint) {
		showProgDialog(); // 显示进度框
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
				GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
		// Needs geocoderSearch, which checkGPSAndNetworkProvider creates right after it starts
		// positioning.
		geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
	}
    
    /**
	 * 地理编码查询回调
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
	}
	/**
	 * 显示进度条对话框
	 */
	public void showProgDialog() {
		// The spinner can be cancelled by the user; the result callback still calls dismiss
		// afterwards.
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(true);
		progDialog.setMessage(getString(R.string.getting_info));
		progDialog.show();
	}
	/**
	 * 隐藏进度条对话框
	 */
	public void dismissProgDialog() {
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}
	
	/**
	 * 逆地理编码查询回调
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Code 0 with a formatted address fills the address field; 27 shows the network error
		// string, 32 the key error string, and any other code is shown after the generic error
		// text.
		dismissProgDialog();// 隐藏对话框
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				// address is one of the fields publishDating requires, so a failed lookup keeps
				// publishing blocked.
				address = result.getRegeocodeAddress().getFormatAddress();
				txtAddress.setText(address);
			} else {
				ToastUtil.show(NewDatingActivity.this, R.string.no_result);
			}
		} else if (rCode == 27) {
			ToastUtil.show(NewDatingActivity.this, R.string.error_network);
		} else if (rCode == 32) {
			ToastUtil.show(NewDatingActivity.this, R.string.error_key);
		} else {
			ToastUtil.show(NewDatingActivity.this,
					getString(R.string.error_other) + rCode);
		}
	}
	
	
	/**
	 * Expects a JSON object whose "data" array holds objects with "theater_name" and "theater_id";
	 * it rebuilds the arrays and preselects the first entry on every resume.
	 */
	private void loadTheaterData() {
		JSONObject theaterJSONObject;
        try {
        	theaterJSONObject = new JSONObject(getSharedPreferences("pref_name", MODE_PRIVATE).getString("theater_list",""));
			JSONArray jsonTheater = theaterJSONObject.getJSONArray("data");
	        theater = new String[jsonTheater.length()];
	        theaterid = new int[jsonTheater.length()];
	        for (int i = 0; i < jsonTheater.length(); i++) {
           		theater[i] = jsonTheater.getJSONObject(i).getString("theater_name");
           		theaterid[i] = jsonTheater.getJSONObject(i).getInt("theater_id");
	        }
	        // An empty "data" array throws ArrayIndexOutOfBoundsException here, caught with the
	        // JSONException, leaving the choice as it was. A missing preference gives "", which fails to
	        // parse, leaving theater and theaterid null.
	        mSelectedTheater = theater[0]; // first choice if not changed
	        mTheaterId = theaterid[0];
	        txt_Theater.setText(mSelectedTheater);
        } catch (JSONException | ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
       
    }
	
	/**
	 * Picking an entry updates the label and mTheaterId together, keeping them at the same index.
	 */
	private void showTheaterEditDialog() {
        
        // Lets use an AlertDialog.Builder to create the Dialog.
        // This lets us easily set options on the Dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择影城");

        // Set the items of the shown Dialog from the loaded theaters.
        // The onClickListener stores whatever was selected.
        builder.setItems(theater, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	mSelectedTheater = theater[which];
           		txt_Theater.setText(mSelectedTheater);
           		mTheaterId = theaterid[which];
            }
        });

        builder.show();
    }
	
	
	/**
	 * Expects "data" entries with "movie_name" and "movie_id" under the "movie_list" key, and
	 * resets the choice to the first movie each time it runs.
	 */
	private void loadMovieData() {
		// Load from SharedPreferences
		JSONObject movieJSONObject;
        try {
        	movieJSONObject = new JSONObject(getSharedPreferences("pref_name", MODE_PRIVATE).getString("movie_list",""));
			JSONArray jsonMovie = movieJSONObject.getJSONArray("data");
	        movie = new String[jsonMovie.length()];
	        movieid = new int[jsonMovie.length()];
	        for (int i = 0; i < jsonMovie.length(); i++) {
           		movie[i] = jsonMovie.getJSONObject(i).getString("movie_name");
           		movieid[i] = jsonMovie.getJSONObject(i).getInt("movie_id");
	        }
	        // Same rules as loadTheaterData: an empty list is caught, and a missing preference
	        // leaves movie and movieid null.
	        mSelectedMovie = movie[0]; // first choice if not changed
	        mMovieId = movieid[0];
	        txt_Movie.setText(mSelectedMovie);
        } catch (JSONException | ArrayIndexOutOfBoundsException e) {
           	e.printStackTrace();
        }
    }
	
	
	private void showMovieEditDialog() {
        
        // Lets use an AlertDialog.Builder to create the Dialog.
        // This lets us easily set options on the Dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择电影");

        // Set the items of the shown Dialog from the loaded movies.
        // The onClickListener stores whatever was selected.
        builder.setItems(movie, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Label and id are read at the same index, so the two arrays must keep the same
            	// length and order.
            	mSelectedMovie = movie[which];
            	txt_Movie.setText(mSelectedMovie);
           		mMovieId = movieid[which];
            }
        });

        builder.show();
    }
    
	
	
	/**
	 * Packs the province and city lists into a serializable pcdData, adds the current codes and
	 * opens ProvinceActivity.
	 */
	void popupChooseAreaDlg() {
		// Reuses the intent this activity was started with, so any extras it already has go along
		// to ProvinceActivity.
		Intent intent = getIntent();
		
		Bundle bundle = new Bundle();
		pcdData pcdd = new pcdData();
		pcdd.setprovinces(pcd.arrProvinces);
		pcdd.setcities(pcd.cities);
		bundle.putSerializable("pcddObj", pcdd);		
		
		bundle.putString("Province", Province);
		bundle.putString("City", City);
		
		intent.putExtras(bundle);
		intent.setClass(NewDatingActivity.this, ProvinceActivity.class);
		startActivity(intent);				
	}
	
    /**
     * Handles the province broadcast: it stores the returned codes, shows the returned names, and
     * copies the city code into region_id.
     */
    public class MyBroadcaseReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context arg0, Intent intent)
        {
            String action = intent.getAction();

            // Switching on a String compares with equals, so only the exact action text below
            // matches.
            switch(action)
            {

            case "com.renrono.mihuar.util.Province_BROADCAST":
            {
                Province = intent.getStringExtra("ReturnProvince");
                City     = intent.getStringExtra("ReturnCity");             
                txt_Area.setText(intent.getStringExtra("ReturnProvinceName") + ", " + intent.getStringExtra("ReturnCityName"));
                
                // publishDating rebuilds region_id from mRegionId, which only
                // showLocationEditDialog sets.
                region_id = City;
                
                Log.e(TAG, "userData.province: " + Province);
                Log.e(TAG, "userData.city: " + City); 
            }
            break;

            default:
                break;
            }

        }

    }
	
    /**
     * Shows the stored province and city names once the province data has loaded, falling back to
     * codes "110000" and "110101" when the matching code is empty.
     */
    @Override
    public void onCompleted() {
        isPCDloadCompleted = true;
        if (isPCDloadCompleted) {
            txt_Area.setText((Province.length() > 0 ? pcd.findProvinceName(Province) : pcd.findProvinceName("110000")) 
            	 + ", " + (City.length() > 0 ? pcd.findCityName(City) : pcd.findCityName("110101")));
            
            // Set to "110101" whatever was shown; publishDating replaces it with the mRegionId
            // value later.
            region_id = "110101";
        }
    }

    
	/**
	 * Spinner handler: the movie spinner stores its position as movie_id, and the count spinner
	 * turns its label into a number.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch(parent.getId()){
   	 		case R.id.spinner_movieList:
   	 			int lbMovieList = spinner_movieList.getSelectedItemPosition();
   	 			movie_id = String.valueOf(lbMovieList);
   	 			Log.d(TAG, "movie_id: " + movie_id);
   	 			break;
   	 		case R.id.spinner_invitecount:
   	 			String lbInvitecount = (String) parent.getItemAtPosition(position);
   	 			// The unlimited label becomes "0"; any other label loses its last character, so a
   	 			// label such as "4人" gives "4".
   	 			if(lbInvitecount.equals("人数不限")){
   	 				invite_max_count = "0";
   	 			} else {
   	 				invite_max_count = lbInvitecount.substring(0, lbInvitecount.length()-1);
   	 			}
   	 			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	

	/** Opens the date and time picker as a dialog; the date can only be chosen within three days. */
    void popupChooseTimeDlg() {
        final View dialogView = View.inflate(this, R.layout.date_time_picker, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)).create();
        		
        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SimpleDateFormat")
			public void onClick(View v) {
            	final DatePicker datepick = (DatePicker) dialogView.findViewById(R.id.date_picker);
	            final TimePicker startTime_pick = (TimePicker) dialogView.findViewById(R.id.startTime_picker);
	            final TimePicker endTime_pick = (TimePicker) dialogView.findViewById(R.id.endTime_picker);
	
	            // Three days in milliseconds: 3 × 86,400,000 = 259,200,000.
	            long maxDate = TimeUnit.MILLISECONDS.convert(3, TimeUnit.DAYS);
	
	            // 180,000 ms is three minutes, so the earliest allowed date starts slightly before
	            // now.
	            mCheckBase = new Date().getTime() - 180000;
	            datepick.setMinDate(mCheckBase);
	            datepick.setMaxDate(mCheckBase + maxDate);
	           
	            mYear = datepick.getYear();
	            mMonth = datepick.getMonth();
	            mDay = datepick.getDayOfMonth();
	            mStartHour = startTime_pick.getCurrentHour();
	            mStartMinute = startTime_pick.getCurrentMinute();
	            mEndHour = endTime_pick.getCurrentHour();
	            mEndMinute = endTime_pick.getCurrentMinute();
	            
	            Calendar c = Calendar.getInstance();
	            int cMonth = c.get(Calendar.MONTH);
	            int cDay = c.get(Calendar.DAY_OF_MONTH);
	            // HOUR runs 0–11, so 12 is added in the afternoon to compare with the pickers'
	            // 24-hour values; 3 PM gives 3 + 12 = 15.
	            int cHour = c.get(Calendar.HOUR);
	            int cMinute = c.get(Calendar.MINUTE);
	            if (c.get(Calendar.AM_PM) == Calendar.PM)
	            	cHour += 12;
	            // If the start falls on today's day of the month in the current hour but at an
	            // earlier minute, it is raised to the current minute; choosing 14:20 at 14:37
	            // gives 14:37.
	            if (cDay == datepick.getDayOfMonth() && cHour == mStartHour && mStartMinute < cMinute) {
	            	Log.d(TAG, "mStartMinute < cMinute: " + mStartMinute);
	            	mStartMinute = cMinute;
	            }
	            // The DatePicker month is passed through unchanged because GregorianCalendar also
	            // counts months from 0; the time is read in the device's time zone.
	            Calendar calendar = new GregorianCalendar(datepick.getYear(), datepick.getMonth(), 
	            	datepick.getDayOfMonth(), mStartHour, mStartMinute);
	            Long tsLong = System.currentTimeMillis()/1000;
	            String ts = tsLong.toString();
	            Log.d(TAG, "TimeStamp ts: " + ts);
	            // Dividing by 1000 turns milliseconds into the seconds string sent as invite_time.
	            mCheckTime = calendar.getTimeInMillis()/1000;
	            invite_time = Long.toString(mCheckTime);
	            Log.d(TAG, "TimeStamp deadline: " + invite_time);
	            
	            final String startTime = String.format("%02d:%02d", mStartHour, mStartMinute);
	            final String endTime   = String.format("%02d:%02d", mEndHour, mEndMinute);
	            if(mCheckTime > mCheckBase ){
	            	ToastUtil.show(NewDatingActivity.this, "约会日期可选范围为三日内");
	            }
	            // The end must be strictly after the start; 19:30 to 19:30 is refused, and
	            // returning leaves the dialog open to fix it.
	            if(mStartHour > mEndHour || (mStartHour == mEndHour && mStartMinute >= mEndMinute)){
	            	ToastUtil.show(NewDatingActivity.this, "开始时间不得晚于结束时间!");
	            	return;
	            }
	            
	            int Year  = mYear;
	            // The zero-based month is shifted by one for display, so index 0 shows as 1.
	            int Month = mMonth + 1;
	            int Day = mDay;
	            // Builds the text shown and sent, in the form year年month月day日HH:mm~HH:mm with both
	            // times zero-padded.
	            invite_time_str = Year + "年" + Month + "月" + Day + "日" + startTime + "~" + endTime;
	            
	            txt_Time.setText(invite_time_str);
	            alertDialog.dismiss();
	            
	        }
	    });
	 	alertDialog.setView(dialogView);
	 	alertDialog.show();	
   }
	
    
    /**
     * Checks the required fields, turns the optional -1 ids into "0", builds the message text and
     * hands everything to DWDating, then closes the screen.
     */
    void publishDating() {      
    	// invite_time is not checked because the time handler sets it before it ever sets
    	// invite_time_str.
    	if (invite_way == null || invite_target == null || invite_time_str == null || latitude == null || 
    			longitude == null || address == null) {
    		Log.d(TAG, "[Pre-POST] invite_way: " + invite_way);
            Log.d(TAG, "[Pre-POST] invite_target: " + invite_target);
            // These checks run before the conversion below, so the raw -1 values are what gets
            // logged here.
            Log.d(TAG, "[Pre-POST] invite_max_count: " + mInviteCount);
            Log.d(TAG, "[Pre-POST] invite_time_str: " + invite_time_str);
            Log.d(TAG, "[Pre-POST] address: " + address);
            Log.d(TAG, "[Pre-POST] region_id: " + mRegionId);
            Log.d(TAG, "[Pre-POST] theater_id: " + mTheaterId);
            Log.d(TAG, "[POST] movie_id: " + mMovieId);
            Log.d(TAG, "[POST] latitude: " + latitude);
    		Log.d(TAG, "[POST] longitude: " + longitude);
    		ToastUtil.show(this, "以上资料不完整，无法发布约会。请您补充资料。");
    		return;
    	}
    	
    	Log.d(TAG, "de-RegionId");
    	if (mRegionId == -1) {
        	region_id = "0";
        } else {
        	region_id = Integer.toString(mRegionId);
        }
        if (mTheaterId == -1) {
        	theater_id = "0";
        } else {
        	theater_id = Integer.toString(mTheaterId);
        }
        if (mMovieId == -1) {
        	movie_id = "0";
        } else {
        	movie_id = Integer.toString(mMovieId);
        }
        if (mInviteCount == -1) {
        	invite_max_count = "0";
        } else {
        	invite_max_count = Integer.toString(mInviteCount);
        }
        Log.d(TAG, "[POST] invite_way: " + invite_way);
        Log.d(TAG, "[POST] invite_target: " + invite_target);
        Log.d(TAG, "[POST] invite_max_count: " + invite_max_count);
        Log.d(TAG, "[POST] invite_time: " + invite_time);
        Log.d(TAG, "[POST] invite_time_str: " + invite_time_str);
        Log.d(TAG, "[POST] address: " + address);
        Log.d(TAG, "[POST] region_id: " + region_id);
        Log.d(TAG, "[POST] theater_id: " + theater_id);
        Log.d(TAG, "[POST] movie_id: " + movie_id);
        Log.d(TAG, "[POST] latitude: " + latitude);
    	Log.d(TAG, "[POST] longitude: " + longitude);
    	
    	
    	// The emptiness test runs before trimming, so a message of only spaces becomes an empty
    	// string, not the default text.
    	if (!ed_message.getText().toString().equals("")) {
    		content = ed_message.getText().toString().trim();
    		try {
    			// URL-encodes as UTF-8, so non-ASCII characters become %XX sequences and spaces
    			// become '+'.
    			content = URLEncoder.encode(content, "UTF-8");
    	    } catch (UnsupportedEncodingException e) {
    	    	e.printStackTrace();
    	    }
    	} else {
    		// With no message, the default text is the user's name followed by "的约会".
    		content = myName + "的约会"; 
    		try {
    			content = URLEncoder.encode(content, "UTF-8");
    	    } catch (UnsupportedEncodingException e) {
    	    	e.printStackTrace();
    	    }
    	}
    	Log.d(TAG, "[POST] content: " + content);    	
    	// The thirteen values go to makeDating in this order; Dating2Json then fills JsonString1
    	// to JsonString13, which getAPIdata reads.
    	Dating dating = DWDating.makeDating(api_token, refer_type, invite_way, invite_target, 
    			invite_max_count, invite_time, invite_time_str, address, region_id, theater_id, movie_id, 
    			latitude, longitude, content);
    	dwDating.Dating2Json(dating);
    	// The reply is delivered through myHandler, whose DWDating_publishDate case calls
    	// fillDWDatingData.
    	dwDating.getAPIdata(myHandler, "publishDate", dwDating.JsonString1, dwDating.JsonString2, dwDating.JsonString3, dwDating.JsonString4, dwDating.JsonString5, dwDating.JsonString6, dwDating.JsonString7,
     			dwDating.JsonString8, dwDating.JsonString9, dwDating.JsonString10, dwDating.JsonString11, dwDating.JsonString12, dwDating.JsonString13);
    	
    	// The screen closes right after the request is sent, without waiting for the reply.
    	finish();
    }
        

    /**
     * Only logs the error message and code when returnCode is 0; it makes no change to the screen.
     */
    void fillDWDatingData() {
    	if(dwDating.returnCode == 0){
    		Log.d(TAG, "dwDating.mDating_error_message : " + dwDating.mDating_error_message);
    		String error_code = dwDating.mDating_error_code;
    		Log.v(TAG, "error_code : " + error_code);
    	}
    }
		
   
	/**
	 * Both radio groups share this listener; their button ids differ, so one switch sets
	 * invite_way or invite_target, and either stays null, blocking publishing, until a button is
	 * checked.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch(checkedId){
		case R.id.rb_mytreat:
		    invite_way = "0";
		    break;
		case R.id.rb_treatme:
		    invite_way = "1";
		    break;
		case R.id.rb_dutchtreat:
			invite_way = "2";
		    break;   
		case R.id.rb_male:
		    invite_target = "0";
		    break;
		case R.id.rb_female:
			invite_target = "1";
		    break;
		case R.id.rb_nolimit:
			invite_target = "2";
		    break;   
		}
	}
	
	/**
	 * Publishing and cancelling are plain clicks; the choice fields go through onTouch instead.
	 */
	@Override
	public void onClick(View v){
		switch(v.getId()){
	 		case R.id.bt_publish_dating:
	 			publishDating();
	 			break;
	 		case R.id.bt_dating_cancel:
	 			finish();
	 			break;
		}	
	}

	/**
	 * Opens the matching picker on finger down and consumes the event; on finger up it performs a
	 * normal click and returns false.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
	 		case MotionEvent.ACTION_DOWN:				
	 			if (v == txt_Time) {
		           popupChooseTimeDlg();
		           return true;
	 			}
	 			else if(v == txt_Area) {
	 				// The area field opens the province-then-district dialogs, which set
	 				// mRegionId.
	 				showLocationEditDialog();
	 				return true;
		       	}
	 			else if(v == txt_Theater) {
	 				showTheaterEditDialog();
	 				return true;
				}
	 			else if(v == txt_Movie) {
	 				showMovieEditDialog();
	 				return true;
				}
	 			else if(v == txt_InviteCount) {
	 				showInviteCountEditDialog();
	 				return true;
				}
	 			break;
		    case MotionEvent.ACTION_UP:		       
		       // Keeps standard click handling for the touched view.
		       v.performClick();
		       break;
		    default:
		       break;
		}
		return false;		
	}
	
	/**
	 * Order matters: the profile must be loaded before the header is filled, and DWDating gets its
	 * context before any publish can run.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		getPersonalData();		
		Log.d(TAG, "My Avatar: " + myAvatar);
		Log.d(TAG, "My Name: " + myName);
		Log.d(TAG, "My Gender: " + myGender);
		Log.d(TAG, "My Birthday: " + myBirthday);
		
		setupTitleBarView();
		dwDating.setContext(NewDatingActivity.this);
		
		// Check if GPS & Network is available or not; Location & Address are then loaded by initPositioning()
		checkGPSAndNetworkProvider();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	 
	/**
	 * Two-step chooser from the "region_list" preference: picking a province opens a district
	 * dialog built from that province's "regions" array, and picking a district sets the label and
	 * mRegionId.
	 */
	private void showLocationEditDialog(){
		String regionJSONStr = getSharedPreferences("pref_name", MODE_PRIVATE).getString("region_list","");
		try {
			JSONObject provinceJSONObject = new JSONObject(regionJSONStr);
		    // Each "data" entry holds a "province" name and a "regions" array of objects with
		    // "region_name" and "region_id".
		    final JSONArray jsonCity = provinceJSONObject.getJSONArray("data");
		    final String[] province = new String[jsonCity.length()];
		    for(int i = 0; i < jsonCity.length(); i++){
		        JSONObject thatCity = jsonCity.getJSONObject(i);
		        province[i] = thatCity.getString("province");
		    }
	
		    AlertDialog.Builder builderProvince = new AlertDialog.Builder(this);
		    builderProvince.setTitle(R.string.dialog_title_province);		    
		    builderProvince.setItems(province, new DialogInterface.OnClickListener(){
			        @Override
			        public void onClick(DialogInterface dialog, int which){
			            // Stored as soon as the province is picked; closing the district dialog
			            // without a choice leaves mRegionId at its previous value.
			            mSelectedProvince = province[which];  
			            JSONArray districtArray;
						try {
							// Uses the province's index to pick its own regions array, so the
							// province labels and this data must keep the same order.
							districtArray = jsonCity.getJSONObject(which).getJSONArray("regions");
							final String[] district = new String[districtArray.length()];
				            final int[] districtId = new int[districtArray.length()];
				            for(int k = 0; k < districtArray.length(); k++){
				            	district[k] = districtArray.getJSONObject(k).getString("region_name");
				                districtId[k] = districtArray.getJSONObject(k).getInt("region_id");
				            }
				            
				            AlertDialog.Builder builderDistrict = new AlertDialog.Builder(NewDatingActivity.this);
				            builderDistrict.setTitle(R.string.dialog_title_district);
				            builderDistrict.setItems(district, new android.content.DialogInterface.OnClickListener() {
					            @Override
					            public void onClick(DialogInterface dialog, int which) {
					            	mSelectedDistrict = district[which];
					            	txt_Area.setText(mSelectedProvince + " " + mSelectedDistrict);
					            	mRegionId = districtId[which];  
					            }
					        });
					        builderDistrict.show();
				            
						} catch (JSONException e) {
							e.printStackTrace();
						}
	            }
	        });
		    builderProvince.show();
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
}
