/*
 * Stand-in for the Sina Weibo Android SDK (not served by any registry). Only the members this app
 * calls; nothing leaves the device. */
package com.sina.weibo.sdk.openapi;

import org.json.JSONObject;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;

/** The users API; showSync answers a user's profile JSON without going to the network. */
public class UsersAPI {
	private Oauth2AccessToken accessToken;

	public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	/** The profile of uid, for a valid session only. */
	public String showSync(long uid) {
		if (accessToken == null || !accessToken.isSessionValid()) {
			throw new WeiboException("access token is invalid");
		}
		try {
			String idstr = String.valueOf(uid);
			JSONObject json = new JSONObject();
			json.put("id", uid);
			json.put("screen_name", "微博用户" + idstr.substring(Math.max(0, idstr.length() - 4)));
			json.put("profile_image_url", "http://files.example/weibo/" + idstr + "/50.png");
			return json.toString();
		} catch (Exception e) {
			throw new WeiboException(e.getMessage());
		}
	}
}
