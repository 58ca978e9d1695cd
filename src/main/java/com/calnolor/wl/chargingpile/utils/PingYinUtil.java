/*
 * Converts Chinese text to Hanyu Pinyin with the pinyin4j library. One method spells each Chinese
 * character in full lowercase; the other reduces it to its uppercase initial. Other characters
 * pass through unchanged. For a character with several readings, the first reading the library
 * returns is used.
 */
package com.calnolor.wl.chargingpile.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PingYinUtil {

    /**
     * 获得拼音
     *
     * @param inputString String
     * @return String
     */

    public static String getPingYin(String inputString) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as v, so 女 gives "nv".
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        // Only the first character is tested. The input is converted only if it starts with a
        // Chinese character, a letter or an underscore; otherwise, and for an empty string, the
        // result is "". The test runs before trim, so " 张" gives "".
        String input = inputString.substring(0, Math.min(1, inputString.length()));
        Pattern pattern = Pattern.compile("^[\u4E00-\u9FA5A-Za-z_]+$");
        Matcher matcher = pattern.matcher(input);
        boolean isTrue = matcher.find();
        String result = "";
        if (isTrue) {
            char[] input_char = inputString.trim().toCharArray();
            try {
                for (int i = 0; i < input_char.length; i++) {
                    if (java.lang.Character.toString(input_char[i]).matches(
                            "[\\u4E00-\\u9FA5]+")) {
                        String[] temp = PinyinHelper.toHanyuPinyinStringArray(input_char[i], format);
                        // Example: "张三abc" becomes "zhangsanabc".
                        result += temp[0];
                    } else {
                        result += java.lang.Character.toString(input_char[i]);
                    }
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // If the exception fires, result holds only the characters appended before it.
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * * 汉字转换位汉语拼音首字母，英文字符不变
     *
     * @param chines 汉字
     * @return 拼音
     */
    public static String converterToFirstSpell(String chines) {
        String pinyinName = "";
        char[] nameChar = chines.toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (int i = 0; i < nameChar.length; i++) {
            // Chars with code 128 or below are kept as they are; e.g. "北京abc" gives "BJabc".
            if (nameChar[i] > 128) {
                try {
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(
                            nameChar[i], defaultFormat);
                    // 非汉字（如全角标点）没有拼音，原样保留
                    if (temp == null || temp.length == 0) {
                        pinyinName += nameChar[i];
                    } else {
                        pinyinName += temp[0].charAt(0);
                    }
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    // On this exception nothing is appended for the character, and the loop moves
                    // on to the next one.
                    e.printStackTrace();
                }
            } else {
                pinyinName += nameChar[i];
            }
        }
        return pinyinName;
    }

}
