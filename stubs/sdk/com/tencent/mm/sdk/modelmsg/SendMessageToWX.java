/*
 * Stand-in for the WeChat Open SDK (not served by any registry). Only the members this app calls;
 * nothing leaves the device. */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

	/** Share message to a chat (WXSceneSession) or to the moments timeline (WXSceneTimeline). */
	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
