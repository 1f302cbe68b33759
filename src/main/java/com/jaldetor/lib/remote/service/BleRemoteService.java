package com.jaldetor.lib.remote.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;

import com.jaldetor.lib.ble.client.BleRemoteDeviceResolver;
import com.jaldetor.lib.core.handler.PacketHandler;
import com.jaldetor.lib.util2.BleUtil;
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteUuids;
import com.jaldetor.lib.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BleRemoteService extends Service {

    private static final boolean DEBUG = false;
    private static final String TAG = BleRemoteService.class.getSimpleName();

    private final String[] supportedDeviceNames = { "711", "811" };

    private final IBinder binder = new LocalBinder();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private HashMap<String, BluetoothGatt> gattConnections = new HashMap<>();
    private HashMap<String, BluetoothGattService> gattServices = new HashMap<>();
    private Handler handler;
    private PacketHandler rxParser;

    private List<ScanFilter> scanFilters = new ArrayList<>();
    private ScanSettings scanSettings;
    private Runnable scanStopTask = null;
    private List<Thread> resolverThreads = new ArrayList<>();
    private List<String> filteredAddresses = new ArrayList<>();

    private List<byte[]> writeQueue = new ArrayList<byte[]>();
    private final int maxPacketSize = 20;

    private int pendingCount = 0;

    private boolean scanning = false;

    public class LocalBinder extends Binder {

        /**
         * To get service object.
         */
        public BleRemoteService getService(Handler handler) {
            // Also stores the caller's handler, which receives scan and device messages. A later
            // call replaces it for scan events.
            BleRemoteService.this.handler = handler;
            rxParser = new PacketHandler(handler);
            return BleRemoteService.this;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        /**
         * Callback triggered as a result of a remote characteristic notification.
         *
         * @param gatt The GATT database object
         * @param characteristic Characteristic that has been updated as a result of a remote notification event.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG, TAG, "onCharacteristicChanged() " +
                    "device=" + device.getAddress() +
                    ", characteristic=" + characteristic.getUuid().toString());

            UUID uuid = characteristic.getUuid();
            // Only RX notifications are parsed. rxParser is created in initialize, which runs in
            // onCreate, so it exists before any connection.
            if (uuid.equals(RemoteUuids.NOTIFY_CHARACTERISTIC_UUID)) {
                byte data[] = characteristic.getValue();
                rxParser.handlePacket(data, data.length);
            } else {
                LogUtil.log(1, DEBUG, TAG, "Unsupported characteristic read: " + uuid.toString());
            }
        }

        /**
         * Callback reporting the result of a characteristic read operation.
         *
         * @param gatt The GATT database object
         * @param characteristic Characteristic that was read from the associated remote device.
         * @param status The result of the read operation {@link BluetoothGatt#GATT_SUCCESS} if the
         *               operation succeeds.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {

            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG, TAG, "onCharacteristicRead() " +
                    "device=" + device.getAddress() +
                    ", characteristic=" + characteristic.getUuid().toString() +
                    ", status=" + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {

                final byte[] data = characteristic.getValue();
                final UUID uuid = characteristic.getUuid();
                if (uuid.equals(RemoteUuids.DEVICE_NAME_UUID)) {
                    LogUtil.log(1, DEBUG, TAG, "device: " + new String(data));
                } else if (uuid.equals(RemoteUuids.VENDOR_UUID)) {
                    LogUtil.log(1, DEBUG, TAG, "vendor: " + new String(data));
                } else if (uuid.equals(RemoteUuids.MODEL_UUID)) {
                    LogUtil.log(1, DEBUG, TAG, "model: " + new String(data));
                } else if (uuid.equals(RemoteUuids.HARDWARE_UUID)) {
                    LogUtil.log(1, DEBUG, TAG, "h/w: " + new String(data));
                } else if (uuid.equals(RemoteUuids.SOFTWARE_UUID)) {
                    LogUtil.log(1, DEBUG, TAG, "s/w: " + new String(data));
                } else if (uuid.equals(RemoteUuids.BARCODE_MODULE_UUID)) {
                    LogUtil.log(1, DEBUG, TAG, "barcode: " + new String(data));
                } else if (uuid.equals(RemoteUuids.RFID_MODULE_UUID)) {
                    LogUtil.log(1, DEBUG, TAG, "rfid: " + new String(data));
                } else if (uuid.equals(RemoteUuids.NOTIFY_CHARACTERISTIC_UUID)) {
                    LogUtil.log(1, DEBUG, TAG, "Direct read from rx is not allowed!");
                } else {
                    LogUtil.log(1, DEBUG, TAG, "Unsupported characteristic read: " + uuid.toString());
                }
            }
        }

        /**
         * Callback indicating the result of a characteristic write operation.
         *
         * @param gatt The GATT database object
         * @param characteristic Characteristic that was written to the associated remote device.
         * @param status The result of the write operation {@link BluetoothGatt#GATT_SUCCESS} if the
         *               operation succeeds.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {

            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG, TAG, "onCharacteristicWrite() " +
                    "device=" + device.getAddress() +
                    ", characteristic=" + characteristic.getUuid().toString() +
                    ", status=" + status);

            // When a write fails or the next one can't start, the queue is emptied, so a later
            // write can start a new chain.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                UUID uuid = characteristic.getUuid();
                if (uuid.equals(RemoteUuids.WRITE_CHARACTERISTIC_UUID)) {
                    // writeQueue.get(0) is always the chunk whose write just completed. It is
                    // removed only on success, then the next head is written, so chunks go out one
                    // at a time and in order.
                    if (writeQueue.size() > 0) {
                        writeQueue.remove(0);

                        // The last queued chunk has been written.
                        if (writeQueue.isEmpty()) {
                            return;
                        }

                        BluetoothGattService gattService = gattServices.get(device.getAddress());
                        if (gattService != null) {
                            BluetoothGattCharacteristic txCharacteristic =
                                    gattService.getCharacteristic(RemoteUuids.WRITE_CHARACTERISTIC_UUID);
                            // This assumes the service holds WRITE_CHARACTERISTIC_UUID; if it does
                            // not, getCharacteristic gives null and this line throws.
                            txCharacteristic.setValue(writeQueue.get(0));
                            if (gatt.writeCharacteristic(txCharacteristic)) {
                                return;
                            } else {
                                LogUtil.log(1, DEBUG, TAG, "Failed to write TX charactersict!");
                            }
                        } else {
                            LogUtil.log(1, DEBUG, TAG, "Service not found!");
                        }
                        writeQueue.clear();
                    }
                }
            } else {
                writeQueue.clear();
            }
        }

        /**
         * Callback indicating when GATT client has connected/disconnected to/from a remote GATT server.
         *
         * @param gatt The GATT database object
         * @param status The result of the operation {@link BluetoothGatt#GATT_SUCCESS} if the operation
         *               succeeds.
         * @param newState The new connection state
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG, TAG, "onConnectionStateChange() " +
                    "device=" + device.getAddress() +
                    ", status=" + status +
                    ", newState=" + newState);

            String describe = "";
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                describe = "Connected.";
                LogUtil.log(3, DEBUG, TAG, describe);
                // Service discovery is started as part of building this log text, so it runs on
                // every connect even when logging is off.
                describe = "Attempting to start service discovery: " + gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // On disconnect the GATT object stays in gattConnections, so connectDevice2 can
                // reconnect with it later. Chunks still queued cannot be sent and are dropped.
                describe = "Disconnected.";
                writeQueue.clear();
            } else {
                return;
            }
            LogUtil.log(3, DEBUG, TAG, describe);
        }

        /**
         * Callback reporting the result of a descriptor read operation.
         *
         * @param gatt The GATT database object
         * @param descriptor Descriptor that was reading from the associated remote device.
         * @param status The result of the read operation {@link BluetoothGatt#GATT_SUCCESS} if the
         *               operation succeeds.
         */
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG, TAG, "onDescriptorRead() " +
                    "device=" + device.getAddress() +
                    ", descriptor=" + descriptor.getUuid().toString() +
                    ", status=" + status);
        }

        /**
         * Callback indicating the result of a descriptor write operation.
         *
         * @param gatt The GATT database object
         * @param descriptor Descriptor that was writte to the associated remote device.
         * @param status The result of the write operation {@link BluetoothGatt#GATT_SUCCESS} if the
         *               operation succeeds.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG, TAG, "onDescriptorWrite() " +
                    "device=" + device.getAddress() +
                    ", descriptor=" + descriptor.getUuid().toString() +
                    ", status=" + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {

                UUID uuid = descriptor.getUuid();
                // Once the CCCD write succeeds and notifications can arrive on RX, a command
                // packet with code 0 and no payload is written straight to TX. It goes around
                // writeQueue, so no chunk removal follows its completion unless the queue already
                // holds data.
                if (uuid.equals(RemoteUuids.CLIENT_CONFIG_DESCRIPTOR_UUID)) {
                    Packet packet = Packet.createCommand(0, null);
                    BluetoothGattService gattService = gattServices.get(device.getAddress());
                    if (gattService != null) {
                        BluetoothGattCharacteristic txCharacteristic =
                                gattService.getCharacteristic(RemoteUuids.WRITE_CHARACTERISTIC_UUID);
                        txCharacteristic.setValue(packet.toBytes());
                        if (gatt.writeCharacteristic(txCharacteristic)) return;
                        else {
                            LogUtil.log(1, DEBUG, TAG, "Failed to request device info!");
                        }
                    } else {
                        LogUtil.log(1, DEBUG, TAG, "Service not found!");
                    }
                }
            }
        }

        /**
         * Callback reporting the RSSI for a remote device connection.
         *
         * @param gatt The GATT database object
         * @param rssi The RSSI value for the remote device
         * @param status The result of the read operation {@link BluetoothGatt#GATT_SUCCESS} if the
         *               operation succeeds.
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG, TAG, "onReadRemoteRssi() " +
                    "device=" + device.getAddress() +
                    ", rssi=" + rssi +
                    ", status=" + status);
        }

        /**
         * Callback indicating the result of a reliable write transaction.
         *
         * @param gatt The GATT database object
         * @param status The result of the reliable write operation {@link BluetoothGatt#GATT_SUCCESS}
         *               if the operation succeeds.
         */
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG, TAG, "onReliableWriteCompleted() " +
                    "device=" + device.getAddress() +
                    ", status=" + status);
        }

        /**
         * Results event indicating that GATT client has been discovered GATT Services.
         *
         * @param gatt The GATT database object
         * @param status The result of the operation {@link BluetoothGatt#GATT_SUCCESS} if the operation
         *               succeeds.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            BluetoothDevice device = gatt.getDevice();

            LogUtil.log(3, DEBUG, TAG, "onServicesDiscovered() " +
                    "device=" + device.getAddress() +
                    ", status=" + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {

                LogUtil.log(3, DEBUG, TAG, "Discovered.");

                // The stored value is null when the device lacks SERVICE_UUID. Later lookups then
                // report "Service not found!" instead of writing.
                gattServices.put(device.getAddress(), gatt.getService(RemoteUuids.SERVICE_UUID));
            } else {

                LogUtil.log(1, DEBUG, TAG, "Failed to discover services: status=" + status);
            }
        }
    };

    // Old style BLE scanner
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        /**
         * Callback reporting an LE device found during a device scan.
         *
         * @param device Identifies the remote device
         * @param rssi The RSSI value for the remote device as reported by the Bluetooth hardware. 0 if no RSSI value is available.
         * @param scanRecord The content of the advertisement record offered by the remote device.
         */
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            String name = device.getName();
            if (name == null) {
                // Falls back to the name found in the advertisement data when the system has none
                // cached.
                name = BleUtil.parseAdvData(scanRecord).getName();
            }

            LogUtil.log(3, DEBUG, TAG, "onLeScan() " +
                    "device=" + name + "[" + device.getAddress() + "], rssi=" + rssi);

            if (name != null) {
                if (isSupportedDevice(name) && acceptDevice(device)) {

                    // A device that passed acceptDevice while handler is null or scanning is false
                    // is still marked as seen, so it will not be reported again in a later scan
                    // until the list is cleared.
                    if ((handler != null) && scanning) {
                        // Device found
                        handler.obtainMessage(22, device).sendToTarget();

                        // One resolver thread is started for each newly reported device. All of
                        // them are tracked so that stopRemoteDeviceResolvers can interrupt and
                        // join them when the scan ends.
                        Thread thread = new BleRemoteDeviceResolver(BleRemoteService.this, handler,
                                bluetoothAdapter, device.getAddress());
                        resolverThreads.add(thread);
                        thread.start();
                    }
                }
            }
        }
    };

    // Bluetooth LE scanner since version 5.0
    private ScanCallback scanCallback = new ScanCallback() {

        /**
         * Callback when batch results are delivered.
         *
         * @param results List of scan results that are previously scanned.
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {

            // Batch results take no name fallback, so devices with no cached name are skipped
            // here.
            for (ScanResult result : results) {
                BluetoothDevice device = result.getDevice();
                String name = device.getName();
                int rssi = result.getRssi();

                LogUtil.log(3, DEBUG, TAG, "onBatchScanResults() " +
                        "device=" + device.getName() + "[" + device.getAddress() + "]" +
                        ", rssi=" + rssi);

                if (name != null) {
                    if (isSupportedDevice(name) && acceptDevice(device)) {

                        if ((handler != null) && scanning) {
                            // Device found
                            handler.obtainMessage(22, device).sendToTarget();

                            Thread thread = new BleRemoteDeviceResolver(BleRemoteService.this, handler,
                                    bluetoothAdapter, device.getAddress());
                            resolverThreads.add(thread);
                            thread.start();
                        }
                    }
                }
            }
        }

        /**
         * Callback when scan could not be started.
         *
         * @param errorCode Error code (one of SCAN_FAILED_*) for scan failure.
         */
        @Override
        public void onScanFailed(int errorCode) {

            LogUtil.log(3, DEBUG, TAG, "onScanFailed() onScanFailed=" + errorCode);
        }

        /**
         * Callback when a BLE advertisement has been found.
         *
         * @param callbackType Determines how this callback was triggered. Could be one of {@link ScanSettings#CALLBACK_TYPE_ALL_MATCHES},
         *                     {@link ScanSettings#CALLBACK_TYPE_FIRST_MATCH} or {@link ScanSettings#CALLBACK_TYPE_MATCH_LOST}
         * @param result A record for BLE scan results
         */
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            int rssi = result.getRssi();

            if (name == null) {
                // Same fallback as the old scanner. It uses the scan record's advertised name.
                name = result.getScanRecord().getDeviceName();
            }

            LogUtil.log(3, DEBUG, TAG, "onScanResult() " +
                    "device=" + name + "[" + device.getAddress() + "]" +
                    ", rssi=" + rssi +
                    ", callbackType=" + callbackType +
                    ", scanRecord=" + result.getScanRecord());

            if (name != null) {
                if (isSupportedDevice(name) && acceptDevice(device)) {

                    if ((handler != null) && scanning) {
                        // Device found
                        handler.obtainMessage(22, device).sendToTarget();

                        Thread thread = new BleRemoteDeviceResolver(BleRemoteService.this, handler,
                                bluetoothAdapter, device.getAddress());
                        resolverThreads.add(thread);
                        thread.start();
                    }
                }
            }
        }
    };

    private void handleRemoteData3(Packet packet) {

        LogUtil.log(3, DEBUG, TAG, "handleRemoteData() packet: " +
                ((packet != null) ? packet.getLength() : 0) + " bytes");

        String desc = "";
        // Only null, empty, invalid or unexpected packets are logged; responses and notifications
        // return quietly with no further handling.
        if ((packet == null) || (packet.getLength() <= 0)) {
            desc = "Null packet!";
        } else if (!packet.isOk()) {
            desc = "Invalid packet!";
        } else if (packet.isResponse() || packet.isDataPacket()) {
            return;
        } else {
            LogUtil.log(1, DEBUG, TAG, "Invalid packet type!");
            return;
        }

        LogUtil.log(1, DEBUG, TAG, desc);
    }

    private void closeAllDevices() {

        LogUtil.log(3, DEBUG, TAG, "closeAllDevice()");

        if (bluetoothAdapter == null) {
            LogUtil.log(1, DEBUG, TAG, "BluetoothAdapter not initialized!");
            return;
        }

        // Closes every client, then empties the map. gattServices and writeQueue are left as they
        // are.
        for (BluetoothGatt bluetoothGatt : gattConnections.values()) {
            bluetoothGatt.close();
        }

        gattConnections.clear();
    }

    private void closeDevice2(String address) {

        LogUtil.log(3, DEBUG, TAG, "closeDevice() address=" + address);

        if (bluetoothAdapter == null) {
            LogUtil.log(1, DEBUG, TAG, "BluetoothAdapter not initialized!");
            return;
        }

        BluetoothGatt bluetoothGatt = gattConnections.get(address);
        if (bluetoothGatt == null) {
            LogUtil.log(1, DEBUG, TAG, "No GATT connection found!");
            return;
        }

        // close() releases the GATT client. The address is then removed so a later connect creates
        // a fresh one.
        bluetoothGatt.close();

        gattConnections.remove(address);
    }

    private void readCharacteristic2(String address, BluetoothGattCharacteristic characteristic) {

        LogUtil.log(3, DEBUG, TAG, "readCharacteristic() " +
                "address=" + address +
                ", characteristic=" + characteristic.getUuid());

        String desc = "";
        if (bluetoothAdapter == null) {
            desc = "BluetoothAdapter not initialized!";
        } else {
            BluetoothGatt bluetoothGatt = gattConnections.get(address);
            if (bluetoothGatt != null) {
                bluetoothGatt.readCharacteristic(characteristic);
                return;
            }
            desc = "No GATT connection found!";
        }

        LogUtil.log(1, DEBUG, TAG, desc);
    }

    /**
     * Reports each address only once. The address is recorded on first sight and every later
     * result for it is refused until clearFilterList or onUnbind clears the list.
     */
    private boolean acceptDevice(BluetoothDevice device) {

        if (device == null) return false;

        // The size check only skips the lookup on an empty list; contains alone would give the
        // same answer.
        if (filteredAddresses.size() > 0) {
            if (filteredAddresses.contains(device.getAddress())) {
                return false;
            }
        }

        filteredAddresses.add(device.getAddress());

        return true;
    }

    private boolean writePacket2(String address, Packet packet) {

        LogUtil.log(3, DEBUG, TAG, "writePacket() address=" + address);

        if (packet == null) {
            LogUtil.log(1, DEBUG, TAG, "Null packet!");
            return false;
        }

        return writePacket3(address, packet.toBytes());
    }

    private boolean writePacket3(String address, byte[] data) {

        LogUtil.log(3, DEBUG, TAG, "writePacket() address=" + address);

        // Capture this before queuing. A write only starts here when nothing was pending;
        // otherwise onCharacteristicWrite keeps draining the queue, and a second write issued now
        // would overlap the one in flight.
        boolean request = (writeQueue.size() == 0);

        // Splits data into chunks of at most maxPacketSize bytes. For example, 45 bytes gives
        // partition 3 and remain 5, so two 20-byte chunks and one 5-byte chunk are queued. 40
        // bytes gives partition 2 and remain 20.
        int partition = (data.length + maxPacketSize - 1) / maxPacketSize;
        int remain = data.length % maxPacketSize;
        // A full last chunk when the length is an exact multiple of the chunk size.
        if ((remain == 0) && (data.length > 0)) {
            remain = maxPacketSize;
        }

        int offset;
        // After the loop, offset equals partition - 1, so the final copy below starts right after
        // the last full chunk.
        for (offset = 0; offset < (partition - 1); offset++) {

            byte[] d = new byte[maxPacketSize];
            System.arraycopy(data, offset * maxPacketSize, d, 0, maxPacketSize);
            writeQueue.add(d);
        }

        // With empty data, partition is 0 and remain stays 0, so one zero-length chunk is still
        // queued and sent.
        byte[] d = new byte[remain];
        System.arraycopy(data, offset * maxPacketSize, d, 0, remain);
        writeQueue.add(d);

        // Queue first service request to start a new chain.
        if (request) {

            BluetoothGatt bluetoothGatt = gattConnections.get(address);
            if (bluetoothGatt == null) {
                LogUtil.log(1, DEBUG, TAG, "No GATT connection found!");
                writeQueue.clear();
                return false;
            }

            BluetoothGattService gattService = gattServices.get(address);
            if (gattService != null) {
                BluetoothGattCharacteristic txCharacteristic =
                        gattService.getCharacteristic(RemoteUuids.WRITE_CHARACTERISTIC_UUID);
                txCharacteristic.setValue(writeQueue.get(0));
                if (bluetoothGatt.writeCharacteristic(txCharacteristic)) return true;
                else {
                    LogUtil.log(1, DEBUG, TAG, "Failed to request device info!");
                }
            } else {
                LogUtil.log(1, DEBUG, TAG, "Service not found!");
            }
            writeQueue.clear();
            return false;
        }

        // Returns true when the data was only appended behind a chain that is already running.
        return true;
    }

    private void destroy2() {

        LogUtil.log(3, DEBUG, TAG, "destroy()");

        // The scan is stopped before connections are closed, which also ends any resolver threads.
        stopRemoteDeviceScan();
        closeAllDevices();
    }

    private void writeCharacteristic2(String address, BluetoothGattCharacteristic characteristic) {

        LogUtil.log(3, DEBUG, TAG, "writeCharacteristic() " +
                "address=" + address +
                ", characteristic=" + characteristic.getUuid());

        String desc = "";
        if (bluetoothAdapter == null) {
            desc = "BluetoothAdapter not initialized!";
        } else {
            BluetoothGatt bluetoothGatt = gattConnections.get(address);
            if (bluetoothGatt != null) {
                bluetoothGatt.writeCharacteristic(characteristic);
                return;
            }
            desc = "No GATT connection found!";
        }

        LogUtil.log(1, DEBUG, TAG, desc);
    }

    private boolean connectDevice2(String address) {

        LogUtil.log(3, DEBUG, TAG, "connectDevice() address=" + address);

        String desc = "";
        if (bluetoothAdapter == null) {
            desc = "BluetoothAdapter not initialized!";
        } else if (address == null) {
            desc = "Invalid device address!";
        } else {

            // An existing GATT object for this address is reused through connect() instead of
            // opening a second connection.
            BluetoothGatt bluetoothGatt = gattConnections.get(address);
            if (bluetoothGatt != null) {
                LogUtil.log(3, DEBUG, TAG, "Trying to use an existing mBluetoothGatt for connection.");
                if (bluetoothGatt.connect()) return true;
                else return false;
            }

            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device != null) {
                // autoConnect false asks for a direct connection. Success here only means the
                // attempt began, and the result arrives in onConnectionStateChange.
                bluetoothGatt = device.connectGatt(this, false, gattCallback);
                gattConnections.put(address, bluetoothGatt);
                LogUtil.log(3, DEBUG, TAG, "Trying to create a new connection.");
                return true;
            } else {
                desc = "Device not found.  Unable to connect.";
            }
        }

        LogUtil.log(1, DEBUG, TAG, desc);

        return false;
    }

    private boolean initialize() {

        LogUtil.log(3, DEBUG, TAG, "initialize()");

        // The parser gets the handler given to getService. It is null when the service is created
        // before binding, and getService creates a new parser with the handler it supplies.
        rxParser = new PacketHandler(handler);

        String desc = "";
        // Fetches the manager only once; later calls reuse the cached one.
        if ((bluetoothManager == null) &&
                (bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)) == null) {
            desc = "Unable to initialize BluetoothManager.";
        } else if ((bluetoothAdapter = bluetoothManager.getAdapter()) != null) {

            // A missing LE scanner is not fatal; the service still initializes, but
            // startRemoteDeviceScan will refuse to run.
            if ((bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner()) != null) {
                // Create scan filters and settings for Bluetooth LE since version 5.0
                scanFilters.add(new ScanFilter.Builder().setServiceUuid(
                        new android.os.ParcelUuid(RemoteUuids.SERVICE_UUID)).build());
                scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            } else {
                LogUtil.log(0, DEBUG, TAG, "Failed to obtain a BLE scanner.");
            }
            return true;
        } else {
            desc = "Unable to obtain a BluetoothAdapter.";
        }

        LogUtil.log(0, DEBUG, TAG, desc);

        return false;
    }

    private boolean disconnectDevice2(String address) {

        LogUtil.log(3, DEBUG, TAG, "disconnectDevice() address=" + address);

        String desc = "";
        if (bluetoothAdapter == null) {
            desc = "BluetoothAdapter not initialized!";
        } else {
            BluetoothGatt bluetoothGatt = gattConnections.get(address);
            if (bluetoothGatt != null) {
                // Only disconnects; the GATT object is kept for reconnecting, while the cached
                // service is dropped and must be discovered again.
                bluetoothGatt.disconnect();
                gattServices.remove(address);
                return true;
            }
            desc = "No GATT connection found!";
        }

        LogUtil.log(1, DEBUG, TAG, desc);

        return false;
    }

    private void stopRemoteDeviceResolvers() {

        LogUtil.log(3, DEBUG, TAG, "stopRemoteDeviceResolvers()");

        int count = resolverThreads.size();
        if (count == 0) return;

        LogUtil.log(3, DEBUG, TAG, "Stop " + count + " resolvers.");

        // Interrupts and cancels each live resolver, then joins it, so when this returns no
        // resolver is still running. It runs on the caller's thread, which blocks until each
        // resolver has finished.
        for (Thread thread : resolverThreads) {
            if (thread.isAlive()) {
                if (!thread.isInterrupted()) {
                    thread.interrupt();
                    ((BleRemoteDeviceResolver) thread).cancel();
                }
                try {
                    thread.join();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }

        resolverThreads.clear();
    }

    /**
     * Matches when the name contains any listed string anywhere, not only when it equals one.
     */
    private boolean isSupportedDevice(String deviceName) {

        for (String name : supportedDeviceNames) {
            if (deviceName.contains(name)) return true;
        }

        return false;
    }

    public void clearFilterList() {

        filteredAddresses.clear();
    }

    public List<BluetoothGattService> getSupportedGattServices(String address) {

        LogUtil.log(3, DEBUG, TAG, "getSupportedGattServices() address=" + address);

        String desc = "";
        if (bluetoothAdapter == null) {
            desc = "BluetoothAdapter not initialized!";
        } else {
            BluetoothGatt bluetoothGatt = gattConnections.get(address);
            if (bluetoothGatt != null) {
                // Returns null when there is no adapter or no connection for the address.
                return bluetoothGatt.getServices();
            } else {
                desc = "No GATT connection found!";
            }
        }

        LogUtil.log(1, DEBUG, TAG, desc);

        return null;
    }

    public boolean isScanning() {
        return scanning;
    }

    @Override
    public IBinder onBind(Intent intent) {

        LogUtil.log(3, DEBUG, TAG, "onBind() intent=" + intent);

        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        LogUtil.log(3, DEBUG, TAG, "onConfigurationChanged() newConfig=" + newConfig.toString());

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {

        LogUtil.log(3, DEBUG, TAG, "onCreate()");

        super.onCreate();

        // Without an adapter the service stops itself right away.
        if (!initialize()) {
            LogUtil.log(0, DEBUG, TAG, "Failed to intialize a service!");
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {

        LogUtil.log(3, DEBUG, TAG, "onDestroy()");

        destroy2();

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        LogUtil.log(3, DEBUG, TAG, "onLowMemory()");

        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {

        LogUtil.log(3, DEBUG, TAG, "onRebind() intent=" + intent);

        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogUtil.log(3, DEBUG, TAG, "onStartCommand() intent=" + intent +
                ", flags=" + String.format(Locale.US, "0x%08x", flags) +
                ", startId=" + startId);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        LogUtil.log(3, DEBUG, TAG, "onTaskRemoved() rootIntent=" + rootIntent);

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTrimMemory(int level) {

        LogUtil.log(3, DEBUG, TAG, "onTrimMemory() level=" + level);

        super.onTrimMemory(level);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        LogUtil.log(3, DEBUG, TAG, "onUnbind() intent=" + intent);

        // Clearing here means devices seen in an earlier binding are reported again in the next
        // one.
        filteredAddresses.clear();

        return super.onUnbind(intent);
    }

    public void setCharacteristicNotification(
            String address, BluetoothGattCharacteristic characteristic, boolean enabled) {

        LogUtil.log(3, DEBUG, TAG, "setCharacteristicNotification() " +
                "address=" + address +
                ", characteristic=" + characteristic.getUuid() +
                ", enabled=" + enabled);

        String desc = "";
        if (bluetoothAdapter == null) {
            desc = "BluetoothAdapter not initialized!";
        } else {
            BluetoothGatt bluetoothGatt = gattConnections.get(address);
            if (bluetoothGatt != null) {
                bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
                return;
            }
            desc = "No GATT connection found!";
        }

        LogUtil.log(1, DEBUG, TAG, desc);
    }

    public void startRemoteDeviceScan(int duration) {

        LogUtil.log(1, DEBUG, TAG, "startRemoteDeviceScan()");

        // A zero or negative duration starts no scan.
        if (duration <= 0) return;

        if (bluetoothLeScanner == null) {
            LogUtil.log(3, DEBUG, TAG, "BLE scanner is null!");
            return;
        }

        // A second call while already scanning does nothing, and it does not extend the duration.
        if (!scanning) {

            // Runs once duration milliseconds after start. It ends the scan the same way
            // stopRemoteDeviceScan does, but without checking whether handler is null.
            scanStopTask = new Runnable() {

                @Override
                public void run() {

                    scanning = false;

                    // SDK 21 is where BluetoothLeScanner appeared. Otherwise the older adapter API
                    // is used, and stop uses the same test so it matches how the scan was started.
                    if ((Build.VERSION.SDK_INT >= 21) && (bluetoothLeScanner != null)) {
                        bluetoothLeScanner.stopScan(scanCallback);
                    } else {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }

                    stopRemoteDeviceResolvers();

                    // Scan stopped
                    handler.sendEmptyMessage(21);

                    scanStopTask = null;
                }
            };

            // Without a handler, no timeout is posted and the scan runs until stopRemoteDeviceScan
            // is called.
            if (handler != null) {
                handler.postDelayed(scanStopTask, duration);
            }

            // Set before scanning starts, so results that arrive at once pass the scanning check
            // in the callbacks.
            scanning = true;

            if ((Build.VERSION.SDK_INT >= 21) && (bluetoothLeScanner != null)) {
                // Filtered to devices that advertise SERVICE_UUID; the older API path has no
                // filter.
                bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
            } else {
                bluetoothAdapter.startLeScan(leScanCallback);
            }

            if (handler != null) {
                // Scan started
                handler.sendEmptyMessage(20);
            }
        }
    }

    public void stopRemoteDeviceScan() {

        LogUtil.log(1, DEBUG, TAG, "stopRemoteDeviceScan()");
        if (scanning) {

            // Cleared first so callbacks still arriving stop reporting devices and starting
            // resolvers.
            scanning = false;

            if (handler != null) {
                // Cancels the pending timeout so it cannot fire later and send a second stop
                // message.
                handler.removeCallbacks(scanStopTask);
            }

            if ((Build.VERSION.SDK_INT >= 21) && (bluetoothLeScanner != null)) {
                bluetoothLeScanner.stopScan(scanCallback);
            } else {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }

            stopRemoteDeviceResolvers();

            if (handler != null) {
                // Scan stopped
                handler.sendEmptyMessage(21);
            }
        }
    }
}
