/*
 * Holds app-wide static state: server hosts and API paths, the user's token and profile, and the
 * cached friend list. initData must run before getToken, which reads preferences through the
 * stored context. RefreshFirendItem posts the token to the friend-list endpoint, builds a
 * FirendItem per entry, stores the list once the loop ends while photos may still be loading, and
 * signals the OnLoadFirendCallBack after every photo request has either succeeded or failed. Error
 * paths end the load through loadFailed.
 */
package com.renrono.mihuaer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MihuaerConfig {
	public static final int EVENT_EXPRESSION=0;
	public static final int EVENT_MORE=1;
	public static final int REQUEST_IMAGE=2;
	public static final int RESULT_OK_GETUSERINFO=7;
	public static final int RESULT_OK_GETPERSONALINFO=8;
	public static final int REQUEST_MAP=3;
	public static final int EVENT_SEND=3;
	public static final int EVENT_OPTION_PICTURE=4;
	public static final int EVENT_OPTION_LOCATION=5;
	public static final int EVENT_OPTION_BACKGROUND=6;
	/**
	 * Appended to every friend photo URL by FirendItem.setUser_photoUrl.
	 */
	public static final String ParseChar="?type=s"; 
	public static final int CreateActivity_MutiImage_MaxCount=6;
	private static PersonalItem PersonalData;//个人信息
	public static final String unFirend="匿名";
	public static  String SystemQueryHost="https://prod.example/app/v1.0/";
	public static  String APIHost="https://prod.example/app/v1.0/";
	public static  String ShareLink="http://prod.example/app/app_download/";
	public static  String InviteLink="http://test.example/app/invite/inviteFriend.php?urlSchema=mihua&target_id=";
	public static  String ParseKey="@@";
	/**
	 * Mutable; initData overwrites it with the stored "openfire_host" preference, which is an
	 * empty string rather than this default when the key is absent.
	 */
	public static  String OpenfireHost="203.0.113.10";
	public static  String OpenfireDomain="chat.example";
	public static  String openfireID;
	public static  String openfirehost;
	/**
	 * Sent as api_token by RefreshFirendItem; it is separate from the preference value that
	 * getToken reads.
	 */
	public static  String token;
	public  static String UserPhoto;
	public  static String UserName;
	
	
	public static final int PrivateRoom=21;
	private static Context contetxt;
	
	public static final String APIurl_loginphone="User/mobileLogin";
	public static final String APIurl_PersonalInfo="User/getPersonalInfo";
	public static final String APIurl_friend="User/getMyfriendList";
	public static  void initData(Context c)
	{
		contetxt=c;
		SharedPreferences sharedPreferences=c.getSharedPreferences("pref_name", Context.MODE_PRIVATE);
		OpenfireHost=sharedPreferences.getString("openfire_host", "");
	}
	/**
	 * Reads the saved token on each call and returns an empty string when none is stored.
	 */
	public static String getToken()
	{
		SharedPreferences sharedPreferences=contetxt.getSharedPreferences("pref_name", Context.MODE_PRIVATE);
		String str=sharedPreferences.getString("api_token", "");
		return str;
	}
	private static ArrayList<FirendItem> firendsList;
	public static ArrayList<FirendItem> getFirendsList() {//获取好友list
		return firendsList;
	}
	public static void setFirendsList(ArrayList<FirendItem> firendsList) {
		MihuaerConfig.firendsList = firendsList;
	}
	/**
	 * Appends to the existing firendsList in place. Gender is stored as its decimal string (1
	 * becomes "1"), and name and status are URL-decoded by FirendItem's setters. No photo URL is
	 * set, so getUser_Bitmap on this item requests nothing.
	 */
	public static void AddFirendItem(String mId,String mjId,String mName,int mGender,String mStatus,String mOpenfireAccount,Bitmap bmPhoto) throws UnsupportedEncodingException
	{
		ArrayList<FirendItem> FIRENDLIST;
		FIRENDLIST=firendsList;
		FirendItem firendItem=new FirendItem();
		firendItem.setUserid(mId);
		firendItem.setUserJid(mjId);//user_jid
		firendItem.setUuserName(mName);//user_name
		firendItem.setSex(String.valueOf(mGender));
		firendItem.setSign(mStatus);
		firendItem.setOpenfireID(mOpenfireAccount);
		firendItem.setUser_photo(bmPhoto);
		FIRENDLIST.add(firendItem);
		firendsList=FIRENDLIST;
	}
	public static PersonalItem getPersonalData() {
		return PersonalData;
	}
	public static void setPersonalData(PersonalItem personalItem) {
		MihuaerConfig.PersonalData = personalItem;
	}
	/**
	 * Static, so one listener serves every load.
	 */
	static OnLoadFirendCallBack firendlistCallback;
	public interface OnLoadFirendCallBack
	{
		void CompleteLoadOK();
	}
	public void setOnLoadFirendCallBack(OnLoadFirendCallBack callback)
	{
		firendlistCallback=callback;
	}
	static int CompleteCount;
	/**
	 * Each call creates a new request queue, and the POST body carries only api_token, taken from
	 * the static token field.
	 */
	public static void RefreshFirendItem(Context con)
	{
		RequestQueue rq_server;
		rq_server=Volley.newRequestQueue(con);
		StringRequest sr;
		sr=new StringRequest(Method.POST, APIHost+APIurl_friend, new Listener<String>(){

			@Override
			public void onResponse(String response) {
				try {
					JSONObject responsejobj=new JSONObject(response);
					final JSONArray dataArray= responsejobj.getJSONArray("data");			
					final ArrayList<FirendItem> tmp=new ArrayList<FirendItem>();
					// Reset on each response. Each photo callback adds one and fires
					// CompleteLoadOK when the count reaches dataArray.length(); with 3 friends it
					// fires after the third photo succeeds or fails, in whatever order they
					// finish.
					CompleteCount=0;
					int state=responsejobj.getInt("error_code");
					if(state==0)
					{
						// With no entries no photo callback ever runs, so the completion signal is
						// sent here.
						if (dataArray.length()==0) {//防止某些账号没有好友所引发的bug
							if (firendlistCallback!=null) {
								firendlistCallback.CompleteLoadOK();
							}
						}
						for(int i=0;i<dataArray.length();i++)
						{
							final FirendItem firendItem=new FirendItem();
							final JSONObject firenddata=dataArray.getJSONObject(i);
							// A missing key throws JSONException, which abandons the rest of the
							// loop and reports a network error through loadFailed, so firendsList
							// is not replaced.
							final JSONObject openfireData=firenddata.getJSONObject("openfireData");
							firendItem.setUserid(firenddata.getString("user_id"));
							firendItem.setUserJid(firenddata.getString("user_jid"));
							firendItem.setUuserName(firenddata.getString("user_name"));
							firendItem.setSex(firenddata.getString("sex"));
							firendItem.setBirthday(firenddata.getString("birthday"));
							firendItem.setSign(firenddata.getString("sign"));
							firendItem.setOpenfireID(openfireData.getString("username"));
							firendItem.setUser_photoUrl(firenddata.getString("user_photo"));
							firendItem.getUser_Bitmap(new FirendItem.PhotoCallBack() {
								
								@Override
								public void BitmapMissing() {
									CompleteCount++;
									firendItem.setUser_photo(null);
									if (CompleteCount==dataArray.length()) {
										firendlistCallback.CompleteLoadOK();
									}
									
								}
								@Override
								public void BitmapComplete(Bitmap b) {
									CompleteCount++;
									firendItem.setUser_photo(b);
									if (CompleteCount==dataArray.length()) {
										firendlistCallback.CompleteLoadOK();
									}
								}
							});
							tmp.add(firendItem);	
						}
						
						setFirendsList(tmp);
				}else
				{
					// A non-zero error_code shows the server's error_message and ends the load.
					loadFailed(con, responsejobj.getString("error_message"));
				}
					
					
				} catch (JSONException e) {
					e.printStackTrace();
					loadFailed(con, con.getString(R.string.error_network));
				}catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}, new ErrorListener() {

					// Transport failures such as timeouts or non-2xx status end the load the same
					// way as a malformed body.
					@Override
					public void onErrorResponse(VolleyError error) {
						loadFailed(con, con.getString(R.string.error_network));
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> tokenparam = new HashMap<String, String>();
				tokenparam.put("api_token", token);
				return tokenparam;
			}
		};
		rq_server.add(sr);
	}
	/** A failed load ends too: the waiting screen goes on with the list it has, or an empty one. */
	private static void loadFailed(Context con, String message)
	{
		Toast.makeText(con, message, Toast.LENGTH_SHORT).show();
		// Only a null list is replaced, so a previously loaded list survives a failed refresh, and
		// readers get an empty list instead of null.
		if (firendsList == null) {
			setFirendsList(new ArrayList<FirendItem>());
		}
		if (firendlistCallback != null) {
			firendlistCallback.CompleteLoadOK();
		}
	}
}
