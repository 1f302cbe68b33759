/*
 * Thin forwarders to HexUtil and NumberUtil for parsing, plus formatInts, which renders each int
 * as eight upper-case hex digits separated by single spaces.
 */
package com.jaldetor.lib.util;

import java.util.Locale;

public final class IntUtil {

    /**
     * Hex text to 16-bit words, four characters per word (see HexUtil.parseHexWords).
     */
    public static void fillFromChars(int[] words, char[] chars) {
        HexUtil.parseHexWords(words, chars);
    }

    /**
     * Decimal value of a setting string, or defaultValue when it is null or not a number.
     */
    public static int parseAt(String value, int defaultValue) {
        return NumberUtil.toIntOrDefault(value, defaultValue);
    }

    /**
     * A protocol result string as an int: -1 when it is not a decimal number.
     */
    public static int parseResult(String value) {
        return NumberUtil.toInt(value);
    }

    public static String formatInts(int[] values) {
        if (values == null) {
            // A null array yields a fixed marker instead of throwing, so a missing array can still
            // be logged.
            return "[NULL]";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // %08X prints the int's two's-complement bits, so -1 gives FFFFFFFF and {1, 255} gives
            // "00000001 000000FF"; an empty array gives "".
            sb.append(String.format(Locale.US, (i == 0) ? "%08X" : " %08X", values[i]));
        }
        return sb.toString();
    }
}
