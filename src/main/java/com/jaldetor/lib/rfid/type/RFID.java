/*
 * Gathers the integer codes and limits shared across the RFID library: top-level on/off flags,
 * packet and register sizes, and nested holder classes for command identifiers, regions, radio
 * modes, numeric bounds, memory banks, session and selection targets and LBT settings. Every field
 * is a static final int or short except Power.MAX_POWER, which is a mutable static. The codes are
 * plain ints with no type checking, so a value from one holder can be passed where another is
 * expected without any compile error.
 */
package com.jaldetor.lib.rfid.type;

public class RFID {
    public static final int OFF = 0;
    public static final int ON = 1;

    public static final int PACKET_ID_SIZE = 1;
    public static final int PACKET_LENGTH_SIZE = 2;
    public static final int PACKET_PROTOCOL_SIZE = 7;
    public static final int PACKET_COMMON_SIZE = 8;
    public static final int PACKET_HEADER_SIZE = 2;
    public static final int PACKET_CHECKSUM_SIZE = 2;

    public static final short BITS_PER_BYTE = 8;
    public static final short BYTES_PER_REGISTER = 4;
    /**
     * Evaluated at compile time as 4 * 8 = 32. The int product needs no cast to short because it
     * is a constant expression that fits in a short.
     */
    public static final short BITS_PER_REGISTER = BYTES_PER_REGISTER * BITS_PER_BYTE;

    public static final int LOCK_ACTION_LENGTH = 4;
    public static final int LOCK_MASK_LENGTH = 4;
    public static final int PASSWORD_LENGTH = 8;
    /**
     * Has the same value as BITS_PER_BYTE but is typed int rather than short; changing one does
     * not change the other.
     */
    public static final int BIT_PER_BYTE = 8;

    /**
     * Values 1..57 are sequential except that 12 is unused. Further groups sit at 100, 300 and
     * 0xC8..0xD0, and register access uses 1000 and 1001, so a new code needs a value outside all
     * of these.
     */
    public static class Cmd {
        public static final int NONE = 0;
        public static final int INVENTORY = 1;
        public static final int STOP_INVENTORY = 2;
        public static final int READ = 3;
        public static final int WRITE = 4;
        public static final int KILL = 5;
        public static final int LOCK = 6;
        public static final int BLOCK_WRITE = 7;
        public static final int BLOCK_ERASE = 8;
        public static final int BLOCK_PERMALOCK = 9;
        public static final int WRITE_ACCESS_PASSWORD = 10;
        public static final int WRITE_KILL_PASSWORD = 11;
        public static final int CANCEL_OPERATION = 13;
        public static final int ABORT_OPERATION = 14;
        public static final int POWER = 15;
        public static final int TAGMSK_BANK = 16;
        public static final int TAGMSK_PTR = 17;
        public static final int TAGMSK_CFG = 18;
        public static final int TAGMSK_LEN = 19;
        public static final int DWELL_TIME = 20;
        public static final int MAC_VERSION = 21;
        public static final int SINGULATION = 22;
        public static final int MIN_SINGULATION = 23;
        public static final int MAX_SINGULATION = 24;
        public static final int GET_SELECTION = 25;
        public static final int SELECTION = 26;
        public static final int REMOVE_SELECTION = 27;
        public static final int REBOOT = 28;
        public static final int TOGGLE = 29;
        public static final int HOPPING = 30;
        public static final int HOPPINGCHANNEL = 31;
        public static final int TAGMSK_MASK_0_3 = 32;
        public static final int TAGMSK_MASK_4_7 = 33;
        public static final int TAGMSK_MASK_8_11 = 34;
        public static final int TAGMSK_MASK_12_15 = 35;
        public static final int TAGMSK_MASK_16_19 = 36;
        public static final int TAGMSK_MASK_20_23 = 37;
        public static final int TAGMSK_MASK_24_27 = 38;
        public static final int TAGMSK_MASK_28_31 = 39;
        public static final int RFMODE = 40;
        public static final int REGION = 41;
        public static final int BAUD_RATE = 42;
        public static final int REGULATORY = 43;
        public static final int DRM_MODE = 44;
        public static final int ACCESS_PWD = 45;
        public static final int KILL_PWD = 46;
        public static final int INV_RSSI_REPORT = 47;
        public static final int INV_SELECTION_TARGET = 48;
        public static final int INV_SESSION_TARGET = 49;
        public static final int SESSION = 50;
        public static final int ACCESS_TIMEOUT = 51;
        public static final int ACCESS_RETRY_INTERVAL = 52;
        public static final int SELECTION_STATE = 53;
        public static final int INV_PHASE_REPORT = 54;
        public static final int INV_FASTID_REPORT = 55;
        public static final int INV_CHANNEL_REPORT = 56;
        public static final int INV_FILTER_STATE = 57;

        public static final int RFMICRON_CARRIER = 100;

        public static final int LONGJING_LED_TAG_SELECT = 300;

        /**
         * In decimal, 0xC8..0xCD is 200..205 and 0xCE..0xD0 is 206..208, which stays clear of the
         * 100 and 300 codes.
         */
        public static final int FUJITSU_CHG_WORD_LOCK = 0xC8;
        public static final int FUJITSU_CHG_BLOCK_LOCK = 0xC9;
        public static final int FUJITSU_READ_BLOCK_LOCK = 0xCA;
        public static final int FUJITSU_CHG_AREA_GROUP_PWD = 0xCB;
        public static final int FUJITSU_BURST_WRITE = 0xCC;
        public static final int FUJITSU_BURST_ERASE = 0xCD;

        public static final int FUJITSU_AREA_READ_LOCK = 0xCE;
        public static final int FUJITSU_AREA_WRITE_LOCK = 0xCF;
        public static final int FUJITSU_AREA_WRITE_LOCK_WO_PWD = 0xD0;

        public static final int READ_REGISTER = 1000;
        public static final int WRITE_REGISTER = 1001;
    }

    public static class BlockPermaLockAction {
        public static final int READ = 0;
        public static final int LOCK = 1;
    }

    /**
     * Numbering differs from Region: FCC is 0 here but 2 in Region, while ETSI (1), CHINA (3) and
     * UNKNOWN (-1) agree. A Region value read against this class therefore picks a different
     * entry; for example, Region.KOREA (0) reads as FCC.
     */
    public static class RegulatoryRegion {
        public static final int UNKNOWN = -1;
        public static final int FCC = 0;
        public static final int ETSI = 1;
        public static final int JAPAN = 2;
        public static final int CHINA = 3;
    }

    /**
     * Values 0..30 are contiguous, with UNKNOWN at -1 outside that range.
     */
    public static class Region {
        public static final int UNKNOWN = -1;
        public static final int KOREA = 0;
        public static final int ETSI = 1;
        public static final int FCC = 2;
        public static final int CHINA = 3;
        public static final int BANGLADESH = 4;
        public static final int BRAZIL = 5;
        public static final int BRUNEI = 6;
        public static final int AUSTRALIA = 7;
        public static final int JAPAN_1 = 8;
        public static final int JAPAN_2 = 9;
        public static final int HONGKONG = 10;
        public static final int INDIA = 11;
        public static final int INDONESIA = 12;
        public static final int IRAN = 13;
        public static final int ISRAEL = 14;
        public static final int JORDAN = 15;
        public static final int MALAYSIA = 16;
        public static final int MOROCCO = 17;
        public static final int NEW_ZEALAND = 18;
        public static final int PAKISTAN = 19;
        public static final int PERU = 20;
        public static final int PHILIPPINES = 21;
        public static final int SINGAPORE = 22;
        public static final int SOUTH_AFRICA = 23;
        public static final int TAIWAN = 24;
        public static final int THAILAND = 25;
        public static final int URUGUAY = 26;
        public static final int VENEZUELA = 27;
        public static final int VIETNAM = 28;
        public static final int RUSSIA = 29;
        public static final int ALGERIA = 30;
    }

    /**
     * The four codes 0..3 interleave the two DSB_ASK and the two PR_ASK entries, so a code's
     * number does not follow its name suffix.
     */
    public static class Mode {
        public static final int DSB_ASK_1 = 0;
        public static final int PR_ASK_1 = 1;
        public static final int PR_ASK_2 = 2;
        public static final int DSB_ASK_2 = 3;
    }

    public static class Dwell {
        public static final int MIN_DWELL = 100;
        public static final int MAX_DWELL = 400;
    }

    public static class Power {
        public static final int MIN_POWER = 5;
        /**
         * Not final, so it can be reassigned at run time, for instance to MAX_POWER_250MW (24).
         * Every reader of RFID.Power.MAX_POWER in the process then sees the new ceiling. Its
         * initial value equals MAX_POWER_NORMAL.
         */
        public static int MAX_POWER = 30;
        public static final int MAX_POWER_NORMAL = 30;
        public static final int MAX_POWER_250MW = 24;
    }

    public static class Bank {
        public static final int RESERVED = 0;
        public static final int EPC = 1;
        public static final int TID = 2;
        public static final int USER = 3;
    }

    public static class Singulation {
        public static final int MIN_SINGULATION = 0;
        public static final int MAX_SINGULATION = 15;
    }

    public static class Session {
        public static final int SESSION_S0 = 0;
        public static final int SESSION_S1 = 1;
        public static final int SESSION_S2 = 2;
        public static final int SESSION_S3 = 3;
    }

    public static class InvSelectionTarget {
        public static final int ALL = 0;
        public static final int UNSELECTED = 1;
        public static final int SELECTED = 2;
    }

    public static class InvSessionTarget {
        public static final int TARGET_A = 0;
        public static final int TARGET_B = 1;
    }

    public static class Lbt {
        /**
         * Declared without static, yet its fields are compile-time constants, so code reads
         * RFID.Lbt.Mode.LBT_OFF directly and never needs an Lbt instance.
         */
        public class Mode {
            public static final int LBT_OFF = 0;
            public static final int LBT_ON_SCAN_MODE_OFF = 1;
            public static final int LBT_ON_SCAN_MODE_ON = 2;
        }

        /**
         * With CHANS_MAX at 2, the allowed values are 0, 1 and 2.
         */
        public static class Chans {
            public static final int CHANS_MIN = 0;
            public static final int CHANS_MAX = 2;
        }

        public static class Gain {
            public static final int GAIN_LOW = 0;
            public static final int GAIN_HIGH = 1;
        }
    }

    /**
     * Indices 0 through 49 give 50 channels.
     */
    public static class HoppingChannel {
        public static final int MINCHANNEL = 0;
        public static final int MAXCHANNEL = 49;
    }

    public static class LedTriggerPeriod {
        public static final int MIN_PERIOD = 1;
        public static final int MAX_PERIOD = 50;
    }

    /**
     * Each deprecated holder repeats the top-level OFF (0) and ON (1), so RFID.OFF and RFID.ON
     * carry the same values.
     */
    @Deprecated
    public static class Toggle {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    @Deprecated
    public static class Rssi {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    @Deprecated
    public static class Hopping {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    @Deprecated
    public static class SimpleMode {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    @Deprecated
    public static class Selection {
        public static final int OFF = 0;
        public static final int ON = 1;
    }
}
