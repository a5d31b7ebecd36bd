/*
 * Stand-in for the Sina Weibo Android SDK (not served by any registry). Only the members this app
 * calls; nothing leaves the device. */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * authorize() signs in at once, with no Weibo app: it answers on the main thread with uid,
 * access_token and expires_in. The uid is a number, the same for every sign-in with one app key.
 */
public class SsoHandler {
	private static final String EXPIRES_IN = "157679999";

	private AuthInfo authInfo;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		this.authInfo = authInfo;
	}

	public void authorize(final WeiboAuthListener listener) {
		final String uid = uidFor(authInfo.getAppKey());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle values = new Bundle();
				values.putString("uid", uid);
				values.putString("access_token",
						"2.00" + Long.toHexString(System.currentTimeMillis()) + uid);
				values.putString("expires_in", EXPIRES_IN);
				listener.onComplete(values);
			}
		});
	}

	/** Sign-in already answered through the listener; nothing comes back through activities. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	/** Ten digits made from the app key. */
	static String uidFor(String appKey) {
		long n = appKey == null ? 0 : (appKey.hashCode() & 0x7fffffffL) % 1000000000L;
		return "5" + String.format("%09d", n);
	}
}
