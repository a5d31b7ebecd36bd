/*
 * Stand-in for the WeChat Open SDK (not served by any registry). Only the members this app calls;
 * nothing leaves the device. */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	public String title;
	public String description;
	public IMediaObject mediaObject;

	/** The content of a message: text, link, image ... */
	public interface IMediaObject {
	}
}
