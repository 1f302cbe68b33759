/*
 * Defines integer message codes, one per scan, device-list, connection or module event. Transport
 * codes come in blocks of ten: serial 0, USB 10, BLE 20, BT SPP 30, Wi-Fi 40 and Wi-Fi P2P 50.
 * Within each block the offset has the same meaning: 0 scan started, 1 scan stopped, 2 add device,
 * 3 delete device, 4 device info received. Codes from 100 upward cover the remote link and the
 * barcode and RFID modules.
 */
package com.jaldetor.lib.remote.type;

public class Msg {
    /**
     * A code can be split into block and offset, e.g. 23 / 10 = 2 (BLE) and 23 % 10 = 3 (delete
     * device).
     */
    public static final int SERIAL_SCAN_STARTED = 0;
    public static final int SERIAL_SCAN_STOPPED = 1;
    public static final int SERIAL_ADD_DEVICE = 2;
    public static final int SERIAL_DELETE_DEVICE = 3;
    public static final int SERIAL_DEVICE_INFO_RECEIVED = 4;
    public static final int USB_SCAN_STARTED = 10;
    public static final int USB_SCAN_STOPPED = 11;
    public static final int USB_ADD_DEVICE = 12;
    public static final int USB_DELETE_DEVICE = 13;
    public static final int USB_DEVICE_INFO_RECEIVED = 14;
    public static final int BLE_SCAN_STARTED = 20;
    public static final int BLE_SCAN_STOPPED = 21;
    public static final int BLE_ADD_DEVICE = 22;
    public static final int BLE_DELETE_DEVICE = 23;
    public static final int BLE_DEVICE_INFO_RECEIVED = 24;
    public static final int BT_SPP_SCAN_STARTED = 30;
    public static final int BT_SPP_SCAN_STOPPED = 31;
    public static final int BT_SPP_ADD_DEVICE = 32;
    public static final int BT_SPP_DELETE_DEVICE = 33;
    public static final int BT_SPP_DEVICE_INFO_RECEIVED = 34;
    public static final int WIFI_SCAN_STARTED = 40;
    public static final int WIFI_SCAN_STOPPED = 41;
    public static final int WIFI_ADD_DEVICE = 42;
    public static final int WIFI_DELETE_DEVICE = 43;
    public static final int WIFI_DEVICE_INFO_RECEIVED = 44;
    public static final int WIFI_P2P_SCAN_STARTED = 50;
    public static final int WIFI_P2P_SCAN_STOPPED = 51;
    public static final int WIFI_P2P_ADD_DEVICE = 52;
    public static final int WIFI_P2P_DELETE_DEVICE = 53;
    public static final int WIFI_P2P_DEVICE_INFO_RECEIVED = 54;
    /**
     * Remote link events use 100 to 105 and stay clear of the transport blocks.
     */
    public static final int REMOTE_CONNECTED = 100;
    public static final int REMOTE_DISCONNECTED = 101;
    public static final int REMOTE_SEND_PACKET = 102;
    public static final int REMOTE_PACKET_RECEIVED = 103;
    public static final int REMOTE_HEART_BEAT_RECEIVED = 104;
    public static final int REMOTE_CONNECTION_TIMEOUT = 105;
    /**
     * Barcode codes use 110 to 112 and RFID codes use 120 to 122, each ordered as command
     * response, device state, device data.
     */
    public static final int BARCODE_CMD_RESPONSE = 110;
    public static final int BARCODE_EVENT_DEVICE_STATE = 111;
    public static final int BARCODE_EVENT_DEVICE_DATA = 112;
    public static final int RFID_CMD_RESPONSE = 120;
    public static final int RFID_EVENT_DEVICE_STATE = 121;
    public static final int RFID_EVENT_DEVICE_DATA = 122;
}
