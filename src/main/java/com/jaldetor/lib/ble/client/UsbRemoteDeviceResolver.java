/*
 * Queries a supported USB device for its details over interface 0. run picks a device from the
 * supported list, opens it and claims the interface. It then writes command 0 on endpoint 1 and
 * reads endpoint 0 into the PacketHandler, with this object as callback. When the response to
 * command 0 arrives, onPacket parses a RemoteDevice.Detail and writes command 1. When the response
 * to command 1 arrives, it fills in the USB address and two status bytes and posts the detail to
 * the handler as message 14. The finished flag ends the read loop; it is set by onPacket or by a
 * failed write, and run then releases the interface and closes the connection.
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
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.SupportedUsbDevice;
import com.jaldetor.lib.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UsbRemoteDeviceResolver extends Thread implements PacketHandler.PacketCallback {
	private static final boolean DEBUG = false;
	private static final String TAG = "UsbRemoteDeviceResolver";

	private boolean stopRequested = false;
	private final List<SupportedUsbDevice> supportedDevices = new ArrayList();
	/**
	 * Set once the detail has been posted or a write has failed; the read loop in run tests it
	 * before each transfer.
	 */
	private boolean finished = false;

	private Handler handler;
	private UsbManager usbManager;
	private UsbDevice device;
	private UsbInterface usbInterface;
	private UsbDeviceConnection connection;
	/**
	 * Kept in a field because onPacket writes command 1 through it. run sets it before the first
	 * read that can reach onPacket.
	 */
	private UsbEndpoint outEndpoint;

	private RemoteDevice.Detail detail;
	private PacketHandler parser;

	public UsbRemoteDeviceResolver(Context context, Handler handler) {
		this.handler = handler;
		this.parser = new PacketHandler(this.handler);

		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		this.supportedDevices.add(new SupportedUsbDevice("a811", 6353, 1));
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
			// A timeout of 0 waits with no limit. A failed write sets finished, so run stops
			// reading instead of waiting for a status reply that cannot come.
			int len = this.connection.bulkTransfer(this.outEndpoint, p.toBytes(), p.getLength(), 0);
			if (0 > len) {
				LogUtil.log(0, DEBUG, TAG, "Failed to write to USB device!");
				this.finished = true;
			}
		} else if (cmd == 1) {
			LogUtil.log(1, DEBUG, TAG, "Received device status.");
			// This relies on the response to command 0 having set detail first. The address is the
			// vendor and product ids in hex: vendor 10 and product 255 give "0x000A:0x00FF". Data
			// bytes 0 and 1 become the barcode and RFID status.
			this.detail.mAddress = String.format(Locale.US, "0x%04X:0x%04X", this.device.getVendorId(), this.device.getProductId());
			this.detail.mBarcodeStatus = packet.getData()[0];
			this.detail.mRfidStatus = packet.getData()[1];

			this.handler.obtainMessage(14, this.detail).sendToTarget();
			this.finished = true;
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

		List<UsbDevice> usbDevices = new ArrayList(this.usbManager.getDeviceList().values());
		if (usbDevices.isEmpty()) {
			LogUtil.log(0, DEBUG, TAG, "No USB device!");
			return;
		}

		// The break leaves only the inner loop, so if several attached devices match, the last one
		// listed is kept. A null product name fails equals and never matches.
		for (UsbDevice d : usbDevices) {
			for (SupportedUsbDevice supp : supportedDevices) {
				if (supp.deviceName.equals(d.getProductName()) && supp.vendorId == d.getVendorId() && supp.productId == d.getProductId()) {
					this.device = d;
					break;
				}
			}
		}

		if (this.device == null) {
			LogUtil.log(0, DEBUG, TAG, "No supported USB device!");
			return;
		}

		this.usbInterface = this.device.getInterface(0);
		this.connection = this.usbManager.openDevice(this.device);
		if (this.connection == null) {
			LogUtil.log(0, DEBUG, TAG, "Failed to get connection!");
			return;
		}

		// Passing true forces the claim over any bound kernel driver. On failure the opened
		// connection is closed before returning.
		if (!this.connection.claimInterface(this.usbInterface, true)) {
			LogUtil.log(0, DEBUG, TAG, "Failed to claim interface!");
			this.connection.close();
			return;
		}

		LogUtil.log(1, DEBUG, TAG, "Connecting to usb[" + this.device.getDeviceName() + "] with #1 endpoint.");

		int length = 0;
		byte[] buffer = new byte[16384];
		UsbEndpoint inEndpoint = this.usbInterface.getEndpoint(0);
		this.outEndpoint = usbInterface.getEndpoint(1);

		Packet p = Packet.createCommand(0, null);
		// If command 0 cannot be written, finished is set so the loop below never runs, while the
		// cleanup after it still releases the interface and closes the connection.
		length = this.connection.bulkTransfer(this.outEndpoint, p.toBytes(), p.getLength(), 0);
		if (0 > length) {
			LogUtil.log(0, DEBUG, TAG, "Failed to write to USB device!");
			this.finished = true;
		}

		while (!this.finished && !shouldStop()) {
			// The 1000 ms timeout bounds how long a stop request or the finished flag waits to be
			// noticed; a plain timeout is not an error.
			final long started = System.currentTimeMillis();
			// Each transfer waits at most 1000 ms, which bounds how long a stop request or a set
			// finished flag can go unnoticed.
			length = this.connection.bulkTransfer(inEndpoint, buffer, 16384, 1000);
			if (0 > length && System.currentTimeMillis() - started < 1000) {
				LogUtil.log(0, DEBUG, TAG, "Endpoint I/O error!");
				break;
			} else if (0 < length) {
				LogUtil.log(1, DEBUG, TAG, "read " + length + " bytes from endpoint #0");
				parser.handlePacketWithCallback(buffer, length, this);
			}
		}

		// Reached after a finish, a stop request or an endpoint error, so the claimed interface is
		// released on each of these paths.
		this.connection.releaseInterface(this.usbInterface);
		this.connection.close();

		LogUtil.log(1, DEBUG, TAG, "Stop");
	}
}
