// The host's contacts provider (authority "com.android.contacts"), which Robolectric lacks: the phone
// book of the device, in in-memory SQLite tables with the columns the app reads. Contacts.CONTENT_URI
// queries the contacts (_id, display_name), Phone.CONTENT_URI the phone rows (contact_id, display_name,
// data1 = NUMBER, data2 = TYPE).
package com.renrono.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

public class HostContacts extends ContentProvider {
	private static HostContacts current;
	private SQLiteDatabase db;

	/** Registers a fresh, empty phone book with the content resolver (Robolectric resets it between tests). */
	public static void install() {
		current = Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact with one mobile number, written as a person would type it. */
	public static void add(String name, String mobile) {
		ContentValues c = new ContentValues();
		c.put("display_name", name);
		long id = current.db.insert("contacts", null, c);
		ContentValues p = new ContentValues();
		p.put("contact_id", id);
		p.put("display_name", name);
		p.put("data1", mobile);
		p.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		current.db.insert("phones", null, p);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT,"
				+ " data1 TEXT, data2 INTEGER)");
		return true;
	}

	private static String table(Uri uri) {
		return "contacts".equals(uri.getPathSegments().get(0)) ? "contacts" : "phones";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}
}
