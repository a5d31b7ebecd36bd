package com.garrivik.utils;

import java.util.Random;

public class StringUtils {
	private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final Random random = new Random();

	/**
	 * null becomes "", so the value can be put into JSON or shown as it is.
	 */
	public static String notAllowNull(String str) {
		return str == null ? "" : str;
	}

	/**
	 * A random string of digits and letters of the given length.
	 */
	public static String randomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
