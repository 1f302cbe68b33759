/*
 * Collects fixed UUID constants that other code refers to by field name. Each string is parsed
 * once, when the class is initialized. A malformed string would make UUID.fromString throw there,
 * so the class would fail to load.
 */
package com.jaldetor.lib.remote.type;

import java.util.UUID;

public class RemoteUuids {
    /**
     * All fields are public static final, so they are shared by every caller and cannot be
     * reassigned, but their text must stay exactly as given to keep the same values.
     */
    public static final UUID VENDOR_UUID = UUID.fromString("883be1b6-0a41-11e8-aaba-d71fb5309f73");
    public static final UUID SERVICE_UUID = UUID.fromString("7e2b2030-0a3f-11e8-9072-f3428794b9a3");
    public static final UUID UUID_3 = UUID.fromString("1342494e-2f31-11e8-93bf-8bb3035e58c7");
    public static final UUID MODEL_UUID = UUID.fromString("aae97a02-0a41-11e8-8733-abe7ea68e8a2");
    public static final UUID HARDWARE_UUID = UUID.fromString("be832432-0a41-11e8-aa85-9fd9ced435c5");
    public static final UUID SOFTWARE_UUID = UUID.fromString("d2c9a95c-0a41-11e8-a0b9-9f33fec46799");
    public static final UUID BARCODE_MODULE_UUID = UUID.fromString("e356c2f0-0a41-11e8-b629-3bdcb2e70885");
    public static final UUID RFID_MODULE_UUID = UUID.fromString("f8974030-0a42-11e8-bafb-c71fd9835a50");
    public static final UUID UUID_9 = UUID.fromString("60fc5278-1015-11e8-a8b9-2f010d4fb74b");
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("80ead3c4-0a3f-11e8-a169-ff4eab00cdf0");
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("f1626166-0a40-11e8-934a-07cd1d06dc59");
    public static final UUID UUID_12 = UUID.fromString("cb3b2ac4-1001-11e8-98ac-db65f1ae4d65");
    public static final UUID DEVICE_NAME_UUID = UUID.fromString("81e1e1bc-0a41-11e8-8509-ff5249c01051");
    // Standard Bluetooth UUIDs: the client characteristic configuration descriptor and the serial
    // port profile.
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Uses uppercase hex digits, unlike the line above; UUID.fromString accepts either case, and
     * the result equals the one parsed from the lowercase form.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * All members are static, so an instance holds nothing.
     */
    public RemoteUuids() {
    }
}
