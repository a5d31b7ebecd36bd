/*
 * Serializable reminder created by userId for a target toId, with toType giving the target's kind.
 * It carries content text, creation, event and send times as Strings, a type code, an int cycle
 * and a period string.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * A timed reminder of a chat.
 */
public class TimedReminder implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String userId;
	private String toId;
	private String content;
	/**
	 * All three times are unparsed Strings, so comparing or scheduling them is left to callers.
	 */
	private String createTime;
	private String eventTime;
	private String sendTime;
	private int type;
	private int toType;
	/**
	 * Defaults to 0 when it is never set.
	 */
	private int cycle;
	private String period;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public void setToId(String toId) {
		this.toId = toId;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getEventTime() {
		return eventTime;
	}
	public void setEventTime(String eventTime) {
		this.eventTime = eventTime;
	}
	public String getSendTime() {
		return sendTime;
	}
	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setToType(int toType) {
		this.toType = toType;
	}
	public int getCycle() {
		return cycle;
	}
	public void setCycle(int cycle) {
		this.cycle = cycle;
	}
	public String getPeriod() {
		return period;
	}
	public void setPeriod(String period) {
		this.period = period;
	}
}
