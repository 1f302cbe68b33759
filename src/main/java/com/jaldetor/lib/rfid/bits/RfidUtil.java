/*
 * Checks and encodes values for tag commands: a 16-bit CRC over a byte buffer, a range check for a
 * memory bank number, a check for an 8-character hexadecimal password, and packing of a password
 * string into an int.
 */
package com.jaldetor.lib.rfid.bits;

import android.util.Log;

import com.jaldetor.lib.util.HexUtil;
import com.jaldetor.lib.util.LogUtil;

public class RfidUtil {

    private static final String TAG = "RfidUtil";

    private static final boolean DEBUG = false;

    /**
     * Feeds the first length bytes through crc16Update from preset 0xFFFF and returns the ones'
     * complement of the 16-bit register. A length of 0 gives 0, and a length beyond buffer.length
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int calculateCrc16(byte[] buffer, int length) {
        long ulPreset = 0xffff;
        long ucChar;

        for (int i = 0; i < length; i++) {
            ucChar = buffer[i] & 0xff;

            ulPreset = crc16Update(ulPreset, ucChar);
        }

        return (0xffff - (int) (ulPreset & 0xffff)) & 0xffff;
    }

    public static boolean isValidBank(int bank) {
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "checkBank()");

        if (bank <= 3 && bank >= 0) {
            return true;
        }

        LogUtil.log(0, DEBUG, TAG, "Invalid memory bank type: " + bank);

        return false;
    }

    public static boolean isValidPassword(String password) {
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "checkPassword()");

        if (password != null && password.length() == 8) {
            try {
                Long.parseLong(password, 16);

                return true;
            } catch (Exception e) {
                LogUtil.log(0, DEBUG, TAG, "Invalid HEX string!");
            }
        } else {
            LogUtil.log(0, DEBUG, TAG, "Invalid length: " + ((password != null) ? password.length() : "null"));
        }

        return false;
    }

    /**
     * @param password Hexadecimal password string.
     */
    public static int makePassword2(String password) {
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "makePassword()");

        int password1 = 0;

        if (password != null && password.length() <= 8) {
            char[] qWords = password.toCharArray();
            int[] pword = new int[10];

            HexUtil.parseHexWords(pword, qWords);

            // Null, longer than 8 characters, or exactly "0" yields 0. Otherwise pword[0] goes
            // into the upper 16 bits, ORed with pword[1].
            if (!"0".equals(password)) {
                password1 = pword[0] << 16 | pword[1];
            }
        }

        return password1;
    }

    public static long crc16Update(long ulPreset, long ucChar) {
        for (int a = 0; a < 8; a++) {
            // Register bit 15 meets data bit 7 - a, so each byte is consumed most significant bit
            // first. The register then shifts left, is cut to 16 bits, and takes polynomial 0x1021
            // when x is set.
            int x = (int) (((ulPreset >> 8) ^ (ucChar << a)) & 0x80);

            ulPreset <<= 1;
            ulPreset &= 0xfffe;

            if (0 < x) {
                ulPreset = ulPreset ^ 0x1021;
            }
        }

        return ulPreset;
    }
}
