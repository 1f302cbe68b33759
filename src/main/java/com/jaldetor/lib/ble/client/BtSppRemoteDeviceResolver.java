/*
 * Connects to a device over an RFCOMM socket for the SPP UUID, retrying every 100 ms until
 * connected or cancelled. It then requests device information and status to build a
 * RemoteDevice.Detail. After connecting, run() writes command 0 and feeds every read to a
 * PacketHandler with this object as callback. onPacket parses the information reply into detail
 * and writes command 1 on the same output stream. The status reply adds the address and two status
 * bytes and posts the detail as message 44. Setting received then ends the read loop, and the
 * streams and socket are closed.
 */
package com.jaldetor.lib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.jaldetor.lib.core.handler.PacketHandler;
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.RemoteUuids;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BtSppRemoteDeviceResolver extends Thread implements PacketHandler.PacketCallback {
    private static final String TAG = "BtSppRemoteDeviceResolver";
    private static final boolean DEBUG = false;

    private Handler handler;

    private BluetoothDevice device;
    /**
     * Null until the command 0 reply is parsed; the command 1 branch fills in fields on it, so it
     * depends on that reply having come first.
     */
    private RemoteDevice.Detail detail;
    private BluetoothSocket socket;
    private PacketHandler parser;
    /**
     * Set once the status reply has been posted; it ends the read loop in run().
     */
    private boolean received = false;
    private InputStream input;
    private OutputStream output;

    private boolean cancelled = false;
    private boolean isCancelled() {
        return (cancelled || Thread.currentThread()
            .isInterrupted());
    }

    public BtSppRemoteDeviceResolver(BluetoothDevice device, Handler handler) {
        this.handler = handler;
        this.device = device;
        parser = new PacketHandler(handler);
    }

    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public void onPacket(Packet packet) {
        if (packet.isResponse()) {
            int command = packet.getPreviousCmd();
            // 0: device information response, 1: device status response
            if (command == 0) {
                LogUtil.log(3, false, TAG, "Received device information.");
                detail = RemoteDevice.parseFrom(packet.getData());
                Packet newPacket = Packet.createCommand(1, null);
                try {
                    // output is assigned in run() before command 0 is sent, so it is available
                    // when this reply arrives; a write error is only printed.
                    output.write(newPacket.toBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else if (command == 1) {
                LogUtil.log(3, false, TAG, "Received device status.");
                detail.mAddress = device.getAddress();
                // The status reply must hold at least two data bytes, read as barcode status and
                // RFID status.
                detail.mBarcodeStatus = packet.getData()[0];
                detail.mRfidStatus = packet.getData()[1];
                handler.obtainMessage(44, detail).sendToTarget();
                received = true;
            }
        }
    }

    @Override
    public void run() {
        LogUtil.log(3, false, TAG, "Start");
        // The connect attempt is retried until it succeeds or is cancelled. A failed socket is
        // closed and a new one is created for the next attempt.
        while (!isCancelled()) {
            try {
                // A socket is reused across attempts unless an IOException closed it and cleared
                // the field.
                if(socket == null)
                    socket = device.createRfcommSocketToServiceRecord(RemoteUuids.SPP_UUID);

                socket.connect();
                // This break is the only way out of the loop with a connected socket.
                if (socket.isConnected())
                    break;

                SysUtil.sleep(100);
            } catch (IOException e) {
                LogUtil.log(1, false, TAG, "Socket error. retry...");
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                    socket = null;
                }
                SysUtil.sleep(100);
            }
        }

        if (handler == null) {
            LogUtil.log(0, false, TAG, "Handler is null!");
            return;
        }

        // socket is null here when the loop ended by cancellation after a failed attempt.
        if (socket == null) {
            LogUtil.log(3, false, TAG, "Stop");
            return;
        }

        try {
            LogUtil.log(3, false, TAG, "Connecting to server[" + device.getName() + ", " + device.getAddress() + "]...");
            input = socket.getInputStream();
            output = socket.getOutputStream();

            byte[] buffer = new byte[16384];
            Packet newPacket = Packet.createCommand(0, null);
            output.write(newPacket.toBytes());

            // The read blocks until bytes arrive. The loop ends after the read whose parsing set
            // received, or at end of stream, or when cancelled.
            while (!received && !isCancelled()) {
                int count = input.read(buffer);
                if (count == -1) {
                    LogUtil.log(1, false, TAG, "Socket closed!");
                    break;
                }
                if (count > 0) {
                    LogUtil.log(3, false, TAG, "read " + count + " bytes from [" + device.getName() + ", " + device.getAddress() + "]");
                    parser.handlePacketWithCallback(buffer, count, this);
                }
            }
        } catch (IOException e) {
            LogUtil.log(0, false, TAG, "Socket error!");
        }

        try {
            // input and output are set only after a connection; run() returns before this point
            // when no socket was made.
            input.close();
            output.close();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        LogUtil.log(3, false, TAG, "Stop");
    }
}
