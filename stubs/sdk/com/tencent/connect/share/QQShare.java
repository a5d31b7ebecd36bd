/*
 * Stand-in for the Tencent QQ Connect SDK (not served by any registry). Only the members this app
 * calls; nothing leaves the device. */
package com.tencent.connect.share;

/** Keys of the Bundle given to Tencent.shareToQQ. */
public class QQShare {
	public static final String SHARE_TO_QQ_KEY_TYPE = "req_type";
	public static final int SHARE_TO_QQ_TYPE_DEFAULT = 1;
	public static final String SHARE_TO_QQ_TITLE = "title";
	public static final String SHARE_TO_QQ_SUMMARY = "summary";
	public static final String SHARE_TO_QQ_TARGET_URL = "targetUrl";
	public static final String SHARE_TO_QQ_APP_NAME = "appName";
}
