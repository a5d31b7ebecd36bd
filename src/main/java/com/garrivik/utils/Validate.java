/*
 * Regex checks for ID card numbers, mobile numbers, bank card numbers, date and HH:mm text and
 * license plates, plus a whitespace stripper. Each check uses String.matches, which must match the
 * whole string and throws on null input; only replaceBlank accepts null.
 */
package com.garrivik.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validate {
	public static boolean validateIDCardNo(String cardNo) {
		boolean isV = false;
		// Either 15 digits or 17 digits followed by a digit or uppercase X; a lowercase x fails.
		String regx = "^(\\d{15})$|^(\\d{17}([0-9]|X))$";
		if (cardNo.matches(regx)) {
			isV = true;
		}
		return isV;
	}

	/**
	 * 验证手机号
	 * 
	 * @param phoneNo
	 * @return
	 */
	public static boolean validatePhoneNumber(String phoneNo) {
		boolean isV = false;
		String regx = "^(1[3-9]\\d{9})$";
		if (phoneNo.matches(regx)) {
			isV = true;
		}
		return isV;
	}

	// 16位银行卡号
	public static boolean validateBankNumber(String number) {
		boolean isV = false;
		String regx = "[0-9]{16}";
		if (number.matches(regx)) {
			isV = true;
		}
		return isV;
	}

	// yyyy-MM-dd
	public static boolean validateTime(String date) {
		boolean vali = false;
		// Checks shape only: years 2000 to 2099, month digits 00 to 12, day digits 00 to 31, with
		// no check of days per month.
		String regex = "[2][0][0-9]{2}\\-([0][0-9]|[1][0-2])\\-([0-2][0-9]|[3][0-1])";
		if (date.matches(regex)) {
			vali = true;
		}
		return vali;
	}

	// HH:mm
	public static boolean validateTimeone(String date) {
		boolean vali = false;
		// The last minute digit is optional, so a single minute digit such as 08:5 also matches.
		String regex = "(([01]\\d)|(2[0-3])):[0-5]\\d?";
		if (date.matches(regex)) {
			vali = true;
		}
		return vali;
	}

	/**
	 * 车牌号格式：汉字 + A-Z + 5位A-Z或0-9;车牌样式：京 Q 12345
	 * */
	public static boolean validateLicensePlateNo(String str) {
		boolean vali = false;
		String regex = "[\u4e00-\u9fa5][A-Z][A-Za-z0-9]{5}";
		if (str.matches(regex)) {
			vali = true;
		}
		return vali;
	}

	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			// The \s* branch already covers tab, CR and LF, so every run of whitespace is removed.
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

}
