/*
 * Turns a hex string into a seven-digit numeric code. decodeFromString parses hex pairs into byte
 * values. decode packs the first twelve bytes into three 32-bit words, chains them through three
 * keyed mix rounds, and takes bits of the final value as a two-digit part and a five-digit part.
 */
package com.dornevik.handreader.utils;

public class BibTagDecoder {
    private static final long[] secret_key = {0L, 0L, 0L, 0L, 0L, 0L};

    public String decodeFromString(String hex) {
        // Longer input loses its first four hex digits. decode reads twelve bytes, so fewer than
        // 24 digits left here ends in an index error there.
        if (hex.length() > 24) {
            hex = hex.substring(4);
        }

        int[] bytes = new int[hex.length() / 2];

        for (int i = 0; i < hex.length() / 2; i++) {
            // An odd trailing character is skipped, and a pair that is not hex throws
            // NumberFormatException.
            bytes[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }

        return decode(bytes);
    }

    private String decode(int[] array) {
        // The four bytes form a big-endian word in int arithmetic, so a first byte of 128 or more
        // makes the long negative.
        long est_r_l = (long) ((array[0] << 24) + (array[1] << 16) + (array[2] << 8)) + array[3];
        long est_s_l = (long) ((array[4] << 24) + (array[5] << 16) + (array[6] << 8)) + array[7];
        long est_h_l = (long) ((array[8] << 24) + (array[9] << 16) + (array[10] << 8)) + array[11];

        long round1 = (est_h_l ^ (mix(est_s_l, secret_key[5])));
        long round2 = (round1 ^ mix(est_s_l ^ mix(round1, secret_key[4]), secret_key[3]) ^ mix(est_r_l, secret_key[2]));
        long est_code_seed = (round2 ^ mix(mix(round2, secret_key[1]) ^ est_r_l, secret_key[0]));

        // 2-digit part from bits 16-22
        String code_e = "00" + ((est_code_seed >>> 16) & 0x7F);
        // Bits 16-22 range from 0 to 127, and only the last two digits are kept, so 127 becomes
        // "27".
        String code_s = code_e.substring(code_e.length() - 2);

        // 5-digit part from bit 23 and the low 16 bits
        String code_b = "00000" + (((est_code_seed & 0x800000L) >>> 7) | (est_code_seed & 0xFFFFL));
        String code_b5 = code_b.substring(code_b.length() - 5);

        return code_s + code_b5;
    }

    private static long mix(long a, long key) {
        // The multiply wraps on long overflow.
        long result = a * key + 620521818L;
        return result;
    }
}
