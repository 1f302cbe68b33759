/*
 * Builds a UsbSerialDevice for every device the UsbManager reports and keeps only those whose
 * getPorts list is not empty. One lazily created scanner is shared, and each call scans afresh
 * with nothing cached between calls.
 */
package com.jaldetor.lib.ble.usb.serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the attached USB devices that offer at least one CDC ACM serial port.
 */
public class UsbSerialDeviceScanner {
    private static UsbSerialDeviceScanner instance;

    /**
     * synchronized so two first callers cannot each create a scanner; the instance is never
     * cleared once made.
     */
    public static synchronized UsbSerialDeviceScanner getInstance() {
        if (instance == null) {
            instance = new UsbSerialDeviceScanner();
        }

        return instance;
    }

    public List<UsbSerialDevice> findAllDevices(UsbManager usbManager) {
        List<UsbSerialDevice> devices = new ArrayList<UsbSerialDevice>();

        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDevice serialDevice = new UsbSerialDevice(device);
            // Devices with an empty port list are dropped, and the result is an empty list, never
            // null, when none qualify.
            if (!serialDevice.getPorts().isEmpty()) {
                devices.add(serialDevice);
            }
        }

        return devices;
    }
}
