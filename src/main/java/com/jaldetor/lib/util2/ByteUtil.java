/*
 * Converts ints and shorts to and from byte arrays in a chosen byte order, and formats bytes as
 * hex or character text for logs. The readers and writers check that enough bytes follow the
 * offset and throw `IndexOutOfBoundsException` up front. Errors inside the conversion are logged
 * and rethrown. Every formatting overload returns "[NULL]" for a null array, and the short forms
 * delegate to the offset and length form.
 */
package com.jaldetor.lib.util2;

import com.jaldetor.lib.util.LogUtil;

import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Objects;

public class ByteUtil {
    private static final String TAG = "ByteUtil";

    private static final boolean DEBUG = false;

    public static int toInteger2(byte[] bytes, int offset, ByteOrder order) {
        Objects.requireNonNull(bytes);
        // Four bytes are needed from `offset`; for example, an 8-byte array accepts offsets up to
        // 4.
        if (bytes.length < offset + 4) {
            throw new IndexOutOfBoundsException();
        }

        int result = 0;

        try {
            if (order.equals(ByteOrder.BIG_ENDIAN)) {
                // Bytes are sign-extended when promoted to int, so each shifted value is masked to
                // its own 8 bits. For example, 12 34 56 78 reads as 0x12345678 big-endian and as
                // 0x78563412 little-endian.
                result |= bytes[offset + 0] << 24 & 0xff000000;
                result |= bytes[offset + 1] << 16 & 0x00ff0000;
                result |= bytes[offset + 2] << 8 & 0x0000ff00;
                result |= bytes[offset + 3] << 0 & 0x000000ff;
            }
            else if (order.equals(ByteOrder.LITTLE_ENDIAN)) {
                result |= bytes[offset + 0] << 0 & 0x000000ff;
                result |= bytes[offset + 1] << 8 & 0x0000ff00;
                result |= bytes[offset + 2] << 16 & 0x00ff0000;
                result |= bytes[offset + 3] << 24 & 0xff000000;
            }
        }
        catch (Exception e) {
            LogUtil.log(0, DEBUG, TAG, "toInteger([" + toSpacedHex(bytes, offset, 4) + "], " + offset + ", " + order);
            throw e;
        }

        return result;
    }

    public static String toAsciiString(byte[] buf) {
        if (buf == null) {
            return "[NULL]";
        }

        return toAsciiString(buf, 0, buf.length);
    }

    public static String toAsciiString(byte[] buf, int length) {
        if (buf == null) {
            return "[NULL]";
        }

        return toAsciiString(buf, 0, length);
    }

    public static String toAsciiString(byte[] buf, int offset, int length) {
        if (buf == null) {
            return "[NULL]";
        }

        StringBuilder sb = new StringBuilder();

        for (int i = offset; i < offset + length; i++) {
            // Each byte is treated as an unsigned value from 0 to 255 and printed as that
            // character, so 0x41 gives "A". Control bytes are not escaped.
            sb.append(String.format(Locale.US, "%c", buf[i] & 0xff));
        }

        return sb.toString();
    }

    public static void writeInteger(int value, byte[] bytes, int offset) {
        // Writes default to little-endian.
        writeInteger(value, bytes, offset, ByteOrder.LITTLE_ENDIAN);
    }

    public static void writeInteger(int value, byte[] bytes, int offset, ByteOrder order) {
        Objects.requireNonNull(bytes);
        if (bytes.length < offset + 4) {
            throw new IndexOutOfBoundsException();
        }

        try {
            if (order.equals(ByteOrder.BIG_ENDIAN)) {
                // The cast to byte keeps only the low 8 bits, so the sign bit brought in by >>
                // does not matter. For example, 0x12345678 is written as 12 34 56 78 big-endian
                // and as 78 56 34 12 little-endian.
                bytes[offset + 0] = (byte) ((value & 0xff000000) >> 24);
                bytes[offset + 1] = (byte) ((value & 0x00ff0000) >> 16);
                bytes[offset + 2] = (byte) ((value & 0x0000ff00) >> 8);
                bytes[offset + 3] = (byte) ((value & 0x000000ff) >> 0);
            }
            else if (order.equals(ByteOrder.LITTLE_ENDIAN)) {
                bytes[offset + 0] = (byte) ((value & 0x000000ff) >> 0);
                bytes[offset + 1] = (byte) ((value & 0x0000ff00) >> 8);
                bytes[offset + 2] = (byte) ((value & 0x00ff0000) >> 16);
                bytes[offset + 3] = (byte) ((value & 0xff000000) >> 24);
            }
        }
        catch (Exception e) {
            LogUtil.log(0, DEBUG, TAG, "fromInteger(" + value + ", " + offset + ")");
            throw e;
        }
    }

    public static void writeShort(short value, byte[] bytes, int offset) {
        writeShort(value, bytes, offset, ByteOrder.LITTLE_ENDIAN);
    }

    public static void writeShort(short value, byte[] bytes, int offset, ByteOrder order) {
        Objects.requireNonNull(bytes);
        // A short needs two bytes from `offset`.
        if (bytes.length < offset + 2) {
            throw new IndexOutOfBoundsException();
        }

        try {
            if (order.equals(ByteOrder.BIG_ENDIAN)) {
                bytes[offset + 0] = (byte) ((value & 0xff00) >> 8);
                bytes[offset + 1] = (byte) ((value & 0x00ff) >> 0);
            }
            else if (order.equals(ByteOrder.LITTLE_ENDIAN)) {
                bytes[offset + 0] = (byte) ((value & 0x00ff) >> 0);
                bytes[offset + 1] = (byte) ((value & 0xff00) >> 8);
            }
        }
        catch (Exception e) {
            LogUtil.log(0, DEBUG, TAG, "fromShort(" + value + ", " + offset + ")");
            throw e;
        }
    }

    public static String toHexString(byte[] buf) {
        if (buf == null) {
            return "[NULL]";
        }

        return toHexString(buf, 0, buf.length);
    }

    public static String toHexString(byte[] buf, int length) {
        if (buf == null) {
            return "[NULL]";
        }

        return toHexString(buf, 0, length);
    }

    public static short toShort2(byte[] bytes, int offset, ByteOrder order) {
        Objects.requireNonNull(bytes);
        if (bytes.length < offset + 2) {
            throw new IndexOutOfBoundsException();
        }

        short result = 0;

        try {
            if (order.equals(ByteOrder.BIG_ENDIAN)) {
                // For example, bytes FF 01 read as 0x01FF (511) little-endian, and as 0xFF01
                // big-endian, which as a short is -255.
                result |= (short)(bytes[offset + 0] << 8 & 0x0000ff00);
                result |= (short)(bytes[offset + 1] << 0 & 0x000000ff);
            }
            else if (order.equals(ByteOrder.LITTLE_ENDIAN)) {
                result |= (short)(bytes[offset + 0] << 0 & 0x000000ff);
                result |= (short)(bytes[offset + 1] << 8 & 0x0000ff00);
            }
        }
        catch (Exception e) {
            LogUtil.log(0, DEBUG, TAG, "toShort([" + toSpacedHex(bytes, offset, 2) + "], " + offset + ", " + order);
            throw e;
        }

        return result;
    }

    public static String toHexString(byte[] buf, int offset, int length) {
        if (buf == null) {
            return "[NULL]";
        }

        StringBuilder sb = new StringBuilder();

        for (int i = offset; i < offset + length; i++) {
            // Byte values are printed as two unsigned uppercase hex digits, so -1 gives "FF".
            sb.append(String.format(Locale.US, "%02X", buf[i]));
        }

        return sb.toString();
    }

    public static String toSpacedHex(byte[] buf) {
        if (buf == null) {
            return "[NULL]";
        }

        return toSpacedHex(buf, 0, buf.length);
    }

    public static String toSpacedHex(byte[] buf, int length) {
        if (buf == null) {
            return "[NULL]";
        }

        return toSpacedHex(buf, 0, length);
    }

    public static String toSpacedHex(byte[] buf, int offset, int length) {
        if (buf == null) {
            return "[NULL]";
        }

        StringBuilder sb = new StringBuilder();

        for (int i = offset; i < offset + length; i++) {
            // A space goes before every byte except the first; for example, {0x01, 0xAB} gives "01
            // AB".
            sb.append(String.format(Locale.US, (i == offset) ? "%02X" : " %02X", buf[i]));
        }

        return sb.toString();
    }

    public static int readIntLE(byte[] bytes, int offset) {
        return toInteger2(bytes, offset, ByteOrder.LITTLE_ENDIAN);
    }

    public static short readShortLE(byte[] bytes, int offset) {
        return toShort2(bytes, offset, ByteOrder.LITTLE_ENDIAN);
    }
}
