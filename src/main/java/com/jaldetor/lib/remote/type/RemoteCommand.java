/*
 * Defines integer command codes as constants and sorts any code into one of three disjoint ranges:
 * base (0 to 3), module (10 to 19) and data (20 to 125). The checks compare against literal
 * bounds, not the constants, so changing a constant's value does not move any range. A new code
 * outside those bounds fails every check until the bounds are changed too. Codes 4 to 9, negative
 * codes and codes above 125 belong to no range.
 */
package com.jaldetor.lib.remote.type;

public class RemoteCommand {
    /**
     * The constants are declared in interleaved order; only their values matter, and each VALUE_n
     * holds n, so VALUE_24 passes isDataType.
     */
    public static final int VALUE_24 = 24;
    public static final int VALUE_76 = 76;
    public static final int VALUE_25 = 25;
    public static final int VALUE_77 = 77;
    public static final int VALUE_26 = 26;
    public static final int VALUE_78 = 78;
    public static final int VALUE_27 = 27;
    public static final int VALUE_79 = 79;
    public static final int VALUE_28 = 28;
    public static final int VALUE_80 = 80;
    public static final int VALUE_29 = 29;
    public static final int VALUE_81 = 81;
    public static final int VALUE_30 = 30;
    public static final int VALUE_82 = 82;
    public static final int VALUE_31 = 31;
    public static final int VALUE_83 = 83;
    public static final int VALUE_32 = 32;
    public static final int VALUE_84 = 84;
    public static final int VALUE_33 = 33;
    public static final int VALUE_85 = 85;
    public static final int VALUE_34 = 34;
    public static final int VALUE_86 = 86;
    public static final int VALUE_35 = 35;
    public static final int VALUE_87 = 87;
    public static final int VALUE_36 = 36;
    public static final int VALUE_88 = 88;
    public static final int VALUE_37 = 37;
    public static final int VALUE_89 = 89;
    public static final int VALUE_38 = 38;
    public static final int VALUE_90 = 90;
    public static final int VALUE_39 = 39;
    public static final int VALUE_91 = 91;
    public static final int VALUE_40 = 40;
    public static final int VALUE_92 = 92;
    public static final int VALUE_41 = 41;
    public static final int VALUE_93 = 93;
    public static final int VALUE_42 = 42;
    public static final int VALUE_94 = 94;
    public static final int VALUE_43 = 43;
    public static final int VALUE_95 = 95;
    public static final int VALUE_44 = 44;
    public static final int VALUE_96 = 96;
    public static final int VALUE_45 = 45;
    public static final int VALUE_97 = 97;
    public static final int VALUE_46 = 46;
    public static final int VALUE_98 = 98;
    public static final int VALUE_47 = 47;
    public static final int VALUE_99 = 99;
    public static final int VALUE_48 = 48;
    public static final int VALUE_100 = 100;
    public static final int VALUE_49 = 49;
    public static final int VALUE_101 = 101;
    public static final int VALUE_50 = 50;
    public static final int VALUE_102 = 102;
    public static final int VALUE_51 = 51;
    public static final int VALUE_103 = 103;
    /**
     * -1 lies below every range, so every check returns false for it.
     */
    public static final int VALUE_MINUS_1 = -1;
    public static final int VALUE_52 = 52;
    public static final int VALUE_104 = 104;
    public static final int VALUE_0 = 0;
    public static final int VALUE_53 = 53;
    public static final int VALUE_105 = 105;
    /**
     * Same value as VALUE_0; the checks see only the number, so the two cannot be told apart once
     * passed as an int.
     */
    public static final int VALUE_0_ALT = 0;
    public static final int VALUE_54 = 54;
    public static final int VALUE_106 = 106;
    public static final int VALUE_1 = 1;
    public static final int VALUE_55 = 55;
    public static final int VALUE_107 = 107;
    public static final int VALUE_2 = 2;
    public static final int VALUE_56 = 56;
    public static final int VALUE_108 = 108;
    public static final int VALUE_3 = 3;
    public static final int VALUE_57 = 57;
    public static final int VALUE_109 = 109;
    /**
     * Duplicates VALUE_3, the top of the base range.
     */
    public static final int VALUE_3_ALT = 3;
    public static final int VALUE_58 = 58;
    public static final int VALUE_110 = 110;
    /**
     * 10 is the first module code; VALUE_10_ALT below carries the same value.
     */
    public static final int VALUE_10 = 10;
    public static final int VALUE_59 = 59;
    public static final int VALUE_111 = 111;
    public static final int VALUE_10_ALT = 10;
    public static final int VALUE_60 = 60;
    public static final int VALUE_112 = 112;
    public static final int VALUE_11 = 11;
    public static final int VALUE_61 = 61;
    public static final int VALUE_113 = 113;
    public static final int VALUE_12 = 12;
    public static final int VALUE_62 = 62;
    public static final int VALUE_114 = 114;
    public static final int VALUE_13 = 13;
    public static final int VALUE_63 = 63;
    public static final int VALUE_115 = 115;
    public static final int VALUE_14 = 14;
    public static final int VALUE_64 = 64;
    public static final int VALUE_116 = 116;
    public static final int VALUE_15 = 15;
    public static final int VALUE_65 = 65;
    public static final int VALUE_117 = 117;
    public static final int VALUE_16 = 16;
    public static final int VALUE_66 = 66;
    public static final int VALUE_118 = 118;
    public static final int VALUE_17 = 17;
    public static final int VALUE_67 = 67;
    public static final int VALUE_119 = 119;
    public static final int VALUE_18 = 18;
    public static final int VALUE_68 = 68;
    public static final int VALUE_120 = 120;
    public static final int VALUE_19 = 19;
    public static final int VALUE_69 = 69;
    public static final int VALUE_121 = 121;
    /**
     * Same value as VALUE_19, the last module code; 20 already counts as data.
     */
    public static final int VALUE_19_ALT = 19;
    public static final int VALUE_70 = 70;
    public static final int VALUE_122 = 122;
    public static final int VALUE_20 = 20;
    public static final int VALUE_71 = 71;
    public static final int VALUE_123 = 123;
    public static final int VALUE_20_ALT = 20;
    public static final int VALUE_72 = 72;
    public static final int VALUE_124 = 124;
    public static final int VALUE_21 = 21;
    public static final int VALUE_73 = 73;
    public static final int VALUE_125 = 125;
    public static final int VALUE_22 = 22;
    public static final int VALUE_74 = 74;
    /**
     * Private, so callers cannot refer to it, yet its value 125 is the top of the data range that
     * isDataType accepts.
     */
    private static final int VALUE_125_ALT = 125;
    public static final int VALUE_23 = 23;
    public static final int VALUE_75 = 75;
    private final String TAG = "RemoteCmd";
    private final boolean DEBUG_ENABLED = false;

    public RemoteCommand() {
    }

    /**
     * Inclusive on both ends: 10 and 19 pass, while 9 and 20 fail.
     */
    public static boolean isModuleType(int command) {
        return command >= 10 && command <= 19;
    }

    /**
     * Inclusive range 0 to 3; negative codes such as VALUE_MINUS_1 fail.
     */
    public static boolean isBaseType(int command) {
        return command >= 0 && command <= 3;
    }

    /**
     * Inclusive range 20 to 125, the widest of the three; 19 is a module code and 126 fails.
     */
    public static boolean isDataType(int command) {
        return command >= 20 && command <= 125;
    }

    /**
     * True exactly when one of the three checks above is true, but it repeats their bounds inline,
     * so a change to any range must be made here as well. Example: 5 fails all three ranges and
     * returns false, while 12 matches the module range and returns true.
     */
    public static boolean isAnyValidType(int command) {
        return command >= 0 && command <= 3 || command >= 10 && command <= 19 || command >= 20 && command <= 125;
    }
}
