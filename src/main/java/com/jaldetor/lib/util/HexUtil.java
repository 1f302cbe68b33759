/*
 * Converts between hex text, bytes and ints, and reads little-endian fields addressed by their
 * high byte, so a caller passes the field's last index. Every byte is masked with 0xFF before
 * shifting so sign extension never leaks into a result. BufferUtil, ConvertUtil, IntUtil and
 * NumberUtil delegate here, so a rule changed here changes in all of them.
 */
package com.jaldetor.lib.util;

import java.util.Locale;

/**
 * Hex text and little-endian field helpers. A multi-byte field is named by the index of its HIGH
 * byte: readWordAt(d, 3) reads d[2] (low) and d[3] (high), readDwordAt(d, 7) reads d[4]..d[7].
 */
public final class HexUtil {

    /**
     * Unsigned 16-bit little-endian field whose high byte is at index hi, e.g. {.., 0xBF, 0xFC}
     * at 2..3 gives 0xFCBF.
     */
    public static int readWordAt(byte[] data, int hi) {
        // Needs 1 <= hi < data.length or the array access throws; the result is always 0 to 65535.
        return ((data[hi] & 0xFF) << 8) | (data[hi - 1] & 0xFF);
    }

    /**
     * 32-bit little-endian field whose high byte is at index hi; all-ones bytes give -1.
     */
    public static int readDwordAt(byte[] data, int hi) {
        // Needs hi >= 3. The high byte shifted by 24 lands in the sign bit, e.g. bytes 00 00 00 80
        // at hi-3..hi give Integer.MIN_VALUE.
        return ((data[hi] & 0xFF) << 24) | ((data[hi - 1] & 0xFF) << 16)
                | ((data[hi - 2] & 0xFF) << 8) | (data[hi - 3] & 0xFF);
    }

    /**
     * Two bytes, as readWordAt.
     */
    public static int bytesToInt(byte[] data, int hi) {
        return readWordAt(data, hi);
    }

    public static int parseHex(String hex) {
        // Parsing as a long and then narrowing lets 8-digit values above 0x7FFFFFFF wrap to
        // negative, e.g. "FFFFFFFF" gives -1. Null, empty or non-hex text throws
        // NumberFormatException.
        return (int) Long.parseLong(hex, 16);
    }

    /**
     * Decodes every 4 hex characters into one 16-bit word, words[0] from the first four; a shorter
     * last group gives its own value. Stops when words is full; a non-hex character counts as 0.
     */
    public static void parseHexWords(int[] words, char[] chars) {
        // The i / 4 bound stops once every word slot is used, so surplus characters are ignored
        // instead of overrunning words.
        for (int i = 0; i < chars.length && i / 4 < words.length; i++) {
            if (i % 4 == 0) {
                // Each group starts from 0 because words keeps earlier contents; without the
                // reset, old bits would stay above bit 15 after four shifts.
                words[i / 4] = 0;
            }
            int digit = Character.digit(chars[i], 16);
            // Each character shifts the word one hex digit left, e.g. "1A2" leaves 0x1A2 in
            // words[0]. A character that Character.digit rejects adds 0 and does not stop the
            // loop.
            words[i / 4] = (words[i / 4] << 4) | (digit < 0 ? 0 : digit);
        }
    }

    /**
     * Two hex characters per byte, e.g. "0AFF" gives {0x0A, 0xFF}. Null gives an empty array.
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        // An odd length drops the last character, e.g. "ABC" gives {0xAB}; a pair that is not hex
        // throws NumberFormatException from Integer.parseInt.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static byte[] hexToBytes(String hex) {
        return hexStringToBytes(hex);
    }

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            // This output is upper case, and the parser accepts it, so bytesToHexString and
            // hexStringToBytes round-trip an array, e.g. {0x0A, 0xFF} to "0AFF" and back.
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
