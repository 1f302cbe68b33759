/*
 * Forwards each read to HexUtil with the same high-byte index, so both classes agree on byte order
 * and on which bytes a field spans.
 */
package com.jaldetor.lib.util;

/**
 * Little-endian reads of a received packet; the index names the field's high byte (see HexUtil).
 */
public final class BufferUtil {

    /**
     * 32 bits, e.g. readInt(d, 11) reads d[8]..d[11].
     */
    public static int readInt(byte[] data, int hi) {
        return HexUtil.readDwordAt(data, hi);
    }

    /**
     * Unsigned 16 bits, e.g. readValue(d, 15) reads d[14]..d[15].
     */
    public static int readValue(byte[] data, int hi) {
        return HexUtil.readWordAt(data, hi);
    }
}
