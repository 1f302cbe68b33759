/*
 * Static helpers that build 32-bit values for RFID command words out of small integer fields.
 * lowMask gives a run of low one-bits, bitMask gives a single bit, and extractField masks a value
 * to a width and shifts it to a bit position. Most other methods are one of these three with a
 * fixed width and position, so several placed fields can be ORed into one word.
 */
package com.jaldetor.lib.rfid.bits;

public class BitUtil {
    public static final int selectLength(int i) {
        return extractField(i, 8, 0);
    }

    public static final int selectLengthOption(int i) {
        return extractField(i, 24, 8);
    }

    public static final int inventoryRoundsSingle(int i) {
        return extractField(i, 6, 0);
    }

    public static final int queryToggle() {
        return bitMask(0);
    }

    public static final int bitMask(int i) {
        return 1 << i;
    }

    /**
     * Run of mask one-bits starting at bit value, e.g. (8, 6) gives 0xFF << 6 = 0x3FC0.
     */
    public static final int maskLowBitsAt(int mask, int value) {
        return lowMask(mask) << value;
    }

    /**
     * i is not shifted down: its low i2 bits are kept and moved up to start at bit i3, e.g.
     * (0x1FF, 8, 4) keeps 0xFF and returns 0xFF0. Wrappers such as extractBits4to7 therefore place
     * a value into bits 4 to 7 rather than read those bits out.
     */
    public static final int extractField(int i, int i2, int i3) {
        return (i & lowMask(i2)) << i3;
    }

    public static final void updateFields(int i, int i2, int i3, int i4) {
        int i5 = ~maskLowBitsAt(i3, i4);
        i5 = extractField(i2, i3, i4);
    }

    public static final int selectEnabled() {
        return bitMask(0);
    }

    /**
     * Gives i low one-bits, e.g. 4 gives 0xF. An i of 0 also gives all ones, because Java uses
     * only the low five bits of a shift count, so 32 - 0 acts as no shift.
     */
    public static final int lowMask(int i) {
        return -1 >>> (32 - i);
    }

    public static final void updateFieldAt(int i, int i2) {
        updateFields(i, i2, 8, 6);
    }

    public static final int extractBits4to7(int i) {
        return extractField(i, 4, 4);
    }

    /**
     * Evaluates as i & ~bitMask(i2), so bit i2 is cleared and every other bit of i is kept,
     * e.g. i2 14 gives 0 for i 0.
     */
    public static final int fillHighBits(int i, int i2) {
        return i & (0 ^ -1 ^ bitMask(i2));
    }

    public static final int extractBits8to11(int i) {
        return extractField(i, 4, 8);
    }

    public static final int orBitMask(int i, int i2) {
        return i | bitMask(i2);
    }

    public static final int extractHigh12(int i) {
        return extractField(i, 12, 20);
    }

    public static final int extractLow4(int i) {
        return extractField(i, 4, 0);
    }

    public static final int extractBits12to19(int i) {
        return extractField(i, 8, 12);
    }

    public static final int extractByteField(int i) {
        return extractField(i, 8, 0);
    }

    public static final int extractBits8to31(int i) {
        return extractField(i, 24, 8);
    }

    /**
     * Places a 31-bit field at bit 1: bit 31 of i is dropped and bit 0 of the result is zero, e.g.
     * 5 gives 10.
     */
    public static final int queryParams(int i) {
        return extractField(i, 31, 1);
    }

    public static final int setHigh14Bits(int i) {
        return fillHighBits(i, 14);
    }

    public static final int extractBits6to13(int i) {
        return extractField(i, 8, 6);
    }

    public static final int extractBits15to31(int i) {
        return extractField(i, 17, 15);
    }

    public static final int fillHighBits14(int i) {
        return fillHighBits(i, 14);
    }

    /**
     * Sets bit 14 (0x4000), the same bit that fillHighBits14 and setHigh14Bits clear.
     */
    public static final int inventoryRoundsContinuous(int i) {
        return orBitMask(i, 14);
    }

    /**
     * The five invCfg placements occupy bits 0-3, 4, 5-6, 7-8 and 9-31 with no overlap, so ORing
     * them yields one word without one field spilling into another.
     */
    public static final int invCfgMemoryBank(int i) {
        return extractField(i, 4, 0);
    }

    public static final int invCfgOption(int i) {
        return extractField(i, 23, 9);
    }

    public static final int invCfgAntennaCount(int i) {
        return extractField(i, 2, 7);
    }

    public static final int invCfgSelect(int i) {
        return extractField(i, 2, 5);
    }

    public static final int invCfgSession(int i) {
        return extractField(i, 1, 4);
    }

    public static final int selectBank(int i) {
        return extractField(i, 2, 0);
    }

    public static final int selectBankOption(int i) {
        return extractField(i, 2, 0);
    }

    public static final int selectAction(int i) {
        return extractField(i, 3, 4);
    }

    public static final int selectReserved(int i) {
        return extractField(i, 24, 8);
    }

    public static final int selectTarget(int i) {
        return extractField(i, 3, 1);
    }

    /**
     * Returns 0x80 for every i.
     */
    public static final int getBitMask7(int i) {
        return bitMask(7);
    }
}
