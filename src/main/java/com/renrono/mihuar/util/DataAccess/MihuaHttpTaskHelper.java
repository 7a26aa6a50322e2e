/*
 * Runs one HTTP request on a background thread and returns the response body to a listener.
 * doInBackground takes the URL, method and form values from the MihuaDataService given to the
 * constructor, ignoring its own params; onPostExecute then hands the result string to the listener
 * set through setConnectComplete. A body is returned only for status 200; any other status or a
 * caught exception yields "".
 */
package com.renrono.mihuar.util.DataAccess;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MihuaHttpTaskHelper extends AsyncTask<String, Void, String> {
	private static final String TAG = "MihuaHttpTaskHelper";
	/**
	 * Read from the worker thread, so the service's fields must be in place before execute is
	 * called.
	 */
	private MihuaDataService mds;
	public isConnectListener connectListener;

	/**
	 * Call before execute; if no listener is set, onPostExecute drops the result.
	 */
	public void setConnectComplete(isConnectListener connComplete) {
		connectListener = connComplete;
	}

	// 已全名的定义可提供外界回传资讯
	public interface isConnectListener {
		void connectComplete(String ret);
	}

	public MihuaHttpTaskHelper(MihuaDataService mds) {
		this.mds = mds;
	}

	@Override
	protected String doInBackground(String... params) {
		Log.d(TAG,"Http  doInBackground ........." + mds.httpAction);
		HttpClient httpClient = new DefaultHttpClient();
		int statusCode = 0;
		String result = "";
		// Any action containing "POST" takes the form branch, e.g. "POST" or "HTTP_POST"; every
		// other value sends a plain GET to the same URL.
		if (mds.httpAction.contains("POST") ) {
			Log.d(TAG, "Http POST = 1");
			Log.d(TAG, "Http POST = 1 " + mds.sAPIUri);
		    try {  
		    	Log.d(TAG, "Http POST = 2");
		    	String url = mds.sAPIUri;  
		    	HttpPost post = new HttpPost(url);  
		    	// The fourteen form fields always go with these names in this order, whatever the
		    	// api type, so a service using POST has to fill JsonString1 to JsonString14 with
		    	// these meanings.
		    	List<NameValuePair> params1 = new ArrayList<>();
		    	params1.add(new BasicNameValuePair("api_token", mds.JsonString1));   
		    	params1.add(new BasicNameValuePair("refer_type", mds.JsonString2));   
				params1.add(new BasicNameValuePair("invite_way", mds.JsonString3));   
				params1.add(new BasicNameValuePair("invite_target", mds.JsonString4));   
				params1.add(new BasicNameValuePair("invite_max_count", mds.JsonString5));   
				params1.add(new BasicNameValuePair("invite_time", mds.JsonString6)); 
				params1.add(new BasicNameValuePair("invite_time_str", mds.JsonString7)); 
				params1.add(new BasicNameValuePair("address", mds.JsonString8));
				params1.add(new BasicNameValuePair("region_id", mds.JsonString9));  
				params1.add(new BasicNameValuePair("theater_id", mds.JsonString10));   
				params1.add(new BasicNameValuePair("movie_id", mds.JsonString11));   
				params1.add(new BasicNameValuePair("latitude", mds.JsonString12));   
				params1.add(new BasicNameValuePair("longitude", mds.JsonString13));  
				params1.add(new BasicNameValuePair("content", mds.JsonString14));  
				
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params1, "UTF-8");  
		    	post.setEntity(entity);
		    	HttpResponse response = httpClient.execute(post); 
		    	statusCode = response.getStatusLine().getStatusCode();  
			    Log.d(TAG,"Http Post result = " + statusCode);
			    // Only exactly 200 returns the body; 201, 204 or 404 fall through to the final
			    // return of "".
			    if(statusCode == 200) {
			        HttpEntity entityR = response.getEntity();  
			        result = EntityUtils.toString(entityR);  
			        Log.d(TAG, result); 
			        return result;
			    }
		    } catch (UnsupportedEncodingException e) {
		        Log.d(TAG,e.toString());	
		         e.printStackTrace();  
		         } catch (ClientProtocolException e) {
		        	 Log.d(TAG,e.toString());
		        	 e.printStackTrace();  
		         } catch (IOException e) {
		        	 Log.d(TAG,e.toString());
		        	 e.printStackTrace();  
		         } finally  

		         {  
		        	 // Runs after the body has been read into a String, so shutting down here does
		        	 // not lose the result; each call builds and discards its own client.
		        	 httpClient.getConnectionManager().shutdown();  
		        }  

		} else {
			Log.d(TAG, "Http Get = 1 " + mds.sAPIUri);
			HttpGet httpGet = new HttpGet(mds.sAPIUri);
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				Log.d(TAG, "Http Get = 2");
				statusCode = httpResponse.getStatusLine().getStatusCode();
				Log.d(TAG, "Http Get = " + statusCode);
				if (statusCode == 200) {
					HttpEntity entity = httpResponse.getEntity();
					result = EntityUtils.toString(entity);
					Log.d(TAG, result);
					return result;
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally

			{
				httpClient.getConnectionManager().shutdown();
			}
		}
		// An empty body and a failure both reach the listener as "", so the two cannot be told
		// apart.
		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		Log.d(TAG," onPostExecute(String result) ....... ");
		if (connectListener != null) {
			Log.d(TAG," connectListener != null ....... ");
			connectListener.connectComplete(result);
		}
		super.onPostExecute(result);
	}

	/**
	 * Computes the same 32-character lowercase hex MD5 as MihuaDataService.MD5, with each char cut
	 * to its low byte before hashing.
	 */
	private String MD5(String inStr) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		char[] charArray = inStr.toCharArray();
		byte[] byteArray = new byte[charArray.length];

		for (int i = 0; i < charArray.length; i++)
			byteArray[i] = (byte) charArray[i];

		byte[] md5Bytes = md5.digest(byteArray);

		StringBuffer hexValue = new StringBuffer();

		for (int i = 0; i < md5Bytes.length; i++) {

			int val = ((int) md5Bytes[i]) & 0xff;

			if (val < 16)
				hexValue.append("0");
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}

}
