/*
 * Bridges a pipe to the first USB serial port that the scanner finds. run opens that port and
 * starts a SerialReceiver, which reads the port and hands the bytes to a PacketHandler; run itself
 * then copies each chunk read from the pipe to the port. Both loops test the outer shouldStop, so
 * requestStop or an interrupt ends either one. The handler gets message 100 once the port is open
 * and 101 after the copy loop ends and the pipe is closed. run interrupts and joins the receiver
 * before returning, and the receiver closes the port.
 */
package com.jaldetor.lib.ble.client;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.jaldetor.lib.core.handler.PacketHandler;
import com.jaldetor.lib.ble.usb.serial.UsbSerialDevice;
import com.jaldetor.lib.ble.usb.serial.UsbSerialDeviceScanner;
import com.jaldetor.lib.ble.usb.serial.UsbSerialPort;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.List;

public class SerialRemoteClient extends Thread {
	private static final boolean DEBUG = false;
	private static final String TAG = "SerialRemoteClient";

	private boolean cancelled = false;
	private boolean stopRequested = false;

	private Handler handler;
	private PipedInputStream inputStream;

	private UsbManager usbManager;

	private Thread receiverThread;

	private int baudRate = 0;

	public SerialRemoteClient(Context context, PipedInputStream inputStream, Handler handler, int baudRate) {
		this.handler = handler;
		this.inputStream = inputStream;
		this.baudRate = baudRate;

		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	private boolean shouldStop() {
		return this.stopRequested || Thread.currentThread().isInterrupted();
	}

	/**
	 * Both loops test this flag. The writer loop notices it only after its blocking pipe read
	 * returns; the receiver notices it within one 1000 ms port read.
	 */
	public void requestStop() {
		this.stopRequested = true;
	}

	@Override
	public void run() {
		LogUtil.log(1, DEBUG, TAG, "Start");

		if (this.usbManager == null) {
			LogUtil.log(0, DEBUG, TAG, "Failed to get USB manager!");
			return;
		}

		if (this.handler == null) {
			LogUtil.log(0, DEBUG, TAG, "Handler is null!");
			return;
		}

		List<UsbSerialDevice> availableDrivers = UsbSerialDeviceScanner.getInstance().findAllDevices(this.usbManager);
		if (availableDrivers.isEmpty()) {
			LogUtil.log(0, DEBUG, TAG, "No available USB to Serial driver!");
			return;
		}

		// Only the first device found, and only its first port, are used.
		UsbSerialDevice serialDevice = availableDrivers.get(0);
		UsbDevice device = serialDevice.getDevice();
		UsbDeviceConnection connection = this.usbManager.openDevice(device);
		if (connection == null) {
			LogUtil.log(0, DEBUG, TAG, "Failed to get connection!");
			return;
		}

		UsbSerialPort port = serialDevice.getPorts().get(0);
		if (port == null) {
			LogUtil.log(0, DEBUG, TAG, "port is null!");
			return;
		}

		try {
			LogUtil.log(1, DEBUG, TAG, "Connecting to serial[" + port.getPortNumber() + "] with " + baudRate + " bps");
			port.open(connection);
			port.setParameters(baudRate, 8, 1, 0);

			this.receiverThread = new SerialReceiver(port, handler);
			this.receiverThread.start();

			byte[] buffer = new byte[16384];
			int length = 0;

			// connected
			this.handler.sendEmptyMessage(100);

			// Each pass blocks in the pipe read until data arrives. A result of -1 means the
			// writing end was closed and the pipe is drained, which ends the loop normally.
			while (!shouldStop() && !this.cancelled) {
				length = this.inputStream.read(buffer);
				if (length == -1) {
					LogUtil.log(3, DEBUG, TAG, "Stream pipe closed!");
					break;
				} else if (length > 0) {
					// write is given no length, so the chunk goes into an array of exactly length
					// bytes; passing buffer itself would also send the stale bytes past the read.
					byte[] data = new byte[length];
					System.arraycopy(buffer, 0, data, 0,length);
					port.write(data, 0);
					LogUtil.log(3, DEBUG, TAG, "Written " + length + " bytes to " + port.getName());
				}
			}

		} catch (IOException e) {
			LogUtil.log(0, DEBUG, TAG, "Socket I/O error!");
		}

		// Reached after the loop ends normally or on an I/O error, so in both cases the pipe is
		// closed and 101 is sent.
		try {
			this.inputStream.close();
		} catch (IOException e) {
			LogUtil.log(0, DEBUG, TAG, "Failed to close streams!");
			e.printStackTrace();
		}

		// disconnected
		this.handler.sendEmptyMessage(101);

		// The receiver's shouldStop tests the receiver's own interrupt flag, so interrupting it
		// makes it leave its loop within one 1000 ms read; join then waits until it has closed the
		// port.
		if (this.receiverThread != null && this.receiverThread.isAlive()) {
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

	private class SerialReceiver extends Thread {
		private UsbSerialPort port;
		private PacketHandler parser;

		public SerialReceiver(UsbSerialPort port, Handler handler) {
			this.port = port;
			this.parser = new PacketHandler(handler);
		}

		public void run() {
			LogUtil.log(3, DEBUG, TAG, "Start receiver thread.");

			if (this.port == null) {
				LogUtil.log(0, DEBUG, TAG, "USB Serial port is null!");
				return;
			}

			try {
				int length = 0;
				byte[] buffer = new byte[16384];
				// The 1000 ms read timeout lets the loop recheck shouldStop even when nothing
				// arrives. A read of zero bytes is skipped, and an IOException ends the loop.
				while (!shouldStop()) {
					length = this.port.read(buffer, 1000);
					if (0 < length) {
						parser.handlePacket(buffer, length);
					}
				}
			} catch (IOException e) {
				LogUtil.log(0, DEBUG, TAG, "Port I/O error!");
			}

			// Only the receiver closes the port, and it does so here whether its loop stopped by
			// request or by error.
			try {
				this.port.close();
			} catch (IOException e) {
				LogUtil.log(0, DEBUG, TAG, "Failed to close port I/O!");
			}

			LogUtil.log(3, DEBUG, TAG, "Stop receiver thread.");
		}
	}
}
