/*
 * Android bound service that finds devices on the local network with DNS-SD discovery, resolves
 * those whose service name passes a substring filter, and runs a client thread per connected
 * device. A bound caller hands in a Handler through LocalBinder.getService, and scan events reach
 * it as messages: 40 scan started, 41 scan stopped, 42 resolved service info, 43 lost host. Found
 * services flow from onServiceFound through resolveService and resolveListener into
 * handleResolved, which drops repeated hosts and starts a WifiRemoteDeviceResolver thread. Client
 * threads are keyed by address, each paired with a pipe whose write end writeBytes feeds.
 */
package com.jaldetor.lib.remote.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.jaldetor.lib.ble.client.WifiRemoteClient;
import com.jaldetor.lib.ble.client.WifiRemoteDeviceResolver;
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.util.ByteUtil;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class WifiRemoteService extends Service {
	private static final String TAG = "WifiRemoteService";
	private static final boolean DEBUG = false;
	
	/**
	 * Matched as case-sensitive substrings of the service name, so "Remote-711-A" passes and
	 * "Remote-911" does not.
	 */
	private final String[] deviceNameFilters = new String[] { "711", "811" };
	
	/**
	 * Compared with equals against each found service's type, so the exact text, trailing dot
	 * included, must match.
	 */
	private final String SERVICE_TYPE = "_wifiserial._tcp.";
	
	private final IBinder binder = new LocalBinder();
	/**
	 * These two maps are kept in step: connectDevice adds to both and the disconnect methods
	 * remove from both, so writeBytes can go address to thread to stream.
	 */
	private HashMap<InetAddress, Thread> clientThreads = new HashMap<>();
	private HashMap<Thread, PipedOutputStream> threadStreams = new HashMap<>();
	
	/**
	 * Set only by LocalBinder.getService; until then it is null, every message send is skipped and
	 * a scan gets no timeout.
	 */
	private Handler handler;
	
	private NsdManager nsdManager;
	private NsdManager.DiscoveryListener discoveryListener;
	private NsdManager.ResolveListener resolveListener;
	
	/**
	 * Gains one thread per newly resolved host during a scan and is emptied only after every entry
	 * has been joined.
	 */
	private List<Thread> resolverThreads = new ArrayList<>();
	/**
	 * Each host is reported once until this list is cleared by unbinding or clearFilterList.
	 */
	private List<InetAddress> seenHosts = new ArrayList<>();

	private Runnable stopScanTask = null;
	private boolean scanning = false;
	
	/**
	 * The listeners are built here so they exist before any scan; onCreate only fetches the
	 * NsdManager.
	 */
	public WifiRemoteService() {
		initProcedureCallbackObjects();
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.log(3, DEBUG, TAG, "onBind() intent=" + intent);
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		LogUtil.log(3, DEBUG, TAG, "onUnbind() intent=" + intent);
		
		// Clearing on unbind lets the next binding see hosts that were already reported.
		seenHosts.clear();
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		LogUtil.log(3, DEBUG, TAG, "onRebind() intent=" + intent);
		super.onRebind(intent);
	}

	@Override
	public void onCreate() {
		LogUtil.log(3, DEBUG, TAG, "onCreate()");
		super.onCreate();
		
		if (!initialize()) {
			LogUtil.log(0, DEBUG, TAG, "Failed to intialize a service!");
			
			stopSelf();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.log(3, DEBUG, TAG, "onStartCommand() intent=" + intent + ", flags=" + String.format(Locale.US, "0x%08x", flags) + ", startId=" + startId);
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		LogUtil.log(3, DEBUG, TAG, "onDestroy()");
		shutdown();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		LogUtil.log(3, DEBUG, TAG, "onLowMemory()");
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		LogUtil.log(3, DEBUG, TAG, "onTrimMemory() level=" + level);
		super.onTrimMemory(level);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		LogUtil.log(3, DEBUG, TAG, "onTaskRemoved() rootIntent=" + rootIntent);
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogUtil.log(3, DEBUG, TAG, "onConfigurationChanged() newConfig=" + newConfig.toString());
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Discovery is stopped and resolver threads joined before client threads are closed; both
	 * steps block on join.
	 */
	private void shutdown() {
		LogUtil.log(3, DEBUG, TAG, "destroy()");

		stopRemoteDeviceScan();

		disconnectAllDevices();
	}
	
	private boolean initialize() {
		LogUtil.log(3, DEBUG, TAG, "initialize()");
		
		nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
		
		return true;
	}
	
	/**
	 * Each live resolver is interrupted, cancelled and then joined, so this blocks until all of
	 * them end; one already interrupted is only joined. The cast holds because handleResolved adds
	 * only WifiRemoteDeviceResolver threads.
	 */
	private void stopRemoteDeviceResolvers() {
		LogUtil.log(3, DEBUG, TAG, "stopRemoteDeviceResolvers()");

		int numResolvers = resolverThreads.size();
		if (numResolvers == 0) {
			return;
		}

		LogUtil.log(3, DEBUG, TAG, "Stop " + numResolvers + "resolvers.");
		
		for (Thread resolver : resolverThreads) {
			if (resolver.isAlive()) {
				if (!resolver.isInterrupted()) {
					resolver.interrupt();
					((WifiRemoteDeviceResolver) resolver).cancel();
				}
				try {
					resolver.join();
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}

		resolverThreads.clear();
	}
	
	public void clearFilterList() {
		seenHosts.clear();
	}
	
	public boolean isScanning() {
		return scanning;
	}
	
	/**
	 * The timeout is in milliseconds and zero or negative values are ignored. A call while already
	 * scanning does nothing, so it does not extend the running timeout.
	 */
	public void startRemoteDeviceScan(int timeout) {
		LogUtil.log(3, DEBUG, TAG, "startRemoteDeviceScan()");
		
		if (timeout <= 0) {
			return;
		}

		if (!scanning) {
			// Runs on the handler's thread when the timeout expires and repeats the stop steps of
			// stopRemoteDeviceScan, then clears its own reference.
			stopScanTask = new Runnable() {
				@Override
				public void run() {
					scanning = false;

					nsdManager.stopServiceDiscovery(discoveryListener);

					stopRemoteDeviceResolvers();

					if (handler != null) {
						handler.sendEmptyMessage(41);
					}

					stopScanTask = null;
				}
			};

			if (handler != null) {
				handler.postDelayed(stopScanTask, timeout);
			}
			// Marked before discovery starts so results arriving from it pass the scanning check
			// in handleResolved.
			scanning = true;

			// Start the discovery of service.
			nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);

			if (handler != null) {
				handler.sendEmptyMessage(40);
			}
		}
	}

	public void stopRemoteDeviceScan() {
		LogUtil.log(3, DEBUG,  TAG, "stopRemoteDeviceScan()");

		if (scanning) {
			scanning = false;

			if (handler != null) {
				// Dropping the pending timeout keeps it from stopping discovery a second time
				// later.
				handler.removeCallbacks(stopScanTask);
			}

			// Stop the discovery of service.
			nsdManager.stopServiceDiscovery(discoveryListener);

			stopRemoteDeviceResolvers();

			if (handler != null) {
				handler.sendEmptyMessage(41);
			}
		}
	}
	
	/**
	 * Returns true only the first time a host appears, and false for null info.
	 */
	private boolean addHostIfNew(NsdServiceInfo info) {
		if (info == null) {
			return false;
		}
		
		if ((seenHosts.size() > 0) && seenHosts.contains(info.getHost())) {
			return false;
		}
		
		seenHosts.add(info.getHost());
		
		return true;
	}
	
	private boolean matchesServiceName(String serviceName) {
		for (String match : deviceNameFilters) {
			if (serviceName.contains(match)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Serializes the packet and hands the bytes to writeBytes.
	 */
	private boolean writePacket(String address, Packet packet) {
		if (packet == null) {
			LogUtil.log(1, DEBUG, TAG, "Null packet!");
			return false;
		}

		LogUtil.log(3, DEBUG, TAG, "writePacket() address=" + address + ", packet=" + packet.toString());

		return writeBytes(address, packet.toBytes());
	}

	private boolean writeBytes(String address, byte[] data) {
		if (data == null) {
			LogUtil.log(1, DEBUG, TAG, "Null packet!");
			return false;
		}

		LogUtil.log(3, DEBUG, TAG, "writePacket() address=" + address + ", packet=" + ByteUtil.toHexString(data));
		
		PipedOutputStream os = null;
		try {
			// A host name that cannot be looked up returns false. An address with no client gives
			// a null thread, and HashMap.get(null) then yields a null stream, caught below.
			os = threadStreams.get(clientThreads.get(InetAddress.getByName(address)));
		} catch (Exception ex) {
			return false;
		}
		
		if (os == null) {
			LogUtil.log(1, DEBUG, TAG, "No stream pipe for device[" + address + "]");
			return false;
		}
		
		try {
			// The client thread reads this from the other end of the pipe
			os.write(data);
		} catch (IOException ex) {
			LogUtil.log(1, DEBUG, TAG, "Failed to write packet to remote controller!");
			ex.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * Blocks until the client thread ends; its stream and map entry are removed even if the thread
	 * was already finished.
	 */
	private boolean disconnectDevice(InetAddress address) {
		LogUtil.log(3, DEBUG, TAG, "disconnectDevice() address=" + address);
		
		if (address == null) {
			LogUtil.log(0, DEBUG, TAG, "Null address!");
			return false;
		}

		Thread thread = clientThreads.get(address);
		if (thread == null) {
			LogUtil.log(1, DEBUG, TAG, "No matched client found!");
			return false;
		}
		
		if (thread.isAlive()) {
			if (!thread.isInterrupted()) {
				thread.interrupt();
				
				((WifiRemoteClient) thread).cancel();
			}
			
			try {
				thread.join();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		
		threadStreams.remove(thread);
		clientThreads.remove(address);
		return true;
	}
	
	/**
	 * The pipe is connected before the thread starts so the client can read it from its first
	 * moment; map entries are added only when the pipe is created.
	 */
	private boolean connectDevice(InetAddress address, int port, int timeout) {
		LogUtil.log(3, DEBUG, TAG, "connectDevice() address=" + address + ", port=" + port);
		
		if (address == null) {
			LogUtil.log(0, DEBUG, TAG, "Null address!");
			return false;
		}
		
		PipedOutputStream os = new PipedOutputStream();
		PipedInputStream is = null;
		
		try {
			is = new PipedInputStream(os);
			
			Thread thread = new WifiRemoteClient(address, port, is, handler, timeout);
			thread.start();
			clientThreads.put(address, thread);
			threadStreams.put(thread, os);
		} catch (IOException ex) {
			LogUtil.log(0, DEBUG, TAG, "Failed to create writer stream to client!");
			ex.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Live clients are interrupted, cancelled and joined one by one; both maps are cleared
	 * afterwards whatever the outcome.
	 */
	private void disconnectAllDevices() {
		LogUtil.log(3, DEBUG, TAG, "disconnectAllDevices()");
		
		int numClients = clientThreads.size();
		if (numClients > 0) {
			LogUtil.log(3, DEBUG, TAG, "Closing " + numClients + " clients.");
			for (Thread thread : clientThreads.values()) {
				if (thread.isAlive()) {
					if (!thread.isInterrupted()) {
						thread.interrupt();
						
						((WifiRemoteClient) thread).cancel();
					}
					
					try {
						thread.join();
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		
		threadStreams.clear();
		clientThreads.clear();
	}
	
	/**
	 * The name filter and the repeat check run before the scanning check, so a matching host
	 * resolved after a scan ends is still recorded in seenHosts but not reported. For a new host
	 * named "Box-811" during a scan, message 42 is sent and a resolver thread starts.
	 */
	private void handleResolved(NsdServiceInfo info) {
		if ((!matchesServiceName(info.getServiceName())) || (!addHostIfNew(info))) {
			return;
		}
		
		if ((handler == null) || !scanning) {
			return;
		}
		
		handler.obtainMessage(42, info).sendToTarget();
		
		Thread resolver = new WifiRemoteDeviceResolver(info.getHost(), info.getPort(), handler);
		
		resolverThreads.add(resolver);
        resolver.start();
	}
	
	private void initProcedureCallbackObjects() {
		discoveryListener = new NsdManager.DiscoveryListener() {
			@Override
			public void onStartDiscoveryFailed(String serviceType, int errorCode) {
				LogUtil.log(0, DEBUG, TAG, "Failed to start discovery!(" + errorCode + ")");
				
				// The listener is not registered after a failure, so the scan is only marked
				// stopped and its timeout is dropped.
				scanning = false;
				if (handler != null) {
					handler.removeCallbacks(stopScanTask);
				}
			}

			@Override
			public void onStopDiscoveryFailed(String serviceType, int errorCode) {
				LogUtil.log(0, DEBUG, TAG, "Failed to stop discovery!(" + errorCode + ")");
				
				// A failed stop is retried once with the same listener.
				nsdManager.stopServiceDiscovery(this);
			}

			@Override
			public void onDiscoveryStarted(String serviceType) {
				LogUtil.log(3, DEBUG, TAG, "Discovery started.");
			}

			@Override
			public void onDiscoveryStopped(String serviceType) {
				LogUtil.log(3, DEBUG, TAG, "Discovery stopped.(" + serviceType + ")");
			}

			@Override
			public void onServiceFound(NsdServiceInfo service) {
				LogUtil.log(3, DEBUG, TAG, "Device(service) found.(" + service + ")");
				
				// A new wrapper listener is made for each call because NsdManager refuses a
				// listener object that is still in use, letting several resolves be pending at
				// once; each wrapper forwards to resolveListener.
				if (service.getServiceType().equals(SERVICE_TYPE)) {
					nsdManager.resolveService(service, new NsdManager.ResolveListener() {
						@Override
						public void onResolveFailed(NsdServiceInfo info, int errorCode) {
							resolveListener.onResolveFailed(info, errorCode);
						}

						@Override
						public void onServiceResolved(NsdServiceInfo info) {
							resolveListener.onServiceResolved(info);
						}
					});
				} else {
					LogUtil.log(3, DEBUG, TAG, "Unsupported Device(service).(" + service.getServiceType() + ")");
				}
			}

			@Override
			public void onServiceLost(NsdServiceInfo service) {
				LogUtil.log(3, DEBUG, TAG, "Device(service) lost.(" + service + ")");
				
				// Lost services are filtered by name only, not by seenHosts, so a host never
				// reported as found can still be reported as lost.
				if (matchesServiceName(service.getServiceName())) {
					if (handler != null) {
						handler.obtainMessage(43, service.getHost()).sendToTarget();
					}
				}
			}
		};
		
		resolveListener = new NsdManager.ResolveListener() {
			@Override
			public void onResolveFailed(NsdServiceInfo service, int errorCode) {
				LogUtil.log(0, DEBUG, TAG, "Resolve failed!(" + errorCode + ")");
			}

			@Override
			public void onServiceResolved(NsdServiceInfo service) {
				LogUtil.log(3, DEBUG, TAG, "Resolve Succeeded.(" + service + ")");
				
		        handleResolved(service);
			}
		};
	}
	
	/**
	 * getService stores the caller's Handler, replacing any earlier one, and every later message
	 * goes to it.
	 */
	public class LocalBinder extends Binder {
		public WifiRemoteService getService(Handler handler) {
			WifiRemoteService.this.handler = handler;
			
			return WifiRemoteService.this;
		}
	}
}
