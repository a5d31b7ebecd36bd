package com.garrivik.bean;

import java.io.Serializable;

/**
 * A user as seen in contact lists, pickers, group members and search results.
 * Lists of contacts are sorted by sortKey.
 */
public class Contact implements Serializable, Comparable<Contact> {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String img;
	/**
	 * 0 = doctor, 1 = patient.
	 */
	private int type;
	/**
	 * Pinyin initials of name, set before sorting and searching.
	 */
	private String sortKey;
	private boolean friend;
	private boolean selected;
	private boolean admin;
	private String mobile;
	private String workplace;
	private String introduce;
	private String position;
	private String address;
	private String age;
	private String gender;
	private String department;
	private String field;
	/**
	 * Id of the member who added this one to the group.
	 */
	private String inviter;
	/**
	 * Blacklist entry id.
	 */
	private String bl_id;
	private String vipStart;
	private String vipEnd;
	private int vipState;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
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
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getSortKey() {
		return sortKey;
	}
	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}
	public boolean isFriend() {
		return friend;
	}
	public void setFriend(boolean friend) {
		this.friend = friend;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public boolean isAdmin() {
		return admin;
	}
	public void setAdmin(boolean admin) {
		this.admin = admin;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getWorkplace() {
		return workplace;
	}
	public void setWorkplace(String workplace) {
		this.workplace = workplace;
	}
	public String getIntroduce() {
		return introduce;
	}
	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getAge() {
		return age;
	}
	public void setAge(String age) {
		this.age = age;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getDepartment() {
		return department;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
	public String getField() {
		return field;
	}
	public void setField(String field) {
		this.field = field;
	}
	public String getInviter() {
		return inviter;
	}
	public void setInviter(String inviter) {
		this.inviter = inviter;
	}
	public String getBl_id() {
		return bl_id;
	}
	public void setBl_id(String bl_id) {
		this.bl_id = bl_id;
	}
	public String getVipStart() {
		return vipStart;
	}
	public void setVipStart(String vipStart) {
		this.vipStart = vipStart;
	}
	public String getVipEnd() {
		return vipEnd;
	}
	public void setVipEnd(String vipEnd) {
		this.vipEnd = vipEnd;
	}
	public void setVipState(int vipState) {
		this.vipState = vipState;
	}

	/**
	 * Orders by sort key, ignoring case. Keys that do not start with a letter (shown under "#")
	 * come first, as the index bar's "#" jumps to the top of the list. A null key counts as "".
	 */
	@Override
	public int compareTo(Contact another) {
		String a = sortKey == null ? "" : sortKey.trim();
		String b = another.sortKey == null ? "" : another.sortKey.trim();
		boolean letterA = a.length() > 0 && isLetter(a.charAt(0));
		boolean letterB = b.length() > 0 && isLetter(b.charAt(0));
		if (letterA != letterB) {
			return letterA ? 1 : -1;
		}
		return a.compareToIgnoreCase(b);
	}

	private static boolean isLetter(char c) {
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
	}
}
