/*
 * Holds one comment as a plain serializable value: its id, the writer's id, name and image, the
 * time and the text, each set and read through its own accessor.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * A comment on a medical record, a case or a user.
 */
public class Comment implements Serializable {
	/**
	 * A fixed value keeps serialized copies readable after fields are added; changing it makes
	 * copies serialized earlier fail to load.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	/**
	 * Id of the writer.
	 */
	private String uid;
	private String name;
	private String img;
	private String time;
	private String comment;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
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
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
}
