package com.garrivik.bean;

import java.io.Serializable;

/**
 * A drug maker (JSON "vender") in the brand list, sorted by sortKey.
 */
public class BrandZone implements Serializable, Comparable<BrandZone> {
	private static final long serialVersionUID = 1L;
	private String name;
	/**
	 * Pinyin initials of name; the index bar reads its first character.
	 */
	private String sortKey;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSortKey() {
		return sortKey;
	}
	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	/**
	 * Orders by sort key, ignoring case. Keys that do not start with a letter (shown under "#")
	 * come first, as the index bar's "#" jumps to the top of the list. A null key counts as "".
	 */
	@Override
	public int compareTo(BrandZone another) {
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
