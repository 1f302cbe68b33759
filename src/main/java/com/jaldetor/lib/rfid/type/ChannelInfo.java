/*
 * Converts radio channel entries to and from a packed 6-byte form: one entry-number byte, one
 * enabled-flag byte and four frequency bytes. parseArraysFrom walks a buffer through parseFrom to
 * build an array. The static toBytes joins each entry's own 6-byte toBytes output, so both
 * directions share one layout.
 */
package com.jaldetor.lib.rfid.type;

import com.jaldetor.lib.util2.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChannelInfo {

    public int mEntryNumber;
    public boolean mEnabled;
    public String mFrequency;

    /**
     * Returns null, not an empty array, for null or empty input. When fewer than 6 bytes remain,
     * parseFrom yields null and the scan moves on by one byte, so trailing bytes are dropped: 13
     * bytes give entries at offsets 0 and 6, then offset 12 fails and the loop ends.
     */
    public static ChannelInfo[] parseArraysFrom(byte[] bytes) {
        if (null == bytes || 0 == bytes.length) {
            return null;
        }

        List<ChannelInfo> list = new ArrayList<ChannelInfo>();

        for (int offset = 0; offset < bytes.length; ) {
            ChannelInfo channelInfo = parseFrom(bytes, offset);
            if (null != channelInfo) {
                list.add(channelInfo);
                offset += 6;
            } else {
                offset++;
            }
        }

        return list.toArray(new ChannelInfo[list.size()]);
    }

    public static ChannelInfo parseFrom(byte[] bytes) {
        return parseFrom(bytes, 0);
    }

    public static ChannelInfo parseFrom(byte[] bytes, int offset) {
        /*
         * [Param Byte]
         *  1Byte:Entry Number, 1Byte:Enabled, 4Byte:Frequency
         */
        if ( (null != bytes) && (bytes.length >= (offset + 1 + 1 + 4)) ) {
            ChannelInfo channelInfo = new ChannelInfo();

            // The signed byte is sign-extended, so 0x80 becomes -128.
            channelInfo.mEntryNumber = bytes[offset];
            channelInfo.mEnabled = bytes[offset + 1] != 0;
            try {
                channelInfo.mFrequency = String.valueOf(ByteUtil.readIntLE(bytes, offset + 2));
            } catch (Exception e) {
                return null;
            }

            return channelInfo;
        } else {
            return null;
        }
    }

    public static byte[] toBytes(ChannelInfo[] channels) {
        if (null == channels) {
            return null;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            for (ChannelInfo channel : channels) {
                bos.write(channel.toBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bos.toByteArray();
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[6];
        bytes[0] = (byte) mEntryNumber;
        bytes[1] = (byte) (mEnabled ? 1 : 0);

        try {
            // Integer.valueOf throws for a null or non-numeric mFrequency, and the catch turns
            // that into a null return. The entry number keeps only its low 8 bits, so 300 is
            // stored as 44.
            ByteUtil.writeInteger(Integer.valueOf(mFrequency), bytes, 2);
        } catch (Exception e) {
            return null;
        }

        return bytes;
    }
}
