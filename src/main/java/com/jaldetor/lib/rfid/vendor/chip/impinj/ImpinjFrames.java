/*
 * Builds fixed 8-byte outgoing frames and decodes a short incoming status report. CommandFrame
 * starts with the 0x40 header and a command byte. WideFrame starts with the 0x01 header, followed
 * by a 16-bit value and a 32-bit value, while ShortFrame carries one 16-bit value with a zero
 * header; every multi-byte value is little-endian and unused bytes are zero. The frame, parameter
 * and response-code classes are non-static inner classes, so building one needs an ImpinjFrames
 * instance, as in frames.new WideFrame(a, b); StatusReport is static and needs none.
 */
package com.jaldetor.lib.rfid.vendor.chip.impinj;

public class ImpinjFrames {

    public static final int CODE_2 =  0x02 ;
    public static final int CODE_12 =  0x0C ;
    private static final int CODE_0 =  0x00 ;
    private static final int WIDE_FRAME_HEADER =  0x01 ;
    private static final int COMMAND_FRAME_HEADER =  0x40 ;

    public class CommandFrame {
        private byte frame[] = new byte[8];

        /**
         * Keeps only the low 8 bits of cmd; bytes 2 to 7 are zero.
         */
        public CommandFrame(int cmd) {
            frame[0] = (byte) COMMAND_FRAME_HEADER;
            frame[1] = (byte) cmd;
            frame[2] = CODE_0;
            frame[3] = CODE_0;
            frame[4] = CODE_0;
            frame[5] = CODE_0;
            frame[6] = CODE_0;
            frame[7] = CODE_0;
        }
    }

    public class WideFrame {
        private byte buffer[] = new byte[8];

        public WideFrame(int v0, int v1) {
            buffer[0] = WIDE_FRAME_HEADER;
            buffer[1] = CODE_0;
            // v0 fills bytes 2-3 low byte first, with its upper 16 bits dropped, and v1 fills
            // bytes 4-7 low byte first. For example, v0 = 0x1234 and v1 = 0x0A0B0C0D give 01 00 34
            // 12 0D 0C 0B 0A.
            buffer[2] = (byte) ((v0 >> 0) & 0xFF);
            buffer[3] = (byte) ((v0 >> 8) & 0xFF);
            buffer[4] = (byte) ((v1 >> 0) & 0xFF);
            buffer[5] = (byte) ((v1 >> 8) & 0xFF);
            buffer[6] = (byte) ((v1 >> 16) & 0xFF);
            buffer[7] = (byte) ((v1 >> 24) & 0xFF);
        }

        public byte[] getBuffer() {
            return buffer;
        }
    }

    public class ShortFrame {
        private byte buffer[] = new byte[8];

        /**
         * Writes v0 low byte first at bytes 2-3; every other byte is zero.
         */
        public ShortFrame(int v0, int v1) {
            buffer[0] = CODE_0;
            buffer[1] = CODE_0;
            buffer[2] = (byte) ((v0 >> 0) & 0xFF);
            buffer[3] = (byte) ((v0 >> 8) & 0xFF);
            buffer[4] = CODE_0;
            buffer[5] = CODE_0;
            buffer[6] = CODE_0;
            buffer[7] = CODE_0;
        }

        public byte[] getBuffer() {
            return buffer;
        }
    }

    public static class StatusReport {
        private final int headerLength = 6;

        private final int startIndex = 0;
        private final int typeIndex = 1;
        private final int lengthIndex = 2;
        private final int dataIndex = 4;

        public int kind;
        public int flagBits;
        public int firstValue;
        public int secondValue;

        /**
         * A null buffer throws NullPointerException. Buffers of at least 6 bytes are read, and
         * shorter ones leave all four fields 0.
         */
        public StatusReport(byte[] buffer) {
            if (buffer.length >= headerLength) {
                // Bytes widen with their sign, so 0xC2 in the buffer becomes kind -62; masking
                // with 0xFF gives the unsigned value.
                kind = buffer[startIndex];
                flagBits = buffer[typeIndex];
                // Passes offsets 3 and 5, one past lengthIndex and dataIndex, to
                // HexUtil.bytesToInt.
                firstValue = com.jaldetor.lib.util.HexUtil.bytesToInt(buffer, lengthIndex + 1);
                secondValue = com.jaldetor.lib.util.HexUtil.bytesToInt(buffer, dataIndex + 1);
            } else {
                kind = CODE_0;
                flagBits = CODE_0;
                firstValue = 0;
                secondValue = 0;
            }
        }
    }

    public class ParamBlock {
        private int slot0;
        private int slot1;
        private int slot2;
        private int slot3;
        private int slot4;
        private int slot5;
    }

    public class ResponseCodes {
        /**
         * The values are not contiguous: 13 and 4103 are absent, and CODE_NEG3 is negative. Code
         * using them must compare exact values rather than assume ranges.
         */
        public static final int CODE_NEG3  = -3 ;
        public static final int CODE_0   =  0 ;
        public static final int CODE_1   =  1 ;
        public static final int CODE_2   =  2 ;
        public static final int CODE_3   =  3 ;
        public static final int CODE_4   =  4 ;
        public static final int CODE_5   =  5 ;
        public static final int CODE_6   =  6 ;
        public static final int CODE_7   =  7 ;
        public static final int CODE_8   =  8 ;
        public static final int CODE_9   =  9 ;
        public static final int CODE_10   = 10 ;
        public static final int CODE_11   = 11 ;
        public static final int CODE_12   = 12 ;
        public static final int CODE_14   = 14 ;
        public static final int CODE_4080   = 4080 ;
        public static final int CODE_4081   = 4081 ;
        public static final int CODE_4100   = 4100 ;
        public static final int CODE_4101   = 4101 ;
        public static final int CODE_4102   = 4102 ;
        public static final int CODE_4104   = 4104 ;
        public static final int CODE_4105   = 4105 ;
        public static final int CODE_4106   = 4106 ;
        public static final int CODE_4107   = 4107 ;
        public static final int CODE_4108   = 4108 ;
        public static final int CODE_8192   = 8192 ;
        public static final int CODE_12288   = 12288 ;
        public static final int CODE_12289   = 12289 ;
        public static final int CODE_12290   = 12290 ;
        public static final int CODE_12291   = 12291 ;
        public static final int CODE_12292   = 12292 ;
        public static final int CODE_12293   = 12293 ;
        public static final int CODE_12294   = 12294 ;
        public static final int CODE_12295   = 12295 ;
        public static final int CODE_12296   = 12296 ;
        public static final int CODE_12297   = 12297 ;
        public static final int CODE_12298   = 12298 ;
        public static final int CODE_12299   = 12299 ;
        public static final int CODE_12300   = 12300 ;
        public static final int CODE_12302   = 12302 ;
        public static final int CODE_16384   = 16384 ;
        public static final int CODE_64703   = 64703 ;
    }
}
