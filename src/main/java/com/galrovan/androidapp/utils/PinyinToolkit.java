/*
 * Reduces text to pinyin initials with pinyin4j, using lowercase, toneless readings.
 */
package com.galrovan.androidapp.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音首字母。
 */
public class PinyinToolkit {

	/**
	 * 每个汉字取拼音首字母(小写), 其他字符原样保留, 如 "张三" 得 "zs";
	 * 空字符串或 null 返回 "#", 结果不会为空。
	 */
	public static String cn2FirstSpell(String chinese) {
		if (chinese == null || chinese.trim().length() == 0)
			return "#";

		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

		StringBuilder sb = new StringBuilder();
		for (char c : chinese.trim().toCharArray()) {
			// Characters above 128 are looked up; for one with several readings only the first is
			// used, and one with no reading, such as full-width punctuation, is kept as is.
			if (c > 128) {
				String[] pinyins = null;
				try {
					pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
				if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0)
					sb.append(pinyins[0].charAt(0));
				else
					sb.append(c);
			} else {
				sb.append(c);
			}
		}
		// After the trim check the loop appends one character per input character, so the "#"
		// fallback here only guards against an empty result.
		return sb.length() > 0 ? sb.toString() : "#";
	}
}
