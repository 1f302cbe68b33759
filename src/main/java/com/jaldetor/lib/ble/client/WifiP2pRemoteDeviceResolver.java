/*
 * Connects to a Wi-Fi Direct peer, finds its IP address, opens a TCP connection to port 7777, asks
 * the peer for its details and reports them through the handler. run() moves through fixed stages:
 * request the connection, wait for the connected broadcast, request group info, resolve the
 * address, open the socket and exchange packets. Each wait is a 100 ms polling loop on a boolean
 * flag that another thread sets, whether a framework callback, the broadcast receiver or the ARP
 * timer. The receiver sets stopped when P2P is disabled or an established link drops, and cancel()
 * or an interrupt ends any wait. Socket bytes go through PacketHandler, which hands parsed packets
 * to onPacket, where a device-information reply triggers a status request and the status reply
 * completes the result.
 */
package com.jaldetor.lib.ble.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.jaldetor.lib.util2.ArpResolver;
import com.jaldetor.lib.core.handler.PacketHandler;
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.RemoteDevice.Detail;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Its progress flags and retry counter are never reset, so each instance serves a single
 * resolution attempt.
 */
public class WifiP2pRemoteDeviceResolver extends Thread implements PacketHandler.PacketCallback {
	private static final boolean DEBUG = false;
	private static final String LOG_TAG = "WifiP2pRemoteDeviceResolver";
	
	/**
	 * Callback through which the client-side hostname task hands back the group owner's address
	 * string.
	 */
	public interface IpAddressListener {
		public void onIpAddressResolved(String ipAddress);
	}
	
	/**
	 * Each ARP poll runs once a second, so this allows about 61 failed polls before the timer is
	 * cancelled. When that happens, the formed group is removed and the run loop is stopped.
	 */
	private static final int MAX_RETRY_COUNT = 60;	// 60 secs
	
	private Context context;
	private Handler handler;
	private PacketHandler dataParser;
	
	private WifiP2pManager p2pManager;
	private Channel channel;
	private WifiP2pDevice device;

	/**
	 * Fixed TCP port the peer is expected to listen on; used for the socket and in log lines.
	 */
	private final int port = 7777;
	
	private int retryCount = 0;
	/**
	 * Progress flags polled by run() and written from other threads: connected by the broadcast
	 * receiver, groupReady by the group-info callback, ipResolved by the ARP timer task or the
	 * hostname listener, and stopped by the receiver, the timer task, onPacket and run() itself.
	 */
	private boolean connected = false;
	private boolean groupReady = false;
	private boolean ipResolved = false;
	private boolean stopped = false;
	
	/**
	 * Set only by cancel(); isCancelled() also treats an interrupt of the calling thread as
	 * cancellation.
	 */
	private boolean cancelled = false;

	private WifiP2pGroup group;
	/**
	 * Group interface name, captured only when this device is group owner, for the ARP lookup.
	 */
	private String groupInterface;
	
	/**
	 * Peer host used to open the socket; written before ipResolved is set.
	 */
	private String ipAddress;
	
	private Timer arpTimer;
	
	private Socket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private Detail deviceDetail;
	
	/**
	 * Flattens the multi-line group description onto one log line by turning each newline into a
	 * comma, and prints "null" for a missing group.
	 */
	private static String groupToString(WifiP2pGroup group) {
		return group != null ? group.toString().replace('\n', ',') : "null";
	}
	
	/**
	 * Creates its own channel on the main looper, so framework listener callbacks arrive on the
	 * main thread rather than on this resolver thread.
	 */
	public WifiP2pRemoteDeviceResolver(Context context, WifiP2pDevice device, Handler handler) {
		this.context = context;
		this.handler = handler;
		this.device = device;
		
		this.dataParser = new PacketHandler(handler);
		this.p2pManager = (WifiP2pManager)context.getSystemService(Context.WIFI_P2P_SERVICE);
		this.channel = this.p2pManager.initialize(context, Looper.getMainLooper(), null);
	}
	
	/**
	 * Reuses a caller-supplied manager and channel; run() returns early if either is null.
	 */
	public WifiP2pRemoteDeviceResolver(Context context, WifiP2pDevice device, Handler handler,
											WifiP2pManager p2pManager, Channel channel) {
		this.context = context;
		this.handler = handler;
		this.device = device;
		
		this.dataParser = new PacketHandler(handler);
		this.p2pManager = p2pManager;
		this.channel = channel;
	}
	
	/**
	 * Aborts a pending connect request; used only while still waiting for the connected broadcast.
	 * The outcome is only logged.
	 */
	private void cancelConnection() {
		LogUtil.log(1, DEBUG, LOG_TAG, "cacelConnection");
		
		this.p2pManager.cancelConnect(this.channel, new ActionListener() {
			
			@Override
			public void onSuccess() {
				LogUtil.log(1, DEBUG, LOG_TAG, "p2p device connection is canceled!");
			}
			
			@Override
			public void onFailure(int reason) {
				LogUtil.log(0, DEBUG, LOG_TAG, "Faield to cancel p2p device connection! reason: " + reason);
			}
		});
	}
	
	private boolean isCancelled() {
		return this.cancelled || Thread.currentThread().isInterrupted();
	}
	
	/**
	 * Removes the formed P2P group asynchronously; the outcome is only logged and run() does not
	 * wait for it.
	 */
	private void disconnect() {
		LogUtil.log(1, DEBUG, LOG_TAG, "disconnect");
		
		this.p2pManager.removeGroup(this.channel, new ActionListener() {
			
			@Override
			public void onSuccess() {
				LogUtil.log(1, DEBUG, LOG_TAG, "p2p device is disconnected!");
			}
			
			@Override
			public void onFailure(int reason) {
				LogUtil.log(0, DEBUG, LOG_TAG, "Faield to disconnect p2p device! reason: " + reason);
			}
		});
	}
	
	// cancellation is a urgent order!!
	public void cancel() {
		this.cancelled = true;
	}

	/**
	 * Calls getHostName off the main thread, since it may do a reverse lookup, and passes the
	 * string to the listener from onPostExecute on the main thread.
	 */
	private static class HostNameResolveTask extends AsyncTask<InetAddress, Void, String> {
		private IpAddressListener listener;
		
		HostNameResolveTask(IpAddressListener listener) {
			this.listener = listener;
		}
		
		@Override
		protected String doInBackground(InetAddress... params) {
			// Only the first address passed to execute() is used.
			return params[0].getHostName();
		}
		
		@Override
        protected void onPostExecute(String result) {
            if (this.listener != null) {
            	this.listener.onIpAddressResolved(result);
            }
        }
	}
	
	/**
	 * Stores whatever string getHostName returned as the socket host, so a name rather than a
	 * numeric address may end up here; Socket accepts either.
	 */
	private IpAddressListener ipListener = new IpAddressListener() {
		@Override
		public void onIpAddressResolved(String ipAddress) {
			LogUtil.log(1, DEBUG, LOG_TAG, "onIpAddressResolveDone() address=" + ipAddress);
			
			WifiP2pRemoteDeviceResolver.this.ipAddress = ipAddress;
			WifiP2pRemoteDeviceResolver.this.ipResolved = true;
		}
	};
	
	// this is where the intent comes.
    private BroadcastReceiver p2pReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.log(1, DEBUG, LOG_TAG, "onReceive: action=" + action);
			
			if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
				int wifiP2pState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
				LogUtil.log(1, DEBUG, LOG_TAG, "wifiP2pState=" + wifiP2pState);
				
				// A disabled P2P stack ends whichever wait loop is running at its next check.
				if (wifiP2pState == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
					WifiP2pRemoteDeviceResolver.this.stopped = true;
				}
			} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
				NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				
				LogUtil.log(1, DEBUG, LOG_TAG, "isConnected=" + networkInfo.isConnected() +
																" detailed state=" + networkInfo.getDetailedState());
				
				if (networkInfo.isConnected()) {
					WifiP2pRemoteDeviceResolver.this.connected = true;
				} else { // if (networkInfo.isConnected())
					// just ignore if connection was not ready yet.
					if (!WifiP2pRemoteDeviceResolver.this.connected) {
						return;
					}
					
					WifiP2pRemoteDeviceResolver.this.stopped = true;
				}
			} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
				WifiP2pDevice device = (WifiP2pDevice)intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
				
				LogUtil.log(1, DEBUG, LOG_TAG, "onReceive: WiFiP2P Device: " + device.deviceName + "(" + device.deviceAddress +
						"), Status=" + device.status);
			}
		}
	};
	
	// make a p2p connection
	// create socket
	// process packet
	@Override
	public void run() {
		LogUtil.log(1, DEBUG, LOG_TAG, "Start");
		
		// validate requests
		if (this.device == null) {
			LogUtil.log(0, DEBUG, LOG_TAG, "WiFi P2P device is null!");
			return;
		}
		
		if (this.p2pManager == null) {
			LogUtil.log(0, DEBUG, LOG_TAG, "WiFi P2P Manager is null!");
			return;
		}
		
		if (this.channel == null) {
			LogUtil.log(0, DEBUG, LOG_TAG, "WiFi P2P Channel is null!");
			return;
		}
		
		if (this.handler == null) {
			LogUtil.log(0, DEBUG, LOG_TAG, "Handler is null!");
			return;
		}
		
		// registering intent broadcast
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

		// Registered before the connect request so the connection broadcast that follows it
		// reaches the receiver.
		this.context.registerReceiver(this.p2pReceiver, intentFilter);
		
		/*******************************************************************************************/
		// Request makeing a connection...
		/*******************************************************************************************/
		LogUtil.log(1, DEBUG, LOG_TAG, "Start making p2p connection...");
		
		WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = this.device.deviceAddress;
		// Push-button WPS setup.
		config.wps.setup = WpsInfo.PBC;
		
	    // The listener only reports whether the request was accepted; the link itself is signalled
	    // later by the connection broadcast. A failed request is only logged, so the loop below
	    // then waits for cancel or a stop broadcast.
	    this.p2pManager.connect(this.channel, config, new ActionListener() {
			@Override
			public void onSuccess() {
				LogUtil.log(0, DEBUG, LOG_TAG, "Requesting of p2p connection success.");
			}
			
			@Override
			public void onFailure(int reason) {
				LogUtil.log(0, DEBUG, LOG_TAG, "Failed to request p2p connection! reason: " + reason);
			}
		});
	    
	    /*******************************************************************************************/
	    // wait for connection establishment...
	    /*******************************************************************************************/
	    LogUtil.log(1, DEBUG, LOG_TAG, "Wait for p2p connection establishment...");
	    
	    // There is no timeout here; only a connection, a stop broadcast, cancel() or an interrupt
	    // ends this loop.
	    while (!this.connected && !this.stopped) {
	    	if (isCancelled()) {
	    		this.stopped = true;
	    		
	    		// cancel connection process...
	    		cancelConnection();
	    		break;
	    	}
	    	
	    	SysUtil.sleep(100);
	    }
	    
	    // Reached on cancel and also when the receiver reported P2P disabled; nothing is removed
	    // on this path.
	    if (this.stopped) {
	    	LogUtil.log(1, DEBUG, LOG_TAG, "Stop by cancel.");
	    	context.unregisterReceiver(this.p2pReceiver);
	    	return;
	    }
	    
	    /*******************************************************************************************/
	    // Request group information after connection established
	    /*******************************************************************************************/
	    LogUtil.log(1, DEBUG, LOG_TAG, "Requesting group information...");
		
	    // Group info is requested only after the connected broadcast; the callback may deliver
	    // null, which is handled after the wait.
	    this.p2pManager.requestGroupInfo(this.channel, new GroupInfoListener() {
			@Override
			public void onGroupInfoAvailable(WifiP2pGroup group) {
				LogUtil.log(1, DEBUG, LOG_TAG, "Received group info: " + groupToString(group));
				
				WifiP2pRemoteDeviceResolver.this.group = group;
				WifiP2pRemoteDeviceResolver.this.groupReady = true;
			}
		});

	    /*******************************************************************************************/
	    // Wait for group information to complete
	    /*******************************************************************************************/
	    LogUtil.log(1, DEBUG, LOG_TAG, "Wait for group information...");
	    
	    while (!this.groupReady && !this.stopped) {
	    	if (isCancelled()) {
	    		this.stopped = true;
	    		
	    		// Clean the formed group up
	    		disconnect();
	    		
	    		break;
	    	}
	    	
	    	SysUtil.sleep(100);
	    }
	    
	    if (this.stopped) {
	    	LogUtil.log(1, DEBUG, LOG_TAG, "Stop by cancel.");
	    	context.unregisterReceiver(this.p2pReceiver);
	    	return;
	    }
	    
	    // Without a group there is no way to tell owner from client, so run() stops here without
	    // removing anything.
	    if (this.group == null) {
	    	LogUtil.log(1, DEBUG, LOG_TAG, "Stop by null p2p group.");
	    	context.unregisterReceiver(this.p2pReceiver);
	    	return;
	    }
	    
	    LogUtil.log(1, DEBUG, LOG_TAG, "Resolving p2p device ip address.");
	    
	    /*******************************************************************************************/
	    // Retrieve IP Address
	    /*******************************************************************************************/
	    if (this.group.isGroupOwner()) {
	    	LogUtil.log(1, DEBUG, LOG_TAG, "We are group owner... Start ARP process...");
	    	
	    	this.groupInterface = this.group.getInterface();
	    	
	    	// arp process
	    	this.arpTimer = new Timer();
	    	TimerTask task = new IpArpPollTask();
	    	// First poll after 10 ms, then one per second on the Timer's own thread; the task
	    	// cancels the timer itself on success or after too many failures.
	    	this.arpTimer.scheduleAtFixedRate(task, 10, 1000); // process in 10mS, check timer in 1s
	    } else {
	    	// use methods of WifiP2pInfo
	    	LogUtil.log(1, DEBUG, LOG_TAG, "We are client... Requesting connection information...");
	    	
	    	WifiP2pManager.ConnectionInfoListener connectionInfoListener = new WifiP2pManager.ConnectionInfoListener() {
				
				@Override
				public void onConnectionInfoAvailable(WifiP2pInfo info) {
					// Returns here leave ipResolved false and nothing requests the info again, so
					// the wait below then lasts until cancel or a stop broadcast.
					if (info == null) {
						LogUtil.log(1, DEBUG, LOG_TAG, "info is null!");
						return;
					}
					
					if (!info.groupFormed) {
						LogUtil.log(1, DEBUG, LOG_TAG, "Group is not formed yet!");
						return;
					}
					
					// Only logged; the address is still taken from groupOwnerAddress.
					if (info.isGroupOwner) {
						LogUtil.log(1, DEBUG, LOG_TAG, "Group owner?");
					}
					
					HostNameResolveTask resolveTask = new HostNameResolveTask(WifiP2pRemoteDeviceResolver.this.ipListener);
					resolveTask.execute(info.groupOwnerAddress);
				}
			};
			
			WifiP2pRemoteDeviceResolver.this.p2pManager.requestConnectionInfo(WifiP2pRemoteDeviceResolver.this.channel, connectionInfoListener);
	    }
	    
	    /*******************************************************************************************/
	    // Wait for ip address retriever process
	    /*******************************************************************************************/
	    LogUtil.log(1, DEBUG, LOG_TAG, "Waiting for p2p device ip address");
	    
	    // No timeout of its own: on the owner side the ARP retry limit sets stopped, while the
	    // client side waits for cancel or a stop broadcast.
	    while (!this.ipResolved && !this.stopped) {
	    	if (isCancelled()) {
	    		this.stopped = true;
	    		
	    		// Clean the formed group up
	    		disconnect();
	    		
	    		break;
	    	}
	    	
	    	SysUtil.sleep(100);
	    }
	    
	    // Also reached after the ARP task gave up; that path has already removed the group.
	    if (this.stopped) {
	    	LogUtil.log(1, DEBUG, LOG_TAG, "Stop by cancel.");
	    	context.unregisterReceiver(this.p2pReceiver);
	    	return;
	    }
	    
		/*******************************************************************************************/
		// Server socket may be ready at this point...
		/*******************************************************************************************/
	    LogUtil.log(1, DEBUG, LOG_TAG, "Making a socket...");
	    
		try {
			// Blocking connect to the resolved peer; any IOException leaves socket null, after
			// which the group is removed.
			this.socket = new Socket(this.ipAddress, this.port);
		} catch (IOException e) {
			e.printStackTrace();
			LogUtil.log(0, DEBUG, LOG_TAG, "Socket I/O error!");
			this.socket = null;
		}
		
		if (this.socket == null) {
			LogUtil.log(0, DEBUG, LOG_TAG, "Failed to create a socket!");
			
			// Clean the formed group up
    		disconnect();
			
			context.unregisterReceiver(this.p2pReceiver);
			return;
		}
		
		/*******************************************************************************************/
		// Receive and transmit here as soon as we make a connection
		/*******************************************************************************************/
		try {
			LogUtil.log(1, DEBUG, LOG_TAG, "Connecting to server[" + this.ipAddress + ", " + this.port + "]...");
			
			this.inputStream = this.socket.getInputStream();
			this.outputStream = this.socket.getOutputStream();
			
			// receiving packet and deliver it to parser simultinuously
			byte[] buffer = new byte[16384];
			int bytes;
			
			// Get First packet (device information request)
			Packet packet = Packet.createCommand(0, null);
			this.outputStream.write(packet.toBytes());
			
			// Ends when onPacket sets stopped after the status reply, on cancel, at end of stream
			// or on a socket error; the flags are only seen between reads, since read blocks.
			while (!this.stopped && !isCancelled()) {
				bytes = this.inputStream.read(buffer);
				if (bytes == -1) {
					LogUtil.log(1, DEBUG, LOG_TAG, "Socket closed!");
					break;
				}
				
				if (bytes > 0) {
					LogUtil.log(1, DEBUG, LOG_TAG, "read " + bytes + " bytes from " + this.ipAddress + "(port:" + this.port + ")");
				
					// Parsed packets come back through onPacket.
					this.dataParser.handlePacketWithCallback(buffer, bytes, this);
				}
			}
		} catch (IOException e) {
			LogUtil.log(0, DEBUG, LOG_TAG, "Socket error!");
		}
		
		// Closing a socket's stream also closes the socket; the group is then removed whatever the
		// exchange's outcome.
		try {
			this.inputStream.close();
			this.outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Clean the formed group up
		disconnect();
		
		context.unregisterReceiver(this.p2pReceiver);
		
		LogUtil.log(1, DEBUG, LOG_TAG, "Stop");
	}
	
	@Override
	public void onPacket(Packet packet) {
		// Only responses are acted on, and the previous-command id tells which request they
		// answer. The status branch relies on deviceDetail having been set by an earlier command-0
		// reply.
		if (packet.isResponse()) {
			int prevCmd = packet.getPreviousCmd();
			
			// 0: device information, 1: device status
			if (prevCmd == 0) {
				LogUtil.log(1, DEBUG, LOG_TAG, "Received device information.");
				
				this.deviceDetail = RemoteDevice.parseFrom(packet.getData());
				
				// Ask device status...
				Packet packetGetStatus = Packet.createCommand(1, null);
				// A failed status write is only printed; the session then keeps reading with no
				// status reply coming.
				try {
					this.outputStream.write(packetGetStatus.toBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (prevCmd == 1) {
				LogUtil.log(1, DEBUG, LOG_TAG, "Received device status.");
				
				// deliver all information of device -> done.
				this.deviceDetail.mAddress = this.ipAddress;
				this.deviceDetail.mMacAddress = this.device.deviceAddress;
				// The status payload must hold at least two bytes: barcode status first, then RFID
				// status.
				this.deviceDetail.mBarcodeStatus = packet.getData()[0];
				this.deviceDetail.mRfidStatus = packet.getData()[1];
				
				// Message 54 carries the completed Detail to the caller's handler.
				this.handler.obtainMessage(54, this.deviceDetail).sendToTarget();
				
				// Let's close this socket.
				this.stopped = true;
			}
		}
	}

	/**
	 * Null until the ARP task or the hostname listener has stored an address.
	 */
	public String getIpAddress() {
		return this.ipAddress;
	}
	
	// Polls the ARP table of the group interface until the peer's ip address shows up.
	class IpArpPollTask extends TimerTask {
		@Override
		public void run() {
			ArpResolver arpResolver = new ArpResolver();
			String ipAddress;
			// A null result means the peer is not in the table yet.
			ipAddress = arpResolver.resolveIpAddress(WifiP2pRemoteDeviceResolver.this.groupInterface);
			if (ipAddress == null) {
				LogUtil.log(1, DEBUG, LOG_TAG, "retry:" + WifiP2pRemoteDeviceResolver.this.retryCount );
				WifiP2pRemoteDeviceResolver.this.retryCount++;
				// This path removes the group before setting stopped, so run() leaves the address
				// wait through its stopped check without calling disconnect again.
				if (WifiP2pRemoteDeviceResolver.this.retryCount > MAX_RETRY_COUNT) {
					WifiP2pRemoteDeviceResolver.this.arpTimer.cancel();
					WifiP2pRemoteDeviceResolver.this.disconnect();
					WifiP2pRemoteDeviceResolver.this.stopped = true;
				}
			}
			else {
				// The timer is cancelled first to stop further polls, and ipAddress is written
				// before ipResolved is set, the order run() relies on.
				WifiP2pRemoteDeviceResolver.this.arpTimer.cancel();
				
				WifiP2pRemoteDeviceResolver.this.ipAddress = ipAddress;
				WifiP2pRemoteDeviceResolver.this.ipResolved = true;
			}
		}
	}
}
