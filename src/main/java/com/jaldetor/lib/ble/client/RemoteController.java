/*
 * Runs one connection to a remote device over one of six transports, on its own looper thread.
 * startController starts the thread and builds a MessageHandler on its looper. It then launches
 * the transport's client thread, which gets the read end of a pipe and that handler. Packets
 * posted to the handler with what 102 are written into the pipe. Incoming packets (103) go to the
 * response or data router that setCallbackHandler builds, and connection changes reach the
 * registered callbacks and module handlers. Start and stop are reference-counted, and getInstance
 * shares one controller until clearInstance drops it.
 */
package com.jaldetor.lib.ble.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.jaldetor.lib.core.handler.RemoteDataHandler;
import com.jaldetor.lib.core.handler.RemoteResponseHandler;
import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.remote.type.ModuleId;
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.Set;

/**
 * Extends HandlerThread so every message below runs on one dedicated looper thread; writes into
 * the pipes therefore happen on that thread, not on the threads that post them.
 */
public class RemoteController extends HandlerThread {

    private static final boolean DEBUG = false;
    private static final String TAG = "RemoteController";

    /**
     * Implemented per module and kept in callbacks by module id; onSyncEvent is the only method
     * this class invokes, through dispatchEvent, on connect, on disconnect and on a send attempted
     * while disconnected.
     */
    public interface Callback {
        void onSyncEvent(boolean success, Object extra);
        void onModuleEvent(int cmd);
        void onConnectionClosed();
    }

    /**
     * Bound to the controller's looper in startController; the private constructor means only this
     * class creates it, so each message is handled on the controller thread.
     */
    public class MessageHandler extends Handler {
        private MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil.log(3, DEBUG, TAG, "handleMessage() msg=" + msg.what);

            switch (msg.what) {
                // Connection up: marks connected so later 102 and 104 messages are written, then
                // tells every registered Callback with success true.
                case 100:
                    connected = true;
                    dispatchEvent(true, null);
                    break;
                // Connection lost: the flag is cleared first so queued sends after this point are
                // refused, then the callbacks get the same success value as in the connect case.
                case 101:
                    connected = false;
                    dispatchEvent(true, null);

                    // Modules are told only while the controller is running; once stopController
                    // has brought the count to zero, a disconnect seen during teardown reaches
                    // only the callbacks. HashMap.get returns null for a module id that never
                    // registered a handler, hence the checks; key 0 gets code 111 and key 1 gets
                    // code 121.
                    if (startCount > 0) {
                        Handler handler = handlers.get(0);
                        if (handler != null) {
                            handler.obtainMessage(111, DeviceEvent.DISCONNECTED).sendToTarget();
                        }

                        handler = handlers.get(1);
                        if (handler != null) {
                            handler.obtainMessage(121, DeviceEvent.DISCONNECTED).sendToTarget();
                        }
                    }
                    break;
                // Outgoing packet in msg.obj. When not connected the packet is dropped and the
                // callbacks get success false instead, so a sender learns of the failure only
                // through onSyncEvent.
                case 102:
                    if (!connected) {
                        LogUtil.log(0, DEBUG, TAG, "Remote device not connected!");
                        dispatchEvent(false, null);
                    } else {
                        // PipedOutputStream.write blocks while the pipe buffer is full, which
                        // stalls every later message in this queue until the client reads.
                        writeRemoteDevice((Packet) msg.obj);
                    }
                    break;
                // Incoming packet from the transport side; null or not-ok packets are dropped with
                // only a debug log.
                case 103:
                    Packet packet = (Packet) msg.obj;
                    if (packet == null || !packet.isOk()) {
                        LogUtil.log(3, DEBUG, TAG, "Invalid packet!");
                        break;
                    }

                    // Both routers stay null until setCallbackHandler has been called with a valid
                    // module id, and until then packets are dropped without a log.
                    if (packet.isResponse()) {
                        if (moduleCallbacks != null) moduleCallbacks.handleCmdResponse(packet);
                    } else if (packet.isDataPacket()) {
                        if (moduleHandlers != null) moduleHandlers.handleRemoteData(packet);
                    } else {
                        LogUtil.log(3, DEBUG, TAG, "Unsupported packet type!");
                    }
                    break;
                case 104:
                    // Heartbeat; skipped silently while not connected, so code that posts 104 need
                    // not check the state first.
                    if (connected) writeRemoteDevice(Packet.createHeartbeat());
                    break;
                // Forced disconnect: unlike 101 it notifies the module handlers whether or not the
                // controller is running, and it does not call the callbacks.
                case 105:
                    connected = false;
                    Handler handler = handlers.get(0);
                    if (handler != null) handler.obtainMessage(111, DeviceEvent.DISCONNECTED).sendToTarget();

                    handler = handlers.get(1);
                    if (handler != null) handler.obtainMessage(121, DeviceEvent.DISCONNECTED).sendToTarget();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * getInstance sets this field on first use and clearInstance sets it to null. Later
     * getInstance calls return the same controller until it is cleared.
     */
    private static RemoteController instance;

    /**
     * Passed to the serial, USB, BLE and Wi-Fi P2P clients; the BT SPP and Wi-Fi clients do not
     * take it.
     */
    private Context context;
    private BluetoothManager bluetoothManager;
    /**
     * Null when the system service or adapter is unavailable; only the BLE path needs it, and its
     * connect returns false in that case.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Its getType value, 0 to 5, picks the transport in the connect, disconnect and write
     * dispatchers.
     */
    private RemoteDevice remoteDevice;
    /**
     * Handed to every client except the serial one, which gets the baud rate instead.
     */
    private int moduleId;

    /**
     * Each transport has a write-end stream and a client thread; only the pair matching
     * remoteDevice's type is filled, by its connect method, and its disconnect method sets both
     * back to null.
     */
    private PipedOutputStream serialStream;
    private Thread serialThread;
    private PipedOutputStream usbStream;
    private Thread usbThread;
    private PipedOutputStream bleStream;
    private Thread bleThread;

    private PipedOutputStream btSppStream;
    private Thread btSppThread;

    private PipedOutputStream wifiStream;
    private Thread wifiThread;

    private PipedOutputStream wifiP2pStream;
    private Thread wifiP2pThread;
    /**
     * Created by the first valid setCallbackHandler call and then updated per module; read on the
     * controller thread when packets arrive.
     */
    private RemoteResponseHandler moduleCallbacks;
    private RemoteDataHandler moduleHandlers;
    /**
     * Keyed by module id; both maps hold only non-null values, because setCallbackHandler removes
     * the entry when given null.
     */
    private HashMap<Integer, Callback> callbacks = new HashMap<Integer, Callback>();
    private HashMap<Integer, Handler> handlers = new HashMap<Integer, Handler>();

    /**
     * Null until startController builds it; each client created by a connect method receives this
     * reference, so it must be set before connecting.
     */
    private MessageHandler handler;

    /**
     * Number of startController calls that succeeded or nested, minus stopController calls.
     */
    private int startCount = 0;
    /**
     * Written only by MessageHandler on the controller thread.
     */
    private boolean connected = false;
    private boolean writeResult = false;

    /**
     * Only stores its arguments and looks up the Bluetooth adapter; no thread is started and
     * nothing connects until startController.
     */
    public RemoteController(final Context context, final RemoteDevice device, int moduleId) {
        super(TAG);

        this.context = context;

        remoteDevice = device;

        this.moduleId = moduleId;

        // bluetoothManager starts null, so this block runs on each construction. A missing manager
        // returns early and a missing adapter only logs; both leave bluetoothAdapter null, which
        // later makes connectBleDevice return false.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogUtil.log(0, DEBUG, TAG, "Unable to initialize BluetoothManager.");
                return;
            }

            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                LogUtil.log(0, DEBUG, TAG, "Unable to obtain a BluetoothAdapter.");
            }
        }
    }

    /**
     * Dispatches on the device type: 0 serial, 1 USB, 2 BLE, 3 BT SPP, 4 Wi-Fi, 5 Wi-Fi P2P. An
     * unknown type returns false, which makes startController quit the thread. Synchronized on
     * this controller like the disconnect and write dispatchers, so a write cannot run while a
     * stream pair is set up or torn down through them.
     */
    private synchronized boolean connectRemoteDevice() {
        LogUtil.log(3, DEBUG, TAG, "connectRemoteDevice()");

        switch (remoteDevice.getType()) {
            case 0:
                if (!connectSerialDevice(remoteDevice.getSerialSpeed())) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to connect Serial remote device!");
                    return false;
                }
                break;
            case 2:
                if (!connectBleDevice(remoteDevice.getAddress())) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to connect BLE remote device!");
                    return false;
                }
                break;
            case 1:
                if (!connectUsbDevice()) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to connect USB remote device!");
                    return false;
                }
                break;
            case 3:
                if (!connectBtSppDevice(remoteDevice.getBtDevice())) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to connect BT SPP remote device!");
                    return false;
                }
                break;
            case 4:
                if (!connectWifiDevice(remoteDevice.getWifiDevice())) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to connect WiFi remote device!");
                    return false;
                }
                break;
            case 5:
                if (!connectWifiP2pDevice(remoteDevice.getWifiP2pDevice())) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to connect WiFi P2P remote device!");
                    return false;
                }
                break;
            default:
                LogUtil.log(0, DEBUG, TAG, "Unsupported remote device type!");
                return false;
        }

        return true;
    }

    /**
     * The write end stays here and the connected read end goes to the new client thread, which is
     * started before the fields are stored; later writeSerialDevice calls feed that client through
     * this pipe. The baud rate is passed through unchanged.
     */
    private boolean connectSerialDevice(int baudRate) {
        LogUtil.log(3, DEBUG, TAG, "connectSerialDevice() address=" + baudRate);

        PipedOutputStream os = new PipedOutputStream();
        try {
            PipedInputStream is = new PipedInputStream(os);

            Thread thread = new SerialRemoteClient(context, is, handler, baudRate);
            thread.start();

            serialThread = thread;
            serialStream = os;
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Failed to create stream writer for client!");
            e.printStackTrace();
        }

        return true;
    }

    private boolean connectUsbDevice() {
        LogUtil.log(3, DEBUG, TAG, "connectSerialDevice()");

        PipedOutputStream os = new PipedOutputStream();
        try {
            PipedInputStream is = new PipedInputStream(os);

            Thread thread = new UsbRemoteClient(context, is, handler, moduleId);
            thread.start();

            usbThread = thread;
            usbStream = os;
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Failed to create stream writer for client!");
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Fails before creating anything when the adapter from the constructor or the address is null.
     */
    private boolean connectBleDevice(String address) {
        LogUtil.log(3, DEBUG, TAG, "connectBleDevice() address=" + address);

        if (bluetoothAdapter == null) {
            LogUtil.log(1, DEBUG, TAG, "BluetoothAdapter not initialized!");
            return false;
        }

        if (address == null) {
            LogUtil.log(1, DEBUG, TAG, "Invalid device address!");
            return false;
        }

        PipedOutputStream os = new PipedOutputStream();
        try {
            PipedInputStream is = new PipedInputStream(os);

            Thread thread = new BleRemoteClient(context, bluetoothAdapter, address, is, handler, moduleId);
            thread.start();

            bleThread = thread;
            bleStream = os;
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Failed to create stream writer for client!");
            e.printStackTrace();
        }

        return true;
    }

    /**
     * The device must be non-null, since its name and address are read for the log before anything
     * else.
     */
    public boolean connectBtSppDevice(BluetoothDevice device) {
        LogUtil.log(3, DEBUG, TAG, "connectBtSppDevice() name=" + device.getName() + ", address=" + device.getAddress());

        PipedOutputStream os = new PipedOutputStream();
        try {
            PipedInputStream is = new PipedInputStream(os);

            Thread thread = new BtSppRemoteClient(device, is, handler, moduleId);
            thread.start();

            btSppThread = thread;
            btSppStream = os;
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Failed to create writer stream to client!");
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Unlike the BT SPP and Wi-Fi P2P variants, a null device is checked and returns false;
     * address and port come straight from the WifiDevice fields.
     */
    public boolean connectWifiDevice(RemoteDevice.WifiDevice device) {
        if (device == null) {
            LogUtil.log(0, DEBUG, TAG, "Null device!");
            return false;
        }
        LogUtil.log(3, DEBUG, TAG, "connectWifiDevice() address=" + device.mAddress + ", port=" + device.mPort);

        PipedOutputStream os = new PipedOutputStream();
        try {
            PipedInputStream is = new PipedInputStream(os);

            Thread thread = new WifiRemoteClient(device.mAddress, device.mPort, is, handler, moduleId);
            thread.start();

            wifiThread = thread;
            wifiStream = os;
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Failed to create writer stream to client!");
            e.printStackTrace();
        }

        return true;
    }

    /**
     * device must be non-null; its fields are read for the log first. The client also receives the
     * context.
     */
    public boolean connectWifiP2pDevice(WifiP2pDevice device) {
        LogUtil.log(3, DEBUG, TAG, "connectWifiP2pDevice() name=" + device.deviceName + ", address=" + device.deviceAddress);

        PipedOutputStream os = new PipedOutputStream();
        try {
            PipedInputStream is = new PipedInputStream(os);

            Thread thread = new WifiDirectRemoteClient(context, device, is, handler, moduleId);
            thread.start();

            wifiP2pThread = thread;
            wifiP2pStream = os;
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Failed to create writer stream to client!");
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Mirrors the type dispatch of connectRemoteDevice, but an unknown type only logs and returns
     * true. A transport with no client thread returns false, which stopController logs before it
     * still quits the thread.
     */
    private synchronized boolean disconnectRemoteDevice() {
        LogUtil.log(3, DEBUG, TAG, "disconnectRemoteDevice()");

        switch (remoteDevice.getType()) {
            case 0:
                if (!disconnectSerialDevice()) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to disconnect Serial remote device!");
                    return false;
                }
                break;
            case 2:
                if (!disconnectBleDevice()) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to disconnect BLE remote device!");
                    return false;
                }
                break;
            case 1:
                if (!disconnectUsbDevice()) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to disconnect BLE remote device!");
                    return false;
                }
                break;
            case 3:
                if (!disconnectBtSppDevice()) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to disconnect WiFi remote device!");
                    return false;
                }
                break;
            case 4:
                if (!disconnectWifiDevice()) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to disconnect WiFi remote device!");
                    return false;
                }
                break;
            case 5:
                if (!disconnectWifiP2pDevice()) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to disconnect WiFi P2P remote device!");
                    return false;
                }
                break;
            default:
                LogUtil.log(0, DEBUG, TAG, "Unsupported remote device type!");
                break;
        }

        return true;
    }

    /**
     * Closing the write end first lets the client's PipedInputStream reach end of stream once
     * buffered bytes are read; interrupt and requestStop then ask the thread to end, and join
     * blocks the caller, holding the controller's lock, until it does. If the caller is
     * interrupted during join, the wait ends early and the field is cleared anyway.
     */
    private boolean disconnectSerialDevice() {
        LogUtil.log(3, DEBUG, TAG, "disconnectSerialDevice()");

        if (serialThread == null) {
            LogUtil.log(0, DEBUG, TAG, "Null client!");
            return false;
        }

        try {
            serialStream.close();
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Failed to close stream writer!");
        }
        serialStream = null;

        if (serialThread.isAlive()) {
            // The stop request is made only when the thread is not already interrupted; an
            // already-interrupted live thread is just joined.
            if (!serialThread.isInterrupted()) {
                serialThread.interrupt();
                ((SerialRemoteClient) serialThread).requestStop();
            }

            try {
                serialThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        serialThread = null;

        return true;
    }

    /**
     * Same close, interrupt and join sequence as the serial case, using requestStop on the USB
     * client.
     */
    private boolean disconnectUsbDevice() {
        LogUtil.log(3, DEBUG, TAG, "disconnectUsbDevice()");

        if (usbThread == null) {
            LogUtil.log(0, DEBUG, TAG, "Null client!");
            return false;
        }

        try {
            usbStream.close();
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Failed to close stream writer!");
        }
        usbStream = null;

        if (usbThread.isAlive()) {
            if (!usbThread.isInterrupted()) {
                usbThread.interrupt();
                ((UsbRemoteClient) usbThread).requestStop();
            }

            try {
                usbThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        usbThread = null;

        return true;
    }

    /**
     * Same sequence; the BLE client is stopped through cancel rather than requestStop.
     */
    private boolean disconnectBleDevice() {
        LogUtil.log(3, DEBUG, TAG, "disconnectBleDevice()");

        if (bleThread == null) {
            LogUtil.log(0, DEBUG, TAG, "Null client!");
            return false;
        }

        try {
            bleStream.close();
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Failed to close stream writer!");
        }
        bleStream = null;

        if (bleThread.isAlive()) {
            if (!bleThread.isInterrupted()) {
                bleThread.interrupt();
                ((BleRemoteClient) bleThread).cancel();
            }

            try {
                bleThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        bleThread = null;

        return true;
    }

    /**
     * Public, so it can run outside disconnectRemoteDevice and without its lock; returns false
     * when no BT SPP client was started.
     */
    public boolean disconnectBtSppDevice() {
        LogUtil.log(3, DEBUG, TAG, "disconnectBtSppDevice()");

        if (btSppThread == null) {
            LogUtil.log(0, DEBUG, TAG, "Null client!");
            return false;
        }

        try {
            btSppStream.close();
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Failed to close stream writer!");
        }
        btSppStream = null;

        if (btSppThread.isAlive()) {
            if (!btSppThread.isInterrupted()) {
                btSppThread.interrupt();
                ((BtSppRemoteClient) btSppThread).cancel();
            }

            try {
                btSppThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        btSppThread = null;

        return true;
    }

    /**
     * Same sequence for the Wi-Fi client; returns false when none was started.
     */
    public boolean disconnectWifiDevice() {
        LogUtil.log(3, DEBUG, TAG, "disconnectWifiDevice()");

        if (wifiThread == null) {
            LogUtil.log(0, DEBUG, TAG, "Null client!");
            return false;
        }

        try {
            wifiStream.close();
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Failed to close stream writer!");
        }
        wifiStream = null;

        if (wifiThread.isAlive()) {
            if (!wifiThread.isInterrupted()) {
                wifiThread.interrupt();
                ((WifiRemoteClient) wifiThread).cancel();
            }

            try {
                wifiThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        wifiThread = null;

        return true;
    }

    /**
     * Same sequence for the Wi-Fi P2P client, stopped through cancel.
     */
    public boolean disconnectWifiP2pDevice() {
        LogUtil.log(3, DEBUG, TAG, "disconnectWifiP2pDevice()");

        if (wifiP2pThread == null) {
            LogUtil.log(0, DEBUG, TAG, "Null client!");
            return false;
        }

        try {
            wifiP2pStream.close();
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "Failed to close stream writer!");
        }
        wifiP2pStream = null;

        if (wifiP2pThread.isAlive()) {
            if (!wifiP2pThread.isInterrupted()) {
                wifiP2pThread.interrupt();
                ((WifiDirectRemoteClient) wifiP2pThread).cancel();
            }

            try {
                wifiP2pThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        wifiP2pThread = null;

        return true;
    }

    /**
     * Routes the packet to the write method of the transport named by remoteDevice's type; a
     * failed write logs and returns false. Called only from MessageHandler for 102 and 104, so
     * writes happen on the controller thread in queue order.
     */
    private synchronized boolean writeRemoteDevice(Packet packet) {
        LogUtil.log(3, DEBUG, TAG, "writeRemoteDevice()");

        switch (remoteDevice.getType()) {
            case 0:
                if (!writeSerialDevice(packet)) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to write a packet to Serial remote device!");
                    return false;
                }
                break;
            case 2:
                if (!writeBleDevice(packet)) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to write a packet to BLE remote device!");
                    return false;
                }
                break;
            case 1:
                if (!writeUsbDevice(packet)) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to write a packet to USB remote device!");
                    return false;
                }
                break;
            case 3:
                if (!writeBtSppDevice(packet)) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to write a packet to BT SPP remote device!");
                    return false;
                }
                break;
            case 4:
                if (!writeWifiDevice(packet)) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to write a packet to WiFi remote device!");
                    return false;
                }
                break;
            case 5:
                if (!writeWifiP2pDevice(packet)) {
                    LogUtil.log(0, DEBUG, TAG, "Failed to write a packet to WiFi remote device!");
                    return false;
                }
                break;
            default:
                LogUtil.log(0, DEBUG, TAG, "Unsupported remote device type!");
                break;
        }

        return writeResult;
    }

    /**
     * errMsg is set before the write so the single log call at the end names the failing case: no
     * client, an IOException from the pipe, or a stream already nulled by disconnect.
     * PipedOutputStream.write throws IOException when the pipe is closed or its reader thread has
     * died, and flush wakes a reader waiting for bytes.
     */
    private boolean writeSerialDevice(Packet packet) {
        LogUtil.log(3, DEBUG, TAG, "writeSerialDevice() packet=" + packet.toString());

        String errMsg = null;
        if (serialThread == null) {
            errMsg = "Null client!";
        } else if (serialStream != null) {
            errMsg = "Failed to write stream to client!";
            try {
                serialStream.write(packet.toBytes());
                serialStream.flush();
                return true;
            } catch (IOException e) {
                // Nothing to do
            }
        } else {
            errMsg = "Null stream writer!";
        }

        LogUtil.log(0, DEBUG, TAG, errMsg);

        return false;
    }

    /**
     * Same three-way check as writeSerialDevice, against the USB pair.
     */
    private boolean writeUsbDevice(Packet packet) {
        LogUtil.log(3, DEBUG, TAG, "writeUsbDevice() packet=" + packet.toString());

        String errMsg = null;
        if (usbThread == null) {
            errMsg = "Null client!";
        } else if (usbStream != null) {
            errMsg = "Failed to write stream to client!";
            try {
                usbStream.write(packet.toBytes());
                usbStream.flush();
                return true;
            } catch (IOException e) {
                // Nothing to do
            }
        } else {
            errMsg = "Null stream writer!";
        }

        LogUtil.log(0, DEBUG, TAG, errMsg);

        return false;
    }

    private boolean writeBleDevice(Packet packet) {
        LogUtil.log(3, DEBUG, TAG, "writeBleDevice() packet=" + packet.toString());

        String errMsg = null;
        if (bleThread == null) {
            errMsg = "Null client!";
        } else if (bleStream != null) {
            errMsg = "Failed to write stream to client!";
            try {
                bleStream.write(packet.toBytes());
                bleStream.flush();
                return true;
            } catch (IOException e) {
                // Nothing to do
            }
        } else {
            errMsg = "Null stream writer!";
        }

        LogUtil.log(0, DEBUG, TAG, errMsg);

        return false;
    }

    /**
     * Same three-way check, against the BT SPP pair.
     */
    private boolean writeBtSppDevice(Packet packet) {
        LogUtil.log(3, DEBUG, TAG, "writeBtSppDevice() packet=" + packet.toString());

        String errMsg = null;
        if (btSppThread == null) {
            errMsg = "Null client!";
        } else if (btSppStream != null) {
            errMsg = "Failed to write stream to client!";
            try {
                btSppStream.write(packet.toBytes());
                btSppStream.flush();
                return true;
            } catch (IOException e) {
                // Nothing to do
            }
        } else {
            errMsg = "Null stream writer!";
        }

        LogUtil.log(0, DEBUG, TAG, errMsg);

        return false;
    }

    private boolean writeWifiDevice(Packet packet) {
        LogUtil.log(3, DEBUG, TAG, "writeWifiDevice() packet=" + packet.toString());

        String errMsg = null;
        if (wifiThread == null) {
            errMsg = "Null client!";
        } else if (wifiStream != null) {
            errMsg = "Failed to write stream to client!";
            try {
                wifiStream.write(packet.toBytes());
                wifiStream.flush();
                return true;
            } catch (IOException e) {
                // Nothing to do
            }
        } else {
            errMsg = "Null stream writer!";
        }

        LogUtil.log(0, DEBUG, TAG, errMsg);

        return false;
    }

    /**
     * Same three-way check, against the Wi-Fi P2P pair.
     */
    private boolean writeWifiP2pDevice(Packet packet) {
        LogUtil.log(3, DEBUG, TAG, "writeWifiP2pDevice() packet=" + packet.toString());

        String errMsg = null;
        if (wifiP2pThread == null) {
            errMsg = "Null client!";
        } else if (wifiP2pStream != null) {
            errMsg = "Failed to write stream to client!";
            try {
                wifiP2pStream.write(packet.toBytes());
                wifiP2pStream.flush();
                return true;
            } catch (IOException e) {
                // Nothing to do
            }
        } else {
            errMsg = "Null stream writer!";
        }

        LogUtil.log(0, DEBUG, TAG, errMsg);

        return false;
    }

    /**
     * Calls onSyncEvent on each registered Callback in HashMap order on the controller thread; the
     * first argument carries success. Adding or removing a callbacks entry from inside onSyncEvent
     * changes the map during this keySet loop, which makes the HashMap iterator throw
     * ConcurrentModificationException.
     */
    private void dispatchEvent(boolean isSync, Object extra) {
        Set<Integer> keys = callbacks.keySet();
        for (Integer key : keys) {
            Callback callback = callbacks.get(key);
            if (callback != null) {
                callback.onSyncEvent(isSync, extra);
            } else {
                LogUtil.log(0, DEBUG, TAG, "Null event sync callback!");
            }
        }
    }

    /**
     * Null until startController has run; senders post what 102 with a Packet here to transmit it.
     */
    public Handler getHandler() {
        return handler;
    }

    public RemoteDevice getRemoteDevice() {
        return remoteDevice;
    }

    /**
     * Registers, or with null arguments unregisters, a module's callback and handler; invalid ids
     * are ignored with a log. The first valid call creates the response and data routers with that
     * module's entries, and later calls update them. These plain HashMaps are also read by
     * dispatchEvent and MessageHandler on the controller thread.
     */
    public void setCallbackHandler(int moduleId, Callback callback, Handler handler) {
        LogUtil.log(0, DEBUG, TAG, "setCallbackHandler() moduleId=" + moduleId + ", callback=" + callback + ", handler=" + handler);

        if (ModuleId.isValid(moduleId)) {
            if (callback != null) {
                callbacks.put(moduleId, callback);
            } else {
                callbacks.remove(moduleId);
            }

            if (moduleCallbacks == null) {
                moduleCallbacks = new RemoteResponseHandler(moduleId, callback);
            } else {
                moduleCallbacks.setCallback(moduleId, callback);
            }

            if (moduleHandlers == null) {
                moduleHandlers = new RemoteDataHandler(moduleId, handler);
            } else {
                moduleHandlers.setHandler(moduleId, handler);
            }

            if (handler != null) {
                handlers.put(moduleId, handler);
            } else {
                handlers.remove(moduleId);
            }
        } else {
            LogUtil.log(0, DEBUG, TAG, "Invalid module ID!");
        }
    }

    /**
     * Reflects the latest 100, 101 or 105 message handled.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * True from the first successful startController until the matching last stopController; 101
     * messages notify modules only while this holds.
     */
    public boolean isRunning() {
        return (startCount > 0);
    }

    /**
     * This only clears the field once every startController call has been matched by
     * stopController, or after a start that failed.
     */
    public void clearInstance() {
        if (startCount <= 0) instance = null;
    }

    /**
     * Context, device and module id are used only when no instance exists; later calls return the
     * existing controller with its first device, whatever arguments they pass.
     */
    public static RemoteController getInstance(Context context, RemoteDevice device, int moduleId) {
        if (instance == null) {
            instance = new RemoteController(context, device, moduleId);
        }

        return instance;
    }

    /**
     * A nested call only bumps startCount. On the first call start() must precede getLooper(),
     * which waits for the new thread's looper, and the handler must exist before
     * connectRemoteDevice hands it to the client.
     */
    public boolean startController() {
        LogUtil.log(3, DEBUG, TAG, "startController()");

        if (startCount > 0) {
            LogUtil.log(3, DEBUG, TAG, "Already running! Increase counter.");
            startCount++;
            return true;
        }

        start();
        handler = new MessageHandler(getLooper());

        if (!connectRemoteDevice()) {
            LogUtil.log(1, DEBUG, TAG, "Failed to connect remote device!");
            quitSafely();
            return false;
        }

        // Counted only after the connect succeeded, so a failed start leaves the count at zero,
        // needs no matching stopController and lets clearInstance drop the instance.
        startCount++;

        return true;
    }

    /**
     * Each call undoes one startController; only the call that brings the count to zero
     * disconnects the client and quits the looper.
     */
    public void stopController() {
        LogUtil.log(3, DEBUG, TAG, "stopController()");

        startCount--;
        if (startCount > 0) {
            LogUtil.log(3, DEBUG, TAG, "Counter not zero! Return.");
            return;
        }

        if (!disconnectRemoteDevice()) {
            LogUtil.log(1, DEBUG, TAG, "Failed to disconnect remote device!");
        }
        // Runs even when the disconnect failed; quitSafely handles messages already due and
        // discards delayed ones before the loop ends.
        quitSafely();
    }
}
