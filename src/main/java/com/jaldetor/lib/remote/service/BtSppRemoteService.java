/*
 * Runs classic Bluetooth discovery as an Android bound service, keeps the found devices whose
 * names pass a substring filter, and starts a name-resolver thread for each new match. It also
 * keeps one client thread per connected device and feeds it bytes through a piped stream. onCreate
 * calls initialize, which gets the adapter and registers stateReceiver; onDestroy calls destroy,
 * which stops scanning and unregisters that receiver. A binding caller gets the instance through
 * LocalBinder.getService(handler), and that Handler receives the scan and device messages. While
 * the scanning flag is set, the receiver restarts discovery each time it finishes, so a scan lasts
 * until the timeout task or stopRemoteDeviceScan clears the flag. writePacket finds a client by
 * device address and writes into that client's pipe.
 */
package com.jaldetor.lib.remote.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.jaldetor.lib.ble.client.BtSppRemoteClient;
import com.jaldetor.lib.ble.client.BtSppRemoteDeviceResolver;
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BtSppRemoteService extends Service {

    private static final String logTag = "BtSppRemoteService";
    /**
     * Passed as the second argument to every LogUtil.log call in this class; what it changes
     * depends on LogUtil.
     */
    private static final boolean debugEnabled = false;

    /**
     * Names returned by bondStateName for log lines; stateUnknown is also the fallback in
     * connectionStateName.
     */
    private final String stateNone = "None";
    private final String stateBonding = "Bonding";
    private final String stateBonded = "Bonded";
    private final String stateUnknown = "Unknown";

    /**
     * Names returned by connectionStateName for the four adapter connection states.
     */
    private final String stateDisconnected = "Disconnected";
    private final String stateConnecting = "Connecting";
    private final String stateConnected = "Connected";
    private final String stateDisconnecting = "Disconnecting";

    /**
     * One binder instance is returned for every bind; calling getService on it also replaces the
     * service's Handler.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Set in initialize from BluetoothManager and stays null if that fails; the scan methods and
     * the receiver call it directly, so initialize must succeed before they run.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Target for every scan and device message, and the Handler given to each new resolver and
     * client thread; it is null until getService is called, and each send here checks for null.
     */
    private Handler handler;

    /**
     * One client thread per device, keyed by the device; connectDevice3 adds entries and the two
     * disconnect methods remove them.
     */
    private HashMap<BluetoothDevice, Thread> clientThreads = new HashMap<>();

    /**
     * Write end of the pipe whose read end each client thread holds, keyed by that thread;
     * writePacket reaches it through clientThreads.
     */
    private HashMap<Thread, PipedOutputStream> clientPipes = new HashMap<>();

    /**
     * Resolver threads started during the current scan; only stopRemoteDeviceResolvers empties it,
     * after cancelling and joining each thread.
     */
    private List<Thread> resolverThreads = new ArrayList<>();

    /**
     * Devices that passed the name filter, without duplicates; the list persists across scans
     * until clearFilterList.
     */
    private List<BluetoothDevice> foundDevices = new ArrayList<>();

    /**
     * Set true in initialize when the adapter is already on, or by the receiver on a TURNING_ON to
     * ON change; set false on a TURNING_OFF to OFF change.
     */
    private boolean bluetoothEnabled = false;

    /**
     * A found device is accepted only if its name contains one of these substrings; for example, a
     * name containing 811 matches the second entry, and a name with neither substring is ignored.
     */
    private final String[] deviceNameFilters = { "711", "811", };
    /**
     * Timeout Runnable posted on handler by startRemoteDeviceScan; it sets itself back to null
     * when it runs.
     */
    private Runnable scanTimeoutTask = null;
    /**
     * True from startRemoteDeviceScan until the timeout or stopRemoteDeviceScan; while it is true,
     * the receiver restarts discovery when discovery finishes or the adapter turns on, and
     * onFoundDevice starts resolvers.
     */
    private boolean scanning = false;

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.log(3, debugEnabled, logTag, "onBind() intent=" + intent);
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.log(3, debugEnabled, logTag, "onConfigurationChanged() newConfig=" + newConfig.toString());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        LogUtil.log(3, debugEnabled, logTag, "onCreate()");
        super.onCreate();

        // initialize returns false only when no adapter could be obtained, and in that case the
        // service stops itself.
        boolean result = initialize();
        if (!result) {
            LogUtil.log(0, debugEnabled, logTag, "Failed to intialize a service!");

            // fatal error
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        LogUtil.log(3, debugEnabled, logTag, "onDestroy()");

        // Stops any active scan and its resolvers and unregisters the receiver from initialize
        // before the base class tears the service down.
        destroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        LogUtil.log(3, debugEnabled, logTag, "onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        LogUtil.log(3, debugEnabled, logTag, "onRebind() intent=" + intent);
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.log(3, debugEnabled, logTag,
                "onStartCommand() intent=" + intent + ", flags=" +
                        String.format(Locale.US, "0x%08x", flags) + ", startId=" + startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogUtil.log(3, debugEnabled, logTag, "onTaskRemoved() rootIntent=" + rootIntent);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTrimMemory(int level) {
        LogUtil.log(3, debugEnabled, logTag, "onTrimMemory() level=" + level);
        super.onTrimMemory(level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.log(3, debugEnabled, logTag, "onUnbind() intent=" + intent);
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        /**
         * Stores the caller's Handler as the target for all later messages, replacing any earlier
         * one, and returns the service. Resolver and client threads that are already running keep
         * the Handler they were built with.
         */
        public BtSppRemoteService getService(Handler handler) {
            BtSppRemoteService.this.handler = handler;
            return BtSppRemoteService.this;
        }
    }

    public BtSppRemoteService() {
        super();
    }

    /**
     * Registered in initialize for the actions listed there; because no scheduler Handler is
     * given, onReceive runs on the main thread, so it does not run at the same time as the service
     * callbacks.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                LogUtil.log(3, debugEnabled, logTag, "onReceive: action=" + action);

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // Bluetooth이 켜지거나 꺼졌을 때
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // Both extras default to BluetoothAdapter.ERROR when missing, and that value
                    // matches neither transition below.
                    int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR);

                    LogUtil.log(3, debugEnabled, logTag,
                            "onReceive: Bluetooth state changed " + prevState + " -> " + state);

                    // Only a TURNING_ON to ON change counts, so a repeated ON broadcast or one
                    // without a previous state is ignored.
                    if (state == BluetoothAdapter.STATE_ON && prevState == BluetoothAdapter.STATE_TURNING_ON) {

                        // 디바이스 검색 시작
                        LogUtil.log(3, debugEnabled, logTag,
                                "onReceive: Bluetooth turned on.");

                        bluetoothEnabled = true;

                        // A scan that was started before the adapter finished powering on starts
                        // discovery again here.
                        if (scanning) {
                            bluetoothAdapter.startDiscovery();
                        }

                    } else if (state == BluetoothAdapter.STATE_OFF && prevState == BluetoothAdapter.STATE_TURNING_OFF) {

                        LogUtil.log(3, debugEnabled, logTag,
                                "onReceive: Bluetooth turned off.");

                        bluetoothEnabled = false;

                    }

                } else if (BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(action)) {

                } else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)) {
                    // Enable 요청

                } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                    // Connectable / Discoverable / Non-connectable scan mode changed

                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    // Bluetooth discovery started
                    LogUtil.log(3, debugEnabled, logTag,
                            "onReceive: Bluetooth discovery started.");

                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // Bluetooth discovery finished
                    LogUtil.log(3, debugEnabled, logTag,
                            "onReceive: Bluetooth discovery finished.");

                    // Classic discovery ends by itself after a while; starting it again here keeps
                    // discovery going for the whole scan window until scanning is cleared.
                    if (scanning) {
                        bluetoothAdapter.startDiscovery();
                    }

                } else if (BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED.equals(action)) {
                    // name changed

                } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    // 디바이스 간의 연결 상태 변화(Avrcp, A2dp, Headset, Health)

                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
                    int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothAdapter.ERROR);
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // The integer extras are turned into names through connectionStateName; the
                    // ERROR default is shown as Unknown.
                    LogUtil.log(3, debugEnabled, logTag,
                            "onReceive: connection state of device["
                                    + device.getName() + ", "
                                    + device.getAddress() + "] changed "
                                    + connectionStateName(prevState) + " -> "
                                    + connectionStateName(state));

                    // 아직은 용도를 모름

                }
                else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                    // scan mode changed

                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // 디바이스가 서치되었을 때...
                    BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // The device name may be null here; onFoundDevice checks for that before
                    // filtering.
                    LogUtil.log(3, debugEnabled, logTag,
                            "onReceive(): found device=" + foundDevice.getName());

                    // name resolver 시작
                    onFoundDevice(foundDevice);

                }
                else if (BluetoothDevice.ACTION_CLASS_CHANGED.equals(action)) {
                    // class changed

                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    // ACL connected

                } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {

                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

                } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {

                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    // 페어링 상태 변화

                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothAdapter.ERROR);
                    int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothAdapter.ERROR);
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    LogUtil.log(3, debugEnabled, logTag,
                            "onReceive(): bond state of device["
                                    + device.getName() + ", " + device.getAddress() + "] changed "
                                    + bondStateName(prevState) + " -> "
                                    + bondStateName(state));

                    // BONDING to BONDED is a completed pairing; a change to NONE from BONDED or
                    // BONDING is an unpairing or a failed attempt. Both branches only write to the
                    // log.
                    if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                        // 페어링 성공

                        LogUtil.log(3, debugEnabled, logTag,
                                "onReceive(): device[" + device.getName() + ", " + device.getAddress() + "] "
                                        + "bonded.");
                    }
                    else if (state == BluetoothDevice.BOND_NONE
                            && (prevState == BluetoothDevice.BOND_BONDED || prevState == BluetoothDevice.BOND_BONDING)) {
                        // 페어링 해제

                        LogUtil.log(3, debugEnabled, logTag,
                                "onReceive(): device[" + device.getName() + ", " + device.getAddress() + "] "
                                        + "unbonded.");
                    }

                }
                else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                    // remote device uuid discovered
                }
                else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                    // pairing request
                }

            }
    };


    /**
     * Maps a bond state to its log name; any other value, including the ERROR default, gives
     * Unknown.
     */
    private String bondStateName(int state) {
        switch (state) {
            case BluetoothDevice.BOND_NONE:
                return stateNone;
            case BluetoothDevice.BOND_BONDING:
                return stateBonding;
            case BluetoothDevice.BOND_BONDED:
                return stateBonded;
            default:
                return stateUnknown;
        }
    }


    /**
     * Cancels every client thread and waits for each to finish, then empties both client maps.
     * Interrupt and cancel are sent only to live threads that are not already interrupted, but
     * join still runs for a live interrupted thread, so the caller blocks until every client has
     * exited.
     */
    private void disconnectAllDevices2() {
        Thread thread;

        LogUtil.log(3, debugEnabled, logTag, "disconnectAllDevices()");

        int clientCount = clientThreads.size();
        if (clientCount > 0) {
            LogUtil.log(3, debugEnabled, logTag, "Closing " + clientCount + " clients.");
        }

        Collection<Thread> values = clientThreads.values();
        Iterator<Thread> it = values.iterator();
        while (it.hasNext()) {
            thread = it.next();
            if (thread.isAlive()) {
                if (!thread.isInterrupted()) {
                    thread.interrupt();
                    ((BtSppRemoteClient) thread).cancel();
                }
                try {
                    // If the calling thread is interrupted while it waits, the exception is only
                    // printed and the loop moves on to the next client.
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // The maps are cleared after the loop rather than during it, because removing entries
        // while iterating values() would break the iterator.
        clientPipes.clear();
        clientThreads.clear();

    } // disconnectAllDevices()

    /**
     * Stops one device's client thread and removes its map entries. Returns false for a null
     * device or a device with no registered client, and true otherwise, including when the thread
     * had already ended.
     */
    private boolean disconnectDevice3(BluetoothDevice device) {
        Thread thread;

        if (device == null) {
            LogUtil.log(0, debugEnabled, logTag, "Null device!");
            return false;
        }

        LogUtil.log(3, debugEnabled, logTag,
                "disconnectDevice()" +
                        " name=" + device.getName() +
                        ", address=" + device.getAddress());

        thread = clientThreads.get(device);
        if (thread == null) {
            LogUtil.log(3, debugEnabled, logTag, "No matched client found!");
            return false;
        }

        // A thread that has already ended skips the cancel and join and goes straight to removal.
        if (thread.isAlive()) {
            if (!thread.isInterrupted()) {
                thread.interrupt();
                ((BtSppRemoteClient) thread).cancel();
            }
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The pipe map is keyed by thread, so its entry is removed using the thread found through
        // the device entry.
        clientPipes.remove(thread);
        clientThreads.remove(device);

        return true;

    } // disconnectDevice3(BluetoothDevice)

    /**
     * Builds a pipe pair, hands the read end to a new BtSppRemoteClient together with the current
     * handler and maxReadBytes, starts that thread, and records both the thread and the write end.
     * Returns true for any non-null device.
     */
    private boolean connectDevice3(BluetoothDevice device, int maxReadBytes) {
        Thread thread;

        if (device == null) {
            LogUtil.log(0, debugEnabled, logTag, "Null device!");
            return false;
        }

        LogUtil.log(3, debugEnabled, logTag,
                "connectDevice()" +
                        " name=" + device.getName() +
                        ", address=" + device.getAddress());

        // The service keeps this write end; bytes that writePacket writes here become readable
        // from input inside the client thread.
        final PipedOutputStream output = new PipedOutputStream();
        try {
            PipedInputStream input = new PipedInputStream(output);
            thread = new BtSppRemoteClient(device, input, handler, maxReadBytes);
            thread.start();
            clientThreads.put(device, thread);
            clientPipes.put(thread, output);
        } catch (IOException e) {
            LogUtil.log(0, debugEnabled, logTag, "Failed to create writer stream to client!");
            e.printStackTrace();
        }

        return true;

    } // connectDevice3(BluetoothDevice, int)

    /**
     * Returns true if deviceName contains any filter substring; the match is case-sensitive, and
     * onFoundDevice has already made sure deviceName is not null.
     */
    private boolean matchesDeviceFilter(String deviceName) {
        for (String filter : deviceNameFilters) {
            if (deviceName.contains(filter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the accepted devices; it is used only for the final log line in onFoundDevice.
     */
    private int getValidDeviceCount() {
        return foundDevices.size();
    }

    /**
     * Maps an adapter connection state to its log name; any other value, including the ERROR
     * default, gives Unknown.
     */
    private String connectionStateName(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_DISCONNECTED:
                return stateDisconnected;
            case BluetoothAdapter.STATE_CONNECTING:
                return stateConnecting;
            case BluetoothAdapter.STATE_CONNECTED:
                return stateConnected;
            case BluetoothAdapter.STATE_DISCONNECTING:
                return stateDisconnecting;
            default:
                return stateUnknown;
        }
    }

    /**
     * Adds the device unless it is null or already present by BluetoothDevice equality; returns
     * true only when the list grew, and that result controls whether onFoundDevice announces the
     * device.
     */
    private boolean addToFoundDevices(BluetoothDevice device) {
        if (device == null) {
            return false;
        }

        // The size check only skips contains on an empty list; the result would be the same
        // without it.
        if (foundDevices.size() > 0 && foundDevices.contains(device)) {
            return false;
        }

        foundDevices.add(device);

        return true;
    }


    /**
     * Stops all running device name resolvers.
     */
    private void stopRemoteDeviceResolvers() {
        Thread resolver;

        LogUtil.log(3, debugEnabled, logTag, "stopRemoteDeviceResolvers()");

        int resolverCount = resolverThreads.size();
        if (resolverCount == 0) {
            return;
        }

        LogUtil.log(3, debugEnabled, logTag, "Stop " + resolverCount + "resolvers.");

        Iterator<Thread> it = resolverThreads.iterator();
        while (it.hasNext()) {
            resolver = it.next();
            // Same sequence as for the clients: interrupt and cancel only live resolvers that are
            // not yet interrupted, then block on join until each one exits.
            if (resolver.isAlive()) {
                if (!resolver.isInterrupted()) {
                    resolver.interrupt();
                    ((BtSppRemoteDeviceResolver) resolver).cancel();
                }
                try {
                    resolver.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Emptied after the loop so the next scan starts with no tracked resolvers.
        resolverThreads.clear();

    } // stopRemoteDeviceResolvers()

    /**
     * Handles a device from ACTION_FOUND. It rejects a device with no name or address, then keeps
     * it if its name matches a filter and it is new. Because addToFoundDevices runs before the
     * handler and scanning checks, a matching device seen while no handler is set or no scan is
     * active is recorded but never announced. Later sightings of it are then dropped as duplicates
     * until clearFilterList. An unnamed device is never recorded, so a later sighting that carries
     * a name can still be accepted.
     */
    private void onFoundDevice(BluetoothDevice foundDevice) {
        if (foundDevice == null) {
            LogUtil.log(1, debugEnabled, logTag, "onFoundDevice(): device is null!");
            return;
        } else {
            if (foundDevice.getName() == null) {
                LogUtil.log(1, debugEnabled, logTag, "onFoundDevice(): device name is null!");
                // Logs the address of the adapter's device object for the same address, since this
                // device has no name to log.
                LogUtil.log(1, debugEnabled, logTag, "remoteDevice=" + bluetoothAdapter.getRemoteDevice(foundDevice.getAddress()).getAddress());
                return;
            }
            if (foundDevice.getAddress() == null) {
                LogUtil.log(1, debugEnabled, logTag, "onFoundDevice(): device address is null!");
                return;
            }
        }

        LogUtil.log(3, debugEnabled, logTag,
                "onFoundDevice(): device=" + foundDevice.getName() + "[" + foundDevice.getAddress() +"]");

        // Filtering comes before deduplication, so a device whose name matches no filter is never
        // stored.
        if (matchesDeviceFilter(foundDevice.getName())) {
            if (addToFoundDevices(foundDevice)) {

                if (handler != null) {
                    if (scanning) {
                        // remote device found
                        handler.obtainMessage(32, foundDevice).sendToTarget();
                        // Each newly accepted device gets its own resolver thread using the
                        // current handler; it is tracked so the timeout or stopRemoteDeviceScan
                        // can cancel and join it.
                        final Thread resolver = new BtSppRemoteDeviceResolver(foundDevice, handler);
                        resolverThreads.add(resolver);
                        resolver.start();
                    }
                }
            }
        }

        LogUtil.log(3, debugEnabled, logTag,
                "onFoundDevice(): valid devices: " + getValidDeviceCount() + " device(s)");

    } // onFoundDevice()


    /**
     * Empties the accepted-device list so devices already seen can be accepted and announced again
     * on a later scan; running resolvers and clients are left as they are.
     */
    public void clearFilterList() {
        foundDevices.clear();
    }

    /**
     * Stops any active scan, then unregisters stateReceiver; it expects the receiver to be
     * registered, because unregisterReceiver throws IllegalArgumentException for a receiver that
     * is not registered.
     */
    public void destroy() {
        LogUtil.log(3, debugEnabled, logTag, "destroy()");

        stopRemoteDeviceScan();
        unregisterReceiver(stateReceiver);
    }

    /**
     * Asks the default adapter to power on if it is off, or records that it is already on, then
     * gets the adapter from BluetoothManager and registers stateReceiver. Returns false only when
     * that adapter is null, and in that case nothing is registered.
     */
    public boolean initialize() {
        LogUtil.log(3, debugEnabled, logTag, "initialize()");

        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        // enable() only requests power-on, so bluetoothEnabled stays false here until the receiver
        // sees the change to ON.
        if (btAdapter != null && !btAdapter.isEnabled()) {
            btAdapter.enable();
        } else if (btAdapter != null) {
            bluetoothEnabled = true;
        }

        // The adapter used everywhere else comes from BluetoothManager, not from btAdapter above.
        BluetoothManager btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (btManager != null) {
            bluetoothAdapter = btManager.getAdapter();
        }

        if (bluetoothAdapter == null) {
            LogUtil.log(0, debugEnabled, logTag, "start(): failed to get Bluetooth Adapter!");
            return false;

        } else {

            // Each action the receiver branches on is registered here, so a new branch in
            // onReceive also needs its action added to this filter.
            final IntentFilter stateFilter = new IntentFilter();
            stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            stateFilter.addAction(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            stateFilter.addAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            stateFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            stateFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            stateFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            stateFilter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
            stateFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            stateFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            stateFilter.addAction(BluetoothDevice.ACTION_FOUND);
            stateFilter.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
            stateFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            stateFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            stateFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            stateFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            stateFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            stateFilter.addAction(BluetoothDevice.ACTION_UUID);
            stateFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

            registerReceiver(stateReceiver, stateFilter);
        }

        return true;
    }

    public boolean isScanning() {
        return scanning;
    }


    /**
     * 디바이스 검색 시작
     * @param timeOut scan duration in milliseconds
     */
    public void startRemoteDeviceScan(int timeOut) {
        LogUtil.log(3, debugEnabled, logTag, "startRemoteDeviceScan()");

        // A zero or negative timeout starts nothing and sends no message.
        if (timeOut <= 0) {
            return;
        }

        // A call made while a scan is running is ignored, so the first timeout still holds; for
        // example, start(10000) followed by start(30000) five seconds later still ends the scan at
        // ten seconds.
        if (!scanning) {
            // The task clears scanning before cancelDiscovery, so the DISCOVERY_FINISHED broadcast
            // that follows does not start discovery again; it then stops the resolvers and
            // notifies the handler.
            scanTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    bluetoothAdapter.cancelDiscovery();
                    stopRemoteDeviceResolvers();

                    if (handler != null) {
                        // scan timed out
                        handler.sendEmptyMessage(31);
                    }
                    scanTimeoutTask = null;
                } // run()
            };

            // With no handler, no timeout is posted and the scan runs until stopRemoteDeviceScan.
            if (handler != null) {
                handler.postDelayed(scanTimeoutTask, timeOut);
            }

            // Set before startDiscovery so the found and finished broadcasts from this discovery
            // already see an active scan.
            scanning = true;

            bluetoothAdapter.startDiscovery();

            if (handler != null) {
                // scan started
                handler.sendEmptyMessage(30);
            }

        } // if (!scanning)

    } // startRemoteDeviceScan(int)

    /**
     * 디바이스 검색 중지
     */
    public void stopRemoteDeviceScan() {
        LogUtil.log(3, debugEnabled, logTag, "stopRemoteDeviceScan()");

        // Does nothing when no scan is active, so an idle call sends no stop message.
        if (scanning) {
            scanning = false;

            if (handler != null) {
                // Removing the pending timeout keeps it from firing after this explicit stop and
                // sending its own message as well.
                handler.removeCallbacks(scanTimeoutTask);
            }

            bluetoothAdapter.cancelDiscovery();
            // Resolvers are joined on the calling thread, so this call blocks until each one
            // exits.
            stopRemoteDeviceResolvers();

            if (handler != null) {
                // scan stopped
                handler.sendEmptyMessage(41);
            }
        }

    } // stopRemoteDeviceScan()


    /**
     * Searches the connected devices linearly for an exact, case-sensitive address match in the
     * format BluetoothDevice.getAddress returns; returns null when no client has that address.
     */
    private PipedOutputStream findClientPipe(String address) {
        for (BluetoothDevice device : clientThreads.keySet()) {
            if (device.getAddress().equals(address)) {
                return clientPipes.get(clientThreads.get(device));
            }
        }
        return null;
    }

    /**
     * Converts the packet with toBytes and passes the bytes to the byte-array overload; a null
     * packet returns false before its contents are logged.
     */
    public boolean writePacket(String address, Packet packet) {
        if (packet == null) {
            LogUtil.log(3, debugEnabled, logTag, "Null packet!");
            return false;
        }

        LogUtil.log(3, debugEnabled, logTag,
                "writePacket()" +
                        " address=" + address +
                        ", packet=" + packet.toString());

        return writePacket(address, packet.toBytes());

    }

    /**
     * Writes raw bytes into the pipe of the device's client thread, which reads them from the
     * other end. Returns false for a null array, for an address with no client, or when the pipe
     * throws IOException.
     */
    public boolean writePacket(String address, byte[] packet) {
        LogUtil.log(3, debugEnabled, logTag,
                "writePacket()" +
                        " address=" + address +
                        ", packet=" + packet);

        if (packet == null) {
            LogUtil.log(1, debugEnabled, logTag, "Null packet!");
            return false;
        }

        final PipedOutputStream stream = findClientPipe(address);
        if (stream == null) {
            LogUtil.log(1, debugEnabled, logTag, "No stream pipe for device[" + address + "]");
            return false;
        }

        try {
            // PipedOutputStream.write blocks while the pipe buffer is full until the client reads,
            // and throws IOException once the reading thread has died or the pipe is closed.
            stream.write(packet);
        } catch (IOException e) {
            LogUtil.log(1, debugEnabled, logTag, "Failed to write packet to remote controller!");
            e.printStackTrace();
            return false;
        }

        return true;

    } // writePacket(String, byte[])

} // class BtSppRemoteService
