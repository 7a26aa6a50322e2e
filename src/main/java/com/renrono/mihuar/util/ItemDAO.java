/*
 * Stores one account's chat history and friend list in two SQLite tables whose names carry the
 * account id, and turns rows into maps for the UI. setInitTable must run first: it fixes the
 * static table names and DDL strings and creates the helper, which every other method uses to
 * reopen the database. The message methods insert, update, delete and list rows per chat tag. The
 * image methods cache downloaded bytes in the photo column of the row whose message text is the
 * URL, and ListAllMessage reads that cache back to build bitmaps. The friend methods add one row
 * per openfire id and look rows up.
 */
package com.renrono.mihuar.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;

import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDAO {
	/**
	 * These are static, so every instance shares the table names set by the latest setInitTable
	 * call, and calling it with another account id retargets all instances.
	 */
	public static String TABLE_NAME;
	public static String TABLE_FIREND;

	public static final String KEY_ID = "_id";
	// -----history message --------------------------//
	public static final String CHATTAG_COLUMN = "tag";
	public static final String USERNAME_COLUMN = "username";
	public static final String USERICON_COLUMN = "usericon";
	public static final String HISTORYMESSAGE_COLUMN = "message";
	public static final String HISTORYPHOTO_COLUMN = "mihua_photo";
	public static final String SUBJECT_COLUMN = "subject";
	public static final String PACKETID_COLUMN = "packetid";
	public static final String TIMESTAMP_COLUMN = "timestamp";
	public static final String MSGSTATUS_COLUMN = "status";
	// ---------firend------------------------------//--
	public static final String MIHUA_ID_COLUMN = "mihua_id";
	public static final String MIHUA_JID_COLUMN = "mihua_jid";
	public static final String MIHUA_USERNAME_COLUMN = "mihua_name";
	public static final String MIHUA_PHOTO_COLUMN = "mihua_photo";
	public static final String MIHUA_SEX_COLUMN = "mihua_sex";
	public static final String MIHUA_BIRTHDAY_COLUMN = "mihua_bir";
	public static final String MIHUA_SIGN_COLUMN = "mihua_sign";
	public static final String MIHUA_OPENFIRE_ID_COLUMN = "mihua_openfire_id";
	public static final String MIHUA_OPENFIRE_PASS_COLUMN = "mihua_openfire_pass";

	/**
	 * Built in setInitTable from the same static table names and null until then.
	 */
	public static  String CREATE_MSG_TABLE;
	public static String CREATE_FIREND_TABLE;
	private MyDBHelper helper;
	private SQLiteDatabase db;
	private ImageFactoryCenter imgfac;
	private Context DB_context;

	public ItemDAO(Context context) {
		this.DB_context = context;

	}

	/**
	 * Must be called before any other data method, because helper is only assigned here and the
	 * other methods dereference it. For example, id "42" gives the tables history_message_42 and
	 * firend_42.
	 */
	public void setInitTable(String openfireID) {

		TABLE_NAME = "history_message_" + openfireID;
		TABLE_FIREND = "firend_" + openfireID;
		CREATE_MSG_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY "
				+ "AUTOINCREMENT, " + CHATTAG_COLUMN + " TEXT NOT NULL, " + USERNAME_COLUMN
				+ " TEXT NOT NULL, " + USERICON_COLUMN + " TEXT, " + HISTORYMESSAGE_COLUMN
				+ " TEXT, " + HISTORYPHOTO_COLUMN + " TEXT, " + SUBJECT_COLUMN + " TEXT, "
				+ PACKETID_COLUMN + " TEXT, " + TIMESTAMP_COLUMN + " DATETIME, "
				+ MSGSTATUS_COLUMN + " INTEGER DEFAULT 0" + ")";
		CREATE_FIREND_TABLE = "CREATE TABLE " + TABLE_FIREND + " (" + KEY_ID
				+ " INTEGER PRIMARY KEY " + "AUTOINCREMENT, " + MIHUA_ID_COLUMN + " TEXT NOT NULL, "
				+ MIHUA_JID_COLUMN + " TEXT NOT NULL, " + MIHUA_USERNAME_COLUMN + " TEXT, "
				+ MIHUA_PHOTO_COLUMN + " TEXT, " + MIHUA_SEX_COLUMN + " TEXT, "
				+ MIHUA_BIRTHDAY_COLUMN + " TEXT, " + MIHUA_SIGN_COLUMN + " TEXT, "
				+ MIHUA_OPENFIRE_ID_COLUMN + " TEXT NOT NULL,"+MIHUA_OPENFIRE_PASS_COLUMN + " TEXT " + ")";
		showlog(TABLE_NAME);
		showlog("setInitTable");
		this.helper = new MyDBHelper(this.DB_context);

		// Opening for writing lets the helper create or upgrade the database now. Both are closed
		// right after, and later calls reopen through the helper.
		db = this.helper.getWritableDatabase();
		this.helper.close();
		db.close();

	}

	/**
	 * Returns true whatever insert reports. The photo column is left empty and the status column
	 * takes its default of 0.
	 */
	public boolean InsertMessage(String tag, String userName, String usericon, String message,
			String subject, String packetid, long timestamp) {

		db = this.helper.getWritableDatabase();
		Calendar c = Calendar.getInstance();
		ContentValues values = new ContentValues();
		values.put(CHATTAG_COLUMN, tag);
		values.put(USERNAME_COLUMN, userName);
		values.put(USERICON_COLUMN, usericon);
		values.put(HISTORYMESSAGE_COLUMN, message);
		values.put(SUBJECT_COLUMN, subject);
		values.put(PACKETID_COLUMN, packetid);
		// A zero timestamp stands for "now": passing 0 stores the current epoch milliseconds, and
		// any other value is stored as given.
		if (timestamp == 0)
			values.put(TIMESTAMP_COLUMN, c.getTimeInMillis());
		else
			values.put(TIMESTAMP_COLUMN, timestamp);
		db.insert(TABLE_NAME, null, values);
		return true;
	}

	/**
	 * Returns the rows whose tag equals Tag, in query order, each as a map for the chat view. Rows
	 * with a null packet id are built but not added to the list.
	 */
	public ArrayList<Map<String, Object>> ListAllMessage(String Tag) {

		db = this.helper.getReadableDatabase();
		String columns[] = { KEY_ID, CHATTAG_COLUMN, USERNAME_COLUMN, USERICON_COLUMN,
				HISTORYMESSAGE_COLUMN, SUBJECT_COLUMN, PACKETID_COLUMN, TIMESTAMP_COLUMN,
				MSGSTATUS_COLUMN, HISTORYPHOTO_COLUMN, };
		showlog("listmessage:" + Tag);
		Cursor cur = db.query(TABLE_NAME, columns, CHATTAG_COLUMN + "=?",
				new String[] { String.valueOf(Tag) }, null, null, null);
		ArrayList<Map<String, Object>> messageList = new ArrayList<Map<String, Object>>();

		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				// The tag holds parts joined by MihuaerConfig.ParseKey and its second part becomes
				// recusername, so a tag without that separator throws
				// ArrayIndexOutOfBoundsException.
				String recusername = cur.getString(1).split(MihuaerConfig.ParseKey)[1];
				String username = cur.getString(2);
				String icon = cur.getString(3);
				String msg = cur.getString(4);
				String subject = cur.getString(5);
				String packetid = cur.getString(6);
				String timestamp = cur.getString(7);
				// Column 9 holds the image bytes cached by setPhotoTmp, or null when nothing is
				// cached.
				byte[] PhotoTmp =cur.getBlob(9);
				map.put("recusername", recusername);
				map.put("username", username);
				map.put("icon", icon);
				map.put("msg", msg);
				map.put("packetid", packetid);
				map.put("timestamp", timestamp);
				map.put("photo_tmp", PhotoTmp);
				if (subject != null) {
					// Subject "1" marks an image message whose text is either an http(s) URL or a
					// local path.
					if (subject.compareTo("1") == 0) {
						String url = cur.getString(4);
						if (imgfac == null)
							imgfac = new ImageFactoryCenter();
						if (url.contains("http://") || url.contains("https://")) {
							
							Bitmap PhotoBitmap = null;
							Bitmap PhotoBitmap_noScale = null;
							// Remote images are decoded only from the cached bytes. With no cache,
							// both msgImage and msgImage_noScale are put as null.
							byte [] BitmapTmp = getPhotoTmp(url);
							if(BitmapTmp != null){
								
								PhotoBitmap_noScale = ImageFactoryCenter.Bytes2Bimap(getPhotoTmp(url),DB_context);
								DisplayMetrics metrics = DB_context.getResources().getDisplayMetrics();
							   int screenWidth = metrics.widthPixels; // 屏幕宽（像素）
							   int screenHeight = metrics.heightPixels; // 屏幕高（像素）
							   // The image is scaled to a third of the screen in each direction,
							   // so a 1080x1920 display gives bounds of 360x640. The unscaled
							   // bitmap is kept as msgImage_noScale.
							   PhotoBitmap = ImageFactoryCenter.createScaleBitmapNoRecyle(PhotoBitmap_noScale,screenWidth/3,screenHeight/3);
							}

							map.put("msgImage", PhotoBitmap);
							map.put("msgImage_noScale", PhotoBitmap_noScale);
						} else {
							Bitmap img = ImageFactoryCenter.getScaleBitmapFromPath(url);
							map.put("msgImage", img);
							map.put("msgImage_noScale", null);
						}

					}
					// Subject "4" is a location whose text is JSON. If a key is missing, the
					// exception is printed and the keys read before it stay in the map.
					if (subject.compareTo("4") == 0) {

						try {
							JSONObject mapjson = new JSONObject(msg);
							map.put("name",
									mapjson.getString("sLocName"));
							map.put("Lan",
									mapjson.getString("sLanPoint"));
							map.put("Lon",
									mapjson.getString("sLonPoint"));
							map.put("address",
									mapjson.getString("sAddress"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				} else
					subject = "0";

				map.put("subject", subject);

				// Status 1 maps to statusImage 0. Status 0 keeps its value and any other value is
				// reported as 2, and both get the send-fail drawable.
				if (cur.getInt(8) == 0) {
					map.put("status", 0);
					map.put("statusImage", R.drawable.ic_chat_sendfail);
				} else if (cur.getInt(8) == 1) {
					map.put("status", 1);
					map.put("statusImage", 0);
				} else {
					map.put("status", 2);
					map.put("statusImage", R.drawable.ic_chat_sendfail);
				}
				if (packetid != null) {
					messageList.add(map);
				}
			}
		}
		cur.close();

		return messageList;
	}

	private void showlog(String string) {
		Log.d("itemDAO", string);
	}

	/**
	 * Only the user name, icon and message text are written. index_id must parse as an integer, or
	 * Integer.valueOf throws NumberFormatException.
	 */
	public boolean UpadateMessage(String index_id, String userName, String usericon,
			String message, String subject, String packetid) {
		ContentValues values = new ContentValues();
		values.put(USERNAME_COLUMN, userName);
		values.put(USERICON_COLUMN, usericon);
		values.put(HISTORYMESSAGE_COLUMN, message);
		db = this.helper.getWritableDatabase();
		Integer id = Integer.valueOf(index_id);
		db.update(TABLE_NAME, values, KEY_ID + "=" + id, null);
		return true;
	}

	/**
	 * Groups rows by chat tag and selects MAX(timestamp), and SQLite fills the other bare columns
	 * from the row holding that maximum, so each map describes the latest message of one chat.
	 * Column 0 is the maximum, so the timestamp is read from index 0 and the other columns sit one
	 * index later than in the select order of ListAllMessage.
	 */
	public ArrayList<Map<String, Object>> queryLastMessage() throws IllegalStateException {

		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		db = this.helper.getReadableDatabase();
		String[] columns = new String[] { "MAX("+TIMESTAMP_COLUMN+")", KEY_ID, CHATTAG_COLUMN, USERNAME_COLUMN, USERICON_COLUMN,
				HISTORYMESSAGE_COLUMN, SUBJECT_COLUMN, PACKETID_COLUMN };

		Cursor cur = db.query(TABLE_NAME, columns, null, null, CHATTAG_COLUMN, null, null);
		int count = cur.getCount();
		if (count > 0) {
			while (cur.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("recusername", cur.getString(2).split(MihuaerConfig.ParseKey)[1]);
				map.put("username", cur.getString(3));
				map.put("msg", cur.getString(5));
				String type = cur.getString(6);
				map.put("subject", type);
				map.put("packetid", cur.getString(7));
				map.put("timestamp", cur.getString(0));
				list.add(map);
			}
		}
		cur.close();
		return list;
	}

	/**
	 * Updates every row with this packet id, so if the id is duplicated all copies change. Always
	 * returns true.
	 */
	public boolean setMsgStatus(String packetid, int status) {
		showlog("setMsgStatus");
		ContentValues values = new ContentValues();

		values.put(MSGSTATUS_COLUMN, status);
		db = this.helper.getWritableDatabase();
		db.update(TABLE_NAME, values, PACKETID_COLUMN + "=?", new String[] { String.valueOf(packetid) });

		return true;
	}
	
	/**
	 * Rows are keyed by message text: an image message's URL is matched exactly, and every row
	 * with that text receives the same bytes.
	 */
	public boolean setPhotoTmp(String UrlTag, byte [] BitmapByte){
		showlog("setPhotoTmp:"+UrlTag);
		db = this.helper.getWritableDatabase();
		String[] columns = new String[] { HISTORYMESSAGE_COLUMN, HISTORYPHOTO_COLUMN };
		Cursor cur = db.query(TABLE_NAME, columns, HISTORYMESSAGE_COLUMN + "=?", new String[] { String.valueOf(UrlTag) }, null, null, null);
		showlog("setPhotoTmp count:"+cur.getCount());
		ContentValues values = new ContentValues();
		values.put(HISTORYPHOTO_COLUMN, BitmapByte);
		if(cur.getCount()>0)
			db.update(TABLE_NAME, values, HISTORYMESSAGE_COLUMN + "=?", new String[] { String.valueOf(UrlTag) });
		else
			db.insert(TABLE_NAME, null, values);
		cur.close();
		return true;
	}
	
	/**
	 * Returns the photo bytes of the first row whose message text equals UrlTag. It returns null
	 * when no row matches or that row's photo column is empty.
	 */
	public byte[] getPhotoTmp(String UrlTag){
		db = this.helper.getReadableDatabase();
		String[] columns = new String[] { KEY_ID, HISTORYPHOTO_COLUMN };
		Cursor cur = db.query(TABLE_NAME, columns, HISTORYMESSAGE_COLUMN + "=?", new String[] { String.valueOf(UrlTag) }, null, null, null);
		if(cur.getCount()>0){
			while(cur.moveToNext()){
				byte[] result = cur.getBlob(1);
				cur.close();
				return result;
			}
		}
		cur.close();
		return null;
	}

	public void queryDeleteMessage(String packetid) {

		db = this.helper.getWritableDatabase();
		db.delete(TABLE_NAME, PACKETID_COLUMN + "=?", new String[] { String.valueOf(packetid) });
	}

	/**
	 * Deletes the whole conversation for one tag and logs how many rows were removed.
	 */
	public void queryDeletePrivateRoom(String priTag) {
		showlog(priTag);
		db = this.helper.getWritableDatabase();
		int delCompleteCount = db.delete(TABLE_NAME, CHATTAG_COLUMN + "=?",
				new String[] { String.valueOf(priTag) });
		showlog("delCompleteCount:" + delCompleteCount);
	}

	/**
	 * Creates the image helper lazily, and ListAllMessage shares the same field, creating it on
	 * demand as well.
	 */
	public void setMaxSize(int w, int h) {
		if (this.imgfac == null)
			this.imgfac = new ImageFactoryCenter();
		this.imgfac.setMaxSize(w, h);
	}

	/**
	 * Skips the insert when any row already has this openfire id, so each id is stored at most
	 * once. The birthday and password columns are not written, and true is returned either way.
	 */
	public Boolean InsertFirendData(String userid, String user_jid, String user_name,
			String user_photo, String sex, String sign, String openfireID) {
		db = this.helper.getWritableDatabase();
		String columns[] = { KEY_ID, MIHUA_ID_COLUMN, MIHUA_JID_COLUMN, MIHUA_USERNAME_COLUMN,
				MIHUA_PHOTO_COLUMN, MIHUA_SEX_COLUMN, MIHUA_SIGN_COLUMN, MIHUA_OPENFIRE_ID_COLUMN, };
		Cursor cur = db.query(TABLE_FIREND, columns, MIHUA_OPENFIRE_ID_COLUMN + "=?",
				new String[] { String.valueOf(openfireID) }, null, null, null);
		int count = cur.getCount();
		cur.close();
		if (count > 0) {
			return true;
		} else {
			ContentValues values = new ContentValues();
			values.put(MIHUA_ID_COLUMN, userid);
			values.put(MIHUA_JID_COLUMN, user_jid);
			values.put(MIHUA_USERNAME_COLUMN, user_name);
			values.put(MIHUA_PHOTO_COLUMN, user_photo);
			values.put(MIHUA_SEX_COLUMN, sex);
			values.put(MIHUA_SIGN_COLUMN, sign);
			values.put(MIHUA_OPENFIRE_ID_COLUMN, openfireID);
			db.insert(TABLE_FIREND, null, values);
			return true;
		}
	}

	/**
	 * When several rows match, the last one's values win. With no match, callers get empty
	 * strings, a fixed placeholder name and the requested id echoed back, so the same seven keys
	 * are always present.
	 */
	public Map<String, String> SearchFirendDataFromOpenfireID(String openfire_id) {

		String MIHUA_ID = "";
		String MIHUA_USERNAME = "";

		String MIHUA_JID = "";
		String MIHUA_PHOTO = "";
		String MIHUA_SEX = "";
		String MIHUA_SIGN = "";
		String MIHUA_OPENFIRE_ID = "";

		db = this.helper.getReadableDatabase();
		String columns[] = { KEY_ID, MIHUA_ID_COLUMN, MIHUA_JID_COLUMN, MIHUA_USERNAME_COLUMN,
				MIHUA_PHOTO_COLUMN, MIHUA_SEX_COLUMN, MIHUA_SIGN_COLUMN, MIHUA_OPENFIRE_ID_COLUMN, };
		Cursor cur = db.query(TABLE_FIREND, columns, MIHUA_OPENFIRE_ID_COLUMN + "=?",
				new String[] { String.valueOf(openfire_id) }, null, null, null);
		

		Map<String, String> userdata = new HashMap<String, String>();
		showlog("getcount:" + cur.getCount());
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				MIHUA_ID = cur.getString(1);
				MIHUA_JID = cur.getString(2);
				MIHUA_USERNAME = cur.getString(3);
				MIHUA_PHOTO = cur.getString(4);
				MIHUA_SEX = cur.getString(5);
				MIHUA_SIGN = cur.getString(6);
				MIHUA_OPENFIRE_ID = cur.getString(7);
			}
			
			userdata.put("mihua_id", MIHUA_ID);
			userdata.put("mihua_jid", MIHUA_JID);
			userdata.put("mihua_username", MIHUA_USERNAME);
			userdata.put("mihua_photo", MIHUA_PHOTO);
			userdata.put("mihua_sex", MIHUA_SEX);
			userdata.put("mihua_sign", MIHUA_SIGN);
			userdata.put("openfire_id", MIHUA_OPENFIRE_ID);
		}
		else{
			MIHUA_USERNAME = "匿名";
			MIHUA_OPENFIRE_ID =openfire_id;
			
			userdata.put("mihua_id", MIHUA_ID);
			userdata.put("mihua_jid", MIHUA_JID);
			userdata.put("mihua_username", MIHUA_USERNAME);
			userdata.put("mihua_photo", MIHUA_PHOTO);
			userdata.put("mihua_sex", MIHUA_SEX);
			userdata.put("mihua_sign", MIHUA_SIGN);
			userdata.put("openfire_id", MIHUA_OPENFIRE_ID);
		}
		return userdata;
	}

	/**
	 * Lists every friend row. openfireAccount is only logged and does not filter the query.
	 */
	public ArrayList<Map<String, Object>> ListAllFirend(String openfireAccount) {

		db = this.helper.getReadableDatabase();
		String columns[] = { KEY_ID, MIHUA_ID_COLUMN, MIHUA_JID_COLUMN, MIHUA_USERNAME_COLUMN,
				MIHUA_PHOTO_COLUMN, MIHUA_SEX_COLUMN, MIHUA_SIGN_COLUMN, MIHUA_OPENFIRE_ID_COLUMN, };
		showlog("ListAllFirend openfireAccount:" + openfireAccount);
		Cursor cur = db.query(TABLE_FIREND, columns, null, null, null, null, null);
		ArrayList<Map<String, Object>> firendList = new ArrayList<Map<String, Object>>();

		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				String MIHUA_ID = cur.getString(1);
				String MIHUA_JID = cur.getString(2);
				String MIHUA_USERNAME = cur.getString(3);
				String MIHUA_PHOTO = cur.getString(4);
				String MIHUA_SEX = cur.getString(5);
				String MIHUA_SIGN = cur.getString(6);
				String MIHUA_OPENFIRE_ID = cur.getString(7);
				
				map.put("mihua_id", MIHUA_ID);
				map.put("mihua_jid", MIHUA_JID);
				map.put("mihua_username", MIHUA_USERNAME);
				map.put("mihua_photo", MIHUA_PHOTO);
				map.put("mihua_sex", MIHUA_SEX);
				map.put("mihua_sign", MIHUA_SIGN);
				map.put("openfire_id", MIHUA_OPENFIRE_ID);

				firendList.add(map);
			}
		}

		return firendList;
	}
}
