/*
 * Builds and reads event packets in the RemoteData header layout. The builders set bit 7 of the
 * first byte, and bit 0 chooses the kind of event. Kind 0 carries a state in byte 1. Kind 1
 * carries an id in byte 1, a result at offset 2 and optional text from byte 6. The getters read
 * straight from the data array and return -1 when it is too short, and toString uses the event
 * type to choose which fields to print.
 */
package com.jaldetor.lib.remote.type;

import com.jaldetor.lib.util2.ByteUtil;
import com.jaldetor.lib.util.LogUtil;

import java.util.Arrays;

public class RemoteEvent extends RemoteData {
    private static final String TAG2 = "RemoteEvent";
    private static final boolean DEBUG_ENABLED = false;
    public static final int VALUE_MINUS_ONE2 = -1;
    public static final int VALUE_ZERO2 = 0;
    public static final int VALUE_ONE2 = 1;

    public RemoteEvent(RemoteData remoteData) {
        // Shares the other object's array rather than copying it; a null remoteData throws
        // NullPointerException.
        this.data = remoteData.data;
    }

    public static byte[] buildEvent(int moduleId, int state) {
        if (!ModuleId.isValid(moduleId)) {
            LogUtil.log(0, false, "RemoteEvent", "Invalid module id(" + moduleId + ")");
            return null;
        } else {
            // Three bytes are allocated but only the first two are set, so the last stays 0.
            byte[] packet = new byte[3];
            // bit 7 marks an event, bits 4-6 carry the module id
            byte headerByte = (byte) (128 | (moduleId << 4 & 112));
            packet[0] = headerByte;
            int stateValue = state;
            // Only the low 8 bits of state are kept; example: 256 is stored as 0.
            byte stateByte = (byte) stateValue;
            packet[1] = stateByte;
            return packet;
        }
    }

    public static byte[] buildEventWithData(int moduleId, int id, int result, String text) {
        if (!ModuleId.isValid(moduleId)) {
            LogUtil.log(0, false, "RemoteEvent", "Invalid module id(" + moduleId + ")");
            return null;
        } else {
            byte[] packet;
            if (text != null && text.length() > 0) {
                // getBytes encodes with the platform default charset, the same charset getText
                // uses to decode.
                byte[] textBytes = text.getBytes();
                packet = new byte[textBytes.length + 6];
                System.arraycopy(textBytes, 0, packet, 6, textBytes.length);
            } else {
                packet = new byte[6];
            }

            int moduleValue = moduleId;
            // bit 0 set selects the event type carrying id, result and data
            byte headerByte = (byte) (((moduleValue << 4) & 112) | 128 | 1);
            packet[0] = headerByte;
            int idValue = id;
            byte idByte = (byte) idValue;
            packet[1] = idByte;

            try {
                // The result goes at offset 2, before the text at offset 6; if writing throws, the
                // stack trace is printed and the packet is still returned.
                ByteUtil.writeInteger(result, packet, 2);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return packet;
        }
    }

    public String getText() {
        return this.data != null && this.data.length > 6 ? new String(Arrays.copyOfRange(this.data, 6, this.data.length)) : null;
    }

    public int getId() {
        // Byte 1 is read signed, so a stored 0xFF comes back as -1, the same value as a packet too
        // short to hold it; getState reads this same byte.
        return this.data != null && this.data.length >= 2 ? this.data[1] : -1;
    }

    public int getResult() {
        if (this.data != null && this.data.length >= 6) {
            try {
                // Any exception from the read yields 1, while data shorter than 6 bytes yields -1.
                return ByteUtil.readIntLE(this.data, 2);
            } catch (Exception e) {
                return 1;
            }
        } else {
            return -1;
        }
    }

    public int getState() {
        return this.data != null && this.data.length >= 2 ? this.data[1] : -1;
    }

    public int getEventType() {
        return this.data != null && this.data.length != 0 ? this.data[0] & 1 : -1;
    }

    @Override
    public String toString() {
        int eventType = this.getEventType();
        StringBuilder builder = new StringBuilder();
        builder.append("[Remote Event] ");
        builder.append("module=");
        builder.append(this.getModuleId());
        builder.append(", type=");
        builder.append(eventType);
        if (eventType == 0) {
            builder.append(", state=");
            builder.append(this.getState());
        } else if (eventType == 1) {
            builder.append(", id=");
            builder.append(this.getId());
            builder.append(", result=");
            builder.append(this.getResult());
            builder.append(", data=");
            builder.append(this.getText());
        } else {
            builder.append(", invalid event type.");
        }

        return builder.toString();
    }
}
