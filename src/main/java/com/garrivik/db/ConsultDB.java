/*
 * Stores ConsultItem rows in a SQLite table in consult.db, looked up by the uid, type and id
 * columns rather than by the autoincrement _id. Each public method opens the database through the
 * inner DBHelper, runs one statement or query, and closes the database before returning. Rows are
 * converted with toData and toContentValues. insert never checks for an existing row, so the
 * caller chooses between insert and update. Rows sharing uid, type and id are all counted by
 * getAllUnreadCount and listed by getAll, while get returns only the first.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrivik.bean.ConsultItem;

import java.util.ArrayList;
import java.util.List;

public class ConsultDB {
	private static final String TABLE_NAME = "tb_consult";

	private static final String _ID = "_id";
	private static final String ITEM_ID = "id";
	private static final String ITEM_UID = "uid";
	private static final String ITEM_TYPE = "type";
	private static final String ITEM_RECEMT = "recent";
	private static final String ITEM_TIME = "time";
	private static final String ITEM_UNREAD = "unread";

	private DBHelper helper;

	public ConsultDB(Context context) {
		helper = new DBHelper(context);
	}

	public void insert(ConsultItem data) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// The row id, or -1 on failure, that SQLiteDatabase.insert returns is discarded.
		db.insert(TABLE_NAME, null, toContentValues(data));
		db.close();
	}

	public void update(ConsultItem data) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Every row matching uid, id and type is overwritten with all of data's values. When none
		// match nothing is written, and no row is inserted.
		db.update(TABLE_NAME, toContentValues(data), ITEM_UID + " = ? AND " + ITEM_ID + " = ? AND " + ITEM_TYPE + " = ?",
				new String[] { data.getUid(), data.getId(), String.valueOf(data.getType()) });
		db.close();
	}

	public void delete(String uid, int type) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Removes every row for the uid and type, whatever its id.
		db.delete(TABLE_NAME, ITEM_UID + " = ? AND " + ITEM_TYPE + " = ?", new String[] { uid,
				String.valueOf(type) });
		db.close();
	}

	/**
	 * Resets unread by reading the row and writing it back. A row with unread 5 becomes 0 and
	 * lowers getAllUnreadCount by 5, and a missing row leaves the table as it was.
	 */
	public void clearUnread(String uid, int type, String id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ConsultItem data = get(uid, type, id);
		if (data != null) {
			data.setUnread(0);
			update(data);
		}
		db.close();
	}

	/**
	 * Returns the first matching row, or null when there is none.
	 */
	public ConsultItem get(String uid, int type, String id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, ITEM_UID + " = ? AND " + ITEM_TYPE + " = ? AND " + ITEM_ID + " = ?",
				new String[] { uid, String.valueOf(type), id }, null, null, null);
		ConsultItem data = null;
		if (cursor.moveToFirst()) {
			data = toData(cursor);
		}
		cursor.close();
		db.close();
		return data;
	}

	/**
	 * Sums unread over all rows of the uid and type, so rows holding 2, 0 and 3 give 5 and no rows
	 * give 0.
	 */
	public int getAllUnreadCount(String uid,int type) {
		int count = 0;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, ITEM_UID + " = ? AND " + ITEM_TYPE + " = ?",
				new String[] { uid ,String.valueOf(type)}, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				ConsultItem data = toData(cursor);
				count += data.getUnread();
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return count;
	}
	
	/**
	 * Returns 0 both when the row has nothing unread and when no such row exists.
	 */
	public int getUnreadCount(String uid, int type, String id) {
		int count = 0;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, ITEM_UID + " = ? AND " + ITEM_TYPE + " = ? AND " + ITEM_ID + " = ?",
				new String[] { uid, String.valueOf(type), id }, null, null, null);
		if (cursor.moveToFirst()) {
			ConsultItem data = toData(cursor);
			count = data.getUnread();
		}
		cursor.close();
		db.close();
		return count;
	}

	public ConsultItem getRecent(String uid, int type) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null,
				ITEM_UID + " = ? AND " + ITEM_TYPE + " = ?", new String[] {
						uid ,String.valueOf(type)}, null, null, ITEM_TIME + " DESC", "0,1");
		ConsultItem data = null;
		if (cursor.moveToFirst()) {
			data = toData(cursor);
		}
		cursor.close();
		db.close();
		return data;
	}

	public List<ConsultItem> getAll(String uid,int type) {
		List<ConsultItem> list = new ArrayList<ConsultItem>();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, ITEM_UID + " = ? AND " + ITEM_TYPE + " = ?",
				new String[] { uid,String.valueOf(type) }, null, null, ITEM_TIME + " ASC", null);
		if (cursor.moveToFirst()) {
			do {
				ConsultItem data = toData(cursor);
				list.add(data);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * _id is never put, so SQLite assigns it on insert and update leaves it unchanged.
	 */
	private ContentValues toContentValues(ConsultItem data) {
		ContentValues values = new ContentValues();
		values.put(ITEM_ID, data.getId());
		values.put(ITEM_UID, data.getUid());
		values.put(ITEM_TYPE, data.getType());
		values.put(ITEM_RECEMT, data.getRecent());
		values.put(ITEM_TIME, data.getTime());
		values.put(ITEM_UNREAD, data.getUnread());
		return values;
	}

	/**
	 * Columns are looked up by name, so their order in the table does not matter; _id is not read.
	 */
	private ConsultItem toData(Cursor cursor) {
		ConsultItem data = new ConsultItem();
		data.setId(cursor.getString(cursor.getColumnIndex(ITEM_ID)));
		data.setUid(cursor.getString(cursor.getColumnIndex(ITEM_UID)));
		data.setType(cursor.getInt(cursor.getColumnIndex(ITEM_TYPE)));
		data.setRecent(cursor.getString(cursor.getColumnIndex(ITEM_RECEMT)));
		data.setUnread(cursor.getInt(cursor.getColumnIndex(ITEM_UNREAD)));
		data.setTime(cursor.getLong(cursor.getColumnIndex(ITEM_TIME)));
		return data;
	}

	private class DBHelper extends SQLiteOpenHelper {
		private static final String NAME = "consult.db";
		private static final int VERSION = 1;
		/**
		 * In SQLite the declared type "long" gives the time column numeric affinity, which keeps
		 * whole numbers as integers, so getLong reads them back unchanged.
		 */
		private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + _ID
				+ " integer primary key autoincrement, " + ITEM_ID + " TEXT , " + ITEM_UID + " TEXT , " + ITEM_TYPE
				+ " integer ," + ITEM_UNREAD + " integer ," + ITEM_RECEMT + " TEXT ," + ITEM_TIME + " long)";

		public DBHelper(Context context) {
			super(context, NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table with all its rows and recreates it empty, so
			// raising VERSION discards stored data.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
}
