/*
 * Main tabbed screen of the app, built from four tab fragments that TabManager places in
 * R.id.realtabcontent, plus a second container, R.id.container, where profile fragments are pushed
 * onto the back stack. onCreate sets up the image cache, reads an optional inviteID extra, builds
 * the tabs (opening the inviter's profile if there is one), then fetches the movie, region and
 * theater lists from the API into the "pref_name" preferences, but only the ones not already
 * cached there. A result from the PrivateRoom activity is recorded in onActivityResult and acted
 * on later in onPostResume, which opens a profile or the Personal tab. Back presses pop the
 * fragment stack; with an empty stack they either leave the app or return to the first tab. The
 * InterfaceMain methods read auth flags and the API token from the same preferences.
 */
package com.renrono.mihuaer;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrono.activityboard.ActivityListBoard;
import com.renrono.chatroom.ChatRoomActivity;
import com.renrono.chatroom.ChatRoomConfig;
import com.renrono.mihuaer.dating.DatingListFragment;
import com.renrono.mihuaer.login.InterfaceMain;
import com.renrono.mihuaer.personal.FragmentPersonalMain;
import com.renrono.mihuaer.personal.FragmentUserProfile;
import com.renrono.mihuaer.personal.ServicePersonal;
import com.renrono.mihuar.util.ImageFactoryCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MihuaerMainFragment extends FragmentActivity implements InterfaceMain {
	
	private TabHost mTabHost;
	/**
	 * Set by onActivityResult and cleared by onPostResume, so each recorded result is acted on
	 * once.
	 */
	private boolean returnStatus = false;
	/**
	 * Result Intent from the PrivateRoom activity; its "userid" extra is read only for
	 * RESULT_OK_GETUSERINFO.
	 */
	private Intent UserDataHandler;
    private boolean serviceStatus;
	private Bundle bundleValue =null;
	private boolean	bShowDlg = true;
	private int prevTab =1;
	private AQuery aq;

	private ArrayList<Map<String, Object>> msg_list;
	private LayoutInflater inflater;
	private TabManager mTabManager;
	/**
	 * Set in every onCreate, so getInstance returns the most recently created activity, or null
	 * before the first one.
	 */
	private static MihuaerMainFragment activityInstance;
	private String TAG = "MihuaerMainFragment";
	private int nResultCode;

	/**
	 * Last profile fragment built by gotoPersonalPage; it stays null until the first one, which is
	 * what limits the From_Invite flag to that first profile.
	 */
	private FragmentUserProfile targetUserFragment;
	/**
	 * The "inviteID" extra from the launching Intent; null when the activity was started without
	 * one.
	 */
	private String strInvite;

	/**
	 * The deferred result is handled here rather than in onActivityResult, which runs before the
	 * activity is resumed and where a plain commit() of a fragment transaction, as
	 * showTargetFragment uses, can throw IllegalStateException.
	 */
	protected void onPostResume() {
		super.onPostResume();
		if(returnStatus){
			returnStatus = false;
	    	showlog("onPostResume");
			switch(nResultCode){
				case MihuaerConfig.RESULT_OK_GETUSERINFO: 
				{
					// For example, RESULT_OK_GETUSERINFO with userid "42" pushes the profile of
					// user 42 over the tabs.
					gotoPersonalPage(UserDataHandler.getStringExtra("userid"));
					showlog(UserDataHandler.getStringExtra("userid"));
				}
				break;
				case MihuaerConfig.RESULT_OK_GETPERSONALINFO: {
					// An empty id makes gotoPersonalPage select the Personal tab instead of
					// pushing a profile.
					gotoPersonalPage("");
				}
				break;
				default : 
				break;
			}
	    }	
	}
	
   /**
    * userId must not be null, because equals is called on it; an empty id selects tab 3, which is
    * Personal in the order loadViewPage adds the tabs.
    */
   public void gotoPersonalPage(String userId){
	   	// Trims one entry when more than two are stacked; for example, three entries become two
	   	// before the new profile is pushed.
	   	if( getSupportFragmentManager().getBackStackEntryCount() > 2){
   			getSupportFragmentManager().popBackStack();
   		}
   		if( !userId.equals("")){
   			showlog("user:"+userId);
   			Bundle bundle = new Bundle();
   			bundle.putString("user_id", userId);
   			// From_Invite marks only the first profile built, the inviter's that onCreate opens.
   			if( strInvite != null && targetUserFragment == null){
   				bundle.putBoolean("From_Invite", true);
   			}
   			// A new fragment each time: one that was shown once does not show again.
   			targetUserFragment = new FragmentUserProfile();
   			targetUserFragment.setArguments(bundle);
   			showTargetFragment(targetUserFragment, getClass().getSimpleName());
   		}
   		else{
   			mTabHost.setCurrentTab(3);
   		}
	}
    

	/**
	 * Only PrivateRoom requests are handled here, and only once mTabHost exists, which means
	 * loadViewPage has run. Any result code is stored, but onPostResume acts only on the two OK
	 * codes.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    if (requestCode == MihuaerConfig.PrivateRoom) {
	    	if (mTabHost!= null){
		    	if( resultCode ==MihuaerConfig.RESULT_OK_GETUSERINFO || resultCode ==MihuaerConfig.RESULT_OK_GETPERSONALINFO){
	    			showlog("resultCode:"+resultCode);
		    	}
		    	UserDataHandler = data;
		    	nResultCode = resultCode;
		    	returnStatus =true;
	    	}
	    }
	    else {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	public static MihuaerMainFragment getInstance() {
		return activityInstance;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityInstance = this;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.fragment_tabs);
		
        // 1024*1024*10 = 10,485,760 bytes (10 MiB) of disk image cache.
        int DISK_IMAGECACHE_SIZE = 1024*1024*10;
		ImageFactoryCenter.getInstance().init(this, this.getPackageCodePath(), DISK_IMAGECACHE_SIZE);

        // Read before loadViewPage, because the last step of loadViewPage opens the inviter's
        // profile when this is set.
        strInvite = getIntent().getStringExtra("inviteID");
        loadViewPage();

		// Must be created before the three save calls below, since each of them sends its request
		// through aq.
		aq = new AQuery(this);

		// Each fetch runs only when its JSON is missing from "pref_name"; once a list is stored,
		// it is never refetched here.
		saveMovieListToPref();
		saveRegionListToPref();
		saveTheaterListToPref();
	}
	
	public void loadViewPage(){
		Log.e(TAG, "------loadViewPage()-----");

		// The chat title layout is set as the custom action bar view, and the home icon and title
		// are hidden.
		View vChatTitle = this.getLayoutInflater().inflate(R.layout.activity_title_view_chat, null);
		ActionBar action_bar = this.getActionBar();
		action_bar.setDisplayShowHomeEnabled(false);
		action_bar.setDisplayShowTitleEnabled(false);
		action_bar.setDisplayShowCustomEnabled(true);
		action_bar.setCustomView(vChatTitle);
		
		inflater = LayoutInflater.from(this);
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup();
		// TabManager receives the content container and the action bar; each addTab below passes
		// the title layout for that tab.
		mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent, action_bar);

		// R.array.tab_title must have at least four entries, because indices 0 to 3 are read
		// below.
		String[] tabTitle = getResources().getStringArray(R.array.tab_title);

		mTabHost.setCurrentTab(0);

		View indicatorDynamic = getIndicatorView(tabTitle[0],R.drawable.tab_indicator_comment);
		View indicatorDate = getIndicatorView(tabTitle[1],R.drawable.tab_indicator_date);
		View indicatorChat = getIndicatorView(tabTitle[2],R.drawable.tab_indicator_chat);
		View indicatorPersonal = getIndicatorView(tabTitle[3],R.drawable.tab_indicator_person);
    	// The order of these calls fixes the tab indices: 0 ActivityBoard, 1 Date, 2 Chat, 3
    	// Personal. setCurrentTab and onBackPressed rely on these indices and tags.
    	mTabManager.addTab(mTabHost.newTabSpec("ActivityBoard").setIndicator(indicatorDynamic), ActivityListBoard.class, null, R.layout.activity_title_view);
    	mTabManager.addTab(mTabHost.newTabSpec("Date").setIndicator(indicatorDate), DatingListFragment.class, null, R.layout.activity_title_view);
    	mTabManager.addTab(mTabHost.newTabSpec("Chat").setIndicator(indicatorChat), ChatRoomActivity.class, null, R.layout.activity_title_view_chat);
    	mTabManager.addTab(mTabHost.newTabSpec("Personal").setIndicator(indicatorPersonal), FragmentPersonalMain.class, null, R.layout.activity_title_view);
    	
    	mTabHost.getTabWidget().setDividerDrawable(null);
    	   
        DisplayMetrics dm;
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        final int screenWidth = dm.widthPixels;
        TabWidget tabWidget = mTabHost.getTabWidget();
        int count = tabWidget.getChildCount();
        
        for (int i=0; i<count; i++) {
        	
        	final int pos=i;
        	
        	    // With four tabs, each gets at least a quarter of the screen width; for example,
        	    // 1080 px gives 270 px.
        	    if(count>3) {
        	        tabWidget.getChildTabViewAt(i).setMinimumWidth((screenWidth)/4);
        	     }

        	    final FragmentManager fm = getSupportFragmentManager();

        	    // Touching a tab while fragments are stacked pops the stack first
        	    tabWidget.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {

 					@Override
 					public boolean onTouch(View v, MotionEvent event) {
						// Acts only when something is on the back stack; the pop and the tab
						// change are posted through runOnUiThread.
						if (fm.getBackStackEntryCount() != 0)
 						{
 							showlog("pos:"+pos);
							runOnUiThread(new Runnable() {
								@Override
			    				public void run() {
									fm.popBackStack();
									mTabHost.setCurrentTab(pos-1);
								}
							});
 						}
						// Returning false leaves the touch unconsumed, so the TabWidget still runs
						// its own tab selection.
						return false;
 					}

 				});
        	    
        	}

		mTabHost.setBackgroundColor(Color.TRANSPARENT);
        tabWidget.setBackgroundColor(Color.TRANSPARENT);
    	mTabHost.setCurrentTab(0);
		
    	// Only the first two tab views are made non-focusable.
    	mTabHost.getTabWidget().getChildAt(0).setFocusable(false);
    	mTabHost.getTabWidget().getChildAt(1).setFocusable(false);

		// With an invite, the inviter's profile is pushed over the first tab at startup.
		if(strInvite != null) {
			gotoPersonalPage(strInvite);
		}
	}
	
	private void showlog(String string) {
    	Log.d("mihuaerMain", string);
	}

	public void removeCurrentFragment(){
		FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
		Fragment oFragment = getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}
	
	/**
	 * Replaces the tab content under the tag "Account" with a fade and adds the change to the back
	 * stack. commitAllowingStateLoss lets this run after the state is saved, at the cost of the
	 * change being lost if the activity is restored.
	 */
	public void switchContent(Fragment fragment){
	FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
	mFragmentTransaction.replace(R.id.realtabcontent, fragment, "Account");
	mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	mFragmentTransaction.addToBackStack(null);
	mFragmentTransaction.commitAllowingStateLoss();
	
	}
	
	/**
	 * With an empty back stack, pressing back on ActivityBoard or Date finishes the activity, and
	 * on Chat or Personal it returns to tab 0. Otherwise one entry is popped and the action bar is
	 * shown again.
	 */
	public void onBackPressed()
	{
		FragmentManager fm = getSupportFragmentManager();
		Log.e(TAG, "------onBackPressed()-----:"+fm.getBackStackEntryCount());
		if (fm.getBackStackEntryCount() == 0)
		{	//no fragment
			showlog("current:"+mTabHost.getCurrentTabTag());
			if ((mTabHost.getCurrentTabTag().compareTo("ActivityBoard") == 0) ||
			    (mTabHost.getCurrentTabTag().compareTo("Date") == 0)){		//activity and date    		    
			    finish();
			}
			else{						//back to activity
			    mTabHost.setCurrentTab(0);
			}
		}
		else{
		  // popBackStack only enqueues the pop, so the findFragmentById lookups below still see
		  // the fragments from before it runs.
		  fm.popBackStack();
		  String CurrentTag = mTabHost.getCurrentTabTag();
		  showlog("CurrentTag:" + CurrentTag);
		  Fragment cf = fm.findFragmentById(R.id.container);
		  Fragment f = fm.findFragmentById(R.id.realtabcontent);
		
		  if (cf != null)
		    showlog("isFromChatRoom:"+ChatRoomConfig.isFromChatRoom());
		
		  if (f != null) {
			String s = f.getClass().getSimpleName(); 
			showlog("fragment name is " + s);
			f.onResume();
		  }
		  else
		    showlog("null");
		
		    final ActionBar action_bar = this.getActionBar();
		
		    // Shown after every pop, whatever screen hid it.
		    action_bar.show();
		}
	}
	
	/**
	 * Builds an icon-only indicator: the title is GONE and the message count is INVISIBLE, so it
	 * still takes up space. It uses inflater, so it must be called after inflater is set in
	 * loadViewPage.
	 */
	private View getIndicatorView(String name,int iconid) {

		View tabIndicator = inflater.inflate(R.layout.tab_indicator, null);
		TextView tabTitle = (TextView) tabIndicator.findViewById(R.id.tabTitle);
		ImageView tabIcon = (ImageView) tabIndicator.findViewById(R.id.tabIcon);
		TextView tabMsg = (TextView) tabIndicator.findViewById(R.id.txtMsgNum);
		tabTitle.setText(name);
		tabTitle.setTextSize(mTabHost.getResources().getDimensionPixelSize(R.dimen.txtSize));
		tabTitle.setTextColor(mTabHost.getResources().getColorStateList(R.color.text_tab_indicator));
		tabTitle.setVisibility(View.GONE);
		tabMsg.setVisibility(View.INVISIBLE);
		tabIcon.setImageResource(iconid);
		return tabIndicator;

	}

	public void onPause(){
		Log.w(TAG, "------onPause()-----");		
		super.onPause();
	}
	
    @Override
    protected void onDestroy() {
        Log.w(TAG, "------onDestroy()-----");
        
        super.onDestroy();
    }	

	public void onResume(){
		Log.w(TAG, "------onResume-----");		
		super.onResume();    
	}

	@Override
	public void showFullFragment(Fragment fragment, String tag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.abc_fade_in
				, R.anim.abc_fade_out
				, R.anim.abc_fade_in
				, R.anim.abc_fade_out);
        transaction.replace(R.id.realtabcontent, fragment);
        transaction.addToBackStack(tag);
        transaction.commit();
	}

	/**
	 * Pushes into R.id.container instead of the tab content, so the current tab fragment stays in
	 * place underneath; no animation is set.
	 */
	public void showTargetFragment(Fragment fragment, String tag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(tag);
        transaction.commit();
	}

	@Override
	public boolean isWeChatAuthorized() {
		// Each auth flag is false until something stores true under its key in "pref_name".
		boolean authorized = getSharedPreferences("pref_name", MODE_PRIVATE).getBoolean("wechat_authorized", false);
		return authorized;
	}

	@Override
	public boolean isQQAuthorized() {
		boolean authorized = getSharedPreferences("pref_name", MODE_PRIVATE).getBoolean("qq_authorized", false);
		return authorized;
	}

	@Override
	public boolean isWeiBoAuthorized() {
		boolean authorized = getSharedPreferences("pref_name", MODE_PRIVATE).getBoolean("weibo_authorized", false);
		return authorized;
	}

	@Override
	public String getPasswordHash(String password) {
		return "";
	}

	@Override
	public String getToken() {
		// Returns an empty string when no token has been saved.
		String token = getSharedPreferences("pref_name", MODE_PRIVATE).getString("api_token", "");
		return token;
	}

	@Override
	public void getRegionList() {

	}

	@Override
	public void showActionBar() {
		ActionBar actionBar = this.getActionBar();
		// getActionBar returns null when the window has no action bar, so both actionBar methods
		// check for it.
		if (actionBar != null) {
			if (!actionBar.isShowing()) {
				actionBar.show();
			}
		}
	}

	@Override
	public void hideActionBar() {
		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	@Override
	public void uploadContacts() {
		
	}

	@Override
	public void uploadThirdPartyProfiles() {
		// Asks ServicePersonal to upload profiles through the "upload_profile" extra.
		Intent intent = new Intent(this, ServicePersonal.class);
		intent.putExtra("upload_profile", true);
		startService(intent);
	}

	/**
	 * Caches the region list only when the stored value is absent or empty. The reply is stored
	 * whole only when error_code is 0; a reply without error_code throws JSONException, which is
	 * caught, so nothing is stored and the next launch asks again. The request uses
	 * MihuaerConfig.token, not the token read by getToken.
	 */
	public void saveRegionListToPref() {
		String rawRegionInfo = getSharedPreferences("pref_name", MODE_PRIVATE).getString("region_list", "");
		if ("".equals(rawRegionInfo)) {
			Log.d(TAG, "RegionList - raw not exists!");

			String api_token = MihuaerConfig.token;
			String url = MihuaerConfig.APIHost + "Movie/getRegionList";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("api_token", api_token);
			params.put("refer_time", 0);
			aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(String url, JSONObject data, AjaxStatus status) {

					if (data != null) {
						try {
							int code = data.getInt("error_code");
							if (code == 0) {
								getSharedPreferences("pref_name", MODE_PRIVATE).edit().putString("region_list", data.toString()).commit();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						Log.e(TAG, "null response");
					}
				}

			});
		}
		else {
			Log.d(TAG, "RegionList - raw exists!");
		}
	}

	/**
	 * Same pattern as the region list, stored under "movie_list" and requested without extra
	 * parameters.
	 */
	public void saveMovieListToPref() {
		String rawMovieInfo = getSharedPreferences("pref_name", MODE_PRIVATE).getString("movie_list", "");
		if ("".equals(rawMovieInfo)) {
			Log.d(TAG, "MovieList - raw not exists!");

			String api_token = MihuaerConfig.token;
			String url = MihuaerConfig.APIHost + "Movie/getMovieList";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("api_token", api_token);
			aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(String url, JSONObject data, AjaxStatus status) {

					if (data != null) {
						try {
							int code = data.getInt("error_code");
							if (code == 0) {
								getSharedPreferences("pref_name", MODE_PRIVATE).edit().putString("movie_list", data.toString()).commit();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						Log.e(TAG, "null response");
					}
				}

			});
		}
		else {
			Log.d(TAG, "MovieList - raw exists!");
		}
	}

	/**
	 * Same pattern, stored under "theater_list". region_id is sent as the string "0".
	 */
	public void saveTheaterListToPref() {
		String rawTheaterInfo = getSharedPreferences("pref_name", MODE_PRIVATE).getString("theater_list", "");
		if ("".equals(rawTheaterInfo)) {
			Log.d(TAG, "TheaterList - raw not exists!");

			String api_token = MihuaerConfig.token;
			String url = MihuaerConfig.APIHost + "Movie/getTheaterList";
			Map<String, Object> params = new HashMap<String, Object>();

			params.put("api_token", api_token);
			params.put("region_id", "0");
			aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(String url, JSONObject data, AjaxStatus status) {

					if (data != null) {
						try {
							int code = data.getInt("error_code");
							if (code == 0) {
								getSharedPreferences("pref_name", MODE_PRIVATE).edit().putString("theater_list", data.toString()).commit();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						Log.e(TAG, "null response");
					}
				}

			});
		}
		else {
			Log.d(TAG, "TheaterList - raw exists!");
		}
	}

}
