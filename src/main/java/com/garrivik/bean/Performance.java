/*
 * Serializable case entry shaped like MedicalRecord but without idcard, reportId and type. It
 * holds the subject user's id, name and image, the writer's id, name and image, time and content
 * text, and lists of image addresses and Attachment files.
 */
package com.garrivik.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A case ("performance") with its images and files.
 */
public class Performance implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String userId;
	private String userName;
	private String userImg;
	private String writerId;
	private String writerName;
	private String writerImg;
	/**
	 * The time is kept as text and not parsed.
	 */
	private String time;
	private String content;
	/**
	 * Never null: callers add to it directly.
	 */
	private ArrayList<String> imgs = new ArrayList<String>();
	/**
	 * Never null: callers add to it directly.
	 */
	private ArrayList<Attachment> attachments = new ArrayList<Attachment>();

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
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public void setUserImg(String userImg) {
		this.userImg = userImg;
	}
	public String getWriterId() {
		return writerId;
	}
	public void setWriterId(String writerId) {
		this.writerId = writerId;
	}
	public String getWriterName() {
		return writerName;
	}
	public void setWriterName(String writerName) {
		this.writerName = writerName;
	}
	public String getWriterImg() {
		return writerImg;
	}
	public void setWriterImg(String writerImg) {
		this.writerImg = writerImg;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	/**
	 * Returns the live list; there is no setter, so callers append to it instead of replacing it.
	 */
	public ArrayList<String> getImgs() {
		return imgs;
	}
	/**
	 * Same for attachments: the returned list is this object's own list.
	 */
	public ArrayList<Attachment> getAttachments() {
		return attachments;
	}
}
