/*
 * Runs a bound Android service that scans for Wi-Fi Direct peers whose names contain one of a few
 * fixed substrings, and starts a resolver thread for each new match. A client binds, passes a
 * Handler through LocalBinder.getService(Handler), then calls startRemoteDeviceScan with a
 * timeout; the service requests peer discovery and posts a timeout task on that handler.
 * WifiP2pReceiver tracks P2P and discovery state from system broadcasts. While discovery runs, it
 * pulls the peer list on each peers-changed broadcast. Matching devices are deduplicated through
 * filterList, reported with message 52 and handed to a WifiP2pRemoteDeviceResolver, while messages
 * 50 and 51 mark scan start and stop.
 */
package com.jaldetor.lib.remote.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.jaldetor.lib.ble.client.WifiP2pRemoteDeviceResolver;
import com.jaldetor.lib.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * <code>WifiP2pRemoteService</code>. This provides the usage of Wi-Fi P2P(Device to device) of device.
 *
 */
public class WifiP2pRemoteService extends Service {
	private static final String TAG = "WifiP2pRemoteService";
	private static final boolean DEBUG = false;

	/*Filters for Remote Device Name*/
	private final String[] deviceNameFilters = {
			"711",
			"811"
	};

	/**
	 * Returned from every onBind; its getService(Handler) is the only place the handler field is
	 * assigned.
	 */
	private final IBinder binder = new LocalBinder();
	
	private WifiManager wifiManager;
	
	private WifiP2pManager p2pManager;
	private Channel p2pChannel;

	/**
	 * Created with the service so the same instance is registered in initialize and unregistered
	 * in destroy2.
	 */
	private BroadcastReceiver receiver = new WifiP2pReceiver();
	
	/**
	 * Only getPeerList adds to this list, and it adds only WifiP2pRemoteDeviceResolver instances,
	 * which is why stopRemoteDeviceResolvers can cast each entry; that method also empties the
	 * list.
	 */
	private List<Thread> resolverThreads = new ArrayList<>();
	
	/**
	 * Devices already matched. Starting or stopping a scan does not clear this list, so a device
	 * seen once is not reported again until clearFilterList is called.
	 */
	private List<WifiP2pDevice> filterList = new ArrayList<WifiP2pDevice>();
	
	/**
	 * When null, no timeout is posted and no messages are sent, so a scan then lasts until
	 * stopRemoteDeviceScan or a P2P state broadcast ends it.
	 */
	private Handler handler;

	/**
	 * Kept so stopRemoteDeviceScan and the state-change branch of the receiver can remove the
	 * pending timeout.
	 */
	private Runnable scanTimeoutTask = null;
	
	private int p2pState = WifiP2pManager.WIFI_P2P_STATE_DISABLED;
	/**
	 * Updated from discovery broadcasts; peers-changed broadcasts are acted on only while this
	 * equals WIFI_P2P_DISCOVERY_STARTED.
	 */
	private int discoveryState = WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED;
	
	/**
	 * Set from startRemoteDeviceScan until the timeout, stopRemoteDeviceScan or a P2P state
	 * broadcast clears it; matching devices are reported and resolved only while it is true.
	 */
	private boolean scanning = false;
	
	private class MessageHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			
		}
	}
	
	private boolean initialize() {
		LogUtil.log(3, false, TAG, "initialize()");
		
		/* wifi setting */
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        /* p2p setting */
        p2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        // Passing the main looper makes the discoverPeers, stopPeerDiscovery and requestPeers
        // callbacks run on the main thread.
        p2pChannel = p2pManager.initialize(this, getMainLooper(), null);

        /* start BroadcastReceiver */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        // The receiver is registered for the whole service lifetime and unregistered in destroy2
        // from onDestroy.
        registerReceiver(receiver, intentFilter);
		
		return true;
	}
	
	private void destroy2() {
		LogUtil.log(3, false, TAG, "destroy()");
		
		unregisterReceiver(receiver);
	}

	private void startPeerDiscovery() {
		LogUtil.log(3, false, TAG, "startPeerDiscovery()");
		
		String newLine = null;
		int logLevel = 0;
        if (p2pManager == null) {
        	logLevel = 1;
        	newLine = "startPeerDiscovery() mP2pManager is null!";
        } else {
        	// discoverPeers is asynchronous: the "started" line below is logged right after the
        	// request, before onSuccess or onFailure reports the real outcome.
        	p2pManager.discoverPeers(p2pChannel, new ActionListener() {
                @Override
                public void onSuccess() {
                    LogUtil.log(3, false, TAG, "discoverPeers.onSuccess() successfully started.");
                }

                @Override
                public void onFailure(int reasonCode) {
                	LogUtil.log(1, false, TAG, "discoverPeers.onFailure() failed[" + reasonCode + "]!");
                }
            });
            newLine = "peer discovery started!";
            logLevel = 3;
        }

        LogUtil.log(logLevel, false, TAG, newLine);
	}

	private void stopPeerDiscovery() {
		LogUtil.log(3, false, TAG, "stopPeerDiscovery()");

        String newLine = null;
        int logLevel = 0;
        if (p2pManager == null) {
        	logLevel = 1;
        	newLine = "stopPeerDiscovery() mP2pManager is null!";
        } else {
        	p2pManager.stopPeerDiscovery(p2pChannel, new ActionListener() {
                @Override
                public void onSuccess() {
                    LogUtil.log(3, false, TAG, "stopPeerDiscovery.onSuccess() successfully stopped.");
                }

                @Override
                public void onFailure(int reasonCode) {
                	LogUtil.log(3, false, TAG, "stopPeerDiscovery.onFailure() failed[" + reasonCode + "]!");
                }
            });

        	newLine = "peer discovery stopped!";
        	logLevel = 3;
        }

        LogUtil.log(logLevel, false, TAG, newLine);
	}
	
	/**
	 * Returns true only for a non-null device not yet in filterList, compared with
	 * WifiP2pDevice.equals; the size check merely skips contains on an empty list.
	 */
	private boolean addFilteredDevice(WifiP2pDevice device) {
		if (device == null) {
			return false;
		}
		
		if (filterList.size() > 0) {
			if (filterList.contains(device)) {
				return false;
			}
		}
		
		filterList.add(device);
		return true;
	}
	
	public void clearFilterList() {		
		filterList.clear();
	}
	
	/**
	 * Plain substring match against each filter in turn, so a name like "Unit 7110" matches "711"
	 * and returns true, while "Unit 7-11" matches none and returns false.
	 */
	private boolean matchesDeviceName(String deviceName) {
		
		for (String deviceNameFilter : deviceNameFilters) {
			if (deviceName.contains(deviceNameFilter)) {
				return true;
			}
		}
		
		return false;
	}
	
	private void getPeerList() {
		LogUtil.log(1, false, TAG, "getPeerList()");
		
		if (p2pManager == null) {
			LogUtil.log(1, false, TAG, "getPeerList: mP2pManager is null!");
		} else {
			p2pManager.requestPeers(p2pChannel, new PeerListListener() {
				
				@Override
				public void onPeersAvailable(WifiP2pDeviceList peers) {
					LogUtil.log(1, false, TAG, "peer list available![" + peers.getDeviceList().size() + "]");
										
					// Iterates over a copy of the device collection taken from the
					// WifiP2pDeviceList.
					List<WifiP2pDevice> peerList = new ArrayList<WifiP2pDevice>(peers.getDeviceList());
					
					for (WifiP2pDevice device : peerList) {
						
						LogUtil.log(1, false, TAG, "peer[" + device.deviceName + ", " + device.deviceAddress + "]");
						
						if (matchesDeviceName(device.deviceName) == false) {
							continue;
						}
						
						// The device enters filterList even when no handler is set or no scan is
						// running, so it is then skipped by later scans as well.
						if (addFilteredDevice(device)) {
							
							if (handler != null && scanning) {
								
								// remote device found
								handler.obtainMessage(
										52, 
										device).sendToTarget();
								
								// Each resolver gets this service, the device, the client handler
								// and the shared manager and channel; it is recorded before start
								// so stopRemoteDeviceResolvers can reach it.
								Thread resolverThread = new WifiP2pRemoteDeviceResolver(
										WifiP2pRemoteService.this, 
										device, 
										handler, 
										p2pManager, 
										p2pChannel);
								resolverThreads.add(resolverThread);
								
								resolverThread.start();
							}
						}
					}
				}
			});
		}
	}
	
	private void stopRemoteDeviceResolvers() {
		LogUtil.log(3, false, TAG, "stopRemoteDeviceResolvers()");
		
		int size = resolverThreads.size();
		if (size == 0) {
			return;
		}
		
		// No space separates the count from "resolvers", so three threads log as "Stop
		// 3resolvers.".
		LogUtil.log(3, false, TAG, "Stop " + size + "resolvers.");
		
		for (Thread resolver : resolverThreads) {
			if (resolver.isAlive()) {
				if (resolver.isInterrupted()) {
					break;
				}
				
				// Each live resolver is interrupted, cancelled and then joined, so this method
				// blocks its caller until that thread ends; from the timeout task the wait happens
				// on the handler's thread.
				resolver.interrupt();
				((WifiP2pRemoteDeviceResolver) resolver).cancel();
				
				try {
					resolver.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Cleared after the loop, so the next scan starts with an empty resolver list.
		resolverThreads.clear();
		LogUtil.log(3, false, TAG, "All resolvers stopped.");
	}
	
	public void startRemoteDeviceScan(int timeout) {
		LogUtil.log(3, false, TAG, "startRemoteDeviceScan()");
		
		// The timeout is in milliseconds because it goes to postDelayed; for example 10000 ends
		// the scan ten seconds later. A non-positive value or a call during a running scan is
		// ignored.
		if (timeout <= 0) {
			return;
		}
		
		if (scanning) {
			return;
		}
		
		// Performs the same steps as stopRemoteDeviceScan, except removing itself from the
		// handler, and then drops its own reference.
		scanTimeoutTask = new Runnable() {

			@Override
			public void run() {
				scanning = false;

				stopPeerDiscovery();
				stopRemoteDeviceResolvers();

				if (handler != null) {
					// scan stopped
					handler.sendEmptyMessage(51);
				}

				scanTimeoutTask = null;
			}
		};
		
		if (handler != null) {
			handler.postDelayed(scanTimeoutTask, timeout);
		}

		// Set before discovery is requested so peers found by this scan are reported rather than
		// only recorded in filterList.
		scanning = true;

		startPeerDiscovery();

		if (handler != null) {
			// scan started
			handler.sendEmptyMessage(50);
		}
		
	}
	
	public void stopRemoteDeviceScan() {
		LogUtil.log(3, false, TAG, "stopRemoteDeviceScan()");
		
		// Acts only during a scan; removing the pending timeout first stops it from firing later
		// and ending a following scan.
		if (scanning) {
			scanning = false;
			
			if (handler != null) {
				handler.removeCallbacks(scanTimeoutTask);
			}
			
			stopPeerDiscovery();
			stopRemoteDeviceResolvers();
			
			if (handler != null) {
				// scan stopped
				handler.sendEmptyMessage(51);
			}
		}
	}
	
	public boolean isScanning() {
		return scanning;
	}
	
	@Override
	public IBinder onBind(Intent intent) {		
		LogUtil.log(3, false, TAG, "onBind() intent=" + intent);
		
		return binder;
	}

	public class LocalBinder extends Binder {
		
		public WifiP2pRemoteService getService() {
			return WifiP2pRemoteService.this;
		}
		
		/**
		 * Replaces the handler used for all later scan messages and resolvers; the plain
		 * getService above keeps whatever handler is already set.
		 */
		public WifiP2pRemoteService getService(Handler handler) {
			WifiP2pRemoteService.this.handler = handler;
			return WifiP2pRemoteService.this;
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogUtil.log(3, false, TAG, "onConfigurationChanged() newConfig=" + newConfig.toString());
		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		LogUtil.log(3, false, TAG, "onCreate()");
		
		super.onCreate();
		
		if (initialize() == false) {
			LogUtil.log(0, false, TAG, "Failed to intialize a service!");
			
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		LogUtil.log(3, false, TAG, "onDestroy()");
		
		destroy2();

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		LogUtil.log(3, false, TAG, "onLowMemory()");
		
		super.onLowMemory();
	}

	@Override
	public void onRebind(Intent intent) {
		LogUtil.log(3, false, TAG, "onRebind() intent=" + intent);
		
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Flags are printed as eight hex digits, so a flags value of 1 is logged as "0x00000001".
		LogUtil.log(3, false, TAG, "onStartCommand() intent=" + intent +
				", flags=" + String.format(Locale.US, "0x%08x", flags) +
				", startId=" + startId);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		LogUtil.log(3, false, TAG, "onTaskRemoved() rootIntent=" + rootIntent);
		
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onTrimMemory(int level) {
		LogUtil.log(3, false, TAG, "onTrimMemory() level=" + level);
		
		super.onTrimMemory(level);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogUtil.log(3, false, TAG, "onUnbind() intent=" + intent);
		
		return super.onUnbind(intent);
	}
	
	public Context getContext() {
		return this;
	}
	
	public WifiManager getWifiManger() {
		return wifiManager;
	}
	
	public WifiP2pManager getWifiP2pManager() {
		return p2pManager;
	}
	
	public Channel getWifiP2pChannel() {
		return p2pChannel;
	}

	class WifiP2pReceiver extends BroadcastReceiver		
	{
		private static final String TAG = "WifiP2pReceiver";
		private static final boolean DEBUG = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			LogUtil.log(1, false, TAG, "onReceive: action=" + action);

			String newLine = null;

			// Any P2P state broadcast, whatever the new state, ends the scan flag, removes the
			// timeout and sends message 51; this branch does not stop discovery or the resolvers.
			if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
				p2pState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
				
				if (scanning) {
					scanning = false;
					
					if (handler != null) {
						handler.removeCallbacks(scanTimeoutTask);
						// scan stopped
						handler.sendEmptyMessage(51);
					}					
				}
				
				newLine = "wifiP2pState=" + p2pState;
			} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
				// Connection changes are ignored and not even logged.
				return;
			} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
				
				// Peer lists are fetched only while discovery is running; otherwise the broadcast
				// is dropped without logging.
				if (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
					getPeerList();
					newLine = "Peers changed! Start to get peer list.";
				} else {
					return;
				}
				
			} else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
				discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, 
						WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);				
				
				newLine = "discoveryState=" + discoveryState;
				
			} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
				// Reads this device's own P2P details from the broadcast and logs its name,
				// address and status.
				WifiP2pDevice device = (WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

				newLine = "onReceive: WiFiP2P Device: " + device.deviceName + "(" + device.deviceAddress + "), " + "Status=" + device.status;
			} else {
				return;
			}

			LogUtil.log(1, false, TAG, newLine);
		}

	}
	
}
