/*
 * Stand-in for the Sina Weibo Android SDK (not served by any registry). Only the members this app
 * calls; nothing leaves the device. */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Makes the Weibo share API object. The stand-in takes every request of a registered app that has
 * text (a share succeeds); it only logs what would be posted.
 */
public class WeiboShareSDK {

	public static IWeiboShareAPI createWeiboAPI(Context context, final String appKey) {
		return new IWeiboShareAPI() {
			private boolean registered;

			@Override
			public boolean registerApp() {
				registered = true;
				return true;
			}

			@Override
			public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
				if (!registered || request == null || request.multiMessage == null
						|| request.multiMessage.textObject == null) {
					return false;
				}
				Log.i("WeiboShare", "share " + request.transaction + ": "
						+ request.multiMessage.textObject.text);
				return true;
			}
		};
	}
}
