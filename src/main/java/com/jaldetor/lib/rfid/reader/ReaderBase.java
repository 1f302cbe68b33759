package com.jaldetor.lib.rfid.reader;

import android.os.Handler;

import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;

/**
 * Abstract contract for one reader backend; almost every operation returns an int status code, and
 * getLastError reports the most recent failure.
 */
public abstract class ReaderBase {

    public abstract int getOutputPower();

    public abstract int setOutputPower(int power);

    public abstract int getSessionId();

    public abstract int setSessionId(int session);

    public abstract int getMaxPower();

    public abstract ProtocolScheduler getProtocolScheduler();

    public abstract String getFirmwareName();

    public abstract int getFrequency();

    public abstract int getFrequencyIndex();

    public abstract int getChannelCount();

    public abstract int getAntennaCount();

    public abstract SelectionCriterias getSelectionCriterias();

    public abstract int getInventoryMode();

    public abstract int getLinkProfile();

    public abstract int getQValue();

    public abstract int getTxLevel();

    public abstract int getGpioState();

    public abstract int getIdleTime();

    public abstract int getTimeout();

    public abstract int getTagCount();

    public abstract boolean isTriggered();

    public abstract boolean isScanning();

    public abstract int getPowerState();

    public abstract int getNoiseLevel();

    public abstract int getVersionCode();

    public abstract int getOperationStatus();

    public abstract int getHopTable();

    public abstract int getWorkMode();

    public abstract int setLED(int id, int time);

    public abstract int setQueryParameters(int session, int target, int q);

    /**
     * Bank follows the same 0..3 range that RfidUtil.isValidBank accepts; password is an
     * eight-digit hex string as checked by isValidPassword.
     */
    public abstract int readTag(int bank, int offset, int length, int retries, String password, String target, boolean flag);

    public abstract int readTagData(int bank, int offset, int length, String password, boolean flag);

    public abstract int startInventoryRound(int mode, int count, int timeout, boolean flag);

    public abstract int writeTag(int bank, int offset, String data, String password, boolean flag);

    public abstract int writeTagData(int bank, int offset, String data, boolean flag);

    public abstract int lockTag(int mask, String action, String password, String target, boolean flag);

    public abstract int killTag(int option, String password, String target, boolean flag);

    public abstract int setFilter(int bank, String mask, boolean flag);

    public abstract int setOption(int option, boolean flag);

    public abstract int setLbtConfiguration(LbtConfiguration config);

    public abstract int setSelectionCriterias(SelectionCriterias criterias);

    public abstract int setEpcMatch(EpcMatch match);

    public abstract int connect(String address);

    public abstract int blockWrite(String offset, String data, String password, boolean flag);

    public abstract int setBlockReadLock(String lock, String offset, boolean flag);

    public abstract int setCwOn(boolean on);

    public abstract int setInventoryFlags(boolean flagA, boolean flagB, boolean flagC);

    public abstract int setChannelInfos(ChannelInfo[] channels);

    /**
     * Implementations post their results and events to this handler, so it must be set before
     * starting operations that report asynchronously.
     */
    public abstract void setHandler(Handler handler);

    public abstract int getLastError();

    public abstract int setKeyCode(int keyCode);

    public abstract int setAntennaParameters(int antenna, int power, int dwellTime);

    public abstract int readTagBlock(int bank, int offset, int length, String password, boolean flag);

    public abstract int writeTagBlock(int bank, int offset, String data, String password, boolean flag);

    public abstract int permalockTag(int bank, String mask, String password, String target, boolean flag);

    public abstract int authenticateTag(int option, String message, String password, boolean flag);

    public abstract int setFlag(int flag, boolean on);

    public abstract int setAccessPassword(String password);

    public abstract int blockErase(String offset, String password, boolean flag);

    public abstract int setAutoMode(boolean on);

    /**
     * Returns nothing, so callers cannot tell from this call whether a scan was actually running.
     */
    public abstract void stopScan();

    public abstract int setDelay(int delay);

    public abstract int executeCustomCommand(int command, String parameter, String password, String target, boolean flag);

    public abstract int setLoginPassword(String password);

    public abstract int setVendorAttributes(String password, String attributes, boolean flag);

    public abstract boolean isReady();

    public abstract int setEpcLength(int length);

    /**
     * Returns nothing; use isConnected afterwards to check the resulting state.
     */
    public abstract void disconnect();

    public abstract int setFixedQ(int q);

    public abstract boolean isConnected();

    public abstract int setBlockSize(int size);

    public abstract String getModelName();

    public abstract int getZone();

    public abstract int setZone(int zone);

    public abstract int getUnit();

    public abstract int setUnit(int unit);

    public abstract int getSpeed();

    public abstract int setSpeed(int speed);

    public abstract int getHold();

    public abstract int setHold(int hold);

    public abstract int setOperationMode(int mode);

    public abstract ChannelInfo[] getChannelInfos();

    public abstract int getLoopCount();

    public abstract int setLoopCount(int loopCount);

    public abstract int getVolume();

    public abstract int setVolume(int volume);

    public abstract int setPowerManagement(int mode);

    public abstract EpcMatch getEpcMatch();

    public abstract int getQuality();

    public abstract int setQuality(int quality);

    public abstract int getAntennaId();

    public abstract int setAntennaId(int id);

    public abstract int getExtraFlags();

    public abstract int setExtraFlags(int extraFlags);

    public abstract int getPowerControl();

    public abstract int setPowerControl(int powerControl);

    public abstract int getMaintainFlag();

    public abstract int setMaintainFlag(int flag);

    public abstract int getRetryCount();

    public abstract int setRetryCount(int retryCount);

    public abstract int getWaitTime();

    public abstract int setWaitTime(int waitTime);

    public abstract int getKeepAlive();

    public abstract int setKeepAlive(int keepAlive);

    public abstract int getPropTriggerType();

    public abstract int setPropTriggerType(int triggerType);

    public abstract int getJobMode();

    public abstract int setJobMode(int jobMode);

    public abstract int setCount(int count);

    public abstract String getReaderName();

    public abstract int setYield(int value);

    public abstract LbtConfiguration getLbtConfiguration();
}
