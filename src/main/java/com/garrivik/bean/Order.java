/*
 * Serializable service order between a patient (the br fields) and a doctor (the ys fields), each
 * given by id, name and image. It also carries price and duration as text, start, end and creation
 * times as text, free-text content, the int state and type codes, and fc_id. Nothing in this class
 * checks any of the values.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * A service order.
 */
public class Order implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	/**
	 * Patient.
	 */
	private String brId;
	private String brName;
	private String brImg;
	/**
	 * Doctor.
	 */
	private String ysId;
	private String ysName;
	private String ysImg;
	/**
	 * Price and duration are Strings, so no arithmetic or range check happens here.
	 */
	private String price;
	private String duration;
	private String startTime;
	private String endTime;
	/**
	 * This time is separate from startTime and endTime; all three are unparsed strings.
	 */
	private String time;
	private String content;
	/**
	 * Both state and type default to 0 when they are never set.
	 */
	private int state;
	private int type;
	private String fc_id;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getBrId() {
		return brId;
	}
	public void setBrId(String brId) {
		this.brId = brId;
	}
	public String getBrName() {
		return brName;
	}
	public void setBrName(String brName) {
		this.brName = brName;
	}
	public String getBrImg() {
		return brImg;
	}
	public void setBrImg(String brImg) {
		this.brImg = brImg;
	}
	public void setYsId(String ysId) {
		this.ysId = ysId;
	}
	public String getYsName() {
		return ysName;
	}
	public void setYsName(String ysName) {
		this.ysName = ysName;
	}
	public void setYsImg(String ysImg) {
		this.ysImg = ysImg;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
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
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setFc_id(String fc_id) {
		this.fc_id = fc_id;
	}
}
