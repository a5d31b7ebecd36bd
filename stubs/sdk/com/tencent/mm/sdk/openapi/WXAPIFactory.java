/*
 * Stand-in for the WeChat Open SDK (not served by any registry). Only the members this app calls;
 * nothing leaves the device. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Makes the WeChat API object. The stand-in reports WeChat as installed, and sendReq takes every
 * request of a registered app (a share succeeds); it only logs what would be sent.
 */
public class WXAPIFactory {

	private static final String TAG = "WXAPI";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String registeredAppId;

			@Override
			public boolean registerApp(String id) {
				registeredAppId = id;
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (registeredAppId == null || req == null) {
					return false;
				}
				if (req instanceof SendMessageToWX.Req) {
					SendMessageToWX.Req r = (SendMessageToWX.Req) req;
					Log.i(TAG, "share " + req.transaction + " scene " + r.scene + ": "
							+ (r.message != null ? r.message.description : null));
				}
				return true;
			}
		};
	}
}
