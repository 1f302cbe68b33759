/*
 * Models one EPC match filter: an enabled flag, a MATCH or NOT_MATCH type, a bit length, a bit
 * offset and pattern bytes. The constructors that take a type and length also pack those settings
 * into one configuration int. They size the pattern to the bit length, rounded up to whole bytes
 * and then to a multiple of four. toBytes writes a 6-byte little-endian header followed by the
 * pattern. parseFrom reads that layout back into a new instance, choosing a constructor by whether
 * any pattern bytes follow the header.
 */
package com.jaldetor.lib.rfid.vendor.chip.impinj;

import com.jaldetor.lib.util.HexUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;

public class EpcMatch {
    private final static String TAG = EpcMatch.class.getSimpleName();
    private final static boolean DEBUG = false;

    private boolean enabled;

    public enum Type {
        MATCH, NOT_MATCH
    }

    private Type type;
    private int length;
    private int offset;
    private byte[] epcData;

    /**
     * Caps the bit length in the constructors that take pattern data: 496 bits need (496 + 7) / 8
     * = 62 bytes, which pad to a 64-byte pattern buffer.
     */
    private final int maxLength = 496;
    private final int fixedCount = 62;
    private final int bufferSize = 64;

    /**
     * Leaves epcData null, so toBytes emits only the 6-byte header and getEpcDataIntArray throws
     * until a setEpcData call fills the pattern.
     */
    public EpcMatch() {
        enabled = false;
        type = Type.MATCH;
        length = 0;
        offset = 0;
        configuration = 0;
    }

    /**
     * Stores length as given, without the maxLength cap, and allocates no pattern.
     */
    public EpcMatch(boolean enable, Type type, int length, int offset) {
        this.enabled = enable;
        this.type = type;
        this.length = length;
        this.offset = offset;

        // Bit 0 is enable, bit 1 is NOT_MATCH, bits 2-10 hold length and bits 11-19 hold offset,
        // each masked to 9 bits. For enable, NOT_MATCH, length 96 and offset 32: 1 | 2 | (96 << 2
        // = 384) | (32 << 11 = 65536) = 0x10183. A value of 512 masks to 0.
        configuration = enable ? 0x1 : 0;
        configuration |= enable  ? 0x1 : 0;
        configuration |= type == Type.NOT_MATCH ? (1 << 1) : 0;
        configuration |= (length & 0x1FF) << 2;
        configuration |= (offset & 0x1FF) << 11;
    }

    public EpcMatch(boolean enable, Type type, int length, int offset, String hexEpcDataString) {
        this.enabled = enable;
        this.type = type;
        this.length = (length > maxLength) ? maxLength : length;
        this.offset = offset;

        configuration = enable ? 0x1 : 0;
        configuration |= enable  ? 0x1 : 0;
        configuration |= type == Type.NOT_MATCH ? (1 << 1) : 0;
        configuration |= (length & 0x1FF) << 2;
        configuration |= (offset & 0x1FF) << 11;

        // Converts bits to bytes rounding up, then rounds up to a multiple of four: length 96
        // gives 12 bytes and a 12-byte buffer, while length 100 gives 13 bytes and a 16-byte
        // buffer.
        int size = (this.length + 7) / 8;
        epcData = new byte[((size + 3) / 4) * 4];
        byte[] byteEpcData = HexUtil.hexStringToBytes(hexEpcDataString);
        // If the hex decodes to more bytes than the padded buffer holds, arraycopy throws
        // IndexOutOfBoundsException; fewer bytes leave trailing zeros.
        System.arraycopy(byteEpcData, 0, epcData, 0, byteEpcData.length);
    }

    public EpcMatch(boolean enable, Type type, int length, int offset, byte[] byteEpcData) {
        this.enabled = enable;
        this.type = type;
        this.length = (length > maxLength) ? maxLength : length;
        this.offset = offset;

        configuration = enable ? 0x1 : 0;
        configuration |= enable  ? 0x1 : 0;
        configuration |= type == Type.NOT_MATCH ? (1 << 1) : 0;
        configuration |= (length & 0x1FF) << 2;
        configuration |= (offset & 0x1FF) << 11;

        int size = (this.length + 7) / 8;
        epcData = new byte[((size + 3) / 4) * 4];
        // Copies up to epcData.length source bytes; a shorter byteEpcData leaves the trailing
        // bytes zero. A null array throws only when that padded length is
        // above zero.
        for (int i = 0; i < epcData.length && i < byteEpcData.length; i++) {
            epcData[i] = byteEpcData[i];
        }
    }

    public EpcMatch(boolean enable, Type type, int length, int offset, int[] intEpcData) {
        this.enabled = enable;
        this.type = type;
        this.length = (length > maxLength) ? maxLength : length;
        this.offset = offset;

        configuration = enable ? 0x1 : 0;
        configuration |= enable  ? 0x1 : 0;
        configuration |= type == Type.NOT_MATCH ? (1 << 1) : 0;
        configuration |= (length & 0x1FF) << 2;
        configuration |= (offset & 0x1FF) << 11;

        int size = (this.length + 7) / 8;
        int capacity = ((size + 3) / 4) * 4;
        // This buffer uses little-endian order, like setEpcData(int[]). Passing the same ints to
        // each gives the same bytes.
        ByteBuffer bb = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
        // The view holds capacity / 4 ints, so supplying more throws BufferOverflowException and
        // fewer leave trailing zero bytes; length 96 gives capacity 12, room for three ints.
        bb.asIntBuffer().put(intEpcData);
        this.epcData = bb.array();
    }

    /**
     * Set only by the constructors that take type, length and offset; setEnabled and the
     * setEpcData methods leave it unchanged, and the no-argument constructor leaves it 0.
     */
    private int configuration;

    public int getConfiguration() {
        return configuration;
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Returns the stored array itself, so writes by the caller change this filter's pattern and
     * what toBytes emits.
     */
    public byte[] getEpcDataByteArray() {
        return epcData;
    }

    /**
     * Decodes the bytes as little-endian ints, so it round-trips with setEpcData(int[]) and
     * with the int[] constructor. Throws if epcData is null.
     */
    public int[] getEpcDataIntArray() {
        IntBuffer intBuffer = ByteBuffer.wrap(epcData)
                .order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        int[] array = new int[intBuffer.remaining()];
        intBuffer.get(array);

        return array;
    }

    public String getEpcDataString() {
        return HexUtil.bytesToHexString(epcData);
    }

    public int getLength() {
        return length;
    }

    public int getOffset() {
        return offset;
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * Sizes the new buffer from the length fixed at construction, as the String constructor does;
     * a decoded pattern longer than that buffer makes arraycopy throw.
     */
    public void setEpcData(String hexEpcDataString) {
        int size = (length + 7) / 8;
        epcData = new byte[((size + 3) / 4) * 4];
        byte[] byteEpcData = HexUtil.hexStringToBytes(hexEpcDataString);
        System.arraycopy(byteEpcData, 0, epcData, 0, byteEpcData.length);
    }

    /**
     * Truncates a longer array to the padded buffer and zero-pads a shorter one.
     */
    public void setEpcData(byte[] byteEpcData) {
        int size = (length + 7) / 8;
        epcData = new byte[((size + 3) / 4) * 4];
        for (int i = 0; i < epcData.length && i < byteEpcData.length; i++) {
            epcData[i] = byteEpcData[i];
        }
    }

    /**
     * Uses the same sizing as the int[] constructor, so more ints than capacity / 4 throw
     * BufferOverflowException.
     */
    public void setEpcData(int[] intEpcData) {
        int size = (length + 7) / 8;
        int capacity = ((size + 3) / 4) * 4;
        ByteBuffer bb = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
        bb.asIntBuffer().put(intEpcData);
        this.epcData = bb.array();
    }

    public byte[] toBytes() {
        // The layout is the enabled byte, the type ordinal (MATCH 0, NOT_MATCH 1), then length and
        // offset as 16-bit little-endian values, then the pattern if one exists. Length 96 and
        // offset 32 give bytes 2-5 as 0x60 0x00 0x20 0x00.
        byte[] result = new byte[epcData != null ? 6 + epcData.length : 6];
        result[0] = (byte)(enabled ? 1 : 0);
        result[1] = (byte)type.ordinal();
        result[2] = (byte)(length & 0xFF);
        result[3] = (byte)((length >> 8) & 0xFF);
        result[4] = (byte)(offset & 0xFF);
        result[5] = (byte)((offset >> 8) & 0xFF);

        if (epcData != null) {
            System.arraycopy(epcData, 0, result, 6, epcData.length);
        }
        return result;
    }

    public String toInfoString() {
        // Unlike toString, this includes the pattern hex and leaves out the enabled flag.
        return (type == Type.MATCH ? "Match" : "Not Match") + ", " + String.valueOf(length) + ", " + String.valueOf(offset) + ", " + HexUtil.bytesToHexString(epcData);
    }

    @Override
    public String toString() {
        return "enabled=" + enabled + ", type=" + type + ", " + "length=" + length + ", " + "offset=" + offset;
    }

    public static EpcMatch parseFrom(byte[] packet) {
        if (packet != null && packet.length >= 6) {
            boolean enabled = (packet[0] != 0);
            // Any nonzero type byte maps to NOT_MATCH, not only 1.
            Type type = (packet[1] != 0) ? Type.NOT_MATCH : Type.MATCH;
            // Reassembles the little-endian pairs written by toBytes: bytes 0x60 and 0x00 give 96.
            int length = (packet[3] << 8) | (packet[2] & 0xFF);
            int offset = (packet[5] << 8) | (packet[4] & 0xFF);

            byte[] epcData = null;
            if (packet.length > 6) {
                // Every byte after the header becomes the pattern; the byte[] constructor then
                // cuts it to the padded size of the capped length or zero-pads it.
                epcData = Arrays.copyOfRange(packet, 6, packet.length);
            }

            // When there is no pattern, the filter is built without pattern data.
            if (epcData == null) {
                return new EpcMatch(enabled, type, length, offset);
            }
            return new EpcMatch(enabled, type, length, offset, epcData);
        }

        // Null or a packet under 6 bytes yields null rather than a default filter.
        return null;
    }

}
