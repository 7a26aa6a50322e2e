// The host's media store (authority "media"), which Robolectric lacks: the images a gallery app would
// know, in an in-memory SQLite table with the columns the app reads (_id, _data, mime_type, date_added).
// Every images Uri of the authority (e.g. MediaStore.Images.Media.EXTERNAL_CONTENT_URI) queries that table.
package com.renrono.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;

import org.robolectric.Robolectric;

public class HostMedia extends ContentProvider {
	private static HostMedia current;
	private SQLiteDatabase db;

	/** Registers a fresh, empty media store with the content resolver (Robolectric resets it between tests). */
	public static void install() {
		current = Robolectric.setupContentProvider(HostMedia.class, "media");
	}

	/**
	 * Adds an image file to the store, as the device's media scanner would, and returns the document Uri a
	 * gallery's picker hands back for it (document id "image:<_id>").
	 */
	public static Uri addImage(File file) {
		ContentValues v = new ContentValues();
		v.put("_data", file.getAbsolutePath());
		v.put("mime_type", file.getName().endsWith(".png") ? "image/png" : "image/jpeg");
		v.put("date_added", System.currentTimeMillis() / 1000);
		long id = current.db.insert("images", null, v);
		return DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:" + id);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, mime_type TEXT, date_added INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("images", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("images", values, selection, selectionArgs);
	}
}
