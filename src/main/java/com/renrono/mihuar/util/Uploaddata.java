/*
 * Uploads local files as posts to the Resource/uploadData endpoint with the stored API token and
 * reports each result to an OnResponseListener. getFilebyLocPath sends one file.
 * getMultiFilebyLocPath sends several and collects their results before calling the
 * OnMultiResponseListener. Of the InterfaceMain methods, only getToken does real work, reading the
 * token from the "pref_name" preferences; the rest return fixed values or do nothing.
 */
package com.renrono.mihuar.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.login.InterfaceMain;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Uploaddata implements InterfaceMain {
	private Context con;
	private RequestQueue rq_server;
	/**
	 * apiToken is static and shared by every instance. The last constructor call wins for all of them.
	 */
	private static String apiToken;
	/**
	 * Built once, when the class loads, from the configured API host.
	 */
	private static final String fileServerUrl =  (MihuaerConfig.APIHost)+"Resource/uploadData";
	private OnResponseListener responseListener;
	private OnMultiResponseListener multiResponseListener;
	private static final String dataType = "1";
	public Uploaddata(Context context){
		con = context;
		// The token is read at construction, so a token saved later is only picked up by a new
		// instance.
		apiToken = getToken();
	}

	public void setOnResponseListener(OnResponseListener listener){
		responseListener = listener;
	}
	/**
	 * Sends json_data, holding the token and data_type 1, together with the file under the
	 * "source" key; the response is parsed as a JSONObject.
	 */
	public void getFilebyLocPath (final String imgPath) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("api_token", apiToken);
			obj.put("data_type", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("json_data",obj.toString());
		params.put("source", new File(imgPath));
		AQuery aq = new AQuery(con);
		// Captured because getMultiFilebyLocPath replaces responseListener for every path before
		// earlier callbacks arrive. Reading the field inside the callback would send every result
		// to the last listener.
		final OnResponseListener listener = responseListener;
		aq.ajax(fileServerUrl, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject data, AjaxStatus status) {
				if (data != null) {
					try {
						Log.e("uploadfile:","data: "+data.toString(5));
						int code = data.getInt("error_code");
						// error_code 0 reaches uploadfileResponse; a nonzero code, a JSON error or a
						// null response reaches uploadfilefail.
						if(code == 0){
							String path = data.getJSONObject("data").getString("link");
							// The listener set when the request was made.
							listener.uploadfileResponse(path);
							String avatarId = data.getJSONObject("data").getString("resource_id");
							showlog(avatarId); //resource_id
						} else {
							listener.uploadfilefail(new JSONException("error_code " + code));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						listener.uploadfilefail(e);
					}
				} else {
					Log.e("uploadfile:"," photo upload failed - null response");
					listener.uploadfilefail(new JSONException("null response"));
				}
			}
		});
	}
	@Override
	public void showFullFragment(Fragment fragment, String tag) {
	}
	@Override
	public boolean isWeChatAuthorized() {
		return false;
	}
	@Override
	public boolean isQQAuthorized() {
		return false;
	}
	@Override
	public boolean isWeiBoAuthorized() {
		return false;
	}
	@Override
	public void getRegionList() {

	}
	@Override
	public String getPasswordHash(String password) {
		return null;
	}
	@Override
	public String getToken() {
		// Reads "api_token" from the private "pref_name" preferences and returns an empty string
		// when it is absent.
		return con.getSharedPreferences("pref_name", Context.MODE_PRIVATE).getString("api_token", "");
	}
	@Override
	public void showActionBar() {

	}
	@Override
	public void hideActionBar() {
		
	}

	@Override
	public void uploadContacts() {

	}
	@Override
	public void uploadThirdPartyProfiles() {
		
	}
	/**
	 * Logs under the simple class name of the context passed to the constructor.
	 */
	private void showlog(String message){
		String tag = con.getClass().getSimpleName();
		Log.d(tag,message);
	}
	public interface OnMultiResponseListener {
		void uploadMultifileResponse(ArrayList<String> pathList);
	}
	public void setOnMultiResponseListener(OnMultiResponseListener onResponseListener){
		multiResponseListener = onResponseListener;
	}
	public interface OnResponseListener {
		void uploadfileResponse(String simPath);
		void uploadfilefail(JSONException e);
	}
	/**
	 * Completion fires when sList holds one entry per path, null for a failed upload. Results are
	 * added in response order, not in urlList order. An empty urlList never fires.
	 */
	public void getMultiFilebyLocPath(ArrayList<String> urlList){
		// Shared by all per-path listeners; comparing its size with urlList.size() decides when
		// the batch is complete. For example, with three paths, two successes and one failure in
		// any order reach size 3 on the third callback, which fires uploadMultifileResponse
		// exactly once.
		final ArrayList<String> sList =  new ArrayList<String>();
		for(final String path : urlList){
			// Each iteration installs a fresh listener just before getFilebyLocPath captures it,
			// so every request keeps its own listener.
			setOnResponseListener(new OnResponseListener() {
				@Override
				public void uploadfileResponse(String result) {
					showlog(result);
					sList.add(result);
					if(sList.size()==urlList.size()){
						// multiResponseListener must be set before any result arrives.
						multiResponseListener.uploadMultifileResponse(sList);
					}
				}
				@Override
				public void uploadfilefail(JSONException e) {
					sList.add(null);
					if(sList.size()==urlList.size()){
						multiResponseListener.uploadMultifileResponse(sList);
					}
				}
			});
			getFilebyLocPath(path);
		}
	}
}
