/*
 * Stand-in for the Sina Weibo Android SDK (not served by any registry). Only the members this app
 * calls; nothing leaves the device. */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
	/** values: uid, access_token, expires_in (seconds). */
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onCancel();
}
