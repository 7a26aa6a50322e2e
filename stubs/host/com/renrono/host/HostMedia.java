// The host's media store (authority "media"), which Robolectric lacks: the images a gallery app would
// know, in an in-memory SQLite table with the columns the app reads (_id, _data, mime_type, date_added).
// Every images Uri of the authority (e.g. MediaStore.Images.Media.EXTERNAL_CONTENT_URI) queries that table.
// It answers the media scanner's "scan_file" call, with which Android turns an app's file:// camera
// output into a content Uri, and opens an image's file for whoever writes or reads that Uri (the camera).
package com.renrono.host;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

public class HostMedia extends ContentProvider {
	private static HostMedia current;
	private SQLiteDatabase db;

	/** Registers a fresh, empty media store with the content resolver (Robolectric resets it between tests). */
	public static void install() {
		current = Robolectric.setupContentProvider(HostMedia.class, "media");
		// Android's media documents provider, whose authority a picker's document Uris name: DocumentsContract.isDocumentUri
		// asks the package manager for it.
		ProviderInfo documents = new ProviderInfo();
		documents.authority = "com.android.providers.media.documents";
		documents.packageName = "com.android.providers.media";
		documents.name = "com.android.providers.media.MediaDocumentsProvider";
		ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addOrUpdateProvider(documents);
		pm.addIntentFilterForProvider(new ComponentName(documents.packageName, documents.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
	}

	/**
	 * Adds an image file to the store, as the device's media scanner would, and returns the document Uri a
	 * gallery's picker hands back for it (document id "image:<_id>").
	 */
	public static Uri addImage(File file) {
		return DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:" + current.scan(file));
	}

	/** The file's row, added as the media scanner adds a file it does not know yet. */
	private long scan(File file) {
		try (Cursor known = db.query("images", new String[] { "_id" }, "_data=?", new String[] { file.getAbsolutePath() }, null, null, null)) {
			if (known.moveToFirst()) {
				return known.getLong(0);
			}
		}
		ContentValues v = new ContentValues();
		v.put("_data", file.getAbsolutePath());
		v.put("mime_type", file.getName().endsWith(".png") ? "image/png" : "image/jpeg");
		v.put("date_added", System.currentTimeMillis() / 1000);
		return db.insert("images", null, v);
	}

	/** MediaStore.scanFile: the file (arg, its path) is listed; its content Uri comes back as EXTRA_STREAM. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return super.call(method, arg, extras);
		}
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, scan(new File(arg))));
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor image = db.query("images", new String[] { "_data" }, "_id=?", new String[] { uri.getLastPathSegment() }, null, null, null)) {
			if (!image.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(image.getString(0)), ParcelFileDescriptor.parseMode(mode));
		}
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
