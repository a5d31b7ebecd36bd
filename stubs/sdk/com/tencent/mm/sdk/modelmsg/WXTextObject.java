/*
 * Stand-in for the WeChat Open SDK (not served by any registry). Only the members this app calls;
 * nothing leaves the device. */
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;
}
