/*
 * Two int conversions by delegation: decimal text goes through NumberUtil and a little-endian
 * 16-bit field through HexUtil, so their rules apply unchanged.
 */
package com.jaldetor.lib.util;

public final class ConvertUtil {

    /**
     * Decimal text as NumberUtil.toInt: -1 when null or not a number.
     */
    public static int toInt(String value) {
        return NumberUtil.toInt(value);
    }

    /**
     * Unsigned 16-bit little-endian field whose high byte is at index hi (see HexUtil).
     */
    public static int toInt(byte[] data, int hi) {
        return HexUtil.readWordAt(data, hi);
    }
}
