/*
 * Stand-in for the WeChat Open SDK (not served by any registry). Only the members this app calls;
 * nothing leaves the device. */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class GetMessageFromWX {

	/** WeChat asking this app for a message; its transaction comes in the Bundle WeChat sent. */
	public static class Req extends BaseReq {
		public Req(Bundle bundle) {
			if (bundle != null) {
				transaction = bundle.getString("_wxapi_basereq_transaction");
			}
		}
	}
}
