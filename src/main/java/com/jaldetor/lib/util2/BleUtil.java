/*
 * Parses a raw BLE advertising payload into its service UUIDs and its complete local name. The
 * payload is walked as a chain of records. Each record starts with a length byte, which counts the
 * type byte plus the data. A zero length, a truncated record or fewer than three remaining bytes
 * stops the walk. Null input returns an empty list and a null name.
 */
package com.jaldetor.lib.util2;

import com.jaldetor.lib.remote.type.BleAdvertisedData;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleUtil {
    private static final String TAG = "BleUtil";

    private static final boolean DEBUG = false;

    /**
     * Extract advertised data for GAP
     *
     * @param advData advData
     * @return the advertised data
     */
    public static BleAdvertisedData parseAdvData(byte[] advData) {
        List<UUID> uuidList = new ArrayList<UUID>();
        String name = null;

        if (advData == null) {
            return new BleAdvertisedData(uuidList, name);
        }

        ByteBuffer buffer = ByteBuffer.wrap(advData).order(ByteOrder.LITTLE_ENDIAN);
        // A record needs at least a length byte, a type byte and one data byte.
        while (buffer.remaining() > 2) {
            int length;
            byte type;

            length = buffer.get() & 0xff;
            if (length == 0) {
                break;
            }

            type = buffer.get();
            // A record whose declared data runs past the buffer stops the parse; UUIDs and name
            // found so far are still returned.
            if (length - 1 > buffer.remaining()) {
                break;
            }

            // `end` is where the next record starts. The buffer is moved there after every case,
            // so a case need not consume its data exactly.
            int end = buffer.position() + length - 1;
            switch (type) {
                case 0x02:
                case 0x03: {
                    // Partial list of 16-bit UUIDs
                    // Complete list of 16-bit UUIDs
                    while (length >= 3) {
                        // Each 16-bit UUID is read little-endian and placed into the Bluetooth
                        // base UUID. For example, a length of 3 with data 0D 18 yields
                        // "0000180d-0000-1000-8000-00805f9b34fb"; `length` then drops to 1 and the
                        // loop stops.
                        uuidList.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        length -= 2;
                    }
                    break;
                }

                case 0x06:
                case 0x07: {
                    // Partial list of 128-bit UUIDs
                    // Complete list of 128-bit UUIDs
                    while (length >= 17) {
                        // A 128-bit UUID is sent least significant byte first, so the first
                        // little-endian long is the low half.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuidList.add(new UUID(msb, lsb));
                        length -= 16;
                    }
                    break;
                }

                case 0x09: {
                    // Complete local name
                    byte[] nchar = new byte[length - 1];
                    buffer.get(nchar);
                    try {
                        name = new String(nchar, "utf-8");
                    }
                    catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                }

                default: {
                    ((Buffer) buffer).position(buffer.position() + length - 1);
                    break;
                }
            }
            ((Buffer) buffer).position(end);
        }

        return new BleAdvertisedData(uuidList, name);
    }
}
