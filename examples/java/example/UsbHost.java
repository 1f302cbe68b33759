package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import standin.RemoteReaderStandIn;

/**
 * The host's USB under Robolectric, with the remote reader stand-in attached: Robolectric's
 * UsbManager lists the device, the user grants each permission request, and each connection
 * opened to it is a link to the stand-in that carries the bulk transfers (Robolectric's own
 * connection writes every transfer out and reads nothing back).
 */
public class UsbHost {
    /** The reader at the far end of every attached device. */
    static RemoteReaderStandIn reader;

    /**
     * Attaches a reader: over USB (vendor 0x18D1, product 1, product name "a811", bulk IN and OUT
     * endpoints on interface 0), or as a USB-serial CDC ACM device (communication interface, then
     * a data interface with the bulk endpoints).
     */
    public static UsbDevice attach(Context context, RemoteReaderStandIn standIn, boolean serial) {
        reader = standIn;
        UsbInterface[] interfaces = serial
                ? new UsbInterface[]{usbInterface(0, UsbConstants.USB_CLASS_COMM), usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, 0x81, 0x01)}
                : new UsbInterface[]{usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, 0x81, 0x01)};
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder(serial ? "/dev/bus/usb/001/003" : "/dev/bus/usb/001/002", 0x18D1,
                serial ? 2 : 1, 0, 0, 0, "Stand-in", serial ? "Reader-711 serial" : "a811", "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    private static UsbInterface usbInterface(int id, int usbClass, int... endpointAddresses) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, usbClass, 0, 0);
        UsbEndpoint[] endpoints = new UsbEndpoint[endpointAddresses.length];
        for (int i = 0; i < endpoints.length; i++) {
            endpoints[i] = new UsbEndpoint(endpointAddresses[i], UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        }
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    /** The user grants the request; the system answers the caller's PendingIntent with the device. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) throws PendingIntent.CanceledException {
            grantPermission(device);
            intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        }
    }

    /**
     * A transfer to an OUT endpoint goes to the reader; one from an IN endpoint returns what the
     * reader sent, or -1 once the timeout passes with nothing, as the host's usbfs does.
     */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        private PipedOutputStream toReader;
        private PipedInputStream fromReader;

        private synchronized void link() throws IOException {
            if (toReader != null) return;
            PipedInputStream in = new PipedInputStream(1 << 16);
            toReader = new PipedOutputStream(in);
            fromReader = new PipedInputStream(1 << 16);
            PipedOutputStream out = new PipedOutputStream(fromReader);
            Thread serve = new Thread(() -> {
                try {
                    reader.serve(in, out);
                } catch (IOException e) {
                    // the link ended
                }
            });
            serve.setDaemon(true);
            serve.start();
        }

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            return true;
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            try {
                link();
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    toReader.write(buffer, 0, length);
                    return length;
                }
                long end = System.currentTimeMillis() + timeout;
                while (fromReader.available() == 0) {
                    if (timeout > 0 && System.currentTimeMillis() >= end) return -1;
                    Thread.sleep(5);
                }
                return fromReader.read(buffer, 0, Math.min(length, fromReader.available()));
            } catch (IOException | InterruptedException e) {
                return -1;
            }
        }

        @Implementation
        protected synchronized void close() {
            try {
                if (toReader != null) toReader.close();
                if (fromReader != null) fromReader.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
