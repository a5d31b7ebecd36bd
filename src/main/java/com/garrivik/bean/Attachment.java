package com.garrivik.bean;

import java.io.Serializable;

/**
 * A file attached to a medical record or a case.
 */
public class Attachment implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 0 = image, 1 = file.
	 */
	private int type;
	/**
	 * Server path of the uploaded file.
	 */
	private String url;
	private String name;
	/**
	 * Local file path, once picked or downloaded.
	 */
	private String path;
	/**
	 * File size in bytes.
	 */
	private long size;

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
}
