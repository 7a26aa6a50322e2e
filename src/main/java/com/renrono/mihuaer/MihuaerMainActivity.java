/*
 * Shows a progress dialog while it connects to the IM service, logs in and loads profile and
 * friend data, then opens the main screen. onCreate loads config and any invite target, and
 * startIMservice starts the service if it is not running and logs in with stored credentials. The
 * service reports progress through the IMService.ServiceConnection callbacks; isLogin posts a
 * personal-info request, and each photo result starts a friend-list refresh. Its completion
 * callback dismisses the dialog and launches MihuaerMainFragment. Cancelling the dialog sends the
 * user to ActivityLogin instead.
 */
package com.renrono.mihuaer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renrono.mihuaer.login.ActivityLogin;
import com.renrono.mihuar.util.IMService;
import com.renrono.mihuar.util.ImageFactoryCenter;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MihuaerMainActivity extends Activity implements IMService.ServiceConnection,DialogInterface.OnCancelListener
{
	/**
	 * Created in onCreate and used only for the personal-info POST.
	 */
	private RequestQueue rq_server;
	private Context con;
	/**
	 * Static credentials read from shared preferences in startIMservice; isready reuses them to
	 * log in again.
	 */
	private static String accout = "";
	private static String password = "";
	private String TAG = "MihuaerMainActivity";
	private String strInvite;
	private boolean serviceStatus;
	private ProgressDialog progressBar;
	private int CompleteCount = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_login);	
		rq_server = Volley.newRequestQueue(this);
		con = this;
		MihuaerConfig.initData(this);
		// May be null; CompleteLoad forwards it as "inviteID" only when present.
		strInvite = getIntent().getStringExtra("inviteTargetId");
		startIMservice();  
	}
	private void startIMservice()
	{
		Intent itservice = new Intent(this,IMService.class);	
		itservice.putExtra("openfireHost", MihuaerConfig.OpenfireHost);	
		itservice.putExtra("openfiewDomain", MihuaerConfig.OpenfireDomain);  
		
		// This activity is the cancel listener, so cancelling the dialog at any stage runs
		// onCancel. Later callbacks only change its message.
		progressBar = new ProgressDialog(this,ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
		progressBar.setOnCancelListener(this);		
		progressBar.setMessage("伺服器连接中...");	
		progressBar.show();

		// Registered before the service is started and login is called, so every service callback
		// reaches this activity.
		IMService.setServiceConnection(this);
		// Missing keys give empty strings, which are still passed to IMService.logoin.
		accout = getSharedPreferences("pref_name", MODE_PRIVATE).getString("openfire_user", "");
        password = getSharedPreferences("pref_name", MODE_PRIVATE).getString("openfire_password", "");
        MihuaerConfig.token = getSharedPreferences("pref_name", MODE_PRIVATE).getString("api_token", "");
        
        showlog("accout"+accout);
		
        // Only start the IM service if it is not already running
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Running services are matched by class name; serviceStatus starts false and is set true
        // on a match.
        List<ActivityManager.RunningServiceInfo> infos = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : infos) {
       	 if ("com.renrono.mihuar.util.IMService".equals(info.service.getClassName())) {
       		 serviceStatus = true;
       	 }
        }  
        if(!serviceStatus)
        {
        	startService(itservice);
        }
        // Login is attempted at once even if the service was only just started; isready attempts
        // it again when the service reports ready.
        IMService.logoin(accout,password);	
	}
	@Override
	public void onReceiptReceived(String from, String to, String packetID) {
	}

	@Override
	public void isLogin(String mihuaID) 
	{	
		// The request and dialog updates are posted to the UI thread inside openMihuaMainFragment.
		openMihuaMainFragment(mihuaID);

		// 1024*1024*10 = 10,485,760 bytes of disk image cache.
		int DISK_IMAGECACHE_SIZE = 1024*1024*10;
		ImageFactoryCenter.getInstance().init(this, getPackageCodePath(), DISK_IMAGECACHE_SIZE);
	}

	private  void openMihuaMainFragment(final String account)
	{
		this.runOnUiThread(new Runnable(){
			public void run() {	
				if (progressBar != null)
				{
					progressBar.setMessage("初始化个人资料...");	
				}
			
				initPersonalData(account);			
			}	
			private void initPersonalData(final String account)
			{		
				Log.d("initPersonalData", "User/getPersonalInfo");	

					StringRequest sr = new StringRequest(Request.Method.POST, MihuaerConfig.APIHost + "User/getPersonalInfo", new Response.Listener<String>() 
					{
						@Override
						public void onResponse(String response) {
							
							showlog(response);
							try {
								JSONObject responsejobj = new JSONObject(response);
								JSONArray dataArray;
								// "data" is read before "error_code", so a response without a data
								// array throws here and is caught below without showing
								// error_message.
								dataArray = responsejobj.getJSONArray("data");
								int errorCode = responsejobj.getInt("error_code");
								if (errorCode == 0) 
								{
									int i = 0;
									// Each array entry becomes one PersonalItem passed to
									// setPersonalData. Each entry's photo callback starts its own
									// friend-list load, so three entries start three loads.
									while (i < dataArray.length())
									{
										final PersonalItem personalItem = new PersonalItem();
										JSONObject firenddata = dataArray.getJSONObject(i);
										JSONObject openfireData = firenddata.getJSONObject("openfireData");
										personalItem.setUserid(firenddata.getString("user_id"));
										personalItem.setUserJid(firenddata.getString("user_jid"));
										personalItem.setUuserName(firenddata.getString("user_name"));
										personalItem.setSex(firenddata.getString("sex"));
										personalItem.setBirthday(firenddata.getString("birthday"));
										personalItem.setSign(firenddata.getString("sign"));
										personalItem.setOpenfireID(openfireData.getString("username"));
										// Both the success and the missing-photo path continue to
										// initFirendList; only the stored bitmap differs.
										personalItem.getUser_Bitmap(firenddata.getString("user_photo"), new PersonalItem.PhotoCallBack_p(){
											@Override
											public void BitmapComplete(Bitmap b) {
												personalItem.setUser_photo(b);
												
												initFirendList();
											}

											@Override
											public void BitmapMissing() {
												personalItem.setUser_photo(null);
												
												initFirendList();
											}
										});
										
										MihuaerConfig.setPersonalData(personalItem);
										i++;
									}

								}else
								{
									if (progressBar != null)
									{
										// The dialog stays open showing the server's message; the
										// user can only leave by cancelling it.
										progressBar.setMessage(responsejobj.getString("error_message"));
									}					
								}
							} catch (JSONException | UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					},new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if (progressBar != null) {
								progressBar.setMessage("API 连接逾时...");
							}
							
						}
				}

			){  
				// The POST body carries only api_token, the token loaded from preferences in
				// startIMservice.
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> tokenParam = new HashMap();

					tokenParam.put("api_token", MihuaerConfig.token);
					return tokenParam;
				}  
			};

				rq_server.add(sr); 
				}
		 
			private void initFirendList()
			{
				if (progressBar != null) {
					progressBar.setMessage("初始化朋友名单...");
				}
				MihuaerConfig config = new MihuaerConfig();
				// CompleteLoadOK is the only path to CompleteLoad, which leaves this screen.
				config.setOnLoadFirendCallBack(new MihuaerConfig.OnLoadFirendCallBack(){
					public void CompleteLoadOK()
					{
						CompleteLoad();
					}
				});
				MihuaerConfig.RefreshFirendItem(con);
			}
		});
		
	}
	private void CompleteLoad()
	{	
		if (progressBar != null)
		{
			// Dismissed before finish so the dialog window is not left attached to a finished
			// activity.
			progressBar.dismiss();
		}
			Intent it = new Intent(this, MihuaerMainFragment.class);	
			if (strInvite != null)
			{
				showlog("-----invite-----"+strInvite);
				it.putExtra("inviteID", strInvite);
			}	
			startActivity(it);				
			// Finishing removes this screen from the back stack, so Back does not return to it.
			finish();		
	}
	private void showlog(String string) {
		Log.d("test", string);
	}
	public void failLogin() {
		// Posted to the UI thread because the dialog can only be changed there.
		this.runOnUiThread(new Runnable(){
			public void run() {
				if (progressBar != null) {
					progressBar.setMessage("登入失败...");
				}
			
			}	
		});
	}

	public void prepareConnection() {
		this.runOnUiThread(new Runnable(){
			public void run() {
				if (progressBar != null) {
					progressBar.setMessage("连结准备中...");
				}
			}	
		});
	}
	public void isConnect()
	{
		this.runOnUiThread(new Runnable(){
			public void run() {
				if (progressBar != null) {
					progressBar.setMessage("已连结伺服器...");
				}
			}			
		});	
	}
	public void isready() {
		this.runOnUiThread(new Runnable(){
			public void run() {
				if (progressBar != null) {
					progressBar.setMessage("IM Service 准备完成...");
				}
				// Logs in again with the stored credentials now that the service reports ready.
				IMService.logoin(accout,password);	
			}	
		});
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The launching intent is reused, so its extras, such as inviteTargetId, travel on to
		// ActivityLogin.
		Intent it = getIntent();
		it.setClass(this, ActivityLogin.class);
		startActivity(it);
		finish();
	}
}
