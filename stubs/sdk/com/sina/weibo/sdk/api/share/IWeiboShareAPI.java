/*
 * Stand-in for the Sina Weibo Android SDK (not served by any registry). Only the members this app
 * calls; nothing leaves the device. */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;

public interface IWeiboShareAPI {
	boolean registerApp();

	/** Sends the share to Weibo; true when it was taken. */
	boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);
}
