/*
 * Queries the first USB serial port the scanner finds for the details of the device behind it. run
 * opens the port, writes command 0, and passes every read to the PacketHandler with this object as
 * callback until the details arrive or a stop is requested. When the response to command 0
 * arrives, onPacket parses a RemoteDevice.Detail and sends command 1. When the response to command
 * 1 arrives, it completes that detail with the USB address and two status bytes and posts it to
 * the handler as message 4. run sets the shared port field before any read, and onPacket writes
 * through it.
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
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SerialRemoteDeviceResolver extends Thread implements PacketHandler.PacketCallback {
	private static final boolean DEBUG = false;
	private static final String TAG = "SerialRemoteDeviceResolver";

	private boolean detailsReceived = false;
	private boolean stopRequested = false;

	private Handler handler;
	private UsbManager usbManager;
	private UsbDevice device;
	private UsbSerialPort port;

	private RemoteDevice.Detail detail;
	private PacketHandler parser;

	private int baudRate;

	public SerialRemoteDeviceResolver(Context context, Handler handler, int baudRate) {
		this.handler = handler;
		this.parser = new PacketHandler(this.handler);
		this.baudRate = baudRate;

		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	private boolean shouldStop() {
		return this.stopRequested || Thread.currentThread().isInterrupted();
	}

	public void requestStop() {
		this.stopRequested = true;
	}

	@Override
	public void onPacket(Packet packet) {
		// Packets that are not responses are ignored, so only replies to the commands sent here
		// move the exchange forward.
		if (!packet.isResponse()) {
			return;
		}

		// command 0: device information, command 1: device status
		int cmd = packet.getPreviousCmd();
		if (cmd == 0) {
			LogUtil.log(1, DEBUG, TAG, "Received device information.");
			this.detail = RemoteDevice.parseFrom(packet.getData());

			Packet p = Packet.createCommand(1, null);
			try {
				this.port.write(p.toBytes(), 0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (cmd == 1) {
			// This relies on the response to command 0 having set detail first. The address is the
			// vendor and product ids in hex: vendor 10 and product 255 give "0x000A:0x00FF". Data
			// bytes 0 and 1 become the barcode and RFID status.
			LogUtil.log(1, DEBUG, TAG, "Received device status.");
			this.detail.mAddress = String.format(Locale.US, "0x%04X:0x%04X", this.device.getVendorId(), this.device.getProductId());
			this.detail.mBarcodeStatus = packet.getData()[0];
			this.detail.mRfidStatus = packet.getData()[1];

			this.handler.obtainMessage(4, this.detail).sendToTarget();
			// Setting this ends the read loop in run once the current parse returns.
			this.detailsReceived = true;
		}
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

		UsbSerialDevice serialDevice = availableDrivers.get(0);
		this.device = serialDevice.getDevice();
		UsbDeviceConnection connection = this.usbManager.openDevice(this.device);
		if (connection == null) {
			LogUtil.log(0, DEBUG, TAG, "Failed to get connection!");
			return;
		}

		this.port = serialDevice.getPorts().get(0);
		if (this.port == null) {
			LogUtil.log(0, DEBUG, TAG, "port is null!");
			return;
		}

		try {
			LogUtil.log(1, DEBUG, TAG, "Connecting to serial[" + port.getPortNumber() + "] with " + this.baudRate + " bps");
			this.port.open(connection);
			this.port.setParameters(this.baudRate, 8, 1, 0);

			int length = 0;
			byte[] buffer = new byte[16384];

			Packet p = Packet.createCommand(0, null);
			this.port.write(p.toBytes(), 0);

			// Each read waits at most 1000 ms, so a stop request is noticed within about a second
			// even when the device stays silent.
			while (!this.detailsReceived && !shouldStop()) {
				length = this.port.read(buffer, 1000);
				if (0 < length) {
					LogUtil.log(1, DEBUG, TAG, "read " + length + " bytes from port:" + this.port.getPortNumber() + ")");
					parser.handlePacketWithCallback(buffer, length, this);
				}
			}

		} catch (IOException e) {
			LogUtil.log(0, DEBUG, TAG, "Socket error!");
		}

		// The port is closed after a normal finish and after an I/O error alike.
		try {
			this.port.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		LogUtil.log(1, DEBUG, TAG, "Stop");
	}
}
