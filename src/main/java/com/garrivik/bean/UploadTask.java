/*
 * Holds the state of one upload: the session, the message item, and the sent and total sizes, all
 * set freely through setters. Serializing it succeeds only if Session and MsgItem are serializable
 * too.
 */
package com.garrivik.bean;

import java.io.Serializable;

public class UploadTask implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The fields are package-private, so other classes in com.garrivik.bean can read and write
	 * them directly, bypassing the setters.
	 */
	Session session;
	MsgItem msgItem;
	int sendSize;
	int totalSize;
	
	public Session getSession() {
		return session;
	}
	public void setSession(Session session) {
		this.session = session;
	}
	public MsgItem getMsgItem() {
		return msgItem;
	}
	public void setMsgItem(MsgItem msgItem) {
		this.msgItem = msgItem;
	}
	public int getSendSize() {
		return sendSize;
	}
	public void setSendSize(int sendSize) {
		this.sendSize = sendSize;
	}
	public int getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}
}
