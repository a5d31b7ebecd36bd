/*
 * Stand-in for the Tencent QQ Connect SDK (not served by any registry). Only the members this app
 * calls; nothing leaves the device. */
package com.tencent.tauth;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.share.QQShare;

/**
 * One instance per app id, as the real SDK caches it. login() signs in at once, with no QQ app: it
 * answers on the main thread through the listener with {ret, openid, access_token, expires_in}.
 * The open id is the same for every sign-in with one app id. shareToQQ reports success.
 */
public class Tencent {

	private static final Map<String, Tencent> INSTANCES = new HashMap<String, Tencent>();
	private static final String EXPIRES_IN = "7776000";

	private QQToken token;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	public static synchronized Tencent createInstance(String appId, Context context) {
		Tencent tencent = INSTANCES.get(appId);
		if (tencent == null) {
			tencent = new Tencent(appId);
			INSTANCES.put(appId, tencent);
		}
		return tencent;
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		final String openId = openIdFor(token.getAppId());
		final String accessToken = Long.toHexString(System.currentTimeMillis()).toUpperCase()
				+ openId.substring(0, 16);
		token.setOpenId(openId);
		token.setAccessToken(accessToken, EXPIRES_IN);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject response = new JSONObject();
					response.put("ret", 0);
					response.put("openid", openId);
					response.put("access_token", accessToken);
					response.put("expires_in", EXPIRES_IN);
					listener.onComplete(response);
				} catch (Exception e) {
					listener.onError(new UiError(-1, e.getMessage(), e.toString()));
				}
			}
		});
		return 0;
	}

	/**
	 * Shares at once, with no QQ app: answers on the main thread, success ({ret: 0}) when the
	 * params have a title and a target url, an error otherwise.
	 */
	public void shareToQQ(Activity activity, final Bundle params, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (params == null || TextUtils.isEmpty(params.getString(QQShare.SHARE_TO_QQ_TITLE))
						|| TextUtils.isEmpty(params.getString(QQShare.SHARE_TO_QQ_TARGET_URL))) {
					listener.onError(new UiError(-6, "title or target url missing", null));
					return;
				}
				try {
					JSONObject response = new JSONObject();
					response.put("ret", 0);
					listener.onComplete(response);
				} catch (Exception e) {
					listener.onError(new UiError(-1, e.getMessage(), e.toString()));
				}
			}
		});
	}

	public void logout(Context context) {
		token = new QQToken(token.getAppId());
	}

	public boolean isSessionValid() {
		return token.isSessionValid();
	}

	public String getOpenId() {
		return token.getOpenId();
	}

	public void setOpenId(String openId) {
		token.setOpenId(openId);
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		token.setAccessToken(accessToken, expiresIn);
	}

	public QQToken getQQToken() {
		return token;
	}

	/** Sign-in already answered through the listener; nothing comes back through activities. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** 32 upper-case hex digits made from the app id. */
	static String openIdFor(String appId) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(("qq-openid:" + appId).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "0000000000000000" + Integer.toHexString(appId.hashCode()).toUpperCase();
		}
	}
}
