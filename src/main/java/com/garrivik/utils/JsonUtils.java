/*
 * Wraps org.json lookups so that a missing key or wrong type logs through LogUtils and returns a
 * fallback instead of throwing. The fallbacks are "" for strings, null for objects and arrays, -1
 * or a given default for ints, and the given default for booleans. Callers must check for these,
 * since a fallback looks like a real value.
 */
package com.garrivik.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {
	
	private static final String TAG ="JsonUtils";

	public static String getJSONString(JSONObject o,String key){
		String value = "";
		try {
			// getString also returns non-string values such as numbers as their text.
			value = o.getString(key);
		} catch (Exception e) {
			LogUtils.e(TAG, e.toString());
		}
		return value;
	}

	public static JSONObject getJSONObject(JSONObject jo, String key){
		JSONObject jsonObject = null;
		try {
			jsonObject = jo.getJSONObject(key);
		} catch (Exception e) {
			LogUtils.e(TAG, e.toString());
		}
		return jsonObject;
	}
	
	public static JSONArray getJsonArray(JSONObject obj,String key){
		JSONArray	jsonArray = null;
		try {
			jsonArray = obj.getJSONArray(key);
		} catch (Exception e) {
			LogUtils.e(TAG, e.toString());
		}
		return jsonArray;
	}
	
	public static boolean getJSONBoolean(JSONObject jo, String key,
			boolean defaultValue){
		boolean value = defaultValue;
		try {
			value = jo.getBoolean(key);
		} catch (Exception e) {
			LogUtils.e(TAG, e.toString());
		}
		return value;
	}

	public static int getJSONInt(JSONObject o,String key){
		// A fallback of -1 cannot be told apart from a stored -1; the overload below lets the
		// caller pick the default.
		int value = -1;
		try {
			value = o.getInt(key);
		} catch (Exception e) {
			LogUtils.e(TAG, e.toString());
		}
		return value;
	}
	
	public static int getJSONInt(JSONObject o,String key,int def){
		int value = def;
		try {
			value = o.getInt(key);
		} catch (Exception e) {
			LogUtils.e(TAG, e.toString());
		}
		return value;
	}
	
	/**
	 * Only object text counts, so array text such as "[1]" gives false.
	 */
	public static boolean isJson(String text){
		boolean result = false;
		try {
			new JSONObject(text);
			result = true;
		} catch (Exception e) {
			LogUtils.e(TAG, e.toString());
		}
		return result;
	}
	
	public static JSONObject getJSONObject(String text){
		JSONObject object = null;
		try {
			// Returns null when the text cannot be parsed as a JSON object.
			object = new JSONObject(text);
		} catch (Exception e) {
			LogUtils.e(TAG, e.toString());
		}
		return object;
	}
}
