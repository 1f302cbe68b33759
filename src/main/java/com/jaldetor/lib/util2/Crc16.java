/*
 * Computes a 16-bit checksum one byte at a time, starting from 0xFFFF, with no table and no final
 * XOR. The `update` overloads can be chained over several chunks, and the `compute` overloads
 * start from `initialValue`.
 */
package com.jaldetor.lib.util2;

public class Crc16 {
    private static final String TAG = "Crc16";

    private static final boolean DEBUG = false;

    /**
     * Public and not final, so assigning it changes the start value of every later `compute` call.
     */
    public static short initialValue = (short) 0xffff;

    public static short update(short crc, byte b) {
        // The byte is sign-extended, but masking after the XOR keeps only its low 8 bits.
        short t = (short) (((crc >>> 8) ^ b) & 0x00ff);
        t = (short) (t ^ (t >>> 4));
        return  (short) ((crc << 8) ^ (t << 12) ^ (t << 5) ^ t);
    }

    public static short update(short crc, byte[] data, int offset, int length) {
        short result = crc;
        int _length = length;
        int _offset = offset;

        while (_length-- > 0) {
            result = update(result, data[_offset++]);
        }

        return result;
    }

    public static short compute(byte[] data) {
        return update(initialValue, data, 0, data.length);
    }

    public static short compute(byte[] data, int offset, int length) {
        return update(initialValue, data, offset, length);
    }
}
