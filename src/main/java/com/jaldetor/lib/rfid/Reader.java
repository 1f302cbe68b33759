/*
 * Wraps one RFID reader driver behind a single process-wide Reader object: getReader builds the
 * instance, picking a local module driver or a remote-device driver from the module type, and
 * caches it in a static field. Nearly every public method forwards to the driver when one is held.
 * Without one, int methods return -100, object getters return null, boolean checks return false,
 * and String getters return RfidResult.ERROR_STR. Driver messages arrive through an Android
 * Handler bound to this object; handleMessage turns them into callback codes and passes them to
 * every registered listener. The expected order is getReader, then setEventListener, then start
 * (which gives the driver the Handler), then operations, then stop or destroy; destroy also clears
 * the cached instance so the next getReader builds a fresh one.
 */
package com.jaldetor.lib.rfid;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jaldetor.lib.exception.ChannelException;
import com.jaldetor.lib.exception.PacketException;
import com.jaldetor.lib.exception.RemoteException;
import com.jaldetor.lib.ble.client.RemoteController;
import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.event.ReaderEventListener;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.rfid.reader.ReaderBase;
import com.jaldetor.lib.rfid.reader.RO900MIReader;
import com.jaldetor.lib.rfid.reader.ReaderRemoteDevice;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.type.ReaderModuleType;
import com.jaldetor.lib.rfid.type.RfidResult;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.DeviceUtil;
import com.jaldetor.lib.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements Handler.Callback so that messages the driver posts to the Handler created in the
 * constructor are delivered to handleMessage on the thread that owns that Handler's Looper.
 */
public class Reader implements Handler.Callback {
	private static final String TAG = "Reader";
	/**
	 * Passed as the flag argument to every LogUtil.log call in this class.
	 */
	private static final boolean debugEnabled = false;

	/**
	 * Public callback codes handed to listeners. The hex values are equal to the decimal driver
	 * codes that mapEventCode accepts. For example, 0x64 is 100 and 0xC8 is 200, so the mapping
	 * keeps the number unchanged for each code it knows.
	 */
	public static final int READER_CALLBACK_EVENT_UNKNOWN = 0x00;
	public static final int READER_CALLBACK_EVENT_INVENTORY = 0x01;
	public static final int READER_CALLBACK_EVENT_STOP_INVENTORY = 0x02;
	public static final int READER_CALLBACK_EVENT_READ = 0x03;
	public static final int READER_CALLBACK_EVENT_WRITE = 0x04;
	public static final int READER_CALLBACK_EVENT_WRITE_ACCESS_PASSWORD = 0x05;
	public static final int READER_CALLBACK_EVENT_WRITE_KILL_PASSWORD = 0x06;
	public static final int READER_CALLBACK_EVENT_BLOCK_WRITE = 0x07;
	public static final int READER_CALLBACK_EVENT_BLOCK_PERMALOCK = 0x08;
	public static final int READER_CALLBACK_EVENT_BLOCK_ERASE = 0x09;
	public static final int READER_CALLBACK_EVENT_LOCK = 0x0A;
	public static final int READER_CALLBACK_EVENT_KILL = 0x0B;
	public static final int READER_CALLBACK_EVENT_REGION_CHANGE_START = 0x0C;
	public static final int READER_CALLBACK_EVENT_REGION_CHANGE_END = 0x0D;
	public static final int READER_CALLBACK_EVENT_UPDATE_RF_FW_START = 0x0E;
	public static final int READER_CALLBACK_EVENT_UPDATE_RF_FW = 0x0F;
	public static final int READER_CALLBACK_EVENT_UPDATE_RF_FW_END = 0x10;
	public static final int READER_CALLBACK_EVENT_INVALID_FW = 0x11;
	public static final int READER_CALLBACK_EVENT_FUJITSU_CHANGE_WORD_LOCK = 0x64;
	public static final int READER_CALLBACK_EVENT_FUJITSU_CHANGE_BLOCK_LOCK = 0x65;
	public static final int READER_CALLBACK_EVENT_FUJITSU_READ_BLOCK_LOCK = 0x66;
	public static final int READER_CALLBACK_EVENT_FUJITSU_CHANGE_AREA_OR_BLOCK_GROUP_PASSWROD = 0x67;
	public static final int READER_CALLBACK_EVENT_FUJITSU_BURST_WRITE = 0x68;
	public static final int READER_CALLBACK_EVENT_FUJITSU_BURST_ERASE = 0x69;
	public static final int READER_CALLBACK_EVENT_FUJITSU_AREA_READ_LOCK = 0x6A;
	public static final int READER_CALLBACK_EVENT_FUJITSU_AREA_WRITE_LOCK = 0x6B;
	public static final int READER_CALLBACK_EVENT_FUJITSU_AREA_WRITE_LOCK_WO_PASSWORD = 0x6C;
	public static final int READER_CALLBACK_EVENT_REMOTE_INVENTORY_DATA_NOTIFY = 0xC8;
	public static final int READER_CALLBACK_EVENT_REMOTE_INVENTORY_DATA_START = 0xC9;
	public static final int READER_CALLBACK_EVENT_REMOTE_INVENTORY_DATA_END = 0xCA;
	/**
	 * 0x03E8 is 1000, a value mapEventCode has no case for; handleMessage tests msg.what against
	 * this value directly and routes it to onReaderDeviceStateChanged instead of onReaderEvent.
	 */
	public static final int READER_CALLBACK_EVENT_DEVICE_STATE = 0x03E8;

	/**
	 * The single shared reader, read and written by the synchronized getReader methods and cleared
	 * by destroy.
	 */
	private static Reader instance = null;
	/**
	 * Listeners receive events in the order they were added; setEventListener keeps out duplicates
	 * by equals, and the list has no locking of its own.
	 */
	private List<ReaderEventListener> listeners = new ArrayList<ReaderEventListener>();
	private Context context = null;
	private Handler handler = null;
	/**
	 * Holds the type the object was built with. getReaderType and isRemoteDevice read it, and it
	 * is not reset by destroy.
	 */
	private ReaderModuleType readerType = ReaderModuleType.NONE;
	/**
	 * The object everything forwards to. It is set only by the constructor and set back to null by
	 * destroy, and that null check is what makes the wrappers return their sentinel values.
	 */
	private ReaderBase driver = null;
	/**
	 * Static, so it outlives any one Reader; it is written by the remote getReader on each call
	 * and not cleared by destroy.
	 */
	private static RemoteDevice remoteDevice = null;

	/**
	 * Local-module constructor: passes a null controller and a calling pid of 0, which only the
	 * REMOTE branch of the full constructor uses.
	 */
	protected Reader(Context context, ReaderModuleType type) throws ChannelException, PacketException, RemoteException {
		this(context, type, null, 0);
	}

	/**
	 * Either leaves driver set or throws. The exception types are ChannelException when the
	 * Handler can't be created, RemoteException when the remote channel is not open, and
	 * PacketException for any type other than REMOTE or IDRO900MI.
	 */
	protected Reader(Context context, ReaderModuleType type, RemoteController controller, int callingPid) throws ChannelException, PacketException, RemoteException {
		LogUtil.log(3, debugEnabled, TAG, "Reader(): type=" + type);

		this.context = context;
		this.readerType = type;

		try {
			// Handler(Callback) binds to the calling thread's Looper and throws a RuntimeException
			// on a thread that has none; here that turns into ChannelException, so a Reader must
			// be built on a thread with a Looper.
			this.handler = new Handler(this);
		} catch (Exception e) {
			this.handler = null;
			throw new ChannelException();
		}

		switch (readerType) {
			case REMOTE:
				this.driver = new ReaderRemoteDevice(controller, callingPid);
				// The remote driver is checked right after construction; if its channel is closed
				// the reference is dropped before throwing, so no half-built driver is kept.
				if (!((ReaderRemoteDevice)driver).isChannelOpen()) {
					this.driver = null;
					throw new RemoteException();
				}
				break;
			case IDRO900MI:
				this.driver = new RO900MIReader();
				break;
			// NONE shares the default branch, so a type read as NONE or any unlisted type ends in
			// PacketException.
			case NONE:
			default:
				LogUtil.log(0, debugEnabled, TAG, "unsupported reader type: " + type);
				throw new PacketException();
		}
	}

	// Translates a driver message code into a public callback event code; unknown codes map to READER_CALLBACK_EVENT_UNKNOWN.
	private int mapEventCode(int code) {
		int event = READER_CALLBACK_EVENT_UNKNOWN;

		// Worked cases: driver code 7 yields READER_CALLBACK_EVENT_BLOCK_WRITE (0x07), and 201
		// yields REMOTE_INVENTORY_DATA_START (0xC9). A code with no case, such as 18 or 150,
		// leaves event at READER_CALLBACK_EVENT_UNKNOWN (0).
		switch (code) {
			case 1:
				event = READER_CALLBACK_EVENT_INVENTORY;
				break;
			case 2:
				event = READER_CALLBACK_EVENT_STOP_INVENTORY;
				break;
			case 3:
				event = READER_CALLBACK_EVENT_READ;
				break;
			case 4:
				event = READER_CALLBACK_EVENT_WRITE;
				break;
			case 5:
				event = READER_CALLBACK_EVENT_WRITE_ACCESS_PASSWORD;
				break;
			case 6:
				event = READER_CALLBACK_EVENT_WRITE_KILL_PASSWORD;
				break;
			case 7:
				event = READER_CALLBACK_EVENT_BLOCK_WRITE;
				break;
			case 8:
				event = READER_CALLBACK_EVENT_BLOCK_PERMALOCK;
				break;
			case 9:
				event = READER_CALLBACK_EVENT_BLOCK_ERASE;
				break;
			case 10:
				event = READER_CALLBACK_EVENT_LOCK;
				break;
			case 11:
				event = READER_CALLBACK_EVENT_KILL;
				break;
			case 12:
				event = READER_CALLBACK_EVENT_REGION_CHANGE_START;
				break;
			case 13:
				event = READER_CALLBACK_EVENT_REGION_CHANGE_END;
				break;
			case 14:
				event = READER_CALLBACK_EVENT_UPDATE_RF_FW_START;
				break;
			case 15:
				event = READER_CALLBACK_EVENT_UPDATE_RF_FW;
				break;
			case 16:
				event = READER_CALLBACK_EVENT_UPDATE_RF_FW_END;
				break;
			case 17:
				event = READER_CALLBACK_EVENT_INVALID_FW;
				break;
			case 100:
				event = READER_CALLBACK_EVENT_FUJITSU_CHANGE_WORD_LOCK;
				break;
			case 101:
				event = READER_CALLBACK_EVENT_FUJITSU_CHANGE_BLOCK_LOCK;
				break;
			case 102:
				event = READER_CALLBACK_EVENT_FUJITSU_READ_BLOCK_LOCK;
				break;
			case 103:
				event = READER_CALLBACK_EVENT_FUJITSU_CHANGE_AREA_OR_BLOCK_GROUP_PASSWROD;
				break;
			case 104:
				event = READER_CALLBACK_EVENT_FUJITSU_BURST_WRITE;
				break;
			case 105:
				event = READER_CALLBACK_EVENT_FUJITSU_BURST_ERASE;
				break;
			case 106:
				event = READER_CALLBACK_EVENT_FUJITSU_AREA_READ_LOCK;
				break;
			case 107:
				event = READER_CALLBACK_EVENT_FUJITSU_AREA_WRITE_LOCK;
				break;
			case 108:
				event = READER_CALLBACK_EVENT_FUJITSU_AREA_WRITE_LOCK_WO_PASSWORD;
				break;
			case 200:
				event = READER_CALLBACK_EVENT_REMOTE_INVENTORY_DATA_NOTIFY;
				break;
			case 201:
				event = READER_CALLBACK_EVENT_REMOTE_INVENTORY_DATA_START;
				break;
			case 202:
				event = READER_CALLBACK_EVENT_REMOTE_INVENTORY_DATA_END;
				break;
		}

		return event;
	}

	/**
	 * Builds the local reader on first use and returns the cached one afterwards, so a later
	 * context argument is ignored. It returns null when DeviceUtil.supported() is false, when the
	 * configured module is NONE, or when the constructor throws; each of these leaves instance
	 * null, so the next call tries again.
	 */
	public static synchronized Reader getReader(Context context) {
		LogUtil.log(3, debugEnabled, TAG, "getReader");

		if ((instance == null) && DeviceUtil.supported()) {
			ReaderModuleType type = ConfigUtil.getDeviceReaderModule();
			if (type != ReaderModuleType.NONE) {
			    try {
			        // Any constructor exception is swallowed here; callers only see the null
			        // return, not which of the three exception types was raised.
			        instance = new Reader(context, type);
			    } catch (Exception e) {
			        instance = null;
			    }
			} else
				LogUtil.log(3, debugEnabled, TAG, "failed get reader instance. type: " + type);
		}

		return instance;
	}

	/**
	 * Remote variant. remoteDevice is overwritten on every call, even when an instance already
	 * exists. In that case the existing object, which may be a local reader, is returned
	 * unchanged, and getRemoteDevice then reports the last device passed in here.
	 */
	public static synchronized Reader getReader(Context context, RemoteDevice device, int callingPid) {
		LogUtil.log(3, debugEnabled, TAG, "getReader");

		remoteDevice = device;

		if (instance == null) {
			// The controller is fetched only when a new Reader is about to be built; it becomes
			// the channel of the ReaderRemoteDevice driver.
			RemoteController controller = RemoteController.getInstance(context, device, callingPid);
			try {
				instance = new Reader(context, ReaderModuleType.REMOTE, controller, callingPid);
			} catch (Exception e) {
				instance = null;
			}
		}

		return instance;
	}

	/**
	 * Like every int wrapper below, this returns the driver's own result, or -100 once destroy has
	 * cleared the driver, since the constructor never leaves it null. Listeners see driver codes
	 * 100 to 108 as the matching FUJITSU callback events.
	 */
	public int Fujitsu_areaReadLock(int areaType, String areaPassword, String epcMemory, String tidMemory, boolean syncFlag) {
		if (driver != null)
			return driver.fujitsuAreaReadLock(areaType, areaPassword, epcMemory, tidMemory, syncFlag);
		else
			return -100;
	}

	public int Fujitsu_areaWriteLock(int areaType, String areaPassword, String epcMemory, String tidMemory, boolean syncFlag) {
		if (driver != null)
			return driver.fujitsuAreaWriteLock(areaType, areaPassword, epcMemory, tidMemory, syncFlag);
		else
			return -100;
	}

	public int Fujitsu_areaWriteLockWithoutPassword(int areaType, String epcMemory, boolean syncFlag) {
		if (driver != null)
			return driver.fujitsuAreaWriteLockWithoutPassword(areaType, epcMemory, syncFlag);
		else
			return -100;
	}

	public int Fujitsu_burstErase(int memBank, int wordPtr, int wordCount, boolean syncFlag) {
		if (driver != null)
			return driver.fujitsuBurstErase(memBank, wordPtr, wordCount, syncFlag);
		else
			return -100;
	}

	public int Fujitsu_burstWrite(int wordPtr, int wordCount, String data, boolean syncFlag) {
		if (driver != null)
			return driver.fujitsuBurstWrite(wordPtr, wordCount, data, syncFlag);
		else
			return -100;
	}

	public int Fujitsu_changeAreaOrBlockGroupPassword(int areaType, String oldPassword, String newPassword, boolean syncFlag) {
		if (driver != null)
			return driver.fujitsuChangeAreaOrBlockGroupPassword(areaType, oldPassword, newPassword, syncFlag);
		else
			return -100;
	}

	public int Fujitsu_changeBlockLock(int blockNumber, String blockPassword, String epcMemory, String tidMemory, boolean syncFlag) {
		if (driver != null)
			return driver.fujitsuChangeBlockLock(blockNumber, blockPassword, epcMemory, tidMemory, syncFlag);
		else
			return -100;
	}

	public int Fujitsu_changeWordLock(int wordNumber, String wordPassword, String epcMemory, boolean syncFlag) {
		if (driver != null)
			return driver.fujitsuChangeWordLock(wordNumber, wordPassword, epcMemory, syncFlag);
		else
			return -100;
	}

	public int Fujitsu_readBlockLock(int memBank, boolean syncFlag) {
		if (driver != null)
			return driver.fujitsuReadBlockLock(memBank, syncFlag);
		else
			return -100;
	}

	public int Longjing_ledTagSelect(int type, boolean syncMode) {
		if (driver != null)
			return driver.longjingLedTagSelect(type, syncMode);
		else
			return -100;
	}

	/**
	 * The Rfmicron_ method and the deprecated spelling that follows both call the same driver
	 * method, rfmicronEnableContinuousCarrier.
	 */
	public int Rfmicron_enableContinuousCarrier(boolean enableRfmContinuousCarrier) {
		if (driver != null)
			return driver.rfmicronEnableContinuousCarrier(enableRfmContinuousCarrier);
		else
			return -100;
	}

	@Deprecated
	public int enableRfmicronCountiuousCarrier(boolean enableContinuousCarrier) {
		if (driver != null)
			return driver.rfmicronEnableContinuousCarrier(enableContinuousCarrier);
		else
			return -100;
	}

	public int blockErase(int memBank, int wordPtr, int byteLength, String eraseValue, boolean syncFlag) {
		if (driver != null)
			return driver.blockErase(memBank, wordPtr, byteLength, eraseValue, syncFlag);
		else
			return -100;
	}

	public int blockPermalock(int lockType, int bitSize, int bitStartPointer, int lockPayload, String accessPassword, String pc, boolean syncFlag) {
		if (driver != null)
			return driver.blockPermalock(lockType, bitSize, bitStartPointer, lockPayload, accessPassword, pc, syncFlag);
		else
			return -100;
	}

	public int blockWrite(int memBank, int wordPtr, String dataHexString, String accessPassword, boolean syncFlag) {
		if (driver != null)
			return driver.blockWrite(memBank, wordPtr, dataHexString, accessPassword, syncFlag);
		else
			return -100;
	}

	/**
	 * Teardown order: a running operation is stopped, and then the driver is stopped, only while
	 * the driver reports a connection. driver.destroy and close run in every case. driver is then
	 * set to null, so this object keeps answering with sentinel values. Clearing instance makes
	 * the next getReader build a new Reader; callers still holding this object keep a dead reader.
	 */
	public void destroy() {
		if (driver != null) {
			if (driver.isConnected()) {
				if (driver.isOperationRunning())
					driver.stopOperation();
				driver.stop();
			}
			driver.destroy();
			driver.close();
			driver = null;
		}

		instance = null;
	}

	public int enableCertificationMode(boolean enableCertMode) {
		if (driver != null)
			return driver.enableCertificationMode(enableCertMode);
		else
			return -100;
	}

	/**
	 * String getters return RfidResult.ERROR_STR instead of null when no driver is held.
	 */
	public String getAccessPassword() {
		if (driver != null)
			return driver.getAccessPassword();
		else
			return RfidResult.ERROR_STR;
	}

	public int getAccessRetryInterval() {
		if (driver != null)
			return driver.getAccessRetryInterval();
		else
			return -100;
	}

	public int getAccessTimeout() {
		if (driver != null)
			return driver.getAccessTimeout();
		else
			return -100;
	}

	public int getAdjustCarrierTime() {
		if (driver != null)
			return driver.getAdjustCarrierTime();
		else
			return -100;
	}

	public int getBaudrate() {
		if (driver != null)
			return driver.getBaudrate();
		else
			return -100;
	}

	/**
	 * Object-valued getters such as this one, getEpcMatch, getLbtConfiguration,
	 * getProtocolSchedulerConfiguration and getSelectionMask return null without a driver, so
	 * callers must null-check them.
	 */
	public ChannelInfo[] getChannelInfo() {
		if (driver != null)
			return driver.getChannelInfo();
		else
			return null;
	}

	public int getDrmModeState() {
		if (driver != null)
			return driver.getDrmModeState();
		else
			return -100;
	}

	public int getDwellTime() {
		if (driver != null)
			return driver.getDwellTime();
		else
			return -100;
	}

	public EpcMatch getEpcMatch() {
		if (driver != null)
			return driver.getEpcMatch();
		else
			return null;
	}

	public int getHoppingChannel() {
		if (driver != null)
			return driver.getHoppingChannel();
		else
			return -100;
	}

	public int getHoppingState() {
		if (driver != null)
			return driver.getHoppingState();
		else
			return -100;
	}

	public int getInventoryChannelReportState() {
		if (driver != null)
			return driver.getInventoryChannelReportState();
		else
			return -100;
	}

	public int getInventoryCount() {
		if (driver != null)
			return driver.getInventoryCount();
		else
			return -100;
	}

	public int getInventoryEpcFilterState() {
		if (driver != null)
			return driver.getInventoryEpcFilterState();
		else
			return -100;
	}

	public int getInventoryFastIdReportState() {
		if (driver != null)
			return driver.getInventoryFastIdReportState();
		else
			return -100;
	}

	public int getInventoryPhaseReportState() {
		if (driver != null)
			return driver.getInventoryPhaseReportState();
		else
			return -100;
	}

	public int getInventoryRssiReportState() {
		if (driver != null)
			return driver.getInventoryRssiReportState();
		else
			return -100;
	}

	public int getInventorySelectionTarget() {
		if (driver != null)
			return driver.getInventorySelectionTarget();
		else
			return -100;
	}

	public int getInventorySessionTarget() {
		if (driver != null)
			return driver.getInventorySessionTarget();
		else
			return -100;
	}

	public String getKillPassword() {
		if (driver != null)
			return driver.getKillPassword();
		else
			return RfidResult.ERROR_STR;
	}

	public LbtConfiguration getLbtConfiguration() {
		if (driver != null)
			return driver.getLbtConfiguration();
		else
			return null;
	}

	public int getLbtFallbackTime() {
		if (driver != null)
			return driver.getLbtFallbackTime();
		else
			return -100;
	}

	public int getMaxSingulation() {
		if (driver != null)
			return driver.getMaxSingulation();
		else
			return -100;
	}

	public int getMinSingulation() {
		if (driver != null)
			return driver.getMinSingulation();
		else
			return -100;
	}

	public ProtocolScheduler getProtocolSchedulerConfiguration() {
		if (driver != null)
			return driver.getProtocolSchedulerConfiguration();
		else
			return null;
	}

	public String getRFIDVersion() {
		if (driver != null)
			return driver.getRfidVersion();
		else
			return RfidResult.ERROR_STR;
	}

	public int getRadioPower() {
		if (driver != null)
			return driver.getRadioPower();
		else
			return -100;
	}

	/**
	 * After destroy this reports NONE. For a remote reader it asks the driver for the module type
	 * of the far device, and for a local one it returns the type given at construction.
	 */
	public ReaderModuleType getReaderType() {
		if (driver == null)
			return ReaderModuleType.NONE;
		else if (readerType == ReaderModuleType.REMOTE)
			return ((ReaderRemoteDevice)driver).getModuleType();
		else
			return readerType;
	}

	public int getRegion() {
		if (driver != null)
			return driver.getRegion();
		else
			return -100;
	}

	public int getRegulatoryRegion() {
		if (driver != null)
			return driver.getRegulatoryRegion();
		else
			return -100;
	}

	/**
	 * Not tied to driver state: it can return a device even after destroy, or on a reader that was
	 * built locally.
	 */
	public RemoteDevice getRemoteDevice() {
		return remoteDevice;
	}

	public int getRfMode() {
		if (driver != null)
			return driver.getRfMode();
		else
			return -100;
	}

	/**
	 * Deprecated alias that reads the same inventory RSSI report state as
	 * getInventoryRssiReportState, the value setRssiTracking writes.
	 */
	@Deprecated
	public int getRssiTracking() {
		if (driver != null)
			return driver.getInventoryRssiReportState();
		else
			return -100;
	}

	public SelectionCriterias getSelectionMask() {
		if (driver != null)
			return driver.getSelectionMask();
		else
			return null;
	}

	public int getSelectionMaskState() {
		if (driver != null)
			return driver.getSelectionMaskState();
		else
			return -100;
	}

	public int getSession() {
		if (driver != null)
			return driver.getSession();
		else
			return -100;
	}

	public int getSingulation() {
		if (driver != null)
			return driver.getSingulation();
		else
			return -100;
	}

	public int getToggle() {
		if (driver != null)
			return driver.getToggle();
		else
			return -100;
	}

	public int getTxOffOverheadTime() {
		if (driver != null)
			return driver.getTxOffOverheadTime();
		else
			return -100;
	}

	public int getTxOffTime() {
		if (driver != null)
			return driver.getTxOffTime();
		else
			return -100;
	}

	public int getTxOnOverheadTime() {
		if (driver != null)
			return driver.getTxOnOverheadTime();
		else
			return -100;
	}

	public int getTxOnTime() {
		if (driver != null)
			return driver.getTxOnTime();
		else
			return -100;
	}

	@Override
	public boolean handleMessage(Message msg) {
		LogUtil.log(3, debugEnabled, TAG, "handleMessage() msg=" + msg.what + ", arg1=" + msg.arg1 + ", arg2=" + msg.arg2 + ", obj=" + msg.obj);

		// With no listeners registered the message is dropped entirely, including the teardown
		// that a DISCONNECTED event would trigger.
		if (listeners.size() > 0) {
			for (ReaderEventListener l : listeners)
				if (l != null)
					if (msg.what == READER_CALLBACK_EVENT_DEVICE_STATE) {
						DeviceEvent event = (DeviceEvent)msg.obj;
						// destroy runs inside the loop, once per listener, before that listener is
						// told. After the first run driver is already null, so later runs only
						// clear instance again, and each listener sees a reader that already
						// returns sentinel values.
						if (event == DeviceEvent.DISCONNECTED)
							destroy();
						l.onReaderDeviceStateChanged(event);
					} else
						l.onReaderEvent(mapEventCode(msg.what), msg.arg1, (String)msg.obj);
		}

		// Returning false lets the Handler go on to its own handleMessage as well; the Handler
		// here is a plain Handler.
		return false;
	}

	public boolean isConnected() {
		if (driver != null)
			return driver.isConnected();
		else
			return false;
	}

	public boolean isOperationRunning() {
		if (driver != null)
			return driver.isOperationRunning();
		else
			return false;
	}

	/**
	 * Based on the construction type alone, so it stays true after destroy even though no remote
	 * channel remains.
	 */
	public boolean isRemoteDevice() {
		return (readerType == ReaderModuleType.REMOTE);
	}

	public int kill(String tidMemory, String killPassword, boolean syncFlag){
		if (driver != null)
			return driver.kill(tidMemory, killPassword, syncFlag);
		else
			return -100;
	}

	public int lock(String tidMemory, String userMemory, String permaUserMemory, boolean syncFlag) {
		if (driver != null)
			return driver.lock(tidMemory, userMemory, permaUserMemory, syncFlag);
		else
			return -100;
	}

	public int read(int memBank, int wordPtr, int byteLength, String accessPassword, boolean syncFlag) {
		if (driver != null)
			return driver.read(memBank, wordPtr, byteLength, accessPassword, syncFlag);
		else
			return -100;
	}

	public int readRegister(int page, int reg) {
		if (driver != null)
			return driver.readRegister(page, reg);
		else
			return -100;
	}

	public int reboot() {
		if (driver != null)
			return driver.reboot();
		else
			return -100;
	}

	/**
	 * Matches by equals and removes the first match; removing a listener that was never added does
	 * nothing.
	 */
	public void removeEventListener(ReaderEventListener listener) {
		if (listeners.contains(listener))
			listeners.remove(listener);
	}

	public int removeSelectionMask() {
		if (driver != null)
			return driver.removeSelectionMask();
		else
			return -100;
	}

	public int resetSettings() {
		if (driver != null)
			return driver.resetSettings();
		else
			return -100;
	}

	public int setAccessPassword(String password) {
		if (driver != null)
			return driver.setAccessPassword(password);
		else
			return -100;
	}

	public int setAccessRetryInterval(int accessRetryInterval) {
		if (driver != null)
			return driver.setAccessRetryInterval(accessRetryInterval);
		else
			return -100;
	}

	public int setAccessTimeout(int accessTimeout) {
		if (driver != null)
			return driver.setAccessTimeout(accessTimeout);
		else
			return -100;
	}

	public int setAdjustCarrierTime(int adjustCarrierTime) {
		if (driver != null)
			return driver.setAdjustCarrierTime(adjustCarrierTime);
		else
			return -100;
	}

	public int setBaudrate(int baudrate) {
		if (driver != null)
			return driver.setBaudrate(baudrate);
		else
			return -100;
	}

	public int setChannelInfo(ChannelInfo[] channelInfo) {
		if (driver != null)
			return driver.setChannelInfo(channelInfo);
		else
			return -100;
	}

	public int setDrmModeState(int state) {
		if (driver != null)
			return driver.setDrmModeState(state);
		else
			return -100;
	}

	public int setDwellTime(int dwellTime) {
		if (driver != null)
			return driver.setDwellTime(dwellTime);
		else
			return -100;
	}

	public int setEpcMatch(EpcMatch epcMatch) {
		if (driver != null)
			return driver.setEpcMatch(epcMatch);
		else
			return -100;
	}

	/**
	 * Ignores a listener already present by equals. A null listener can be stored once, and
	 * handleMessage skips it.
	 */
	public void setEventListener(ReaderEventListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public int setHoppingChannel(int holdChannelIndex) {
		if (driver != null)
			return driver.setHoppingChannel(holdChannelIndex);
		else
			return -100;
	}

	public int setHoppingState(int hopMode) {
		if (driver != null)
			return driver.setHoppingState(hopMode);
		else
			return -100;
	}

	public int setInventoryChannelReportState(int state) {
		if (driver != null)
			return driver.setInventoryChannelReportState(state);
		else
			return -100;
	}

	public int setInventoryCount(int invCount) {
		if (driver != null)
			return driver.setInventoryCount(invCount);
		else
			return -100;
	}

	public int setInventoryEpcFilterState(int state) {
		if (driver != null)
			return driver.setInventoryEpcFilterState(state);
		else
			return -100;
	}

	public int setInventoryFastIdReportState(int state) {
		if (driver != null)
			return driver.setInventoryFastIdReportState(state);
		else
			return -100;
	}

	public int setInventoryPhaseReportState(int state) {
		if (driver != null)
			return driver.setInventoryPhaseReportState(state);
		else
			return -100;
	}

	public int setInventoryRssiReportState(int state) {
		if (driver != null)
			return driver.setInventoryRssiReportState(state);
		else
			return -100;
	}

	public int setInventorySelectionTarget(int target) {
		if (driver != null)
			return driver.setInventorySelectionTarget(target);
		else
			return -100;
	}

	public int setInventorySessionTarget(int target) {
		if (driver != null)
			return driver.setInventorySessionTarget(target);
		else
			return -100;
	}

	public int setKillPassword(String killPassword) {
		if (driver != null)
			return driver.setKillPassword(killPassword);
		else
			return -100;
	}

	public int setLbtConfiguration(LbtConfiguration lbtConfiguration) {
		if (driver != null)
			return driver.setLbtConfiguration(lbtConfiguration);
		else
			return -100;
	}

	public int setLbtFallbackTime(int lbtFallbackTime) {
		if (driver != null)
			return driver.setLbtFallbackTime(lbtFallbackTime);
		else
			return -100;
	}

	public int setRadioPower(int radioPower) {
		if (driver != null)
			return driver.setRadioPower(radioPower);
		else
			return -100;
	}

	/**
	 * Listeners see driver codes 12 and 13 as REGION_CHANGE_START and REGION_CHANGE_END.
	 */
	public int setRegion(int region) {
		if (driver != null)
			return driver.setRegion(region);
		else
			return -100;
	}

	public int setRfMode(int mode) {
		if (driver != null)
			return driver.setRfMode(mode);
		else
			return -100;
	}

	/**
	 * Kept only for older callers; it writes the inventory RSSI report state that getRssiTracking
	 * reads.
	 */
	@Deprecated
	public int setRssiTracking(int rssiTrackingState) {
		if (driver != null)
			return driver.setInventoryRssiReportState(rssiTrackingState);
		else
			return -100;
	}

	public int setSelectionMask(SelectionCriterias selMask) {
		if (driver != null)
			return driver.setSelectionMask(selMask);
		else
			return -100;
	}

	public int setSelectionMaskState(int pre) {
		if (driver != null)
			return driver.setSelectionMaskState(pre);
		else
			return -100;
	}

	public int setSession(int session) {
		if (driver != null)
			return driver.setSession(session);
		else
			return -100;
	}

	public int setSingulation(int singulationTagCount, int singulationTimeout, int minQ) {
		if (driver != null)
			return driver.setSingulation(singulationTagCount, singulationTimeout, minQ);
		else
			return -100;
	}

	public int setToggle(int toggle) {
		if (driver != null)
			return driver.setToggle(toggle);
		else
			return -100;
	}

	public int setTxOffOverheadTime(int txOffOverheadTime) {
		if (driver != null)
			return driver.setTxOffOverheadTime(txOffOverheadTime);
		else
			return -100;
	}

	public int setTxOffTime(int txOffTime) {
		if (driver != null)
			return driver.setTxOffTime(txOffTime);
		else
			return -100;
	}

	public int setTxOnOverheadTime(int txOnOverheadTime) {
		if (driver != null)
			return driver.setTxOnOverheadTime(txOnOverheadTime);
		else
			return -100;
	}

	public int setTxOnTime(int txOnTime) {
		if (driver != null)
			return driver.setTxOnTime(txOnTime);
		else
			return -100;
	}

	/**
	 * The Handler is handed to the driver before driver.start, so any message the driver posts
	 * from then on reaches handleMessage. The call returns false only when no driver is held;
	 * otherwise it returns whatever driver.start reports.
	 */
	public boolean start() {
		if (driver != null) {
			driver.setHandler(handler);
			return driver.start();
		} else
			return false;
	}

	public int startCarrierWave() {
		if (driver != null)
			return driver.startCarrierWave();
		else
			return -100;
	}

	public int startInventory(boolean tid, boolean user, boolean syncFlag) {
		if (driver != null)
			return driver.startInventory(tid, user, syncFlag);
		else
			return -100;
	}

	/**
	 * Unlike destroy, this keeps the driver reference and the cached instance and does not call
	 * driver.destroy. It returns false when the driver was not connected, even though close still
	 * runs. Later calls on this object still forward to the closed driver.
	 */
	public boolean stop() {
		boolean result = false;

		if (driver != null) {
			if (driver.isConnected()) {
				if (driver.isOperationRunning())
					driver.stopOperation();
				result = driver.stop();
			}
			driver.close();
		}

		return result;
	}

	public int stopCarrierWave() {
		if (driver != null)
			return driver.stopCarrierWave();
		else
			return -100;
	}

	/**
	 * Forwards whether or not an operation is running; stop and destroy call the driver's
	 * stopOperation only after isConnected and isOperationRunning both return true.
	 */
	public int stopOperation() {
		if (driver != null)
			return driver.stopOperation();
		else
			return -100;
	}

	/**
	 * Forwards the path unchanged to the driver's updateRfidFirmware. Listeners see driver codes
	 * 14, 15 and 16 as the UPDATE_RF_FW_START, UPDATE_RF_FW and UPDATE_RF_FW_END events, and code
	 * 17 as INVALID_FW.
	 */
	public int updateRFIDFirmware(String path) {
		if (driver != null)
			return driver.updateRfidFirmware(path);
		else
			return -100;
	}

	/**
	 * All memory-access wrappers, including write, read, blockWrite and blockErase, pass memBank,
	 * wordPtr, data and password strings through unchanged; any checking of these values is left
	 * to the driver.
	 */
	public int write(int memBank, int wordPtr, String dataHexString, String accessPassword, boolean syncFlag) {
		if (driver != null)
			return driver.write(memBank, wordPtr, dataHexString, accessPassword, syncFlag);
		else
			return -100;
	}

	public int writeAccessPassword(String accessPassword, String adaptedUserMemory, boolean syncFlag) {
		if (driver != null)
			return driver.writeAccessPassword(accessPassword, adaptedUserMemory, syncFlag);
		else
			return -100;
	}

	public int writeKillPassword(String killPassword, String adaptedUserMemory, boolean syncFlag) {
		if (driver != null)
			return driver.writeKillPassword(killPassword, adaptedUserMemory, syncFlag);
		else
			return -100;
	}

	/**
	 * Register access forwards page, reg and value unchanged; a caller cannot tell the -100 of a
	 * missing driver apart from a driver result of -100.
	 */
	public int writeRegister(int page, int reg, int value) {
		if (driver != null)
			return driver.writeRegister(page, reg, value);
		else
			return -100;
	}

}
