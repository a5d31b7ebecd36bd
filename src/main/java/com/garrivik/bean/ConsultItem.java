package com.garrivik.bean;

import java.io.Serializable;

/**
 * Unread state of one consultation, kept in ConsultDB.
 */
public class ConsultItem implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Owner (the logged-in user).
	 */
	private String uid;
	/**
	 * Consultation id (fc_id).
	 */
	private String id;
	/**
	 * 0 = free consultation, 1 = meeting.
	 */
	private int type;
	private int unread;
	/**
	 * Text of the latest message.
	 */
	private String recent;
	private long time;

	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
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
	public String getRecent() {
		return recent;
	}
	public void setRecent(String recent) {
		this.recent = recent;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
}
