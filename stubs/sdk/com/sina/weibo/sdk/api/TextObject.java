/*
 * Stand-in for the Sina Weibo Android SDK (not served by any registry). Only the members this app
 * calls; nothing leaves the device. */
package com.sina.weibo.sdk.api;

public class TextObject {
	public String text;
}
