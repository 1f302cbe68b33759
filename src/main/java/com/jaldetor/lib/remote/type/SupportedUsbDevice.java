/*
 * Holds three public final match keys for one accepted USB device. Equality is not overridden, so
 * two instances with equal fields are still different objects.
 */
package com.jaldetor.lib.remote.type;

/**
 * A USB device the library accepts, matched on its product name (UsbDevice.getProductName),
 * vendor id and product id.
 */
public class SupportedUsbDevice {
    public final String deviceName;
    public final int vendorId;
    public final int productId;

    public SupportedUsbDevice(String deviceName, int vendorId, int productId) {
        this.deviceName = deviceName;
        this.vendorId = vendorId;
        this.productId = productId;
    }
}
