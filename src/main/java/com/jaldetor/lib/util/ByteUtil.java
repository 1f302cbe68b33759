/*
 * Byte helpers for serial buffers. wipe zeroes a prefix of a buffer, and toHexString, toHexDump
 * and formatBytes render bytes as upper-case hex, the last two with single spaces between bytes.
 * Formatting uses Locale.US so the digits do not change with the device locale.
 */
package com.jaldetor.lib.util;

import java.util.Arrays;
import java.util.Locale;

public final class ByteUtil {

    /**
     * Stand-in: the one-way encoding that ConfigUtil's admin unlock code was made with is not part
     * of this tree, so this returns null and no entered code matches.
     */
    public static String encode(String value) {
        return null;
    }

    /**
     * Received serial bytes are used as they arrive: the first length bytes pass on unchanged.
     */
    public static void process(byte[] data, int length) {
    }

    /**
     * Zeroes the first length bytes once a frame has been written, so register values such as
     * passwords do not stay in the buffer.
     */
    public static void wipe(byte[] data, int length) {
        // length must lie between 0 and data.length or Arrays.fill throws; 0 leaves the buffer
        // unchanged.
        Arrays.fill(data, 0, length, (byte) 0);
    }

    public static String toHexString(byte[] data) {
        return HexUtil.bytesToHexString(data);
    }

    /**
     * The first length bytes as spaced hex, e.g. "40 03 BF FC".
     */
    public static String toHexDump(byte[] data, int length) {
        return formatBytes(data, 0, length);
    }

    /**
     * length bytes from offset as spaced hex; bytes past the end of data are left out.
     */
    public static String formatBytes(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        // The loop stops at offset+length or at the array end, whichever comes first. An overlong
        // length therefore truncates instead of throwing, e.g. {0x40, 0x03} with offset 0 and
        // length 4 gives "40 03", and an offset at or past the end gives "".
        for (int i = offset; i < offset + length && i < data.length; i++) {
            // Only the first byte has no leading space, so the text never starts or ends with a
            // blank. & 0xFF keeps negative bytes to two digits, e.g. (byte) 0xBF prints BF rather
            // than FFFFFFBF.
            sb.append(String.format(Locale.US, (i == offset) ? "%02X" : " %02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
