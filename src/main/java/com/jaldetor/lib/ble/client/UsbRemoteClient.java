/*
 * Forwards bytes between a pipe and a supported USB device using two threads over one claimed
 * interface. run picks a device from the supported list, opens it, claims interface 0 and starts a
 * UsbReceiver. It then copies each pipe chunk to the device until the pipe closes, a write fails
 * or a stop is requested. The handler gets 100 after the receiver starts and 101 when copying
 * ends. run writes while the receiver reads, on the same connection. Only the receiver releases
 * the interface and closes the connection, which it does after run has interrupted it and while
 * run waits in join.
 */
package com.jaldetor.lib.ble.client;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.jaldetor.lib.core.handler.PacketHandler;
import com.jaldetor.lib.remote.type.SupportedUsbDevice;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Bridges a pipe to a USB device matched by product name, vendor id and product id. Endpoint 1
 * carries outgoing data and endpoint 0 incoming data, which a receiver thread reads.
 */
public class UsbRemoteClient extends Thread {
	private static final boolean DEBUG = false;
	private static final String TAG = "UsbRemoteClient";

	private boolean stopRequested = false;
	private final List<SupportedUsbDevice> supportedDevices = new ArrayList();

	private Handler handler;
	private PipedInputStream inputStream;
	private UsbManager usbManager;
	private UsbInterface usbInterface;
	private UsbDeviceConnection connection;
	private Thread receiverThread;

	/**
	 * Only the receiver reads this field, and it hands the value to the parser's heartbeat
	 * timeout.
	 */
	private int baudRate = 0;

	public UsbRemoteClient(Context context, PipedInputStream inputStream, Handler handler, int baudRate) {
		this.handler = handler;
		this.inputStream = inputStream;
		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// Only a device whose product name, vendor id and product id all match this entry is
		// accepted.
		this.supportedDevices.add(new SupportedUsbDevice("a811", 6353, 1));

		this.baudRate = baudRate;
	}

	private boolean shouldStop() {
		return this.stopRequested || Thread.currentThread().isInterrupted();
	}

	/**
	 * Both loops test this flag. run's loop notices it only after its blocking pipe read returns;
	 * the receiver notices it within one 1000 ms transfer.
	 */
	public void requestStop() {
		this.stopRequested = true;
	}

	@Override
	public void run() {
		LogUtil.log(1, DEBUG, TAG, "Start");

		LogUtil.log(1, DEBUG, TAG, "Start");

		if (this.usbManager == null) {
			LogUtil.log(0, DEBUG, TAG, "Failed to get USB manager!");
			return;
		}

		if (this.handler == null) {
			LogUtil.log(0, DEBUG, TAG, "Handler is null!");
			return;
		}

		List<UsbDevice> usbDevices = new ArrayList(this.usbManager.getDeviceList().values());
		if (usbDevices.isEmpty()) {
			LogUtil.log(0, DEBUG, TAG, "No USB device!");
			return;
		}

		UsbDevice device = null;
		// The break leaves only the inner loop, so the scan goes on over the remaining devices,
		// and if several match, the last one listed is used. A device with a null product name
		// fails equals and so never matches.
		for (UsbDevice d : usbDevices) {
			for (SupportedUsbDevice supp : supportedDevices) {
				if (supp.deviceName.equals(d.getProductName()) &&
						supp.vendorId == d.getVendorId() &&
						supp.productId == d.getProductId()) {
					device = d;
					break;
				}
			}
		}

		if (device == null) {
			LogUtil.log(0, DEBUG, TAG, "No supported USB device!");
			return;
		}

		// Interface 0 is claimed once the connection is open; the receiver releases it on exit.
		this.usbInterface = device.getInterface(0);
		this.connection = this.usbManager.openDevice(device);
		if (connection == null) {
			LogUtil.log(0, DEBUG, TAG, "Failed to get connection!");
			return;
		}
		// Passing true forces the claim, detaching any kernel driver bound to the interface. On
		// failure the connection is closed here, because no receiver exists yet to close it.
		if (!this.connection.claimInterface(this.usbInterface, true)) {
			LogUtil.log(0, DEBUG, TAG, "Failed to claim interface!");
			this.connection.close();
			return;
		}

		try {
			LogUtil.log(1, DEBUG, TAG, "Connecting to usb[" + device.getDeviceName() + "] with #1 endpoint.");

			this.receiverThread = new UsbReceiver(this.usbInterface, this.connection, this.handler);
			this.receiverThread.start();

			byte[] buffer = new byte[16384];
			int length = 0;

			// connected
			this.handler.sendEmptyMessage(100);

			// The outgoing endpoint is looked up once and reused for every write.
			UsbEndpoint endpoint = this.usbInterface.getEndpoint(1);
			while (!shouldStop()) {
				// The read blocks until data arrives. It returns -1 once the writing end is closed
				// and the pipe is drained, and it throws IOException on other pipe failures, which
				// lands in the catch below.
				length = this.inputStream.read(buffer);
				if (length == -1) {
					LogUtil.log(3, DEBUG, TAG, "Stream pipe closed!");
					break;
				} else if (length > 0) {
					byte[] data = new byte[length];
					System.arraycopy(buffer, 0, data, 0,length);

					// A timeout of 0 makes the transfer wait with no limit. A failed write ends
					// the loop.
					if (this.connection.bulkTransfer(endpoint, data, length, 0) < 0) {
						LogUtil.log(0, DEBUG, TAG, "Failed to write to endpoint #1!");
						break;
					}
					LogUtil.log(3, DEBUG, TAG, "Written " + length + " bytes to endpoint #1");
				}
			}

		} catch (IOException e) {
			LogUtil.log(0, DEBUG, TAG, "Socket I/O error!");
		}

		// Reached after the loop ends for any reason, including an I/O error, so the pipe is
		// closed and 101 is sent in each of those cases.
		try {
			this.inputStream.close();
		} catch (IOException e) {
			LogUtil.log(0, DEBUG, TAG, "Failed to close streams!");
			e.printStackTrace();
		}

		// disconnected
		this.handler.sendEmptyMessage(101);

		// Interrupting sets the flag that the receiver's shouldStop tests, so it leaves its loop
		// within one transfer timeout. join then waits until it has released the interface and
		// closed the connection.
		if (this.receiverThread.isAlive()) {
			if (!this.receiverThread.isInterrupted()) {
				this.receiverThread.interrupt();
			}
			try {
				this.receiverThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		LogUtil.log(3, DEBUG, TAG, "Stop");
	}

	/**
	 * Reads the incoming endpoint into a PacketHandler and owns the teardown of the interface, the
	 * connection and the parser's timers.
	 */
	private class UsbReceiver extends Thread {
		private UsbInterface usbInterface;
		private UsbDeviceConnection connection;
		private PacketHandler parser;

		public UsbReceiver(UsbInterface usbInterface, UsbDeviceConnection connection, Handler handler) {
			this.usbInterface = usbInterface;
			this.connection = connection;
			this.parser = new PacketHandler(handler);
		}

		public void run() {
			LogUtil.log(3, DEBUG, TAG, "Start receiver thread.");

			// Each check returns before the loop and the cleanup below, so on these paths the
			// interface stays claimed and the connection stays open.
			if (this.usbInterface == null) {
				LogUtil.log(0, DEBUG, TAG, "USB endpoint is null!");
				return;
			}

			if (this.connection == null) {
				LogUtil.log(0, DEBUG, TAG, "USB endpoint is null!");
				return;
			}

			if (this.parser == null) {
				LogUtil.log(0, DEBUG, TAG, "USB endpoint is null!");
				return;
			}

			this.parser.setHeartBeatTimeout(baudRate);

			final int bufferSize = 16384;
			int length = 0;

			byte[] buffer = new byte[bufferSize];
			UsbEndpoint endpoint = this.usbInterface.getEndpoint(0);
			while (!shouldStop()) {
				// The 1000 ms timeout lets the loop recheck shouldStop. A negative return that
				// comes before the timeout has elapsed is treated as an endpoint error and ends
				// the loop; a plain timeout does not.
				final long started = System.currentTimeMillis();
				length = this.connection.bulkTransfer(endpoint, buffer, bufferSize, 1000);
				if (0 > length && System.currentTimeMillis() - started < 1000) {
					LogUtil.log(0, DEBUG, TAG, "Endpoint I/O error!");
					break;
				} else if (0 < length) {
					this.parser.handlePacket(buffer, length);
				}
			}

			// Runs after any exit from the loop, whether by a stop or an endpoint error. It
			// releases the interface claimed in run, closes the shared connection and then stops
			// both parser timers.
			this.connection.releaseInterface(this.usbInterface);
			this.connection.close();

			this.parser.stopHeartBeatTimer();
			this.parser.stopBufferTimer();

			LogUtil.log(3, DEBUG, TAG, "Stop receiver thread.");
		}
	}
}
