/*
 * Groups integer and char constants under one outer class and several nested static classes, with
 * no logic. Each field is a public static final compile-time constant, so Java copies its value
 * into every class that uses it, and changing a value means recompiling those classes too.
 */
package com.jaldetor.lib.rfid.vendor.chip.impinj;

public class ImpinjConstants {
    /**
     * CODE_0 through CODE_47 run without gaps, and each value equals the number in its name, so a
     * changed value would no longer match its name.
     */
    public static final int CODE_0 = 0 ;
    public static final int CODE_1 = 1 ;
    public static final int CODE_2 = 2 ;
    public static final int CODE_3 = 3 ;
    public static final int CODE_4 = 4 ;
    public static final int CODE_5 = 5 ;
    public static final int CODE_6 = 6 ;
    public static final int CODE_7 = 7 ;
    public static final int CODE_8 = 8 ;
    public static final int CODE_9 = 9 ;
    public static final int CODE_10 = 10 ;
    public static final int CODE_11 = 11 ;
    public static final int CODE_12 = 12 ;
    public static final int CODE_13 = 13 ;
    public static final int CODE_14 = 14 ;
    public static final int CODE_15 = 15 ;
    public static final int CODE_16 = 16 ;
    public static final int CODE_17 = 17 ;
    public static final int CODE_18 = 18 ;
    public static final int CODE_19 = 19 ;
    public static final int CODE_20 = 20 ;
    public static final int CODE_21 = 21 ;
    public static final int CODE_22 = 22 ;
    public static final int CODE_23 = 23 ;
    public static final int CODE_24 = 24 ;
    public static final int CODE_25 = 25 ;
    public static final int CODE_26 = 26 ;
    public static final int CODE_27 = 27 ;
    public static final int CODE_28 = 28 ;
    public static final int CODE_29 = 29 ;
    public static final int CODE_30 = 30 ;
    public static final int CODE_31 = 31 ;
    public static final int CODE_32 = 32 ;
    public static final int CODE_33 = 33 ;
    public static final int CODE_34 = 34 ;
    public static final int CODE_35 = 35 ;
    public static final int CODE_36 = 36 ;
    public static final int CODE_37 = 37 ;
    public static final int CODE_38 = 38 ;
    public static final int CODE_39 = 39 ;
    public static final int CODE_40 = 40 ;
    public static final int CODE_41 = 41 ;
    public static final int CODE_42 = 42 ;
    public static final int CODE_43 = 43 ;
    public static final int CODE_44 = 44 ;
    public static final int CODE_45 = 45 ;
    public static final int CODE_46 = 46 ;
    public static final int CODE_47 = 47 ;
    /**
     * These 27 values step by 256 from 260: each is n * 256 + 4 for n from 1 to 27, that is 0x0104
     * up to 0x1B04, so the low byte is always 4 and the high byte counts from 1 to 27.
     */
    public static final int CODE_260 = 260 ;
    public static final int CODE_516 = 516 ;
    public static final int CODE_772 = 772 ;
    public static final int CODE_1028 = 1028 ;
    public static final int CODE_1284 = 1284 ;
    public static final int CODE_1540 = 1540 ;
    public static final int CODE_1796 = 1796 ;
    public static final int CODE_2052 = 2052 ;
    public static final int CODE_2308 = 2308 ;
    public static final int CODE_2564 = 2564 ;
    public static final int CODE_2820 = 2820 ;
    public static final int CODE_3076 = 3076 ;
    public static final int CODE_3332 = 3332 ;
    public static final int CODE_3588 = 3588 ;
    public static final int CODE_3844 = 3844 ;
    public static final int CODE_4100 = 4100 ;
    public static final int CODE_4356 = 4356 ;
    public static final int CODE_4612 = 4612 ;
    public static final int CODE_4868 = 4868 ;
    public static final int CODE_5124 = 5124 ;
    public static final int CODE_5380 = 5380 ;
    public static final int CODE_5636 = 5636 ;
    public static final int CODE_5892 = 5892 ;
    public static final int CODE_6148 = 6148 ;
    public static final int CODE_6404 = 6404 ;
    public static final int CODE_6660 = 6660 ;
    public static final int CODE_6916 = 6916 ;

    /**
     * The nested static classes hold no state; their constants are reached by the full path, such
     * as ImpinjConstants.DigitCodes.ExtendedCodes.CODE_57345.
     */
    public static class DigitCodes {
        public static final int CODE_48 = 48 ;
        public static final int CODE_49 = 49 ;
        public static final int CODE_50 = 50 ;

        public static class ExtendedCodes {
            /**
             * Nine consecutive values, 0xE001 through 0xE009; all exceed the short maximum of
             * 32767, so they fit char or int but not short.
             */
            public static final int CODE_57345 = 57345 ;
            public static final int CODE_57346 = 57346 ;
            public static final int CODE_57347 = 57347 ;
            public static final int CODE_57348 = 57348 ;
            public static final int CODE_57349 = 57349 ;
            public static final int CODE_57350 = 57350 ;
            public static final int CODE_57351 = 57351 ;
            public static final int CODE_57352 = 57352 ;
            public static final int CODE_57353 = 57353 ;
        }

        public static class MiscCodes {
            /**
             * 768 is 0x0300, with high byte 3 and low byte 0.
             */
            public static final int CODE_768 = 768 ;
        }
    }

    public static class ControlCharCodes {
        /**
         * These are char, an unsigned 16-bit type; in arithmetic or in comparisons with int or
         * byte, they widen to the int values 1 to 7.
         */
        public static final char CHAR_01 = 0x01 ;
        public static final char CHAR_02 = 0x02 ;
        public static final char CHAR_03 = 0x03 ;
        public static final char CHAR_04 = 0x04 ;
        public static final char CHAR_05 = 0x05 ;
        public static final char CHAR_06 = 0x06 ;
        public static final char CHAR_07 = 0x07 ;
    }

    public static class HighCharCodes {
        /**
         * 0xC2 through 0xC9 lie above 0x7F, so casting them to byte gives negative values: (byte)
         * CHAR_C2 is 194 - 256 = -62. Comparing them with signed bytes needs a mask with 0xFF or a
         * cast first.
         */
        public static final char CHAR_C2 = 0xC2 ;
        public static final char CHAR_C3 = 0xC3 ;
        public static final char CHAR_C4 = 0xC4 ;
        public static final char CHAR_C5 = 0xC5 ;
        public static final char CHAR_C6 = 0xC6 ;
        public static final char CHAR_C7 = 0xC7 ;
        public static final char CHAR_C8 = 0xC8 ;
        public static final char CHAR_C9 = 0xC9 ;
    }
}
