/*
 * The same ID card, mobile number and 16-digit bank card checks and whitespace stripper as
 * Validate, without the date, time and plate checks. String.matches must match the whole string,
 * and null input throws except in replaceBlank.
 */
package com.garrivik.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidateUtils {
	public static boolean validateIDCardNo(String cardNo) {
		boolean isV = false;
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

	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

}
