/*
 * Holds one consultation row as a serializable value. The adapters key actions and unread counts
 * on fc_id and choose the row button from state.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * A consultation question in the consultation and medical-center lists.
 */
public class Consultation implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * This is the id the adapters pass to getOrder, to ConsultDB and to the review screen.
	 */
	private String fc_id;
	private String user_id;
	private String name;
	private String img;
	private String content;
	private String time;
	/**
	 * MedicalCenterReplyAdapter shows the review button only for 3, 4 and 5; other values hide it.
	 */
	private int state;
	private String todoDoctorId;

	public String getFc_id() {
		return fc_id;
	}
	public void setFc_id(String fc_id) {
		this.fc_id = fc_id;
	}
	public String getUser_id() {
		return user_id;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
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
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public void setTodoDoctorId(String todoDoctorId) {
		this.todoDoctorId = todoDoctorId;
	}
}
