/*
 * Drives one serial port over a UsbDeviceConnection the caller has already opened. open claims the
 * data interface and picks its bulk IN and OUT endpoints. setParameters sends a class control
 * request to the communication interface, and read and write move bytes through the chosen
 * endpoints. The connection and the endpoints are the state these calls share, so open must come
 * first; read and write throw until it has run. close releases the interface, closes the
 * connection and clears it.
 */
package com.jaldetor.lib.ble.usb.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * One CDC ACM serial port: bulk endpoints of a data interface, line settings through the
 * communication interface. Timeouts are in milliseconds, 0 waits without limit.
 */
public class UsbSerialPort {
    /**
     * bmRequestType of a host-to-device class request addressed to an interface, the form CDC
     * control requests take.
     */
    private static final int REQUEST_TYPE_CLASS_INTERFACE = 0x21;
    /**
     * CDC request code whose data stage is the 7-byte line coding block built in setParameters.
     */
    private static final int SET_LINE_CODING = 0x20;

    private final UsbDevice device;
    private final UsbInterface dataInterface;
    /**
     * Passed as wIndex of the control request, so the line settings go to that interface rather
     * than to the data interface.
     */
    private final int controlIndex;
    /**
     * Also the suffix of getName, e.g. port 1 gives the device name followed by "#1".
     */
    private final int portNumber;

    private UsbDeviceConnection connection;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    UsbSerialPort(UsbDevice device, UsbInterface dataInterface, int controlIndex, int portNumber) {
        this.device = device;
        this.dataInterface = dataInterface;
        this.controlIndex = controlIndex;
        this.portNumber = portNumber;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public String getName() {
        return device.getDeviceName() + "#" + portNumber;
    }

    /**
     * Claims with force true, which detaches a kernel driver holding the interface. If several
     * bulk endpoints share a direction, the last one of each direction wins, and non-bulk
     * endpoints are skipped. The connection is stored only after the claim succeeds, so a failed
     * open leaves read and write throwing "Port not open".
     */
    public void open(UsbDeviceConnection connection) throws IOException {
        if (!connection.claimInterface(dataInterface, true)) {
            throw new IOException("Failed to claim interface " + dataInterface.getId());
        }

        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }

            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                readEndpoint = endpoint;
            } else {
                writeEndpoint = endpoint;
            }
        }

        this.connection = connection;
    }

    /**
     * parity follows CDC: 0 none, 1 odd, 2 even, 3 mark, 4 space.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Line coding layout: baud rate as 4 little-endian bytes, then stop bits (2 for two, any
        // other value gives 0, one stop bit), parity and data bits. E.g. 115200 (0x0001C200) with
        // 8 data bits, 1 stop bit and no parity gives 00 C2 01 00 00 00 08.
        byte[] lineCoding = new byte[] {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) ((stopBits == 2) ? 2 : 0), (byte) parity, (byte) dataBits};

        // wValue is 0, and the transfer may take up to 5000 ms. A negative result means the
        // request failed or timed out, and either case becomes an IOException.
        if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, SET_LINE_CODING, 0, controlIndex,
                lineCoding, lineCoding.length, 5000) < 0) {
            throw new IOException("Failed to set line coding");
        }
    }

    /**
     * Returns the number of bytes read; 0 when nothing arrived within the timeout.
     */
    public int read(byte[] buffer, int timeout) throws IOException {
        if (connection == null || readEndpoint == null) {
            throw new IOException("Port not open");
        }

        // bulkTransfer reports a timeout and an error alike as -1.
        return Math.max(connection.bulkTransfer(readEndpoint, buffer, buffer.length, timeout), 0);
    }

    public int write(byte[] data, int timeout) throws IOException {
        if (connection == null || writeEndpoint == null) {
            throw new IOException("Port not open");
        }

        // The count actually sent is returned as it is, so a caller comparing it with data.length
        // can detect a short write and send the rest.
        int length = connection.bulkTransfer(writeEndpoint, data, data.length, timeout);
        if (length < 0) {
            throw new IOException("Failed to write " + data.length + " bytes");
        }

        return length;
    }

    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("Port not open");
        }

        // The interface is released before the connection that claimed it is closed. Clearing
        // connection makes later read, write and close throw until the next open.
        connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
    }
}
