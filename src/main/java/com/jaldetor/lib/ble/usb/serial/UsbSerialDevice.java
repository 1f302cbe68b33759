/*
 * Scans a USB device's interfaces in order and builds one serial port per CDC data interface, each
 * paired with the latest communication interface seen before it.
 */
package com.jaldetor.lib.ble.usb.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * A USB device with its serial ports: one port per CDC data interface, controlled through the
 * communication interface listed before it.
 */
public class UsbSerialDevice {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<UsbSerialPort>();

    public UsbSerialDevice(UsbDevice device) {
        this.device = device;

        int controlIndex = -1;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                // Stays set for later data interfaces, so one control interface can serve several
                // ports.
                controlIndex = usbInterface.getId();
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                ports.add(new UsbSerialPort(device, usbInterface,
                        (controlIndex >= 0) ? controlIndex : usbInterface.getId(), ports.size()));
            }
        }
    }

    public UsbDevice getDevice() {
        return device;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
