/*
 * Serializable news article: an int id, a title, an image address, a link, a time string and
 * content.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * An article of a news feed.
 */
public class News implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String title;
	private String imageAddress;
	private String link;
	/**
	 * The time is a String and is never parsed here, so any ordering by date must be done by the
	 * caller.
	 */
	private String time;
	private String content;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getImageAddress() {
		return imageAddress;
	}
	public void setImageAddress(String imageAddress) {
		this.imageAddress = imageAddress;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
