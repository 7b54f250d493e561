/*
 * Stand-in for the host server that loads the metadata index module: string helpers. The server's language files are not part of this project: a language key stands for its own text.
 */
package quararix.util;

import java.text.Collator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	private static final Pattern LANGUAGE_KEY = Pattern.compile("\\$\\{([^}]*)\\}");

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean equals(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	/**
	 * Compares in the order of Chinese pinyin; nulls come first.
	 */
	public static int compareByPinyin(String s1, String s2) {
		if (s1 == null || s2 == null) {
			return s1 == null ? (s2 == null ? 0 : -1) : 1;
		}
		return Collator.getInstance(Locale.CHINA).compare(s1, s2);
	}

	/**
	 * The text of a language key: the key itself.
	 */
	public static String getLanguageValue(String key, Locale locale) {
		return key;
	}

	/**
	 * Puts the text of each ${key} in its place.
	 */
	public static String replaceLanguage(String text, Locale locale) {
		if (text == null) {
			return null;
		}
		Matcher m = LANGUAGE_KEY.matcher(text);
		StringBuffer buff = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(buff, Matcher.quoteReplacement(getLanguageValue(m.group(1), locale)));
		}
		m.appendTail(buff);
		return buff.toString();
	}
}
