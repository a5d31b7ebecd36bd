/*
 * Persists push binding details in the private SharedPreferences file "baidu": an appid, userId
 * and channelId saved together, a bound user id and a conflict flag. Each method opens the file
 * afresh, and every write ends with commit, so the value is on disk when the call returns. logout
 * clears only the bound user and the conflict flag and leaves the saved triple in place.
 */
package com.garrivik.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

public class BaiduAccount {
	private static final String FILE_NAME = "baidu";
	private static final String BIND_USERID = "bind_userid";
	private static final String BIND_CONFLICT = "bind_conflict";
	private static final String APPID = "appid";
	private static final String USERID = "userId";
	private static final String CHANNELID = "channelId";

	/**
	 * Returns false as soon as any one of the three values is missing or empty, since missing keys
	 * read back as "".
	 */
	public static boolean isBaiduAccountExist(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				FILE_NAME, Context.MODE_PRIVATE);
		String appid = preferences.getString(APPID, "");
		String userId = preferences.getString(USERID, "");
		String channelId = preferences.getString(CHANNELID, "");
		if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(userId)
				|| TextUtils.isEmpty(channelId)) {
			return false;
		}
		return true;
	}

	public static void saveBaiduAccount(Context context, String appid,
			String userId, String channelId) {
		SharedPreferences preferences = context.getSharedPreferences(
				FILE_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(APPID, appid);
		editor.putString(USERID, userId);
		editor.putString(CHANNELID, channelId);
		editor.commit();
	}
	public static void setConflict(Context context, boolean flag) {
		SharedPreferences preferences = context.getSharedPreferences(
				FILE_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(BIND_CONFLICT, flag);
		editor.commit();
	}
	public static boolean isConflict(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				FILE_NAME, Context.MODE_PRIVATE);
		return preferences.getBoolean(BIND_CONFLICT, false);
	}
	/**
	 * These getters return "" for a value that was never saved, never null.
	 */
	public static String getAppid(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				FILE_NAME, Context.MODE_PRIVATE);
		return preferences.getString(APPID, "");
	}
	public static String getUserId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				FILE_NAME, Context.MODE_PRIVATE);
		return preferences.getString(USERID, "");
	}
	public static String getChannelId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				FILE_NAME, Context.MODE_PRIVATE);
		return preferences.getString(CHANNELID, "");
	}
	public static void bindUser(Context context,String userId) {
		SharedPreferences preferences = context.getSharedPreferences(
				FILE_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(BIND_USERID, userId);
		editor.commit();
	}
	/**
	 * True only for a non-empty userId equal to the stored bound id, so null or "" never matches,
	 * even though an unbound file also holds "".
	 */
	public static boolean isBindUser(Context context,String userId) {
		SharedPreferences preferences = context.getSharedPreferences(
				FILE_NAME, Context.MODE_PRIVATE);
		String bindId = preferences.getString(BIND_USERID, "");
		if(!TextUtils.isEmpty(userId) && userId.equals(bindId)){
			return true;
		}
		return false;
	}
	/**
	 * Afterwards isBindUser is false for every id and isConflict is false, while
	 * isBaiduAccountExist still answers as before.
	 */
	public static void logout(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				FILE_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(BIND_USERID, "");
		editor.putBoolean(BIND_CONFLICT, false);
		editor.commit();
	}
}
