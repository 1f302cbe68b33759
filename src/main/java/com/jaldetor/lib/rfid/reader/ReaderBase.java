/*
 * Declares, with no implementations, what a reader backend must offer: tag memory reads and
 * writes, lock and kill, vendor-prefixed chip commands, getter and setter pairs for radio,
 * inventory and selection settings, register access, firmware update and lifecycle calls. Code
 * written against ReaderBase depends only on these signatures, and a concrete subclass decides how
 * each call reaches the hardware.
 */
package com.jaldetor.lib.rfid.reader;

import android.os.Handler;

import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;

/**
 * Abstract contract for one reader backend; almost every operation returns an int status code.
 */
public abstract class ReaderBase {

    /**
     * The tag access commands share one shape: bank and word position arguments where they apply,
     * the access password as a String, and a trailing boolean enableSelection.
     */
    public abstract int blockErase(int bank, int offset, int count, String accessPassword, boolean enableSelection);

    public abstract int blockPermalock(int bank, int blockPtr, int blockRange, int action, String mask, String accessPassword, boolean enableSelection);

    public abstract int blockWrite(int bank, int offset, String data, String accessPassword, boolean enableSelection);

    /**
     * close and destroy return nothing, whereas start and stop return a boolean and reboot returns
     * an int, so close and destroy give the caller no result to check.
     */
    public abstract void close();

    public abstract void destroy();

    public abstract int enableCertificationMode(boolean enabled);

    /**
     * The vendor-prefixed commands take area, block-group or word pointers. Several take no
     * password at all: the burst erase and write, the block-lock read and the WithoutPassword
     * variant.
     */
    public abstract int fujitsuAreaReadLock(int areaGroupPtr, String mask, String action, String password, boolean enableSelection);

    public abstract int fujitsuAreaWriteLock(int areaGroupPtr, String mask, String action, String password, boolean enableSelection);

    public abstract int fujitsuAreaWriteLockWithoutPassword(int areaGroupPtr, String action, boolean enableSelection);

    public abstract int fujitsuBurstErase(int bank, int wordPtr, int count, boolean enableSelection);

    public abstract int fujitsuBurstWrite(int bank, int wordPtr, String data, boolean enableSelection);

    public abstract int fujitsuChangeAreaOrBlockGroupPassword(int blockGroupPtr, String newPassword, String password, boolean enableSelection);

    public abstract int fujitsuChangeBlockLock(int blockGroupPtr, String mask, String action, String password, boolean enableSelection);

    public abstract int fujitsuChangeWordLock(int wordPtr, String payload, String password, boolean enableSelection);

    public abstract int fujitsuReadBlockLock(int blockGroupPtr, boolean enableSelection);

    /**
     * Getters return the setting itself, so unlike their matching setters, whose int result is a
     * status, they have no return value in which to report a failure.
     */
    public abstract String getAccessPassword();

    public abstract int getAccessRetryInterval();

    public abstract int getAccessTimeout();

    public abstract int getAdjustCarrierTime();

    public abstract int getBaudrate();

    /**
     * Channel information travels as a ChannelInfo array in both directions.
     */
    public abstract ChannelInfo[] getChannelInfo();

    public abstract int getDrmModeState();

    public abstract int getDwellTime();

    public abstract EpcMatch getEpcMatch();

    public abstract int getHoppingChannel();

    public abstract int getHoppingState();

    public abstract int getInventoryChannelReportState();

    public abstract int getInventoryCount();

    public abstract int getInventoryEpcFilterState();

    public abstract int getInventoryFastIdReportState();

    public abstract int getInventoryPhaseReportState();

    public abstract int getInventoryRssiReportState();

    public abstract int getInventorySelectionTarget();

    public abstract int getInventorySessionTarget();

    public abstract String getKillPassword();

    public abstract LbtConfiguration getLbtConfiguration();

    public abstract int getLbtFallbackTime();

    public abstract int getMaxSingulation();

    public abstract int getMinSingulation();

    public abstract ProtocolScheduler getProtocolSchedulerConfiguration();

    public abstract int getRadioPower();

    public abstract int getRegion();

    public abstract int getRegulatoryRegion();

    public abstract int getRfMode();

    public abstract String getRfidVersion();

    public abstract SelectionCriterias getSelectionMask();

    public abstract int getSelectionMaskState();

    public abstract int getSession();

    public abstract int getSingulation();

    public abstract int getToggle();

    public abstract int getTxOffOverheadTime();

    public abstract int getTxOffTime();

    public abstract int getTxOnOverheadTime();

    public abstract int getTxOnTime();

    /**
     * isConnected and isOperationRunning are the two state queries returning boolean. Reads of the
     * reader's configuration return an int, a String or a configuration object instead.
     */
    public abstract boolean isConnected();

    public abstract boolean isOperationRunning();

    public abstract int kill(String killPassword, String accessPassword, boolean enableSelection);

    public abstract int lock(String lockMask, String action, String accessPassword, boolean enableSelection);

    public abstract int longjingLedTagSelect(int period, boolean enableSelection);

    /**
     * read returns only an int, so the words read from the tag are not part of its return value.
     */
    public abstract int read(int bank, int startLocation, int length, String accessPassword, boolean enableSelection);

    /**
     * Registers are addressed by a type and an address, and writeRegister adds the value to store.
     */
    public abstract int readRegister(int type, int address);

    public abstract int reboot();

    public abstract int removeSelectionMask();

    public abstract int resetSettings();

    public abstract int rfmicronEnableContinuousCarrier(boolean enabled);

    public abstract int setAccessPassword(String password);

    public abstract int setAccessRetryInterval(int retryInterval);

    public abstract int setAccessTimeout(int accessTimeout);

    public abstract int setAdjustCarrierTime(int adjustTime);

    public abstract int setBaudrate(int baudrate);

    public abstract int setChannelInfo(ChannelInfo[] infos);

    public abstract int setDrmModeState(int state);

    public abstract int setDwellTime(int dwell);

    public abstract int setEpcMatch(EpcMatch match);

    /**
     * setHandler is the only method here that takes an android.os.Handler, and it returns nothing.
     */
    public abstract void setHandler(Handler handler);

    public abstract int setHoppingChannel(int hoppingChannel);

    public abstract int setHoppingState(int hopping);

    public abstract int setInventoryChannelReportState(int state);

    public abstract int setInventoryCount(int inventoryCount);

    public abstract int setInventoryEpcFilterState(int state);

    public abstract int setInventoryFastIdReportState(int state);

    public abstract int setInventoryPhaseReportState(int state);

    public abstract int setInventoryRssiReportState(int state);

    public abstract int setInventorySelectionTarget(int invSelectionTarget);

    public abstract int setInventorySessionTarget(int invSessionTarget);

    public abstract int setKillPassword(String password);

    public abstract int setLbtConfiguration(LbtConfiguration configuration);

    public abstract int setLbtFallbackTime(int fallbackTime);

    public abstract int setRadioPower(int radioPower);

    public abstract int setRegion(int region);

    public abstract int setRfMode(int mode);

    public abstract int setSelectionMask(SelectionCriterias criterias);

    public abstract int setSelectionMaskState(int selection);

    public abstract int setSession(int session);

    /**
     * One call sets all three singulation values, while getSingulation, getMinSingulation and
     * getMaxSingulation read them back one at a time.
     */
    public abstract int setSingulation(int singulation, int minSingulation, int maxSingulation);

    public abstract int setToggle(int toggle);

    public abstract int setTxOffOverheadTime(int txOffOverheadTime);

    public abstract int setTxOffTime(int txOffTime);

    public abstract int setTxOnOverheadTime(int txOnOverheadTime);

    public abstract int setTxOnTime(int txOnTime);

    /**
     * start and stop return boolean, while startInventory, stopOperation, startCarrierWave and
     * stopCarrierWave return int.
     */
    public abstract boolean start();

    public abstract int startCarrierWave();

    /**
     * The three inventory options are passed with each call rather than stored through a setter.
     */
    public abstract int startInventory(boolean continuousMode, boolean enableSelection, boolean ignorePC);

    public abstract boolean stop();

    public abstract int stopCarrierWave();

    public abstract int stopOperation();

    /**
     * The firmware image is named by a file path String.
     */
    public abstract int updateRfidFirmware(String filePath);

    public abstract int write(int bank, int startLocation, String data, String accessPassword, boolean enableSelection);

    public abstract int writeAccessPassword(String data, String accessPassword, boolean enableSelection);

    public abstract int writeKillPassword(String data, String accessPassword, boolean enableSelection);

    public abstract int writeRegister(int type, int address, int value);

    /**
     * Takes no arguments, so whatever it loads is fixed by the implementation.
     */
    public abstract int loadRemoteInventoryData();
}
