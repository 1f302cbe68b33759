/*
 * Connects to a chosen Wi-Fi Direct peer and bridges a local pipe to a TCP socket on that peer.
 * The run method drives a fixed sequence on its own thread: it binds the local service that
 * supplies the P2P manager and channel, registers for P2P broadcasts, discovers the target,
 * connects with push-button setup, reads group info, finds the peer's IP (ARP polling as group
 * owner, connection info as client), then opens port 7777. Broadcast callbacks, the ARP timer and
 * async tasks only set shared flags and fields, and run polls these every 100 ms. Once connected,
 * run copies pipe bytes to the socket while a receiver thread feeds socket bytes to a packet
 * handler.
 */
package com.jaldetor.lib.ble.client;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.jaldetor.lib.core.handler.PacketHandler;
import com.jaldetor.lib.remote.service.WifiP2pRemoteService;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;
import com.jaldetor.lib.util2.ArpResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiDirectRemoteClient extends Thread implements Runnable {

    private static final boolean DEBUG = false;

    private static final String TAG = "WifiRemoteClient";

    private static final int MAX_RETRY_COUNT = 60;

    /**
     * Fixed TCP port that the socket connects to on the resolved host address.
     */
    private final int PORT = 7777;

    private Context appContext;

    /**
     * Taken from the bound service in run; the P2P broadcast receiver is registered and
     * unregistered on this context, not on appContext.
     */
    private Context serviceContext;

    /**
     * Gets message 100 once the socket streams are set up and 101 after they close; the receiver
     * thread's PacketHandler is also built from it.
     */
    private Handler handler;

    /**
     * Set by serviceConnection when binding completes; run busy-waits until it is non-null.
     */
    private WifiP2pRemoteService remoteService;

    private WifiP2pDevice targetDevice;

    /**
     * Source of outgoing bytes: run forwards its data to the socket until it returns -1 or the
     * client is cancelled, then closes it.
     */
    private PipedInputStream inputPipe;

    private WifiP2pManager wifiP2pManager;

    private WifiP2pManager.Channel wifiP2pChannel;

    private OutputStream outputStream;

    private WifiP2pGroup group;

    private String groupInterface;

    /**
     * Peer IP as text, set either by ArpPollTask (group owner) or by addressListener (client);
     * used as the socket host.
     */
    private String hostAddress;

    private Socket socket;

    private Thread receiverThread;

    /**
     * Created only when this side is group owner; ArpPollTask cancels it once it has an address or
     * gives up.
     */
    private Timer arpTimer;

    private int p2pState = WifiP2pManager.WIFI_P2P_STATE_DISABLED;

    /**
     * Written by the broadcast receiver; gates whether peer-change broadcasts trigger
     * requestPeers.
     */
    private int discoveryState = WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED;

    /**
     * Counts ARP polls that found no address; it only grows and is never reset.
     */
    private int retryCount = 0;

    /**
     * This flag and the ones below are set by callbacks (broadcast, listener, timer or task) and
     * polled by the wait loops in run.
     */
    private boolean targetFound = false;

    private int clientId;

    private int pendingCount;

    private boolean connected = false;

    private boolean groupInfoReceived = false;

    private boolean addressResolved = false;

    /**
     * Set by run when a wait sees cancellation and by ArpPollTask when it gives up; each later
     * stage checks it and tears down.
     */
    private boolean stopRequested = false;

    private boolean cancelRequested = false;

    /**
     * Leaves the P2P manager and channel null; run fills them from the bound service, so the
     * discovery helpers only log if called before then.
     */
    public WifiDirectRemoteClient(Context context, WifiP2pDevice targetDevice, PipedInputStream inputPipe, Handler handler, int clientId) {
        this.appContext = context;
        this.handler = handler;
        this.targetDevice = targetDevice;
        this.inputPipe = inputPipe;

        this.clientId = clientId;
    }

    /**
     * Stores a caller-supplied manager and channel, but run still replaces both with the service's
     * values after binding.
     */
    public WifiDirectRemoteClient(Context context, WifiP2pDevice targetDevice, PipedInputStream inputPipe, Handler handler,
                                  WifiP2pManager manager, WifiP2pManager.Channel channel, int clientId) {
        this.appContext = context;
        this.handler = handler;
        this.targetDevice = targetDevice;
        this.inputPipe = inputPipe;
        this.wifiP2pManager = manager;
        this.wifiP2pChannel = channel;

        this.clientId = clientId;
    }

    /**
     * Flattens the group's multi-line toString onto one log line by turning newlines into commas;
     * a null group prints as the text null.
     */
    private static String groupToString(WifiP2pGroup group) {
        if (group != null) {
            String str = group.toString();
            str = str.replace('\n', ',');
            return str;
        }
        return "null";
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogUtil.log(1, false, TAG, "onServiceConnected() WiFi Direct Service.");
            // Keeps the service object for run's wait loop; getService is passed null here.
            remoteService = ((WifiP2pRemoteService.LocalBinder) iBinder).getService(null);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtil.log(1, false, TAG, "onServiceDisconnected() WiFi Direct Service.");
            remoteService = null;
        }
    };

    /**
     * Binds with BIND_AUTO_CREATE so the service is created if needed; the already-bound check
     * only logs and binding proceeds anyway.
     */
    private void bindRemoteService() {
        LogUtil.log(1, false, TAG, "bindWifiDirectRemoteService()");

        if (remoteService != null) {
            LogUtil.log(1, false, TAG, "WiFi Direct service already binded.");
        }

        Intent serviceIntent = new Intent(appContext, WifiP2pRemoteService.class);
        appContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindRemoteService() {
        LogUtil.log(1, false, TAG, "unbindWifiRemoteService()");

        // Unbinds only after the connection has delivered a service; if binding never completed,
        // nothing is unbound.
        if (remoteService != null) {
            appContext.unbindService(serviceConnection);
        }
    }

    /**
     * Only raises a flag; run and the receiver thread notice it at their next isCancelled check,
     * so a thread blocked in a read keeps blocking until that read returns.
     */
    public void cancel() {
        cancelRequested = true;
    }

    private boolean isCancelled() {
        // The interrupt test uses the calling thread, so run and ReceiverThread each check their
        // own interrupt status through the same method.
        return cancelRequested || Thread.currentThread().isInterrupted();
    }

    /**
     * The request is asynchronous; the log after the call only means it was issued, and the
     * outcome reaches the listener, with state changes arriving as DISCOVERY_CHANGED broadcasts.
     */
    public void startPeerDiscovery2() {
        LogUtil.log(1, false, TAG, "startPeerDiscovery()");

        if (wifiP2pManager == null) {
            LogUtil.log(1, false, TAG, "startPeerDiscovery() mP2pManager is null!");
        }
        else {
            wifiP2pManager.discoverPeers(wifiP2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    LogUtil.log(1, false, TAG, "discoverPeers.onSuccess() successfully started.");
                }

                @Override
                public void onFailure(int reasonCode) {
                    LogUtil.log(1, false, TAG, "discoverPeers.onFailure() failed[" + reasonCode + "]!");
                }
            });

            LogUtil.log(1, false, TAG, "peer discovery started!");
        }
    }

    /**
     * Asynchronous like startPeerDiscovery2; results are only logged.
     */
    public void stopPeerDiscovery2() {
        LogUtil.log(1, false, TAG, "stopPeerDiscovery()");

        if (wifiP2pManager == null) {
            LogUtil.log(1, false, TAG, "stopPeerDiscovery() mP2pManager is null!");
        }
        else {
            wifiP2pManager.stopPeerDiscovery(wifiP2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    LogUtil.log(1, false, TAG, "stopPeerDiscovery.onSuccess() successfully stopped.");
                }

                @Override
                public void onFailure(int reasonCode) {
                    LogUtil.log(1, false, TAG, "stopPeerDiscovery.onFailure() failed[" + reasonCode + "]!");
                }
            });

            LogUtil.log(1, false, TAG, "peer discovery stopped!");
        }
    }

    /**
     * Stops discovery, then asks the framework to remove the current group; results are only
     * logged. Used on cancel after the link exists, on ARP give-up, on socket failure and at the
     * end of run.
     */
    private void disconnect() {
        LogUtil.log(1, false, TAG, "disconnect");

        stopPeerDiscovery2();

        wifiP2pManager.removeGroup(wifiP2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.log(1, false, TAG, "p2p device is disconnected!");
            }

            @Override
            public void onFailure(int reasonCode) {
                LogUtil.log(0, false, TAG, "Faield to disconnect p2p device! reason: " + reasonCode);
            }
        });
    }

    /**
     * Used while a connect request is still pending: it withdraws the request instead of removing
     * a group.
     */
    private void cancelConnect () {
        LogUtil.log(1, false, TAG, "cacelConnection");

        stopPeerDiscovery2();

        wifiP2pManager.cancelConnect(wifiP2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.log(1, false, TAG, "p2p device connection is canceled!");
            }

            @Override
            public void onFailure(int reasonCode) {
                LogUtil.log(0, false, TAG, "Faield to cancel p2p device connection! reason: " + reasonCode);
            }
        });
    }

    /**
     * Registered without a handler, so broadcasts are delivered on the main thread; it only
     * updates state that run reads.
     */
    private BroadcastReceiver wifiP2pReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String log = null;
            String action = intent.getAction();
            LogUtil.log(1, false, TAG, "onReceive: action="+action);

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // Falls back to disabled when the extra is missing.
                p2pState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
                log = "wifiP2pState=" + p2pState;
            }
            else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // Peer changes are ignored unless discovery is reported as started.
                if (discoveryState != WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
                    return;
                }

                // Each qualifying change fetches the peer list again; target matching happens in
                // the listener.
                requestPeers();

                log = "Peers changed! Start to get peer list.";
            }
            else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
                // Falls back to stopped when the extra is missing; a started value lets later peer
                // changes through.
                discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
                log = "discoveryState=" + discoveryState;
            }
            else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // Only a connected state is recorded; a later disconnected broadcast does not
                // clear the flag.
                if (networkInfo.isConnected()) {
                    connected = true;
                }
            }
            else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                log = "onReceive: WiFiP2P Device: " + device.deviceName + "(" + device.deviceAddress + ")" + ", Status=" + device.status;
            }

            if (log != null) {
                LogUtil.log(1, false, TAG, log);
            }
        }
    };

    /**
     * The listener compares each peer against the target by both name and address; a peer with the
     * same name but another address does not match. A match sets targetFound, which releases run's
     * discovery wait.
     */
    public void requestPeers() {
        LogUtil.log(1, false, TAG, "getPeerList()");

        if (wifiP2pManager == null) {
            LogUtil.log(1, false, TAG, "getPeerList: mP2pManager is null!");
            return;
        }

        wifiP2pManager.requestPeers(wifiP2pChannel, new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList deviceList) {
                LogUtil.log(1, false, TAG, "peer list available![" + deviceList.getDeviceList().size() + "]");

                // Iterates over a new list built from the device collection.
                List<WifiP2pDevice> peerDeviceList = new ArrayList<WifiP2pDevice>(deviceList.getDeviceList());
                for (WifiP2pDevice peerDevice : peerDeviceList) {
                    LogUtil.log(1, false, TAG, "peer[" + peerDevice.deviceName + ", " + peerDevice.deviceAddress + "]");

                    if (targetDevice.deviceName.equals(peerDevice.deviceName)
                            && targetDevice.deviceAddress.equals(peerDevice.deviceAddress)) {
                        LogUtil.log(1, false, TAG, "Target device is discovered!");
                        targetFound = true;
                        break;
                    }
                }
            }
        });
    }

    /**
     * Completion path for the client role: stores the looked-up name in hostAddress, then raises
     * addressResolved for run's address wait.
     */
    private AddressListener addressListener = new AddressListener() {
        @Override
        public void onAddressResolved(String address) {
            LogUtil.log(1, false, TAG, "onIpAddressResolveDone() address=" + address);
            hostAddress = address;
            addressResolved = true;
        }
    };

    /**
     * Invoked with the result of a finished address lookup.
     */
    public interface AddressListener {
        void onAddressResolved(String address);
    }
	
    /**
     * Looks up the name on a background thread because getHostName may do a reverse lookup;
     * onPostExecute then hands the result to the listener on the main thread. If no name is found,
     * getHostName returns the address in textual form, which still works as a socket host.
     */
    private static class AddressResolveTask extends AsyncTask<InetAddress, Void, String> {
        private AddressListener listener;

        AddressResolveTask(AddressListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(InetAddress... addr) {
            // Only the first argument is used; the caller passes exactly one, the group owner
            // address.
            return addr[0].getHostName();
        }

        @Override
        protected void onPostExecute(String resolvedName) {
            if (listener != null) {
                listener.onAddressResolved(resolvedName);
            }
        }
    };

    /**
     * Runs when this device is group owner and has no WifiP2pInfo address for the peer. It polls
     * the ARP table for the group interface once a second. After more than 60 misses, about a
     * minute, it cancels the timer, removes the group and stops run.
     */
    class ArpPollTask extends TimerTask {
        /**
         * Runs on the Timer's own thread; a fresh resolver reads the table for groupInterface on
         * each tick.
         */
        public void run() {
            ArpResolver resolver = new ArpResolver();
            String address = resolver.resolveIpAddress(groupInterface);
            if (address == null) {
                LogUtil.log(1, false, TAG, "retry:" + retryCount);
                // Example: with MAX_RETRY_COUNT 60, the 61st miss makes retryCount 61 and takes
                // the give-up branch.
                retryCount++;
                if (retryCount > MAX_RETRY_COUNT) {
                    arpTimer.cancel();
                    disconnect();
                    // Ends run's address wait, after which run unbinds and unregisters.
                    stopRequested = true;
                }
            }
            else {
                // Cancelling first stops further ticks once an address is known.
                arpTimer.cancel();

                hostAddress = address;
                addressResolved = true;
            }
        }
    }

    /**
     * Each stage waits by polling a flag every 100 ms and, on stop, undoes what has been set up so
     * far: unbinding and unregistering, plus cancelConnect or disconnect depending on how far the
     * P2P link got.
     */
    public void run() {
        LogUtil.log(1, false, TAG, "Start");

        // Both checks run before binding, so an early return leaves nothing to undo.
        if (targetDevice == null) {
            LogUtil.log(0, false, TAG, "WiFi P2P device is null!");
            return;
        }

        if (handler == null) {
            LogUtil.log(0, false, TAG, "Handler is null!");
            return;
        }

        bindRemoteService();

        LogUtil.log(1, false, TAG, "Waiting for service...");

        // Precondition: run must execute on its own thread, since the binding callback arrives on
        // the main thread and this loop would otherwise never see it.
        while (remoteService == null) {
            if (isCancelled()) {
                LogUtil.log(1, false, TAG, "Stop by cancel.");
                return;
            }
            SysUtil.sleep(100);
        }

        // Receiver registration uses the service's context so it pairs with the unregister calls
        // below.
        serviceContext = remoteService.getContext();

        wifiP2pManager = remoteService.getWifiP2pManager();
        wifiP2pChannel = remoteService.getWifiP2pChannel();

        if (wifiP2pManager == null) {
            LogUtil.log(0, false, TAG, "WiFi P2P Manager is null!");
            unbindRemoteService();
            return;
        }

        if (wifiP2pChannel == null) {
            LogUtil.log(0, false, TAG, "WiFi P2P Channel is null!");
            unbindRemoteService();
            return;
        }

        // Registered only after the manager and channel checks, so those early returns need no
        // unregister.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        serviceContext.registerReceiver(wifiP2pReceiver, filter);

        // find target wifi p2p device
        LogUtil.log(1, false, TAG, "Start discover target p2p device...");
        startPeerDiscovery2();
        // There is no timeout: only targetFound or cancellation ends this wait, and stopRequested
        // routes into the shared teardown below.
        while (targetFound == false) {
            if (isCancelled()) {
                stopRequested = true;
                break;
            }
            SysUtil.sleep(100);
        }

        if (stopRequested) {
            LogUtil.log(1, false, TAG, "Stop by cancel.");
            unbindRemoteService();
            serviceContext.unregisterReceiver(wifiP2pReceiver);
            return;
        }

        // make p2p connection with target p2p device
        LogUtil.log(1, false, TAG, "Start making p2p connection...");
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = targetDevice.deviceAddress;
        // Push-button WPS setup, so no PIN is exchanged.
        config.wps.setup = WpsInfo.PBC;
        // Only a request: success means the framework accepted it, and the actual link is reported
        // by the connection broadcast that sets connected.
        wifiP2pManager.connect(wifiP2pChannel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.log(0, false, TAG, "Requesting of p2p connection success.");
            }

            @Override
            public void onFailure(int reason) {
                LogUtil.log(0, false, TAG, "Failed to request p2p connection! reason: " + reason);
            }
        });

        // wait for making connection
        LogUtil.log(1, false, TAG, "Wait for p2p connection establishment...");
        // On cancel this sets stopRequested and cancels the pending connect once, then the loop
        // condition exits.
        while (connected == false && !stopRequested) {
            if (isCancelled()) {
                stopRequested = true;
                cancelConnect();
            }
            else {
                SysUtil.sleep(100);
            }
        }

        if (stopRequested) {
            LogUtil.log(1, false, TAG, "Stop by cancel.");
            unbindRemoteService();
            serviceContext.unregisterReceiver(wifiP2pReceiver);
            return;
        }

        // request group information
        LogUtil.log(1, false, TAG, "Requesting group information...");
        // The group passed to the callback may be null; that case is handled after the wait.
        wifiP2pManager.requestGroupInfo(wifiP2pChannel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                LogUtil.log(1, false, TAG,"Received group info: " + groupToString(group));
                WifiDirectRemoteClient.this.group = group;
                groupInfoReceived = true;
            }
        });

        // wait for group information
        LogUtil.log(1, false, TAG, "Wait for group information...");
        // A link exists from here on, so cancellation removes the group with disconnect instead of
        // cancelConnect.
        while (groupInfoReceived == false && !stopRequested) {
            if (isCancelled()) {
                stopRequested = true;
                disconnect();
            }
            else {
                SysUtil.sleep(100);
            }
        }

        if (stopRequested) {
            LogUtil.log(1, false, TAG, "Stop by cancel.");
            unbindRemoteService();
            serviceContext.unregisterReceiver(wifiP2pReceiver);
            return;
        }

        if (group == null) {
            LogUtil.log(1, false, TAG, "Stop by null p2p group.");
            unbindRemoteService();
            serviceContext.unregisterReceiver(wifiP2pReceiver);
            return;
        }

        LogUtil.log(1, false, TAG, "onIpAddressResolveDone.");

        // get ip address
        if (group.isGroupOwner()) {
            // Owner role: the connection info only carries the owner's own address, so the peer's
            // IP is looked up in the ARP table of the group interface.
            LogUtil.log(1, false, TAG, "We are group owner... Start ARP process...");

            groupInterface = group.getInterface();

            arpTimer = new Timer();
            ArpPollTask arpPoll = new ArpPollTask();
            // First poll after 10 ms, then every 1000 ms at a fixed rate until the task cancels
            // the timer.
            arpTimer.scheduleAtFixedRate(arpPoll, 10, 1000);
        }
        else {
            LogUtil.log(1, false, TAG, "We are client... Requesting connection information...");
            // Client role: the owner's address comes from WifiP2pInfo and is resolved off the main
            // thread.
            wifiP2pManager.requestConnectionInfo(wifiP2pChannel, new WifiP2pManager.ConnectionInfoListener() {
                @Override
                public void onConnectionInfoAvailable(WifiP2pInfo p2pInfo) {
                    // These early returns leave addressResolved false, so run keeps waiting until
                    // cancellation.
                    if (p2pInfo == null) {
                        LogUtil.log(1, false, TAG, "info is null!");
                        return;
                    }

                    if (p2pInfo.groupFormed == false) {
                        LogUtil.log(1, false, TAG, "Group is not formed yet!");
                        return;
                    }

                    // Only logged; resolution continues with groupOwnerAddress.
                    if (p2pInfo.isGroupOwner) {
                        LogUtil.log(1, false, TAG, "Group owner?");
                    }

                    AddressResolveTask task = new AddressResolveTask(addressListener);
                    task.execute(p2pInfo.groupOwnerAddress);
                }
            });
        }

        // wait for ip address resolve task
        LogUtil.log(1, false, TAG, "Waiting for p2p device ip address");
        // The ARP task can also end this loop by setting stopRequested once its retries run out.
        while (addressResolved == false && !stopRequested) {
            if (isCancelled()) {
                stopRequested = true;
                disconnect();
            }
            else {
                SysUtil.sleep(100);
            }

        }

        if (stopRequested) {
            LogUtil.log(1, false, TAG, "Stop by cancel.");
            unbindRemoteService();
            serviceContext.unregisterReceiver(wifiP2pReceiver);
            return;
        }

        // Discovery ends here, before any data transfer.
        stopPeerDiscovery2();

        // make a socket
        LogUtil.log(1, false, TAG, "Making a socket...");
        try {
            //Create a client socket with the host and port.
            socket = new Socket(hostAddress, PORT);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.log(0, false, TAG, "Socket I/O error!");

            socket = null;
        }

        // A failed connect leaves socket null; the group is removed because the P2P link is
        // already up.
        if (socket == null) {
            LogUtil.log(0, false, TAG, "Failed to create a socket!");

            disconnect();
            unbindRemoteService();
            serviceContext.unregisterReceiver(wifiP2pReceiver);

            return;
        }

        // A 16384-byte chunk; each read from the pipe is forwarded unchanged.
        byte[] sendBuffer = new byte[0x4000];
        int sendBytes;
        try {
            LogUtil.log(1, false, TAG, "Connecting to server[" + hostAddress + ", " + PORT + "]...");

            InputStream inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            // The receiver thread handles the opposite direction so the send loop can block on the
            // pipe.
            receiverThread = new ReceiverThread(inputStream, handler);
            receiverThread.start();

            // Sent after both streams and the receiver thread exist; the matching 101 is sent
            // after they are closed.
            handler.sendEmptyMessage(100);

            while (!isCancelled()) {
                // Blocks until the pipe's writer supplies data; -1 means the writer closed its
                // end.
                sendBytes = inputPipe.read(sendBuffer);

                if (sendBytes == -1) {
                    LogUtil.log(1, false, TAG, "Stream pipe closed!");
                    break;
                }

                if (sendBytes > 0) {
                    outputStream.write(sendBuffer, 0, sendBytes);
                    LogUtil.log(1, false, TAG, "read " + sendBytes + " bytes from " + hostAddress + "(port:"+PORT+")");
                }
            }
        } catch (IOException e) {
            LogUtil.log(0, false, TAG, "Socket I/O error!");
        }

        // Closing the socket's output stream also closes the socket, and with it the receiver's
        // input stream, so a blocked read in the receiver thread ends; the else branch closes the
        // socket directly when no output stream was obtained.
        try {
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

        // An interrupt does not by itself unblock a socket read; the socket closed above is what
        // lets join return.
        if (receiverThread != null && receiverThread.isAlive()) {
            if (!receiverThread.isInterrupted()) {
                receiverThread.interrupt();
            }

            try {
                receiverThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Group removal and unregistering come last, after both data threads have stopped.
        disconnect();

        serviceContext.unregisterReceiver(wifiP2pReceiver);
        unbindRemoteService();

        LogUtil.log(1, false, TAG, "Stop");
    }

    /**
     * Reads socket bytes into a 16384-byte buffer and passes each chunk, with its length, to a
     * PacketHandler built on the outer handler.
     */
    private class ReceiverThread extends Thread {

        private InputStream input;

        private PacketHandler sender;

        public ReceiverThread(InputStream inputStream, Handler handler) {
            this.input = inputStream;
            this.sender =  new PacketHandler(handler);
        }

        public void run() {
            LogUtil.log(1, false, TAG, "Start receiver thread.");

            if (input == null) {
                LogUtil.log(0, false, TAG, "Input Stream is null!");
                return;
            }

            if (handler == null) {
                LogUtil.log(0, false, TAG, "Handler is null!");
                return;
            }

            // clientId is handed to setHeartBeatTimeout before reading starts; both timers are
            // stopped after the loop, whatever ended it.
            this.sender.setHeartBeatTimeout(clientId);

            try {
                byte[] readBuffer = new byte[0x4000];
                int readBytes;

                // isCancelled sees both the outer cancel flag and this thread's own interrupt
                // status.
                while (!isCancelled()) {
                    readBytes = input.read(readBuffer);

                    if (readBytes == -1) {
                        LogUtil.log(1, false, TAG, "Socket closed!");
                        break;
                    }

                    if (readBytes > 0) {
                        // The buffer is reused, so handlePacket gets readBytes valid bytes at its
                        // front; anything after them is left over from earlier reads.
                        sender.handlePacket(readBuffer, readBytes);
                    }
                }

                // Reached only on end of stream or cancellation; an I/O error skips this close.
                input.close();

            } catch (IOException e) {
                LogUtil.log(0, false, TAG, "Socket I/O error!");
            }

            sender.stopHeartBeatTimer();
            sender.stopBufferTimer();

            LogUtil.log(1, false, TAG, "Stop receiver thread.");
        }
    }
}
