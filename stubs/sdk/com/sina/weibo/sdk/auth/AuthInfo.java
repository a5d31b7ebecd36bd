/*
 * Stand-in for the Sina Weibo Android SDK (not served by any registry). Only the members this app
 * calls; nothing leaves the device. */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
	private String appKey;

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
	}

	public String getAppKey() {
		return appKey;
	}
}
