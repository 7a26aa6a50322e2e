/*
 * Base class for API calls that run one HTTP request in the background and hand the response text
 * back to a subclass. getAPIdata stores the api type and handler, lets the subclass's onGetAPIdata
 * set sAPIUri, httpAction and the JsonString fields, then starts a MihuaHttpTaskHelper that reads
 * them; connectComplete passes the body to onAnalyzeResponse. These values live on the instance,
 * so a second call before the first completes overwrites them.
 */
package com.renrono.mihuar.util.DataAccess;

import android.os.Handler;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class MihuaDataService implements MihuaHttpTaskHelper.isConnectListener{
	private static final String TAG = "MihuaDataService";
	protected String ctrl = "webapi";
	protected String sAPIUri;
	protected String httpAction;
	public int connectRet;
	public Handler handler;
	public String apiType;

	/**
	 * JsonString1 to JsonString14 become, in that order, the POST form values from api_token
	 * through content.
	 */
	public String JsonString,JsonString1,JsonString2,JsonString3,JsonString4,JsonString5,JsonString6,JsonString7
			,JsonString8,JsonString9,JsonString10,JsonString11,JsonString12,JsonString13,JsonString14;
	
	public int returnCode;

	public static final int SUCCESS = 0;
	public static final int NOT_FIND = 1;
	public static final int FAIL = 2;
	public static final int NO_TYPE = -1;
	
	public static final int DWDating_getDateList = 0x301;
	public static final int DWDating_publishDate = 0x302;
	public static final int DWDating_getParticularDate = 0x303;
	public static final int DWDating_getCommentList = 0x304;
	public static final int DWDating_getMyDateList = 0x305;
	public static final int DWDating_getTaDateList = 0x306;
	
	public static final String MD5_Salt = "YOUR_MD5_SALT";

	public int getAPIdata(Handler handler,final String ts_apiType,final String... pram) {

		apiType = ts_apiType;
		this.handler = handler;
		
		// Must leave httpAction and sAPIUri non-null, since the background task reads both as soon
		// as it starts.
		onGetAPIdata(ts_apiType, pram);

		Log.v(TAG, "sAPIUri => " + sAPIUri);

		MihuaHttpTaskHelper httpConn = new MihuaHttpTaskHelper(this);
		httpConn.setConnectComplete(this);
		httpConn.execute(sAPIUri);
		// Always returns 0; the actual result arrives later through connectComplete.
		return 0;
	}

	@Override
	public void connectComplete(String ret) {
		Log.v(TAG, "connectComplete : " + apiType +"  " + ret);

		// ret is "" when the status was not 200 or the request threw.
		onAnalyzeResponse(apiType, ret);
	}

	protected abstract void onAnalyzeResponse(String ts_apiType, String ret);

	protected abstract void onGetAPIdata(String ts_apiType,
			final String... pram);

	protected String getNowTime() {
		String nowTime;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		nowTime = df.format(Calendar.getInstance().getTime());
		Log.v(TAG, nowTime);
		return nowTime;
	}

	protected String urlEncode(String ts) {

		try {
			ts = URLEncoder.encode(ts, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return ts;
	}

	public String MD5(String inStr) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		// Each char is cut to its low byte, so text outside Latin-1 is not hashed as its UTF-8
		// bytes.
		char[] charArray = inStr.toCharArray();
		byte[] byteArray = new byte[charArray.length];

		for (int i = 0; i < charArray.length; i++)
			byteArray[i] = (byte) charArray[i];

		byte[] md5Bytes = md5.digest(byteArray);

		StringBuffer hexValue = new StringBuffer();

		for (int i = 0; i < md5Bytes.length; i++) {

			// Masking turns a signed byte into 0 to 255, e.g. -1 becomes 255 and prints "ff"; the
			// zero pad makes 10 print "0a", so the result is always 32 lowercase hex characters.
			int val = ((int) md5Bytes[i]) & 0xff;

			if (val < 16)
				hexValue.append("0");
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}

}
