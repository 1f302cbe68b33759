/*
 * Connects to a device over TCP on its own thread and collects its information and status, then
 * posts both to the caller's handler. `run` opens the socket, sends command 0, and feeds each read
 * to a `PacketHandler`, with this object as the callback. The decoder passes packets to
 * `onPacket`. The response to command 0 is parsed and followed by command 1. The response to
 * command 1 fills in the status, posts the detail as message 44 and sets `statusReceived`, which
 * ends the read loop. `cancel` only sets a flag, and that flag is checked between reads. Both
 * streams are closed once the loop ends.
 */
package com.jaldetor.lib.ble.client;

import android.os.Handler;

import com.jaldetor.lib.core.handler.PacketHandler;
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class WifiRemoteDeviceResolver extends Thread implements PacketHandler.PacketCallback {
    private static final String TAG = "WifiRemoteDeviceResolver";

    private static final boolean DEBUG = false;

    private Handler handler;

    /**
     * Set by `onPacket` once the status response has been handled; `run` stops reading when it is
     * true.
     */
    private boolean statusReceived = false;
    /**
     * Written by `cancel` and read by `isStopped` before each blocking read.
     */
    private boolean stopRequested = false;

    /**
     * When the object is built from an `InetAddress`, `run` replaces this with that host's address
     * string, so the reported detail carries an address with either constructor.
     */
    private String address;
    private int port;
    private InetAddress inetAddress;

    private InputStream inputStream;
    private OutputStream outputStream;

    private PacketHandler decoder;

    /**
     * Filled by the information response. The status branch of `onPacket` depends on that response
     * having arrived first.
     */
    private RemoteDevice.Detail detail;

    public WifiRemoteDeviceResolver(String address, int port, Handler handler) {
        this.handler = handler;
        this.address = address;
        this.port = port;
        decoder = new PacketHandler(handler);
    }

    public WifiRemoteDeviceResolver(InetAddress inetAddress, int port, Handler handler) {
        this.handler = handler;
        this.inetAddress = inetAddress;
        this.port = port;
        decoder = new PacketHandler(handler);
    }

    private boolean isStopped() {
        // True after `cancel` or when this thread's interrupt flag is set.
        return stopRequested || Thread.currentThread().isInterrupted();
    }

    public void cancel() {
        stopRequested = true;
    }

    @Override
    public void onPacket(Packet cmd) {
        // Only responses are acted on; `getPreviousCmd` tells which request (0 = information, 1 =
        // status) the packet answers.
        if (cmd.isResponse()) {
            int previousCmd = cmd.getPreviousCmd();

            if (previousCmd == 0) {
                LogUtil.log(3, DEBUG, TAG, "Received device information.");

                detail = RemoteDevice.parseFrom(cmd.getData());

                // Chains the status request on the same stream. `outputStream` was set in `run`
                // before command 0 was sent, so it is ready by the time this response arrives.
                Packet packet = Packet.createCommand(1, null);

                try {
                    outputStream.write(packet.toBytes());
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else if (previousCmd == 1) {
                LogUtil.log(3, DEBUG, TAG, "Received device status.");

                detail.mAddress = address;

                // The status data must hold at least two bytes: the first goes to the barcode
                // status and the second to the RFID status.
                detail.mBarcodeStatus = cmd.getData()[0];
                detail.mRfidStatus = cmd.getData()[1];

                // Report the resolved device detail to the handler
                handler.obtainMessage(44, detail).sendToTarget();

                // The loop in `run` sees this after the current decode call returns and exits.
                statusReceived = true;
            }
        }
    }

    @Override
    public void run() {
        LogUtil.log(3, DEBUG, TAG, "Start");

        Socket socket = null;

        // A given `InetAddress` is turned into its text form, so the string branch below is taken
        // in both cases.
        if (this.inetAddress != null) {
            this.address = this.inetAddress.getHostAddress();
        }
        // Connection errors are swallowed; the socket then stays null and `run` returns just
        // below.
        try {
            if (address != null) {
                socket = new Socket(address, port);
            }
            else {
                socket = new Socket(inetAddress, port);
            }
        }
        catch (IOException e) {
            // Ignore...
        }

        if (socket == null) {
            LogUtil.log(0, DEBUG, TAG, "Socket is null!");
            return;
        }

        if (handler == null) {
            LogUtil.log(0, DEBUG, TAG, "Handler is null!");
            return;
        }

        try {
            LogUtil.log(3, DEBUG, TAG, "Connecting to server[" + (address != null ? address : inetAddress) + ", " + port + "]...");

            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            // Reads are passed to the decoder together with their byte count, so only the filled
            // part of this 16 KiB buffer is decoded.
            byte[] buffer = new byte[16384];

            Packet packet = Packet.createCommand(0, null);

            // Command 0 starts the exchange: the information request first, then the status
            // request sent from `onPacket`.
            outputStream.write(packet.toBytes());

            while (!statusReceived && !isStopped()) {
                int read;

                read = inputStream.read(buffer);
                // A return of -1 means the peer closed its side; the loop ends without a status.
                if (read == -1) {
                    LogUtil.log(3, DEBUG, TAG, "Socket closed!");
                    break;
                }

                if (read > 0) {
                    LogUtil.log(3, DEBUG, TAG, "read " + read + " bytes from " + address + "(port:" + port + ")");
                    decoder.handlePacketWithCallback(buffer, read, this);
                }
            }
        }
        catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Socket error!");
        }

        // Closing a socket's streams also closes the socket itself.
        try {
            inputStream.close();
            outputStream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        LogUtil.log(3, DEBUG, TAG, "Stop");
    }
}
