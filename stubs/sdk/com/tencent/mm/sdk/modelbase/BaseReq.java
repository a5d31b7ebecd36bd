/*
 * Stand-in for the WeChat Open SDK (not served by any registry). Only the members this app calls;
 * nothing leaves the device. */
package com.tencent.mm.sdk.modelbase;

/** A request to WeChat; transaction ties it to its answer. */
public abstract class BaseReq {
	public String transaction;
}
