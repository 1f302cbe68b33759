package com.jaldetor.lib.rfid.vendor.tag.sensor;

/**
 * Supported sensor vendors.
 */
public enum SensorVendor {
    RFMICRON,
    FARSENSE,
}
