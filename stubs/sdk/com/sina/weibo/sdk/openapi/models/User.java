/*
 * Stand-in for the Sina Weibo Android SDK (not served by any registry). Only the members this app
 * calls; nothing leaves the device. */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONObject;

public class User {
	public String id;
	public String screen_name;
	public String profile_image_url;

	/** null when the text is not a user's JSON. */
	public static User parse(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			User user = new User();
			user.id = json.optString("id", "");
			user.screen_name = json.optString("screen_name", "");
			user.profile_image_url = json.optString("profile_image_url", "");
			return user;
		} catch (Exception e) {
			return null;
		}
	}
}
