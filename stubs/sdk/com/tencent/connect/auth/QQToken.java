/*
 * Stand-in for the Tencent QQ Connect SDK (not served by any registry). Only the members this app
 * calls; nothing leaves the device. */
package com.tencent.connect.auth;

/** The signed-in session: app id, open id and access token. */
public class QQToken {
	private String appId;
	private String openId;
	private String accessToken;
	private long expireTimeInMillis;

	public QQToken(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** expiresIn: seconds from now, as a decimal string. */
	public void setAccessToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
		long seconds = 0;
		try {
			seconds = Long.parseLong(expiresIn);
		} catch (Exception e) {
			seconds = 0;
		}
		this.expireTimeInMillis = System.currentTimeMillis() + seconds * 1000;
	}

	public boolean isSessionValid() {
		return accessToken != null && openId != null
				&& System.currentTimeMillis() < expireTimeInMillis;
	}
}
