/*
 * Bridges a PipedInputStream to a device over an RFCOMM socket for the SPP UUID. run() connects,
 * starts a ReceiverThread that feeds socket bytes to a PacketHandler, and then copies bytes from
 * the pipe to the socket. The handler gets message 100 once the bridge starts and 101 after the
 * streams are closed. Cancelling through cancel() stops both loops, since the receiver consults
 * the same flag. run() interrupts and joins the receiver before it returns.
 */
package com.jaldetor.lib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.jaldetor.lib.core.handler.PacketHandler;
import com.jaldetor.lib.remote.type.RemoteUuids;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;

public class BtSppRemoteClient extends Thread {
    private static final String TAG = "BtSppRemoteClient";
    private static final boolean DEBUG = false;

    private boolean cancelled = false;
    private boolean isCancelled() { return (cancelled || Thread.currentThread().isInterrupted()); }

    private Handler handler;

    private BluetoothDevice device;
    private BluetoothSocket socket;
    /**
     * Bytes written to the connected output end of this pipe are what this thread sends to the
     * device.
     */
    private PipedInputStream inputPipe;
    private OutputStream outputStream;
    private Thread receiverThread;
    /**
     * Passed to the receiver's PacketHandler as its heartbeat timeout setting.
     */
    private int protocolId;

    public BtSppRemoteClient(
        BluetoothDevice device,
        PipedInputStream inputPipe,
        Handler handler,
        int protocolId
    ) {
        this.handler = handler;
        this.device = device;
        this.inputPipe = inputPipe;
        this.protocolId = protocolId;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        LogUtil.log(3, false, TAG, "Start");

        // connect() blocks until connected or failed; on failure run() returns without posting any
        // message.
        try {
            socket = device.createRfcommSocketToServiceRecord(RemoteUuids.SPP_UUID);
            socket.connect();
        } catch (IOException e) {
            socket = null;
        }

        if (socket == null) {
            LogUtil.log(0, false, TAG, "Socket is null!");
            return;
        }

        if (handler == null) {
            LogUtil.log(0, false, TAG, "Handler is null!");
            return;
        }

        try {
            LogUtil.log(3, false, TAG, "Connecting to server[" + device.getName() + ", " + device.getAddress() + "]...");
            InputStream inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            receiverThread = new ReceiverThread(inputStream, handler);
            receiverThread.start();

            // Each pipe read forwards at most 16384 bytes in one socket write.
            byte[] writeBuffer = new byte[16384];

            handler.sendEmptyMessage(100);
            while (!isCancelled()) {
                // The read blocks until pipe data arrives, so a cancel() takes effect only after
                // the next read returns.
                int count = inputPipe.read(writeBuffer);
                // -1 means the writing end of the pipe was closed.
                if (count == -1) {
                    LogUtil.log(1, false, TAG, "Stream pipe closed!");
                    break;
                }
                if (count > 0) {
                    outputStream.write(writeBuffer, 0, count);
                    LogUtil.log(3, false, TAG, "Written " + count + " bytes to " + device);
                }
            }
        }
        catch (IOException e) {
            LogUtil.log(0, false, TAG, "Socket I/O error!");
        }

        try {
            // Only one of the output stream and the socket is closed here; the receiver also
            // closes the socket when its read loop ends normally.
            inputPipe.close();
            if (outputStream != null) {
                outputStream.close();
            } else {
                socket.close();
            }
        } catch (IOException e) {
            LogUtil.log(0, false, TAG, "Failed to close streams!");
            e.printStackTrace();
        }
        handler.sendEmptyMessage(101);

        try {
            // The interrupt makes the receiver's isCancelled() true, and the join keeps run() from
            // returning before the receiver has stopped its timers.
            if (receiverThread != null && receiverThread.isAlive()) {
                if (!receiverThread.isInterrupted()) {
                    receiverThread.interrupt();
                }

                receiverThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        LogUtil.log(3, false, TAG, "Stop");
    }

    private class ReceiverThread extends Thread {
        private PacketHandler parser;

        private InputStream input;

        public ReceiverThread(InputStream input, Handler handler) {
            this.input = input;
            parser = new PacketHandler(handler);
        }

        @Override
        public void run() {
            LogUtil.log(3, false, TAG, "Start receiver thread.");

            if (input == null) {
                LogUtil.log(0, false, TAG, "Input Stream is null!");
                return;
            }
            if (handler == null) {
                LogUtil.log(0, false, TAG, "Handler is null!");
                return;
            }

            // The heartbeat timeout is set before the first read, and both parser timers are
            // stopped after the loop however it ends.
            parser.setHeartBeatTimeout(protocolId);
            try {
                byte[] buffer = new byte[16384];
                // isCancelled() is the outer method but runs on this thread, so it sees both the
                // shared cancel flag and this thread's own interrupt.
                while (!isCancelled()) {
                    int count = input.read(buffer);
                    if (count == -1) {
                        LogUtil.log(1, false, TAG, "Socket closed!");
                        break;
                    }
                    if (count > 0)
                        parser.handlePacket(buffer, count);
                }
                input.close();
                socket.close();
            }
            catch (IOException e) {
                LogUtil.log(0, false, TAG, "Socket I/O error!");
            }
            parser.stopHeartBeatTimer();
            parser.stopBufferTimer();

            LogUtil.log(3, false, TAG, "Stop receiver thread.");
        }
    }
}
