package com.garrivik.bean;

import java.io.Serializable;

/**
 * A conversation in the session list.
 */
public class Session implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Owner (the logged-in user).
	 */
	private String uid;
	/**
	 * The other side: user or group id, "0" for system messages.
	 */
	private String sid;
	private String name;
	private String img;
	/**
	 * Text of the latest message.
	 */
	private String msg;
	private long time;
	private int type;
	private int unread;
	/**
	 * 1 = pinned to the top, 0 = not.
	 */
	private int top;

	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getUnread() {
		return unread;
	}
	public void setUnread(int unread) {
		this.unread = unread;
	}
	public int getTop() {
		return top;
	}
	public void setTop(int top) {
		this.top = top;
	}
}
