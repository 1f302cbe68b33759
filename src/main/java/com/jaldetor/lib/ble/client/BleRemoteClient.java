/*
 * Runs a worker thread that connects to one BLE peripheral by address, sends it the bytes that
 * arrive on a piped input stream, and passes its notifications to a PacketHandler. The GATT
 * callback runs on a different thread from run() and talks to it only through boolean fields such
 * as servicesDiscovered, connectionFailed, notificationEnabled, writeReady and disconnected, which
 * run() polls. run() retries the connection until service discovery and notification setup both
 * succeed, then posts message 100 to the handler. After that it streams data in chunks of at most
 * 20 bytes, one write in flight at a time. The callback posts message 101 whenever the link
 * reports disconnected, and cancel() or an interrupt ends the thread, which then closes the stream
 * and the GATT connection.
 */
package com.jaldetor.lib.ble.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.jaldetor.lib.core.handler.PacketHandler;
import com.jaldetor.lib.remote.type.RemoteUuids;
import com.jaldetor.lib.remote.type.StreamBuffer;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.UUID;

public class BleRemoteClient extends Thread {
    private static final String LOG_TAG = "BleRemoteClient";

    private static final boolean DEBUG = false;

    private Context context;

    private BluetoothAdapter bluetoothAdapter;

    private Handler handler;

    private String address;
    private BluetoothGatt gatt;

    private boolean servicesDiscovered = false;
    private boolean connectionFailed = false;
    private boolean notificationEnabled = false;
    private BluetoothGattService service;

    private boolean writeReady = true;

    private boolean disconnected = false;

    private PipedInputStream inputStream;

    private PacketHandler protocol;
    private int mode;

    private boolean cancelled = false;

    /**
     * Checks the interrupt flag of the calling thread, which is this worker when run() calls it,
     * so interrupting the thread stops it just as cancel() does.
     */
    private boolean isCancelled() {
        return cancelled || currentThread().isInterrupted();
    }

    /**
     * The PacketHandler gets the same handler as this thread, so parsed notifications and the
     * 100/101 status messages reach one place; mode is only used later as the heartbeat timeout.
     */
    public BleRemoteClient(Context context, BluetoothAdapter adapter, String address, PipedInputStream inputStream, Handler handler, int mode) {
        this.context = context;
        this.bluetoothAdapter = adapter;
        this.handler = handler;
        this.address = address;
        this.inputStream = inputStream;
        this.protocol = new PacketHandler(handler);
        this.mode = mode;
    }

    /**
     * Only sets a flag; run() sees it at its next loop check and does all closing itself.
     */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        LogUtil.log(3, DEBUG, LOG_TAG, "Start");
        // Each missing precondition ends the thread at once, with no handler message and no
        // connection attempt.
        if (bluetoothAdapter == null) {
            LogUtil.log(0, DEBUG, LOG_TAG, "Bluetooth Adapter is null!");
            return;
        }

        if (address == null || address.length() == 0) {
            LogUtil.log(0, DEBUG, LOG_TAG, "Bluetooth Address is null or invalid!");
            return;
        }

        if (handler == null) {
            LogUtil.log(0, DEBUG, LOG_TAG, "Handler is null!");
            return;
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtil.log(0, DEBUG, LOG_TAG, "Remote device is null!");
            return;
        }

        // Each pass opens a fresh GATT connection with autoConnect false, then waits on flags that
        // the callback sets.
        while (!isCancelled()) {
            LogUtil.log(3, DEBUG, LOG_TAG, "Worker start.");
            LogUtil.log(3, DEBUG, LOG_TAG, "Resolving device[" + address + "]...");
            gatt = device.connectGatt(context, false, gattCallback);

            // Polls every 100 ms. On interrupt it restores the flag so isCancelled() returns true
            // and the outer loop also exits.
            while (!isCancelled() && !connectionFailed && !servicesDiscovered) {
                try {
                    LogUtil.log(3, DEBUG, LOG_TAG, "Waiting for service discovery...");
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // Enabling notifications needs both the local setCharacteristicNotification call and a
            // write of the client configuration descriptor to the peer; onDescriptorWrite reports
            // the result through notificationEnabled.
            if (!isCancelled() && !connectionFailed && servicesDiscovered) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(RemoteUuids.NOTIFY_CHARACTERISTIC_UUID);
                gatt.setCharacteristicNotification(characteristic, true);

                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(RemoteUuids.CLIENT_CONFIG_DESCRIPTOR_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);

                while (!isCancelled() && !connectionFailed && !notificationEnabled) {
                    LogUtil.log(3, DEBUG, LOG_TAG, "Waiting for device registration...");
                    SysUtil.sleep(100L);
                }
            }

            // This branch is also reached when cancelled without a failure; the break then leads
            // to the cancel cleanup below rather than to streaming.
            if (!connectionFailed) {
                LogUtil.log(3, DEBUG, LOG_TAG, "Device is connected.");
                break;
            } else {
                LogUtil.log(3, DEBUG, LOG_TAG, "Failed to connect! Retry...");
                // The old connection is closed before the next connectGatt, and the flags that the
                // callback set are cleared so the new attempt starts from a known state.
                gatt.disconnect();
                gatt.close();
                servicesDiscovered = false;
                connectionFailed = false;
                disconnected = false;
            }
        }

        // When cancelled during connection, no 100 message is sent and the data loop never starts.
        if (isCancelled()) {
            try {
                inputStream.close();
            } catch (IOException e) {
                LogUtil.log(1, DEBUG, LOG_TAG, "Failed to close client input stream!");
                e.printStackTrace();
            }
            if (gatt != null) {
                gatt.close();
                gatt = null;
            }
            LogUtil.log(3, DEBUG, LOG_TAG, "Stop by cancel");
            return;
        }

        // Message 100 tells the handler that the link is ready, and the heartbeat timeout is armed
        // only from this point.
        handler.sendEmptyMessage(100);
        protocol.setHeartBeatTimeout(mode);

        // The read buffer and the StreamBuffer both hold 16384 bytes; the StreamBuffer keeps bytes
        // that have not yet been sent across passes of the loop.
        byte[] buffer = new byte[16384];
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(RemoteUuids.WRITE_CHARACTERISTIC_UUID);
        StreamBuffer buf = new StreamBuffer(16384);
        try {
            while (!disconnected && !isCancelled()) {
                // Each pass first drains everything available from the pipe into buf and then
                // sends at most one chunk. length stays 0 when nothing was read, so the -1 check
                // fires only if the last read of the drain hit end of stream.
                if (inputStream.available() > 0 || buf.getCount() > 0) {
                    int length = 0;
                    while (inputStream.available() > 0) {
                        length = inputStream.read(buffer);
                        if (length > 0) {
                            buf.write(buffer, length);
                        }
                    }
                    if (length == -1) {
                        LogUtil.log(3, DEBUG, LOG_TAG, "Stream pipe closed!");
                        break;
                    }
                    // writeReady is cleared before every write (set back if it is refused) and set
                    // again by onCharacteristicWrite with GATT_SUCCESS, which keeps one write in
                    // flight at a time. A failed write status leaves it false, so sending then
                    // stalls until disconnect or cancel.
                    if (writeReady) {
                        // Send at most 20 bytes per characteristic write
                        int count = buf.getCount();
                        // Example: with 45 bytes queued, writes go out as 20, 20 and 5 bytes, each
                        // waiting for its onCharacteristicWrite.
                        int size = 20;
                        byte[] chunk;
                        if (count > size) {
                            chunk = new byte[size];
                        } else {
                            chunk = new byte[count];
                            size = count;
                        }
                        // peek copies without removing; bytes are discarded only after
                        // writeCharacteristic accepts them, so a refused write resends the same
                        // bytes on a later pass.
                        buf.peek(chunk, size);

                        characteristic.setValue(chunk);
                        writeReady = false;
                        if (gatt.writeCharacteristic(characteristic)) {
                            buf.discard(size);
                            LogUtil.log(3, DEBUG, LOG_TAG, "Written " + size + " bytes to " + address);
                        } else {
                            writeReady = true;
                            LogUtil.log(1, DEBUG, LOG_TAG, "Failed to write stream data!");
                        }
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.log(3, DEBUG, LOG_TAG, "Stream I/O error!");
            e.printStackTrace();
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            LogUtil.log(1, DEBUG, LOG_TAG, "Failed to close client input stream!");
            e.printStackTrace();
        }

        // Teardown turns notifications off on the peer only when a service was found, then closes
        // the connection.
        if (gatt != null) {
            if (service != null) {
                characteristic = service.getCharacteristic(RemoteUuids.NOTIFY_CHARACTERISTIC_UUID);
                gatt.setCharacteristicNotification(characteristic, false);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(RemoteUuids.CLIENT_CONFIG_DESCRIPTOR_UUID);
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            gatt.close();
            gatt = null;
        }

        LogUtil.log(3, DEBUG, LOG_TAG, "Stop");
    }

    /**
     * Callbacks arrive on a different thread from run(); they only set flags, stop protocol
     * timers, post handler messages or pass data on.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtil.log(3, DEBUG, LOG_TAG, "onConnectionStateChange() device=" + gatt.getDevice().getAddress() + ", status=" + status + ", newState=" + newState);
            // Service discovery starts only once connected; its outcome comes back through
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.log(3, DEBUG, LOG_TAG, "Connected.");
                boolean result = gatt.discoverServices();
                LogUtil.log(3, DEBUG, LOG_TAG, "Attempting to start service discovery: " + result);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtil.log(3, DEBUG, LOG_TAG, "Disconnected.");
                // The protocol timers are stopped before the handler is told of the disconnect.
                protocol.stopHeartBeatTimer();
                protocol.stopBufferTimer();
                handler.sendEmptyMessage(101);
                // Sets connectionFailed as well, so a drop while connecting triggers a retry in
                // run(). disconnected ends the write loop once connected. During connection it is
                // cleared again before each retry.
                disconnected = true;
                connectionFailed = true;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtil.log(3, DEBUG, LOG_TAG, "onServicesDiscovered() device=" + gatt.getDevice().getAddress() + ", status=" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.log(3, DEBUG, LOG_TAG, "Discovered.");
                // service may be null if the peer lacks SERVICE_UUID; that counts as a failed
                // connection attempt.
                service = gatt.getService(RemoteUuids.SERVICE_UUID);
                if (service != null) {
                    servicesDiscovered = true;
                } else {
                    LogUtil.log(1, DEBUG, LOG_TAG, "Service not found on device.");
                    connectionFailed = true;
                }
            } else {
                LogUtil.log(1, DEBUG, LOG_TAG, "Failed to discover services: status=" + status);
                connectionFailed = true;
            }
        }

        // Reads are never issued here; this only logs.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogUtil.log(3, DEBUG, LOG_TAG, "onCharacteristicRead() device=" + gatt.getDevice().getAddress() + ", characteristic=" + characteristic.getUuid().toString() + ", status=" + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogUtil.log(3, DEBUG, LOG_TAG, "onCharacteristicWrite() device=" + gatt.getDevice().getAddress() + ", characteristic=" + characteristic.getUuid().toString() + ", status=" + status);
            // Any non-success status leaves writeReady false.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeReady = true;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            LogUtil.log(3, DEBUG, LOG_TAG, "onCharacteristicChanged() device=" + gatt.getDevice().getAddress() + ", characteristic=" + characteristic.getUuid().toString());
            UUID uuid = characteristic.getUuid();
            // Only the notify characteristic's payload goes to the protocol, passed with its full
            // length; other UUIDs are logged and dropped.
            if (uuid.equals(RemoteUuids.NOTIFY_CHARACTERISTIC_UUID)) {
                byte[] data = characteristic.getValue();
                protocol.handlePacket(data, data.length);
            } else {
                LogUtil.log(1, DEBUG, LOG_TAG, "Unsupported characteristic read: " + uuid.toString());
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LogUtil.log(3, DEBUG, LOG_TAG, "onDescriptorWrite() device=" + gatt.getDevice().getAddress() + ", descriptor=" + descriptor.getUuid().toString() + ", status=" + status);
            // A failed descriptor write leaves notificationEnabled false, so run() keeps waiting
            // until a disconnect or cancel.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notificationEnabled = true;
            }
        }
    };
}
