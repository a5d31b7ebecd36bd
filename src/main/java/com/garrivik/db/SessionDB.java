/*
 * Stores per-user conversation summaries (name, image, last message, time, unread count, type and
 * a top value) in a local SQLite table and converts them to and from Session objects. Type 1 and
 * type 3 count as the same conversation in delete, update, get and save: asking for either one
 * matches rows stored as 1 or 3. Other types must match exactly. getAll with a type always matches
 * exactly, even for 1 and 3. save looks a row up first and then updates it or inserts a new one.
 * Like the message store, each method opens and closes the database itself.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrivik.bean.Session;

import java.util.ArrayList;
import java.util.List;

public class SessionDB
{
	private static final String TABLE_NAME = "tb_session";

	private static final String _ID = "_id";

	private static final String ITEM_SID = "sid";
	private static final String ITEM_UID = "uid";
	private static final String ITEM_NAME = "name";
	private static final String ITEM_TYPE = "type";
	private static final String ITEM_TOP = "top";
	private static final String ITEM_UNREAD = "unread";
	private static final String ITEM_IMG = "img";
	private static final String ITEM_MSG = "msg";
	private static final String ITEM_TIME = "time";

	/**
	 * Shared by all methods; the database is opened and closed within each call.
	 */
	private DBHelper helper;

	public SessionDB(Context context)
	{
		helper = new DBHelper(context);
	}

	/**
	 * Inserts without checking for an existing row, so duplicates are possible; save avoids that.
	 */
	public void insert(Session data)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		db.insert(TABLE_NAME, null, toContentValues(data));
		db.close();
	}

	/**
	 * A type of 1 or 3 removes rows of both types for this uid and sid.
	 */
	public void delete(String uid, String sid, int type)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		if (type == 1 || type == 3)
		{
			db.delete(TABLE_NAME, "uid = ? AND sid = ? AND (type = 1 OR type = 3)", new String[] { uid, sid });
		} else
		{
			db.delete(TABLE_NAME, "uid = ? AND sid = ? AND type = ?", new String[] { uid, sid, String.valueOf(type) });
		}

		db.close();
	}

	/**
	 * Removes all of the user's conversations of every type.
	 */
	public void delete(String uid)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_NAME, "uid = ?", new String[] { uid });
		db.close();
	}

	/**
	 * Replaces every column of the matching rows, including type, so saving a type-3 session over
	 * a stored type-1 row changes its type to 3; nothing is inserted if no row matches.
	 */
	public void update(Session data)
	{
		SQLiteDatabase db = helper.getWritableDatabase();

		if (data.getType() == 1 || data.getType() == 3)
		{
			db.update(TABLE_NAME, toContentValues(data), "uid = ? AND sid = ? AND (type = 1 OR type = 3)", new String[] { String.valueOf(data.getUid()), data.getSid() });
		} else
		{
			db.update(TABLE_NAME, toContentValues(data), "uid = ? AND sid = ? AND type = ?", new String[] { String.valueOf(data.getUid()), data.getSid(), String.valueOf(data.getType()) });
		}

		db.close();
	}

	/**
	 * Returns the first matching row or null; for type 1 or 3 this may be a row of either type.
	 */
	public Session get(String uid, String sid, int type)
	{
		Session data = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;

		if (type == 1 || type == 3)
		{
			cursor = db.query(TABLE_NAME, null, "uid = ? AND sid = ? AND (type = 1 OR type = 3)", new String[] { uid, sid }, null, null, null);
		} else
		{
			cursor = db.query(TABLE_NAME, null, "uid = ? AND sid = ? AND type = ?", new String[] { uid, sid, String.valueOf(type) }, null, null, null);
		}

		if (cursor.moveToFirst())
		{
			data = toData(cursor);
		}

		cursor.close();
		db.close();
		return data;
	}

	/**
	 * Runs the lookup and then the update or insert on the same open database. It matches rows
	 * with the same rule as update, so a new row is inserted only when no matching row exists.
	 */
	public void save(Session data)
	{
		SQLiteDatabase db = helper.getWritableDatabase();

		Cursor cursor = null;

		if (data.getType() == 1 || data.getType() == 3)
		{
			cursor = db.query(TABLE_NAME, null, "uid = ? AND sid = ? AND (type = 1 OR type = 3)", new String[] { data.getUid(), data.getSid() }, null, null, null);
		} else
		{
			cursor = db.query(TABLE_NAME, null, "uid = ? AND sid = ? AND type = ?", new String[] { data.getUid(), data.getSid(), String.valueOf(data.getType()) }, null, null, null);
		}

		// A matching row was found, so it is overwritten instead of adding a second row.
		if (cursor.moveToFirst())
		{

			if (data.getType() == 1 || data.getType() == 3)
			{
				db.update(TABLE_NAME, toContentValues(data), "uid = ? AND sid = ? AND (type = 1 OR type = 3)", new String[] { String.valueOf(data.getUid()), data.getSid() });
			} else
			{
				db.update(TABLE_NAME, toContentValues(data), "uid = ? AND sid = ? AND type = ?", new String[] { String.valueOf(data.getUid()), data.getSid(), String.valueOf(data.getType()) });
			}
		} else
		{
			db.insert(TABLE_NAME, null, toContentValues(data));
		}
		cursor.close();
		db.close();

	}

	/**
	 * Returns the sessions newest first, ordered by the time column.
	 */
	public List<Session> getAll(String uid)
	{
		List<Session> list = new ArrayList<Session>();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, "uid = ?", new String[] { uid }, null, null, ITEM_TIME + " DESC");
		if (cursor.moveToFirst())
		{
			do
			{
				list.add(toData(cursor));
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return list;
	}
	
	/**
	 * Adds the unread column over all of the user's rows, for example 2 + 0 + 5 = 7; the ordering
	 * has no effect on the sum, and a user with no rows gets 0.
	 */
	public int getAllUnreadCount(String uid)
	{
		int unread=0;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, "uid = ?", new String[] { uid }, null, null, ITEM_TIME + " DESC");
		if (cursor.moveToFirst())
		{
			do
			{
				Session data =toData(cursor);
				unread+=data.getUnread();
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return unread;
	}
	

	/**
	 * Matches type exactly, so asking for type 1 leaves out type-3 rows, unlike the other lookups.
	 */
	public List<Session> getAll(String uid, int type)
	{
		List<Session> list = new ArrayList<Session>();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, "uid = ? AND type = ?", new String[] { uid, String.valueOf(type) }, null, null, ITEM_TIME + " DESC");
		if (cursor.moveToFirst())
		{
			do
			{
				list.add(toData(cursor));
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return list;
	}

	private ContentValues toContentValues(Session data)
	{
		ContentValues cv = new ContentValues();
		cv.put(ITEM_UID, data.getUid());
		cv.put(ITEM_SID, data.getSid());
		cv.put(ITEM_NAME, data.getName());
		cv.put(ITEM_IMG, data.getImg());
		cv.put(ITEM_TIME, data.getTime());
		cv.put(ITEM_UNREAD, data.getUnread());
		cv.put(ITEM_MSG, data.getMsg());
		cv.put(ITEM_TYPE, data.getType());
		cv.put(ITEM_TOP, data.getTop());
		return cv;
	}

	private Session toData(Cursor cursor)
	{
		Session data = new Session();
		data.setUid(cursor.getString(cursor.getColumnIndex(ITEM_UID)));
		data.setSid(cursor.getString(cursor.getColumnIndex(ITEM_SID)));
		data.setName(cursor.getString(cursor.getColumnIndex(ITEM_NAME)));
		data.setImg(cursor.getString(cursor.getColumnIndex(ITEM_IMG)));
		data.setMsg(cursor.getString(cursor.getColumnIndex(ITEM_MSG)));
		data.setTime(cursor.getLong(cursor.getColumnIndex(ITEM_TIME)));
		data.setUnread(cursor.getInt(cursor.getColumnIndex(ITEM_UNREAD)));
		data.setType(cursor.getInt(cursor.getColumnIndex(ITEM_TYPE)));
		data.setTop(cursor.getInt(cursor.getColumnIndex(ITEM_TOP)));
		return data;
	}

	/**
	 * Creates and opens session.db and builds the table on first use.
	 */
	private class DBHelper extends SQLiteOpenHelper
	{
		private static final String NAME = "session.db";
		/**
		 * Changing this number makes onUpgrade run on existing installs.
		 */
		private static final int VERSION = 6;
		private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + _ID + " integer primary key autoincrement, " + ITEM_UID + " TEXT , " + ITEM_SID + " TEXT , " + ITEM_NAME + " TEXT , " + ITEM_IMG + " TEXT ," + ITEM_MSG + " TEXT ," + ITEM_UNREAD + " integer ," + ITEM_TYPE + " integer ," + ITEM_TOP + " integer ," + ITEM_TIME + " long ) ";

		public DBHelper(Context context)
		{
			super(context, NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Any version change drops every stored session before the table is rebuilt.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
}
