/*
 * Serializable bean for one store item: a name, an image address, a price kept as text and a link.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * An item of the health store.
 */
public class Goods implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String img;
	private String price;
	/**
	 * Stored as given; nothing here checks that it is a well-formed URL.
	 */
	private String url;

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
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
