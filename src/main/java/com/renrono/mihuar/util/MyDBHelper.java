/*
 * Opens the app's SQLite database and makes sure the message and friend tables defined in ItemDAO
 * exist. It creates them when the database is first made, and again on any open where the table
 * named ItemDAO.TABLE_NAME is missing.
 */
package com.renrono.mihuar.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MyDBHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "mydata.db";

	/** 数据库版本号 */
	public static final int VERSION = 1;

	public MyDBHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		showlog("onOpen");
		// Only the table named TABLE_NAME is looked up; when it is absent, both tables are
		// created.
		String sqlcmd = "SELECT name FROM sqlite_master " + "WHERE TYPE = 'table' AND name= '" + ItemDAO.TABLE_NAME + "'";
		Cursor cursor = db.rawQuery(sqlcmd, null);
		if (cursor.getCount() == 0) {
			db.execSQL(ItemDAO.CREATE_MSG_TABLE);
			db.execSQL(ItemDAO.CREATE_FIREND_TABLE);
		}
		cursor.close();
		super.onOpen(db);
	}

	/** 创建数据表 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		showlog("start oncreate");
		db.execSQL(ItemDAO.CREATE_MSG_TABLE);
		db.execSQL(ItemDAO.CREATE_FIREND_TABLE);
		
	}

	private void showlog(String info) {
		Log.d("MyDBHelper", info);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + ItemDAO.TABLE_NAME);
		onCreate(db);
	}
}
