package com.garrivik.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import java.util.regex.Pattern;

public class PinYinUtils {
	private static final String TAG = "PinYinUtils";
	private static final Pattern LETTERS = Pattern.compile("^[A-Za-z]+$");

	/**
	 * Upper-case pinyin initials of a name, one per character, e.g. "张三" gives "ZS". Other
	 * characters are kept (letters upper-cased), e.g. "Tom李" gives "TOML". An empty name gives
	 * "#", the index's group for names that start with no letter.
	 */
	public static String getPinYinHeadChar(String str) {
		if (str == null || str.trim().length() == 0) {
			return "#";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder sb = new StringBuilder();
		for (char c : str.trim().toCharArray()) {
			String[] pinyin = null;
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				LogUtils.e(TAG, e.toString());
			}
			if (pinyin != null && pinyin.length > 0 && pinyin[0].length() > 0) {
				sb.append(pinyin[0].charAt(0));
			} else {
				sb.append(Character.toUpperCase(c));
			}
		}
		return sb.toString();
	}

	/**
	 * true when the text is letters only, i.e. typed as pinyin initials rather than a name.
	 */
	public static boolean isPinYin(String str) {
		return str != null && LETTERS.matcher(str).matches();
	}
}
