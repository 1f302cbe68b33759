/*
 * Replaces WifiP2pManager under Robolectric with a shadow whose calls all answer at once, with one
 * fixed peer and a formed group. peer builds that device, stores it in a static field and
 * registers the library's remote service with the package manager. The shadow's requestPeers then
 * reports that device. Each shadow method answers through the main looper: action listeners get
 * onSuccess, then the discovery or connection broadcasts follow in the order they were posted, and
 * the info requests hand back fixed objects. Nothing reaches a listener until the main looper
 * runs, so callers must idle it.
 */
package example;

import static android.net.wifi.p2p.WifiP2pManager.EXTRA_DISCOVERY_STATE;
import static android.net.wifi.p2p.WifiP2pManager.EXTRA_NETWORK_INFO;
import static android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION;
import static android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION;
import static android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED;
import static android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.os.Handler;
import android.os.Looper;

import com.jaldetor.lib.remote.service.WifiP2pRemoteService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * The host's Wi-Fi Direct under Robolectric, with the remote reader stand-in as the one peer around:
 * discovery finds it and is reported as the system does (discovery started, peers changed); a
 * push-button connect is accepted by the peer and reported connected; the group has this device as
 * a client and the reader as group owner at 127.0.0.1, where the stand-in listens on port 7777.
 */
public class WifiDirectHost {
    /**
     * Shared between peer and the shadow's requestPeers. Until peer is called it stays null and
     * requestPeers reports an empty list. Because it is static, it outlives any single Manager
     * instance and keeps the last device set.
     */
    private static WifiP2pDevice peer;

    /** The reader in range as a Wi-Fi Direct peer. */
    public static WifiP2pDevice peer(Context context, String name, String address) {
        // Each call builds a fresh device and replaces the one stored before, so only one peer is
        // ever reported.
        peer = new WifiP2pDevice();
        peer.deviceName = name;
        peer.deviceAddress = address;
        // The app's manifest declares the library's service, which the client binds to.
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(new ComponentName(context, WifiP2pRemoteService.class));
        return peer;
    }

    @Implements(WifiP2pManager.class)
    public static class Manager extends ShadowWifiP2pManager {
        @Implementation
        protected void discoverPeers(Channel channel, ActionListener listener) {
            // The listener's onSuccess is posted before the two broadcasts, and all three share
            // the main looper's queue, so it runs first; receivers then see discovery started
            // before peers changed.
            succeed(listener);
            broadcast(new Intent(WIFI_P2P_DISCOVERY_CHANGED_ACTION).putExtra(EXTRA_DISCOVERY_STATE, WIFI_P2P_DISCOVERY_STARTED));
            broadcast(new Intent(WIFI_P2P_PEERS_CHANGED_ACTION));
        }

        @Implementation
        protected void stopPeerDiscovery(Channel channel, ActionListener listener) {
            succeed(listener);
        }

        @Implementation
        protected void requestPeers(Channel channel, WifiP2pManager.PeerListListener listener) {
            // Each call builds a new list holding the peer when one was set, and the
            // WifiP2pDeviceList is built from it inside the posted task.
            ArrayList<WifiP2pDevice> peers = new ArrayList<>();
            if (peer != null) peers.add(peer);
            post(() -> listener.onPeersAvailable(new WifiP2pDeviceList(peers)));
        }

        @Implementation
        @Override
        protected void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
            succeed(listener);
            // A NetworkInfo of type TYPE_WIFI_P2P, subtype 0, available and in state CONNECTED;
            // receivers of the connection broadcast read it from EXTRA_NETWORK_INFO.
            NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
            broadcast(new Intent(WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(EXTRA_NETWORK_INFO, connected));
        }

        @Implementation
        protected void cancelConnect(Channel channel, ActionListener listener) {
            succeed(listener);
        }

        @Implementation
        @Override
        protected void requestGroupInfo(Channel channel, WifiP2pManager.GroupInfoListener listener) {
            // Always an empty WifiP2pGroup, whatever connect was given.
            post(() -> listener.onGroupInfoAvailable(new WifiP2pGroup()));
        }

        @Implementation
        @Override
        protected void requestConnectionInfo(Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
            WifiP2pInfo info = new WifiP2pInfo();
            // isGroupOwner keeps its default false, so receivers treat this device as a client of
            // the owner at the loopback address.
            info.groupFormed = true;
            info.groupOwnerAddress = InetAddress.getLoopbackAddress();
            post(() -> listener.onConnectionInfoAvailable(info));
        }

        private static void succeed(ActionListener listener) {
            // A null listener is skipped. Otherwise onSuccess runs later on the main looper, never
            // inside the calling method.
            if (listener != null) post(listener::onSuccess);
        }

        private static void broadcast(Intent intent) {
            // The application is looked up when the task runs, and the intent goes to the
            // receivers registered by then.
            post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
        }

        private static void post(Runnable runnable) {
            // Each call makes a new Handler, but all of them are on the main looper, so tasks run
            // in the order posted and only when that looper is run.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
