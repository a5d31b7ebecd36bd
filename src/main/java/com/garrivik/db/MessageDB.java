/*
 * Stores chat messages in a local SQLite table and converts them to and from MsgItem objects. Each
 * public method opens the database through the shared helper, runs one insert, delete, update or
 * query, and closes it again, so no connection stays open between calls. Rows are picked by
 * combinations of the uid, sid and mid columns. toContentValues writes every column except _id and
 * toData reads them back, so a new column has to be added to both and to the CREATE TABLE string.
 * Raising the helper's version drops and recreates the table, which discards every stored message.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrivik.bean.MsgItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageDB
{

	private static final String TABLE_NAME = "tb_message";

	private static final String _ID = "_id";

	private static final String ITEM_SID = "sid";
	private static final String ITEM_MID = "mid";
	private static final String ITEM_UID = "uid";
	private static final String ITEM_TYPE = "type";
	private static final String ITEM_NAME = "name";
	private static final String ITEM_IMG = "img";
	private static final String ITEM_MSG = "msg";
	private static final String ITEM_TIME = "time";
	private static final String ITEM_STATE = "state";
	private static final String ITEM_SENDER = "sender";
	private static final String ITEM_INCOME = "income";
	private static final String ITEM_EXTRA = "extra";
	private static final String ITEM_FILE_URL = "file_url";
	private static final String ITEM_FILE_NAME = "file_name";
	private static final String ITEM_FILE_PATH = "file_path";
	private static final String ITEM_FILE_SIZE = "file_size";
	
	/**
	 * Used by every method to open the database just for that call.
	 */
	private DBHelper helper;

	public MessageDB(Context context)
	{
		helper = new DBHelper(context);
	}

	/**
	 * The table has no unique constraint on uid, sid and mid, so inserting the same message twice
	 * stores two rows.
	 */
	public void insert(MsgItem data)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		db.insert(TABLE_NAME, null, toContentValues(data));
		db.close();
	}

	public void delete(String uid,String sid, String mid)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_NAME, "uid = ? AND sid = ? AND mid = ?", new String[] {uid,sid, mid });
		db.close();
	}
	
	public void delete(String uid,String sid)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_NAME, "uid = ? AND sid = ?", new String[] {uid, sid });
		db.close();
	}
	
	public void deleteAll(String uid)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_NAME, "uid = ?", new String[] { uid });
		db.close();
	}
	
	public void deleteAll()
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
		db.close();
	}

	/**
	 * Overwrites every column of the rows that match the item's uid, sid and mid; if no row
	 * matches, nothing is written and no row is inserted.
	 */
	public void update(MsgItem data)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		db.update(TABLE_NAME, toContentValues(data), "uid = ? AND sid = ? AND mid = ?", new String[] { data.getUid(), data.getSid(), data.getMid() });
		db.close();
	}
	
	/**
	 * Not filtered by uid, so every user's row with this sid and mid gets the new state.
	 */
	public void updateState(String sid,String mid, int state){
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put(ITEM_STATE, state);
		db.update(TABLE_NAME, cv, "sid = ? AND mid = ?", new String[] { sid, mid });
		db.close();
	}
	
	public void updateState(String uid,String sid,String mid, int state){
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put(ITEM_STATE, state);
		db.update(TABLE_NAME, cv, "uid = ? AND sid = ? AND mid = ?", new String[] { uid,sid, mid });
		db.close();
	}
	

	/**
	 * Like the two-key updateState, this matches sid and mid across all users.
	 */
	public void updateFilePath(String sid,String mid, String filePath){
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put(ITEM_FILE_PATH, filePath);
		db.update(TABLE_NAME, cv, "sid = ? AND mid = ?", new String[] { sid, mid });
		db.close();
	}
	
	
	/**
	 * Returns the first matching row, or null when none matches.
	 */
	public MsgItem get(String uid,String sid, String mid)
	{
		MsgItem data = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, "uid = ? AND sid = ? AND mid = ?", new String[] {uid, sid, mid }, null, null, null);
		if (cursor.moveToFirst())
		{
			data = toData(cursor);
		}
		cursor.close();
		db.close();
		return data;
	}

	/**
	 * Ignores sid, so a mid stored in any session of this user counts as existing.
	 */
	public boolean isExist(String uid, String mid)
	{
		boolean flag = false;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, "uid = ? AND mid = ?", new String[] { uid, mid }, null, null, null);
		if (cursor.moveToFirst())
		{
			flag = true;
		}
		cursor.close();
		db.close();
		return flag;
	}
	
	/**
	 * Counts by walking the cursor one row at a time; returns 0 when nothing matches.
	 */
	public int getTotal(String uid, String sid)
	{
		int num = 0;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, "uid = ? AND sid = ?", new String[] { uid, sid }, null, null, null);
		if (cursor.moveToFirst())
		{
			do
			{
				num++;
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return num;
	}
	
	/**
	 * pager is a count of pages, not an offset: the limit is size*pager, so pager 2 with size 20
	 * loads the newest 40 messages and pager 0 loads none.
	 */
	public List<MsgItem> get(String uid, String sid,int pager,int size)
	{
		int num = size*pager;
		List<MsgItem> list = new ArrayList<MsgItem>();
		SQLiteDatabase db = helper.getReadableDatabase();
		// The query sorts newest first so that the limit keeps the most recent rows. The unary
		// plus then string concatenation turns the int limit into text, e.g. "40".
		Cursor cursor = db.query(TABLE_NAME, null, "uid = ? AND sid = ?", new String[] { uid, sid }, null, null, ITEM_TIME+" DESC", +num+"");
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
		// Reverses the order so the returned list runs from oldest to newest.
		Collections.reverse(list);
		return list;
	}
	
	
	/**
	 * Returns the current time when the session has no messages.
	 */
	public long getOldestMessageTime(String uid, String sid)
	{
		long time=System.currentTimeMillis();
		SQLiteDatabase db = helper.getReadableDatabase();
		// Sorts oldest first and limits with "0,1" (offset 0, one row), which reads only the
		// earliest message.
		Cursor cursor = db.query(TABLE_NAME, null, "uid = ? AND sid = ?", new String[] { uid, sid }, null, null, ITEM_TIME+" ASC", "0,1");
		if (cursor.moveToFirst())
		{
			MsgItem data=toData(cursor);
			time=data.getTime();
		}
		cursor.close();
		db.close();
		return time;
	}
	

	private ContentValues toContentValues(MsgItem data)
	{
		ContentValues cv=new ContentValues();
		cv.put(ITEM_UID, data.getUid());
		cv.put(ITEM_SID, data.getSid());
		cv.put(ITEM_MID, data.getMid());
		cv.put(ITEM_TYPE, data.getType());
		cv.put(ITEM_NAME, data.getName());
		cv.put(ITEM_IMG, data.getImg());
		cv.put(ITEM_MSG, data.getMsg());
		cv.put(ITEM_TIME, data.getTime());
		cv.put(ITEM_STATE, data.getState());
		cv.put(ITEM_SENDER, data.getSender());
		// SQLite has no boolean type, so the flag is stored as 1 or 0.
		cv.put(ITEM_INCOME, data.isIncome()?1:0);
		cv.put(ITEM_EXTRA, data.getExtra());
		
		cv.put(ITEM_FILE_URL, data.getFileUrl());
		cv.put(ITEM_FILE_NAME, data.getFileName());
		cv.put(ITEM_FILE_PATH, data.getFilePath());
		cv.put(ITEM_FILE_SIZE, data.getFileSize());
		
		return cv;
	}

	private MsgItem toData(Cursor cursor)
	{
		MsgItem data = new MsgItem();
		data.setUid(cursor.getString(cursor.getColumnIndex(ITEM_UID)));
		data.setMid(cursor.getString(cursor.getColumnIndex(ITEM_MID)));
		data.setSid(cursor.getString(cursor.getColumnIndex(ITEM_SID)));
		data.setName(cursor.getString(cursor.getColumnIndex(ITEM_NAME)));
		data.setImg(cursor.getString(cursor.getColumnIndex(ITEM_IMG)));
		data.setMsg(cursor.getString(cursor.getColumnIndex(ITEM_MSG)));
		data.setTime(cursor.getLong(cursor.getColumnIndex(ITEM_TIME)));
		data.setState(cursor.getInt(cursor.getColumnIndex(ITEM_STATE)));
		data.setType(cursor.getInt(cursor.getColumnIndex(ITEM_TYPE)));
		data.setSender(cursor.getString(cursor.getColumnIndex(ITEM_SENDER)));
		// Any stored value other than 1 reads back as false.
		data.setIncome(cursor.getInt(cursor.getColumnIndex(ITEM_INCOME)) == 1?true:false);
		data.setExtra(cursor.getString(cursor.getColumnIndex(ITEM_EXTRA)));
		data.setFileUrl(cursor.getString(cursor.getColumnIndex(ITEM_FILE_URL)));
		data.setFileName(cursor.getString(cursor.getColumnIndex(ITEM_FILE_NAME)));
		data.setFilePath(cursor.getString(cursor.getColumnIndex(ITEM_FILE_PATH)));
		data.setFileSize(cursor.getLong(cursor.getColumnIndex(ITEM_FILE_SIZE)));
		return data;
	}

	/**
	 * Creates and opens message.db and builds the table on first use.
	 */
	private class DBHelper extends SQLiteOpenHelper
	{
		private static final String NAME = "message.db";
		private static final int VERSION = 2;
		/**
		 * The column type name "long" has no standard meaning in SQLite and gets numeric affinity,
		 * which still stores whole-number times and sizes as integers.
		 */
		private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + _ID + " integer primary key autoincrement, " + ITEM_UID + " TEXT , " + ITEM_SID + " TEXT , " + ITEM_MID + " TEXT , " + ITEM_NAME + " TEXT , " + ITEM_IMG + " TEXT ," + ITEM_MSG + " TEXT ," + ITEM_SENDER + " TEXT ," + ITEM_STATE + " integer ," + ITEM_TYPE + " integer ," + ITEM_INCOME + " integer ," + ITEM_EXTRA + " TEXT ," + ITEM_FILE_URL + " TEXT ," + ITEM_FILE_NAME + " TEXT ," + ITEM_FILE_PATH + " TEXT ," + ITEM_FILE_SIZE + " long ," + ITEM_TIME + " long ) ";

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
			// Any version change discards all stored messages before the table is rebuilt.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	

}
