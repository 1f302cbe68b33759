/*
 * Holds four settings as ints and maps them, one byte each, to and from a 4-byte array in the
 * order mode, channels, gain, RSSI threshold.
 */
package com.jaldetor.lib.rfid.type;

public class LbtConfiguration {
    public int mMode = 0;
    public int mChanns = 0;
    public int mGain = 0;
    public int mRssiThreshold = 0;

    public static LbtConfiguration parseFrom(byte[] bytes) {
        // Any length other than exactly 4 returns null. Each byte is sign-extended here and
        // toBytes keeps only the low 8 bits, so only values -128..127 round-trip unchanged.
        if ( (null != bytes) && (4 == bytes.length) ) {
            LbtConfiguration configuration = new LbtConfiguration();

            configuration.mMode = bytes[0];
            configuration.mChanns = bytes[1];
            configuration.mGain = bytes[2];
            configuration.mRssiThreshold = bytes[3];

            return configuration;
        } else {
            return null;
        }
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[] { (byte)mMode, (byte)mChanns, (byte)mGain, (byte)mRssiThreshold };
        return bytes;
    }
}
