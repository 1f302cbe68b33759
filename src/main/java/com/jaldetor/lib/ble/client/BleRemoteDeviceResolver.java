/*
 * Connects to one BLE device by address on its own thread, gathers its identity strings and status
 * into a RemoteDevice.Detail, and posts that to the handler as message 24. run() opens a GATT
 * connection and polls every 500 ms. Meanwhile the callbacks walk a fixed chain, each step started
 * from the previous completion so only one GATT request is pending at a time: discover services,
 * read seven characteristics, enable notifications, send command 0, then send command 1. The
 * callbacks and run() share the failed and statusReceived flags. On failure run() closes the
 * connection, clears failed and reconnects until status arrives or the thread is cancelled.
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
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.RemoteUuids;
import com.jaldetor.lib.util.LogUtil;

import java.util.UUID;

public class BleRemoteDeviceResolver extends Thread implements PacketHandler.PacketCallback {
    private static final String TAG = "BleRemoteDeviceResolver";
    private static final boolean DEBUG = false;

    private Context context;
    private Handler handler;

    private String address;
    private RemoteDevice.Detail detail = new RemoteDevice.Detail();
    private BluetoothGatt gatt;
    private BluetoothGattService service;

    private PacketHandler parser;
    /**
     * Set by onPacket once the status response is stored and posted; it ends the polling loop in
     * run() and is never cleared.
     */
    private boolean statusReceived = false;
    /**
     * Set by any callback whose step cannot continue; run() reads it to close the attempt and
     * retry, then resets it to false.
     */
    private boolean failed = false;

    private BluetoothAdapter bluetoothAdapter;

    private boolean cancelled = false;

    /**
     * When called from run(), this checks the resolver thread's own interrupt status as well as
     * the cancel() flag.
     */
    private boolean isCancelled() {
        return (cancelled || Thread.currentThread().isInterrupted());
    }

    public BleRemoteDeviceResolver(Context context, Handler handler, BluetoothAdapter bluetoothAdapter, String address) {
        this.context = context;
        this.handler = handler;
        this.bluetoothAdapter = bluetoothAdapter;
        this.address = address;
        parser = new PacketHandler(handler);
    }

    /**
     * Only raises a flag, so run() notices it at its next 500 ms poll rather than at once.
     */
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public void onPacket(Packet packet) {
        // Only responses are handled, and getPreviousCmd tells which command a response answers,
        // so command 0's reply triggers command 1 and command 1's reply completes the detail.
        if (packet.isResponse()) {
            int command = packet.getPreviousCmd();
            // 0: device information response, 1: device status response
            if (command == 0) {
                // A failed write here is only logged, so the wait in run() then ends only on
                // cancel, disconnect or another failure.
                Packet newPacket = Packet.createCommand(1, null);
                if (newPacket != null) {
                    BluetoothGattCharacteristic characteristic =
                        service.getCharacteristic(RemoteUuids.WRITE_CHARACTERISTIC_UUID);
                    characteristic.setValue(newPacket.toBytes());
                    if (!gatt.writeCharacteristic(characteristic)) {
                        LogUtil.log(1, false, TAG, "Failed to request device info!");
                    }
                }
            }
            else if (command == 1) {
                // The status response must carry at least two data bytes: byte 0 is taken as
                // barcode status and byte 1 as RFID status.
                detail.mBarcodeStatus = packet.getData()[0];
                detail.mRfidStatus = packet.getData()[1];
                // Message 24 carries the fully filled detail; setting statusReceived afterwards
                // lets run() leave its wait loop and tear the connection down.
                handler.obtainMessage(24, detail).sendToTarget();
                this.statusReceived = true;
            }
        }
    }

    /**
     * These methods are called by the Bluetooth stack on its own threads, not on the run() thread,
     * and pass results back only through the shared fields.
     */
    private BluetoothGattCallback gattCallback =
        new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(
                final BluetoothGatt gatt, final int status, final int newState
            ) {
                LogUtil.log(3, false, TAG, "onConnectionStateChange() device=" + gatt.getDevice().getAddress() + ", status=" + status + ", newState=" + newState);
                // Discovery is started as soon as the link is up; the chain continues in
                // onServicesDiscovered.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    LogUtil.log(3, false, TAG, "Connected.");
                    LogUtil.log(3, false, TAG, "Attempting to start service discovery: " + gatt.discoverServices());
                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    LogUtil.log(3, false, TAG, "Disconnected.");
                    // A disconnect at any stage, including before the chain finishes, counts as a
                    // failed attempt and makes run() reconnect.
                    failed = true;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                LogUtil.log(3, false, TAG, "onServicesDiscovered() device=" + gatt.getDevice().getAddress() + ", status=" + status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    LogUtil.log(3, false, TAG, "Discovered.");
                    // service may be null if the device lacks SERVICE_UUID; that counts as a
                    // failed attempt.
                    service = gatt.getService(RemoteUuids.SERVICE_UUID);
                    if (service == null) {
                        failed = true;
                    } else if (handler != null) {
                        // First read of the chain; each later read is issued from
                        // onCharacteristicRead when the previous one completes.
                        if (!gatt.readCharacteristic(service.getCharacteristic(RemoteUuids.DEVICE_NAME_UUID))) {
                            LogUtil.log(1, false, TAG, "Failed to read device name!");
                            failed = true;
                        }
                    }
                } else {
                    LogUtil.log(1, false, TAG, "Failed to discover services: status=" + status);
                    failed = true;
                }
            }

            @Override
            public void onCharacteristicRead (BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic,
                                              int status) {
                BluetoothDevice device = gatt.getDevice();
                LogUtil.log(3, false, TAG, "onCharacteristicRead() device=" + device.getAddress() + ", characteristic=" + characteristic.getUuid().toString() + ", status=" + status);
                // A read with a non-success status issues no further read and sets no flag.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] value = characteristic.getValue();
                    UUID uuid = characteristic.getUuid();
                    // Reads follow a fixed order: device name, vendor, model, hardware, software,
                    // barcode module, then RFID module. Each branch stores its value and requests
                    // the next characteristic.
                    if (uuid.equals(RemoteUuids.DEVICE_NAME_UUID)) {
                        // The raw characteristic bytes are decoded with the platform default
                        // charset.
                        detail.mDeviceName = new String(value);
                        LogUtil.log(3, false, TAG, "device: " + detail.mDeviceName);
                        if (!gatt.readCharacteristic(service.getCharacteristic(RemoteUuids.VENDOR_UUID))) {
                            LogUtil.log(1, false, TAG, "Failed to read veddor information!");
                            failed = true;
                        }
                    } else if (uuid.equals(RemoteUuids.VENDOR_UUID)) {
                        detail.mVendor = new String(value);
                        LogUtil.log(3, false, TAG, "vendor: " + detail.mVendor);
                        if (!gatt.readCharacteristic(service.getCharacteristic(RemoteUuids.MODEL_UUID))) {
                            LogUtil.log(1, false, TAG, "Failed to read model information!");
                            failed = true;
                        }
                    } else if (uuid.equals(RemoteUuids.MODEL_UUID)) {
                        detail.mModel = new String(value);
                        LogUtil.log(3, false, TAG, "model: " + detail.mModel);
                        if (!gatt.readCharacteristic(service.getCharacteristic(RemoteUuids.HARDWARE_UUID))) {
                            LogUtil.log(1, false, TAG, "Failed to read H/W information!");
                            failed = true;
                        }
                    } else if (uuid.equals(RemoteUuids.HARDWARE_UUID)) {
                        detail.mHardware = new String(value);
                        LogUtil.log(3, false, TAG, "h/w: " + detail.mHardware);
                        if (!gatt.readCharacteristic(service.getCharacteristic(RemoteUuids.SOFTWARE_UUID))) {
                            LogUtil.log(1, false, TAG, "Failed to read S/W information!");
                            failed = true;
                        }
                    } else if (uuid.equals(RemoteUuids.SOFTWARE_UUID)) {
                        detail.mSoftware = new String(value);
                        LogUtil.log(3, false, TAG, "s/w: " + detail.mSoftware);
                        if (!gatt.readCharacteristic(service.getCharacteristic(RemoteUuids.BARCODE_MODULE_UUID))) {
                            LogUtil.log(1, false, TAG, "Failed to read barcode module information!");
                            failed = true;
                        }
                    } else if (uuid.equals(RemoteUuids.BARCODE_MODULE_UUID)) {
                        detail.mBarcodeModule = new String(value);
                        LogUtil.log(3, false, TAG, "barcode: " + detail.mBarcodeModule);
                        if (!gatt.readCharacteristic(service.getCharacteristic(RemoteUuids.RFID_MODULE_UUID))) {
                            LogUtil.log(1, false, TAG, "Failed to read RFID module information!");
                            failed = true;
                        }
                    } else if (uuid.equals(RemoteUuids.RFID_MODULE_UUID)) {
                        detail.mRfidModule = new String(value);
                        // The address is recorded only here, when the last identity read succeeds.
                        detail.mAddress = device.getAddress();
                        LogUtil.log(3, false, TAG, "rfid: " + detail.mRfidModule);
                        // enable notification
                        service = gatt.getService(RemoteUuids.SERVICE_UUID);
                        BluetoothGattCharacteristic notifyCharacteristic =
                            service.getCharacteristic(RemoteUuids.NOTIFY_CHARACTERISTIC_UUID);
                        gatt.setCharacteristicNotification(notifyCharacteristic, true);
                        BluetoothGattDescriptor descriptor =
                            notifyCharacteristic.getDescriptor(RemoteUuids.CLIENT_CONFIG_DESCRIPTOR_UUID);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    } else {
                        LogUtil.log(1, false, TAG, "Unsupported or unexpected characteristic read: " + uuid.toString());
                    }
                }
            }

            @Override
            public void onCharacteristicWrite (BluetoothGatt gatt,
                                               BluetoothGattCharacteristic characteristic,
                                               int status) {
                // Only logged; replies to written commands come back as notifications through
                // onCharacteristicChanged.
                LogUtil.log(3, false, TAG, "onCharacteristicWrite() device=" + gatt.getDevice()
                    .getAddress() + ", characteristic=" + characteristic
                    .getUuid().toString() + ", status=" + status);
            }

            @Override
            public void onCharacteristicChanged (BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic) {
                LogUtil.log(3, false, TAG, "onCharacteristicChanged() device=" + gatt.getDevice()
                    .getAddress() + ", characteristic=" + characteristic
                    .getUuid().toString());
                UUID uuid = characteristic.getUuid();
                // Notification bytes go to the parser with this resolver as the PacketCallback,
                // which is how command responses reach onPacket.
                if (uuid.equals(RemoteUuids.NOTIFY_CHARACTERISTIC_UUID)) {
                    byte[] value = characteristic.getValue();
                    parser.handlePacketWithCallback(value, value.length, BleRemoteDeviceResolver.this);
                } else {
                    LogUtil.log(1, false, TAG, "Unsupported characteristic read: " + uuid.toString());
                }

            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                BluetoothDevice device = gatt.getDevice();
                LogUtil.log(3, false, TAG, "onDescriptorWrite() device=" + device.getAddress() + ", descriptor=" + descriptor.getUuid().toString() + ", status=" + status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    UUID uuid = descriptor.getUuid();
                    // Once the config descriptor write succeeds, command 0 is written to start the
                    // request and response exchange.
                    if (uuid.equals(RemoteUuids.CLIENT_CONFIG_DESCRIPTOR_UUID)) {
                        Packet packet = Packet.createCommand(0, null);
                        if (packet != null) {
                            BluetoothGattCharacteristic characteristic =
                                service.getCharacteristic(RemoteUuids.WRITE_CHARACTERISTIC_UUID);
                            characteristic.setValue(packet.toBytes());
                            if (!gatt.writeCharacteristic(characteristic)) {
                                LogUtil.log(1, false, TAG, "Failed to request device info!");
                                failed = true;
                            }
                        }
                    }
                }
            }
        };

    @Override
    public void run() {
        LogUtil.log(3, false, TAG, "Start");
        // These checks return before any connection is made, and no message reaches the handler.
        if (bluetoothAdapter == null) {
            LogUtil.log(0, false, TAG, "Bluetooth Adapter is null!");
            return;
        }
        if (address == null || address.length() == 0) {
            LogUtil.log(0, false, TAG, "Bluetooth Address is null or invalid!");
            return;
        }

        BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtil.log(0, false, TAG, "Remote device is null!");
            return;
        }

        // Each pass opens a fresh GATT connection with autoConnect false and waits for that
        // attempt to succeed, fail or be cancelled.
        while (!isCancelled()) {
            LogUtil.log(3, false, TAG, "Worker start.");
            LogUtil.log(3, false, TAG, "Resolving device[" + this.address + "]...");
            this.gatt = device.connectGatt(this.context, false, gattCallback);
            // wait for result
            while (!isCancelled() && !statusReceived && !failed) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // The InterruptedException clears the interrupt status, so unless failed is
                    // set, the outer loop then ends through the !failed branch.
                    break;
                }
            }
            // !failed also holds after a cancel or interrupt, so those exits also leave the loop
            // here, not only a received status.
            if (!failed) {
                LogUtil.log(3, false, TAG, "Resolving done.");
                break;
            }
            else {
                LogUtil.log(3, false, TAG, "Resolving failed! Retry...");
                // The failed connection is closed before the next pass creates a new one, and
                // failed is cleared so the next wait starts fresh.
                this.gatt.close();
                failed = false;
            }
        }
        // gatt is non-null whenever the outer loop ran at least once. The device's service decides
        // whether the notification teardown runs before the connection is closed.
        if (gatt != null) {
            service = this.gatt.getService(RemoteUuids.SERVICE_UUID);
            if (service != null) {
                BluetoothGattCharacteristic characteristic =
                    service.getCharacteristic(RemoteUuids.NOTIFY_CHARACTERISTIC_UUID);
                gatt.setCharacteristicNotification(characteristic, false);
                BluetoothGattDescriptor descriptor =
                    characteristic.getDescriptor(RemoteUuids.CLIENT_CONFIG_DESCRIPTOR_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            gatt.close();
            gatt = null;
        } else {
            LogUtil.log(0, false, TAG, "mGatt is null!");
        }
        LogUtil.log(3, false, TAG, "Stop");
    }


}
