/*
 * Wraps a byte packet and decodes its first byte as a header, with getFlagBit reading bit 7 and
 * getModuleId reading bits 4 to 6; withHeader builds such a packet by putting one header byte
 * before a payload.
 */
package com.jaldetor.lib.remote.type;

public class RemoteData {
    public static final int VALUE_MINUS_ONE = -1;
    public static final int VALUE_ZERO = 0;
    public static final int VALUE_ONE = 1;
    private final String TAG = "RemoteData";
    private final boolean flag = false;
    protected byte[] data = null;

    public RemoteData() {
    }

    /**
     * Null or empty input gives null; otherwise the array is stored as is, not copied.
     */
    public static RemoteData fromBytes(byte[] bytes) {
        if (bytes != null && bytes.length != 0) {
            RemoteData remoteData = new RemoteData();
            remoteData.data = bytes;
            return remoteData;
        } else {
            return null;
        }
    }

    public static byte[] withHeader(int moduleId, byte[] payload) {
        if (payload != null && payload.length != 0) {
            byte[] packet = new byte[payload.length + 1];
            int moduleValue = moduleId;
            // the module id occupies bits 4-6 of the header byte
            int shiftedModule = (moduleValue << 4) & 112;
            // Only the low three bits of moduleId survive the mask: 2 gives 0x20, while 9 (binary
            // 1001) gives 0x10, the same header as 1.
            byte headerByte = (byte) shiftedModule;
            packet[0] = headerByte;
            System.arraycopy(payload, 0, packet, 1, payload.length);
            return packet;
        } else {
            return null;
        }
    }

    public int getModuleId() {
        if (this.data != null && this.data.length != 0) {
            int moduleId = (this.data[0] >> 4) & 7;
            // The mask leaves 0 to 7, and 3 to 7 return -1, just as an empty packet does.
            return moduleId >= 0 && moduleId <= 2 ? moduleId : -1;
        } else {
            return -1;
        }
    }

    public int getFlagBit() {
        if (this.data != null && this.data.length != 0) {
            int flagBit = (this.data[0] >> 7) & 1;
            return flagBit >= 0 && flagBit <= 1 ? flagBit : -1;
        } else {
            return -1;
        }
    }
}
