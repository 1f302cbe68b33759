/*
 * Defines the connection states of the remote side and translates a raw state number into them.
 * Apart from STATE_NOT_AVAILABLE, each state is one higher than the raw number it comes from.
 */
package com.jaldetor.lib.remote.type;

public class RemoteStatus {
    public static final int STATE_NOT_AVAILABLE = 0;
    public static final int STATE_IDLE = 1;
    public static final int STATE_LOCAL_APP_RUNNING = 2;
    public static final int STATE_LOCAL_HID_RUNNING = 3;
    public static final int STATE_SERIAL_CONNECTED = 4;
    public static final int STATE_USB_CONNECTED = 5;
    public static final int STATE_BLE_CONNECTED = 6;
    public static final int STATE_BT_SPP_CONNECTED = 7;
    public static final int STATE_WIFI_CONNECTED = 8;
    public static final int STATE_WIFI_P2P_CONNECTED = 9;

    /**
     * Raw 0 to 5 map to raw + 1, e.g. from(5) returns 6, STATE_BLE_CONNECTED. Raw 6 and 7 both
     * return STATE_WIFI_CONNECTED and raw 8 returns STATE_WIFI_P2P_CONNECTED. Any other value,
     * including negatives, returns STATE_NOT_AVAILABLE.
     */
    public static int from(int state) {
        switch (state) {
            case 0:
                return STATE_IDLE;
            case 1:
                return STATE_LOCAL_APP_RUNNING;
            case 2:
                return STATE_LOCAL_HID_RUNNING;
            case 3:
                return STATE_SERIAL_CONNECTED;
            case 4:
                return STATE_USB_CONNECTED;
            case 5:
                return STATE_BLE_CONNECTED;
            case 6:
            case 7:
                return STATE_WIFI_CONNECTED;
            case 8:
                return STATE_WIFI_P2P_CONNECTED;
            default:
                return STATE_NOT_AVAILABLE;
        }
    }
}
