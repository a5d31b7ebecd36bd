/*
 * Stand-in for the Tencent QQ Connect SDK (not served by any registry). Only the members this app
 * calls; nothing leaves the device. */
package com.tencent.connect;

import org.json.JSONObject;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * getUserInfo answers on the main thread with {ret, nickname, figureurl_qq_1, figureurl_qq_2} for
 * the signed-in open id, or an error when there is no session.
 */
public class UserInfo {

	private QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		final String openId = token.getOpenId();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!token.isSessionValid()) {
					listener.onError(new UiError(100030, "no session", "not signed in"));
					return;
				}
				try {
					JSONObject response = new JSONObject();
					response.put("ret", 0);
					response.put("nickname", "QQ用户" + openId.substring(openId.length() - 4));
					response.put("figureurl_qq_1", "http://files.example/qq/" + openId + "/40.png");
					response.put("figureurl_qq_2", "http://files.example/qq/" + openId + "/100.png");
					listener.onComplete(response);
				} catch (Exception e) {
					listener.onError(new UiError(-1, e.getMessage(), e.toString()));
				}
			}
		});
	}
}
