/*
 * Serializable chat or system message, keyed by owner uid, session sid and message mid, the same
 * uid and sid fields that Session carries. Beside the msg text and extra data, it holds sender
 * details and an optional file described by name, local path and remote URL. The play flag marks a
 * voice message that is currently playing.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * A chat or system message.
 */
public class MsgItem implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Owner (the logged-in user).
	 */
	private String uid;
	/**
	 * Session id.
	 */
	private String sid;
	/**
	 * Message id.
	 */
	private String mid;
	private int type;
	/**
	 * Held as a long, so messages can be compared and sorted numerically, unlike the String times
	 * in Order or MedicalRecord.
	 */
	private long time;
	/**
	 * True for a received message.
	 */
	private boolean income;
	private int state;
	private String sender;
	private String name;
	private String img;
	private String msg;
	private String extra;
	/**
	 * A file message may have a local path, a remote URL or both; each one is null until set.
	 */
	private String fileName;
	private String filePath;
	private String fileUrl;
	/**
	 * Bytes, or the length in ms for a voice message.
	 */
	private long fileSize;
	/**
	 * True while this voice message is playing.
	 */
	private boolean play;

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
	public String getMid() {
		return mid;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	/**
	 * Boolean getters use the is prefix, so bean tools see the properties as income and play.
	 */
	public boolean isIncome() {
		return income;
	}
	public void setIncome(boolean income) {
		this.income = income;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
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
	public String getExtra() {
		return extra;
	}
	public void setExtra(String extra) {
		this.extra = extra;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getFileUrl() {
		return fileUrl;
	}
	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}
	public long getFileSize() {
		return fileSize;
	}
	/**
	 * The same field holds either bytes or milliseconds depending on the message kind, so the type
	 * must be checked before formatting the value.
	 */
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	public boolean isPlay() {
		return play;
	}
	public void setPlay(boolean play) {
		this.play = play;
	}
}
