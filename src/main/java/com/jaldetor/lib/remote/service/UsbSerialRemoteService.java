/*
 * Scans for USB remote devices along two parallel paths: serial adapters found by
 * UsbSerialDeviceScanner, and plain USB devices matched against a fixed supported list. A client
 * binds, passes its Handler through LocalBinder.getService, then calls startRemoteDeviceScan,
 * which starts both background probes and schedules an automatic stop. Each probe result goes to a
 * listener on the main thread; the first candidate gets a permission request, and a granted
 * permission (from the broadcast receiver, or on a later probe) starts the matching resolver
 * thread. The receiver also restarts probes when a device is attached during a scan, and stops a
 * resolver when its device is detached; progress is reported to the client as numbered Handler
 * messages.
 */
package com.jaldetor.lib.remote.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.jaldetor.lib.ble.client.SerialRemoteDeviceResolver;
import com.jaldetor.lib.ble.client.UsbRemoteDeviceResolver;
import com.jaldetor.lib.ble.usb.serial.UsbSerialDevice;
import com.jaldetor.lib.ble.usb.serial.UsbSerialDeviceScanner;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.Setting;
import com.jaldetor.lib.remote.type.SupportedUsbDevice;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UsbSerialRemoteService extends Service {
	private static final String TAG = "UsbSerialRemoteService";

	private static final boolean DEBUG = false;
	
	private static final String ACTION_USB_PERMISSION = "com.jaldetor.USB_PERMISSION";

	/**
	 * Kinds recorded in permissionRequests, so the permission broadcast knows which resolver to
	 * start for the granted device.
	 */
	private static final int TYPE_SERIAL = 0;
	private static final int TYPE_DEVICE = 1;
	
	/**
	 * Filled once in initialize; deviceListener accepts only devices that match one of these
	 * entries.
	 */
	private final List<SupportedUsbDevice> supportedDevices = new ArrayList<SupportedUsbDevice>();	

	private final IBinder binder = new LocalBinder();

	/**
	 * Set by LocalBinder.getService; the listeners and the receiver use it without a null check,
	 * so a client must bind and call getService before any probe can finish.
	 */
	private Handler handler;
	private UsbManager usbManager;
	
	private Thread serialResolverThread;
	private UsbSerialProbeTask serialProbeTask;
	/**
	 * Latest result of the serial probe, replaced on each probe and shrunk on detach; only its
	 * first entry is ever acted on.
	 */
	private List<UsbSerialDevice> serialDevices = new ArrayList<UsbSerialDevice>();

	private Thread deviceResolverThread;
	private UsbDeviceProbeTask deviceProbeTask;
	private List<UsbDevice> usbDevices = new ArrayList<UsbDevice>();
	
	/**
	 * Holds each device a permission was asked for; a key that is present but not yet granted
	 * blocks both a second request and a resolver start, and a denial removes the key so the next
	 * probe asks again.
	 */
	private HashMap<UsbDevice, Integer/*TYPE_XXX*/> permissionRequests = new HashMap<UsbDevice, Integer>();
	/**
	 * Pending auto-stop posted on the handler; kept so stopRemoteDeviceScan can remove it before
	 * it fires.
	 */
	private Runnable stopScanRunnable = null;
	private boolean scanning = false;
	private Setting setting;
	
	private UsbSerialListener serialListener = new UsbSerialListener() {
		@Override
		public void onSerialDevicesFound(List<UsbSerialDevice> devices) {
			serialDevices.clear();
			serialDevices.addAll(devices);

			// The broadcast action matches the filter registered in initialize, so the user's
			// answer comes back to usbReceiver.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(UsbSerialRemoteService.this,
					0, new Intent(ACTION_USB_PERMISSION), 0);
			if (serialDevices.size() == 0)
				return;

			UsbDevice usbDevice = serialDevices.get(0).getDevice();
			// First sighting asks for permission and leaves the resolver start to usbReceiver; a
			// later probe of a device that was already granted starts the resolver here instead.
			if (!permissionRequests.containsKey(usbDevice)) {
				permissionRequests.put(usbDevice, TYPE_SERIAL);
				usbManager.requestPermission(usbDevice, pendingIntent);
			} else if (usbManager.hasPermission(usbDevice)) {
				RemoteDevice.UsbDevice remoteDevice
						= new RemoteDevice.UsbDevice(usbDevice.getDeviceName(), usbDevice.getVendorId(), usbDevice.getProductId());
				// 2: serial device found
				handler.obtainMessage(2, remoteDevice).sendToTarget();
				// Runs at the baud rate read from Setting; stopUsbSerialRemoteDeviceResolver
				// interrupts and joins this thread.
				serialResolverThread = new SerialRemoteDeviceResolver(UsbSerialRemoteService.this, handler, setting.getSerialBaudrate());
				serialResolverThread.start();
			}
		}
	};
	
	/**
	 * Keeps only devices whose product name, vendor id and product id all match one
	 * supportedDevices entry. Then, like serialListener, it acts only on the first match.
	 */
	private UsbDeviceListener deviceListener = new UsbDeviceListener() {
		@Override
		public void onDevicesFound(List<UsbDevice> devices) {
			usbDevices.clear();
			
			for (UsbDevice device : devices) {
				for (SupportedUsbDevice supportedDevice : supportedDevices) {
					if (!supportedDevice.deviceName.equals(device.getProductName()))
						continue;
					if (supportedDevice.vendorId != device.getVendorId())
						continue;
					if (supportedDevice.productId != device.getProductId())
						continue;

					usbDevices.add(device);
					// Stops at the first supported entry that matches, so each device is added at
					// most once.
					break;
				}				
			}

			PendingIntent pendingIntent = PendingIntent.getBroadcast(UsbSerialRemoteService.this,
					0, new Intent(ACTION_USB_PERMISSION), 0);
			if (usbDevices.size() == 0)
				return;
			
			UsbDevice usbDevice = usbDevices.get(0);
			if (!permissionRequests.containsKey(usbDevice)) {
				permissionRequests.put(usbDevice, TYPE_DEVICE);
				usbManager.requestPermission(usbDevice, pendingIntent);
			} else if (usbManager.hasPermission(usbDevice)) {
				RemoteDevice.UsbDevice remoteDevice
						= new RemoteDevice.UsbDevice(usbDevice.getDeviceName(), usbDevice.getVendorId(), usbDevice.getProductId());
				// 12: USB device found
				handler.obtainMessage(12, remoteDevice).sendToTarget();
				deviceResolverThread = new UsbRemoteDeviceResolver(UsbSerialRemoteService.this, handler);
				deviceResolverThread.start();				
			}
		}
	};
	
	private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// All three actions come through the one receiver registered in initialize, on the
			// main thread, the same thread that runs the probe listeners, so the shared lists and
			// map are only touched there.
			if (ACTION_USB_PERMISSION.equals(action)) {
				UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					LogUtil.log(3, DEBUG, TAG, "permission granted.");

					// A grant for a device that this service never asked about is only logged.
					if (permissionRequests.containsKey(usbDevice)) {
						int type = permissionRequests.get(usbDevice);
						if (type == TYPE_SERIAL) {
							RemoteDevice.UsbDevice remoteDevice
									= new RemoteDevice.UsbDevice(usbDevice.getDeviceName(), usbDevice.getVendorId(), usbDevice.getProductId());
							handler.obtainMessage(2, remoteDevice).sendToTarget();
							serialResolverThread = new SerialRemoteDeviceResolver(context, handler, setting.getSerialBaudrate());
							serialResolverThread.start();
						} else if (type == TYPE_DEVICE) {
							RemoteDevice.UsbDevice remoteDevice
									= new RemoteDevice.UsbDevice(usbDevice.getDeviceName(), usbDevice.getVendorId(), usbDevice.getProductId());
							// 12: USB device found
							handler.obtainMessage(12, remoteDevice).sendToTarget();
							deviceResolverThread = new UsbRemoteDeviceResolver(context, handler);
							deviceResolverThread.start();
						} else
							LogUtil.log(1, DEBUG, TAG, "Unsupported device type!");
					} else {
						LogUtil.log(1, DEBUG, TAG, "Not requested device!");
					}
				} else {
					LogUtil.log(1, DEBUG, TAG, "permission denied.");
					permissionRequests.remove(usbDevice);
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				// A new device is not seen by a probe that has already listed devices, so during a
				// scan the probe is stopped and started again, which also resets its 3 second
				// wait.
				if (serialProbeTask != null && scanning) {
					stopUsbSerialDeviceProbe();
					startUsbSerialDeviceProbe();
				}
				if (deviceProbeTask != null && scanning) {
					stopUsbDeviceProbe();
					startUsbDeviceProbe();
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				LogUtil.log(3, DEBUG, TAG, "device unplugged!");

				UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

				for (UsbSerialDevice serialDevice : serialDevices) {
					if (serialDevice.getDevice().equals(usbDevice)) {
						// The loop breaks right after removing from the list it iterates, so the
						// for-each never advances over the changed list.
						serialDevices.remove(serialDevice);
						// Blocks until the serial resolver thread ends, because
						// stopUsbSerialRemoteDeviceResolver joins it.
						stopUsbSerialRemoteDeviceResolver();

						RemoteDevice.UsbDevice remoteDevice
								= new RemoteDevice.UsbDevice(usbDevice.getDeviceName(), usbDevice.getVendorId(), usbDevice.getProductId());
						// 3: serial device detached
						handler.obtainMessage(3, remoteDevice).sendToTarget();
						break;
					}					
				}
				
				for (UsbDevice device: usbDevices) {
					if (device.equals(usbDevice)) {
						usbDevices.remove(usbDevice);
						stopUsbRemoteDeviceResolver();

						RemoteDevice.UsbDevice remoteDevice
								= new RemoteDevice.UsbDevice(usbDevice.getDeviceName(), usbDevice.getVendorId(), usbDevice.getProductId());
						// 13: USB device detached
						handler.obtainMessage(13, remoteDevice).sendToTarget();
						break;
					}					
				}
				
			}
		}
	};
	
	/**
	 * Lets a bound client in the same process reach the service; the Handler passed in replaces
	 * any earlier one and receives every status message.
	 */
	public class LocalBinder extends Binder {
		public UsbSerialRemoteService getService(Handler handler) {
			UsbSerialRemoteService.this.handler = handler;
			return UsbSerialRemoteService.this;			
		}
	}
	
	private interface UsbSerialListener {
		void onSerialDevicesFound(List<UsbSerialDevice> devices);
	}
	
	private interface UsbDeviceListener {
		void onDevicesFound(List<UsbDevice> devices);		
	}
	
	/**
	 * Waits 3 seconds in the background, then lists serial devices; onPostExecute hands the list
	 * to the listener on the main thread, and a task cancelled with cancel(true) skips
	 * onPostExecute, so a stopped probe never reports.
	 */
	private static class UsbSerialProbeTask extends AsyncTask<Object, Void, List<UsbSerialDevice>> {
		private UsbSerialListener listener;
		
		UsbSerialProbeTask(UsbSerialListener listener) {
			this.listener = listener;
		}
		@Override
		protected void onPostExecute(List<UsbSerialDevice> result) {
			if (listener != null) {
				listener.onSerialDevicesFound(result);				
			}
		}
		
		@Override
		protected List<UsbSerialDevice> doInBackground(Object... params) {
            SysUtil.sleep(3000);

			return UsbSerialDeviceScanner.getInstance().findAllDevices((UsbManager) params[0]);
		}	
	}

	/**
	 * Same wait as UsbSerialProbeTask, but returns every attached USB device unfiltered;
	 * deviceListener does the filtering.
	 */
	private static class UsbDeviceProbeTask extends AsyncTask<Object, Void, List<UsbDevice>> {
		private UsbDeviceListener listener;
		
		UsbDeviceProbeTask(UsbDeviceListener listener) {
			this.listener = listener;
		}
		@Override
		protected void onPostExecute(List<UsbDevice> result) {
			if (listener != null) {
				listener.onDevicesFound(result);				
			}
		}
		
		@Override
		protected List<UsbDevice> doInBackground(Object... params) {
            SysUtil.sleep(3000);

			// The task takes its UsbManager as params[0], passed in by startUsbDeviceProbe.
			HashMap<String, UsbDevice> list = ((UsbManager) params[0]).getDeviceList();
			
			return new ArrayList<UsbDevice>(list.values());
		}	
	}
	
	/**
	 * Stops both resolvers even when no scan is running, because stopRemoteDeviceScan stops them
	 * only while scanning is true.
	 */
	private void cleanup() {
		LogUtil.log(3, DEBUG, TAG, "destroy()");

		stopRemoteDeviceScan();
		
		unregisterReceiver(usbReceiver);
		stopUsbSerialRemoteDeviceResolver();
		stopUsbRemoteDeviceResolver();
	}
	
	/**
	 * Must run before any scan, since it creates usbManager, setting and the receiver registration
	 * that the rest of the class uses.
	 */
	private boolean initialize() {
		LogUtil.log(3, DEBUG, TAG, "initialize()");

		// Entries are matched exactly against getProductName, vendor id and product id in
		// deviceListener.
		supportedDevices.add(new SupportedUsbDevice("a711", 0x18d1, 1));
		supportedDevices.add(new SupportedUsbDevice("a811", 0x18d1, 1));

		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

		IntentFilter usbFilter = new IntentFilter();
		usbFilter.addAction(ACTION_USB_PERMISSION);
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(usbReceiver, usbFilter);
		
		setting = new Setting(this);
		return true;
	}
	
	private void startUsbDeviceProbe() {
		LogUtil.log(3, DEBUG, TAG, "startUsbDeviceProbe()");
		
		// The field stays non-null after the task finishes and is cleared only by
		// stopUsbDeviceProbe, so a probe runs again only after a stop followed by a start.
		if (deviceProbeTask != null) {
			LogUtil.log(3, DEBUG, TAG, "USB device probe process is already start!");
			return;
		}
		
		deviceProbeTask = new UsbDeviceProbeTask(deviceListener);
		deviceProbeTask.execute(usbManager);		
	}

	private void startUsbSerialDeviceProbe() {
		LogUtil.log(3, DEBUG, TAG, "startUsbSerialDeviceProbe()");
		
		if (serialProbeTask != null) {
			LogUtil.log(3, DEBUG, TAG, "USB serial device probe process is already start!");
			return;
		}
		
		serialProbeTask = new UsbSerialProbeTask(serialListener);
		serialProbeTask.execute(usbManager);
	}

	private void stopUsbDeviceProbe() {
		LogUtil.log(3, DEBUG, TAG, "stopUsbDeviceProbe()");
		
		if (deviceProbeTask == null) {
			LogUtil.log(3, DEBUG, TAG, "USB device probe process is not started!");
			return;
		}
		
		deviceProbeTask.cancel(true);
		deviceProbeTask = null;
	}

	private void stopUsbRemoteDeviceResolver() {
		LogUtil.log(3, DEBUG, TAG, "stopUsbRemoteDeviceResolver()");
		
		// Does nothing if the resolver was never started or has already ended.
		if (deviceResolverThread == null || !deviceResolverThread.isAlive())
			return;
		
		// Both an interrupt and requestStop are used, so the resolver can end while blocked in a
		// call that reacts to interrupts or while looping and checking its stop request.
		if (!deviceResolverThread.isInterrupted()) {
			deviceResolverThread.interrupt();
			((UsbRemoteDeviceResolver) deviceResolverThread).requestStop();
		}
		try {
			// join blocks the calling thread, often the main thread, until the resolver returns;
			// the reference is cleared afterwards either way.
			deviceResolverThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		deviceResolverThread = null;		
	}
	
	private void stopUsbSerialDeviceProbe() {
		LogUtil.log(3, DEBUG, TAG, "stopUsbSerialDeviceProbe()");
		
		if (serialProbeTask == null) {
			LogUtil.log(3, DEBUG, TAG, "USB serial device probe process is not started!");
			return;
		}
		
		// cancel(true) may interrupt the 3 second sleep; clearing the field lets
		// startUsbSerialDeviceProbe create a fresh task.
		serialProbeTask.cancel(true);
		serialProbeTask = null;
	}

	private void stopUsbSerialRemoteDeviceResolver() {
		LogUtil.log(3, DEBUG, TAG, "stopUsbSerialRemoteDeviceResolver()");
		
		// Same stop sequence as stopUsbRemoteDeviceResolver, applied to the serial resolver.
		if (serialResolverThread == null || !serialResolverThread.isAlive())
			return;
		
		if (!serialResolverThread.isInterrupted()) {
			serialResolverThread.interrupt();
			((SerialRemoteDeviceResolver) serialResolverThread).requestStop();
		}
		try {
			serialResolverThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		serialResolverThread = null;			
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
		
		// initialize runs here, once per service instance, before any client can bind and start a
		// scan.
		boolean initialized = initialize();
		if (!initialized) {
			LogUtil.log(0, DEBUG, TAG, "Failed to intialize a service!");
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		LogUtil.log(3, DEBUG, TAG, "onDestroy()");
		
		// Stops the scan, unregisters the receiver and joins any live resolver thread before the
		// framework tears the service down.
		cleanup();
		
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
		LogUtil.log(3, DEBUG, TAG, "onStartCommand() intent=" + intent + ", flags="
				+ String.format(Locale.US, "0x%08x", flags) + ", startId=" + startId);
		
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
		
		return super.onUnbind(intent);
	}
	
	/**
	 * scanPeriod is in milliseconds and is the delay before the auto-stop runs; for example, 10000
	 * stops the scan 10 s later, while 2000 fires during the probes' 3 s wait and cancels them
	 * before they report. Values of zero or less are ignored, and a call made while scanning does
	 * nothing.
	 */
	public void startRemoteDeviceScan(int scanPeriod) {
		LogUtil.log(3, DEBUG, TAG, "startRemoteDeviceScan()");

		if (scanPeriod <= 0)
			return;
		
		if (!scanning) {
			// Performs the same steps as stopRemoteDeviceScan, minus removing the callback,
			// because it is the callback that is running.
			stopScanRunnable = new Runnable() {
				@Override
				public void run() {
					stopUsbSerialDeviceProbe();
					stopUsbDeviceProbe();
					scanning = false;
					stopUsbSerialRemoteDeviceResolver();
					stopUsbRemoteDeviceResolver();
					if (handler != null) {
						// 1 / 11: scan stopped
						handler.sendEmptyMessage(1);
						handler.sendEmptyMessage(11);
					}
					stopScanRunnable = null;
				}
			};

            // Without a handler no auto-stop is scheduled, so the scan lasts until
            // stopRemoteDeviceScan or onDestroy.
            if (handler != null) {
                handler.postDelayed(stopScanRunnable, scanPeriod);
            }

			startUsbSerialDeviceProbe();
			startUsbDeviceProbe();
			// Set after both starts, so usbReceiver's restart on attach only runs once both probe
			// tasks exist.
			scanning = true;

            if (handler != null) {
                // 0 / 10: scan started
                handler.sendEmptyMessage(0);
                handler.sendEmptyMessage(10);
            }
        }
	}
	
	public void stopRemoteDeviceScan() {
		LogUtil.log(3, DEBUG, TAG, "stopRemoteDeviceScan()");

		if (scanning) {
			if (handler != null) {
				// Cancels the pending auto-stop so it cannot fire later and stop a scan started
				// after this one.
				handler.removeCallbacks(stopScanRunnable);
			}
			
			stopUsbSerialDeviceProbe();
			stopUsbDeviceProbe();
			scanning = false;
			// Resolvers started from found devices end together with the scan, so the client gets
			// the stop messages only after they have ended.
			stopUsbSerialRemoteDeviceResolver();
			stopUsbRemoteDeviceResolver();

            if (handler != null) {
                handler.sendEmptyMessage(1);
                handler.sendEmptyMessage(11);
            }
        }
	}
	
}
