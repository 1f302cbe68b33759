/*
 * Parses decimal text into ints, returning a fallback instead of throwing, and forwards hex-word
 * parsing to HexUtil.
 */
package com.jaldetor.lib.util;

public final class NumberUtil {

    /**
     * Parses decimal text such as a protocol result string; null or text that is not a decimal
     * int (e.g. "FFFFFFFF") gives -1.
     */
    public static int toInt(String value) {
        // A real value of -1 and a failed parse both return -1, so callers cannot tell them apart.
        return toIntOrDefault(value, -1);
    }

    public static int toIntOrDefault(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // Integer.parseInt accepts a leading sign but no spaces or hex digits. Text such as "
            // 12" or the out-of-range "2147483648" therefore falls back to defaultValue.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Hex text to 16-bit words, four characters per word (see HexUtil.parseHexWords).
     */
    public static void hexToWords(int[] words, char[] chars) {
        HexUtil.parseHexWords(words, chars);
    }
}
