package com.beltatra.util;

import com.github.promeg.pinyinhelper.Pinyin;

/**
 * Pinyin for sorting and searching names, in lower case without tones. Characters that are not
 * Chinese stay as they are (letters lowered).
 */
public final class PinYinUtil {
	private PinYinUtil() {
	}

	/**
	 * "张三" gives "zhangsan"; null for null.
	 */
	public static String getPinYin(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			builder.append(Pinyin.isChinese(c) ? Pinyin.toPinyin(c).toLowerCase() : String.valueOf(c).toLowerCase());
		}
		return builder.toString();
	}

	public static String toPinYin(String text) {
		return getPinYin(text);
	}

	/**
	 * "张三" gives "zs": the first letter of each Chinese character, other characters as they are.
	 */
	public static String getFirstLetters(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Pinyin.isChinese(c)) {
				builder.append(Character.toLowerCase(Pinyin.toPinyin(c).charAt(0)));
			} else {
				builder.append(Character.toLowerCase(c));
			}
		}
		return builder.toString();
	}

	/**
	 * The full pinyin and the first letters, e.g. {"zhangsan", "zs"}, so that their join matches
	 * searches by either; null for a null or empty text.
	 */
	public static String[] getPinyinParts(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		return new String[] { getPinYin(text), getFirstLetters(text) };
	}

	public static String[] toPinYinArray(String text) {
		return getPinyinParts(text);
	}
}
