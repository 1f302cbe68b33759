/*
 * Pins down how ImpinjFrames reads and writes fields. StatusReport takes a 6-byte header, exposes
 * bytes 0 and 1, and reads the little-endian words at 2-3 and 4-5. WideFrame's buffer must read
 * back through HexUtil's word and dword readers at offsets 3 and 7.
 */
package com.jaldetor.lib.rfid.vendor.chip.impinj;

import static org.junit.Assert.assertEquals;

import com.jaldetor.lib.util.HexUtil;

import org.junit.Test;

public class ImpinjFramesTest {

    @Test
    public void littleEndianFieldsAreNamedByTheirHighByte() {
        // tag report header: version 1, flags 0x80, type 0x0005 at 2-3, length 7 words at 4-5
        ImpinjFrames.StatusReport header = new ImpinjFrames.StatusReport(new byte[] {1, (byte) 0x80, 5, 0, 7, 0});
        assertEquals(1, header.kind);
        // Byte 1 is kept signed, so 0x80 reads as -128.
        assertEquals(-128, header.flagBits);
        assertEquals(5, header.firstValue);
        assertEquals(7, header.secondValue);

        // the abort reply's type field reads unsigned
        byte[] abortReply = {0x40, 0x03, (byte) 0xBF, (byte) 0xFC, (byte) 0xBF, (byte) 0xFC, (byte) 0xBF, (byte) 0xFC};
        // Bytes 0xBF then 0xFC, read low byte first, give 0xFCBF, kept positive instead of
        // sign-extended.
        assertEquals(0xFCBF, new ImpinjFrames.StatusReport(abortReply).firstValue);
        // With five bytes, one short of the header, firstValue is 0 even though bytes 2-3 hold 5.
        assertEquals(0, new ImpinjFrames.StatusReport(new byte[] {1, 0, 5, 0, 7}).firstValue);

        // 0x89ABCDEF is a negative int in Java, and readDwordAt must return the same bits.
        byte[] wide = new ImpinjFrames().new WideFrame(0x0905, 0x89ABCDEF).getBuffer();
        assertEquals(0x0905, HexUtil.readWordAt(wide, 3));
        assertEquals(0x89ABCDEF, HexUtil.readDwordAt(wide, 7));
    }
}
