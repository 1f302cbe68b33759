/*
 * Drives a remote RFID reader by turning each reader call into a command Packet for a
 * RemoteController and blocking until the controller answers. Almost every public method checks
 * isChannelOpen(), rejects bad arguments with -3, packs the arguments into a byte payload and
 * calls sendPacket(). sendPacket() posts the packet to the connection's handler and waits on
 * syncLock until onSyncEvent() stores syncResult and resultData or the timeout passes. Setters
 * then give 0 on success or the reply's integer code, integer getters give the reply value or -1,
 * and object getters parse the reply bytes. Unsolicited messages from the controller reach
 * handleMessage() and are forwarded to the handler set with setHandler(); every call shares the
 * one syncResult/resultData pair.
 */
package com.jaldetor.lib.rfid.reader;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jaldetor.lib.ble.client.RemoteController;
import com.jaldetor.lib.util2.ByteUtil;
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.rfid.bits.RfidUtil;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.type.RFID;
import com.jaldetor.lib.rfid.type.ReaderModuleType;
import com.jaldetor.lib.rfid.type.RfidResult;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;
import com.jaldetor.lib.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Objects;

/**
 * Serves as the RemoteController's callback for synchronous replies (onSyncEvent) and as the
 * Handler.Callback for messages posted to handler. Return codes used throughout: -1 when the
 * channel is closed, a packet cannot be built, a reply times out or an exception is caught, and -3
 * when an argument is rejected before anything is sent.
 */
public class ReaderRemoteDevice extends ReaderBase implements Handler.Callback, RemoteController.Callback {
    private static final String LOG_TAG = "ReaderRemoteDevice";

    private static final boolean DEBUG_LOG = false;

    /**
     * Receives the events handleMessage() forwards and the delayed count from stopOperation(); it
     * is set by setHandler(), cleared by close() and destroy(), and while it is null those events
     * are dropped.
     */
    private Handler callbackHandler;

    /**
     * Filled in only by start() from the reply to command 102, so it stays null until a start()
     * gets that far.
     */
    private ReaderModuleType moduleType;

    /**
     * Built with this object as its callback, so messages the controller posts to it run
     * handleMessage() on the Looper of the thread that constructs the object; the
     * Handler(Callback) constructor throws when that thread has no Looper.
     */
    private Handler handler = new Handler(this);

    // sync event lock.
    private final Object syncLock = new Object();

    // region requested by the last setRegion(), applied when the state change arrives
    private int region = -1;

    /**
     * Outcome and payload of the latest reply, written by onSyncEvent() and read right after
     * sendPacket() returns. waitSyncEvent() resets them to false and null before waiting, so a
     * timeout leaves exactly that pair, which the callers turn into -1 or null.
     */
    private boolean syncResult = false;
    private Object resultData = null;

    private RemoteController connection;

    /**
     * Milliseconds handed to syncLock.wait(); as with Object.wait, a value of 0 waits until
     * notified with no limit.
     */
    private int timeout;

    /**
     * Target for outgoing packets, taken from the connection after startController(); sendPacket()
     * posts nothing while it is null.
     */
    private Handler connHandler;

    /**
     * Assigned only when the constructor ends with a connected controller; after a failed connect
     * it stays null.
     */
    private RemoteDevice remoteDevice;

    /**
     * Registers this object as callback and handler before starting the controller, so events
     * raised by the start reach it, then waits for the connect result when the controller is not
     * yet connected. On a failed or timed-out connect, destroy() releases the controller and
     * returns early, leaving connection null so isChannelOpen() is false and every command fails
     * fast.
     */
    public ReaderRemoteDevice(RemoteController connection, int timeout) {
        // A null controller fails here with NullPointerException instead of inside the field uses
        // that follow.
        Objects.requireNonNull(connection);
        this.connection = connection;
        this.timeout = timeout;
        connection.setCallbackHandler(1, this, handler);
        this.connection.startController();
        connHandler = this.connection.getHandler();
        // Checked under the lock, so the connect's sync event can't come between the check and
        // the wait.
        synchronized (syncLock) {
            if (!this.connection.isConnected()) {
                // This re-enters syncLock, which is already held; monitors are reentrant, and
                // wait() releases every hold, so onSyncEvent() can enter and notify.
                waitSyncEvent(timeout);
                // False covers both a failed connect reply and a timeout, because the wait cleared
                // syncResult before sleeping.
                if (!syncResult) {
                    destroy();
                    return;
                }
            }
        }
        remoteDevice = this.connection.getRemoteDevice();
    }

    // Hands the packet to the connection thread and blocks until the reply or the timeout.
    private void sendPacket(Packet op) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "sendPacket() " +
                "packet=" + op.toString());

        // Returns without posting or waiting when the controller is gone or disconnected.
        if (!isChannelOpen())
            return;

        // Read once into a local so the null check and the post use the same reference.
        Handler connHandler = this.connHandler;
        if (connHandler != null) {
            // Posting under the lock keeps a quick reply from coming before the wait begins.
            synchronized (syncLock) {
                // Message what 102, arg1 1, with the packet as obj; the controller's thread
                // handles it and replies through onSyncEvent().
                connHandler.obtainMessage(102, 1, 0, op).sendToTarget();

                // The reset inside waitSyncEvent() always happens before the reply is stored,
                // because onSyncEvent() needs syncLock, which this thread keeps until wait() gives
                // it up.
                waitSyncEvent();
            }
        }
    }

    @Override
    public int getLbtFallbackTime() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getLbtFallbackTime()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Command 94 carries no payload; the reply payload itself is the value.
        Packet op = Packet.createCommand(94, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        // Integer-getter convention used by most reads: the payload is returned whether or not
        // syncResult is true, and a timeout leaves resultData null, giving -1.
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int setTxOnOverheadTime(int txOnOverheadTime) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setTxOnOverheadTime() " +
                "txOnOverheadTime=" + txOnOverheadTime);

        if (!isChannelOpen()) {
            return -1;
        }

        // Four-byte payload filled by ByteUtil.writeInteger at offset 0.
        byte[] data = new byte[4];
        try {
            ByteUtil.writeInteger(txOnOverheadTime, data, 0);
            Packet op = Packet.createCommand(87, data);
            if (op == null) {
                return -1;
            }

            sendPacket(op);
            // Setter convention used by most writes: a true reply gives 0 and ignores its payload;
            // a false reply gives the payload as an error code, e.g. a false reply carrying 5
            // returns 5; a timeout gives -1.
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int getMaxSingulation() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getMaxSingulation()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Command 34, no payload, read with the integer-getter convention.
        Packet op = Packet.createCommand(34, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int setTxOnTime(int txOnTime) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "" + txOnTime);

        if (!isChannelOpen()) {
            return -1;
        }

        byte[] data = new byte[4];
        try {
            // Same four-byte integer payload as setTxOnOverheadTime(), sent as command 83.
            ByteUtil.writeInteger(txOnTime, data, 0);
            Packet op = Packet.createCommand(83, data);
            if (op == null) {
                return -1;
            }

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int getMinSingulation() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getMinSingulation()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Command 33, no payload, read with the integer-getter convention.
        Packet op = Packet.createCommand(33, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public ProtocolScheduler getProtocolSchedulerConfiguration() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getProtocolSchedulerConfiguration()");

        if (!isChannelOpen()) {
            return null;
        }

        Packet op = Packet.createCommand(81, null);
        if (op == null) {
            return null;
        }

        sendPacket(op);
        // The reply bytes are parsed only on a true reply; a false or timed-out reply gives null.
        if (syncResult) {
            return ProtocolScheduler.parseFrom((byte[]) resultData);
        }
        return null;
    }

    @Override
    public String getRfidVersion() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getRFIDVersion()");

        if (!isChannelOpen())
            return null;

        Packet op = Packet.createCommand(52, null);
        if (op == null)
            return null;

        sendPacket(op);
        String version = null;
        if (syncResult) {
            // A true reply without payload gives RfidResult.ERROR_STR; the bytes are decoded with
            // the platform default charset, and a false reply leaves null.
            version = (resultData != null ? new String((byte[]) resultData) : RfidResult.ERROR_STR);
        }
        return version;
    }

    @Override
    public int getRadioPower() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getRadioPower()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Command 28; the value returned is the reader's current power as reported, independent of
        // the RFID.Power.MAX_POWER limit kept locally.
        Packet op = Packet.createCommand(28, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int getRegion() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getRegion()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Command 38 is the same query start() uses to pick the power limit.
        Packet op = Packet.createCommand(38, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int getRegulatoryRegion() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getRegulatoryRegion()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Command 37, no payload, integer-getter convention.
        Packet op = Packet.createCommand(37, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int getRfMode() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getRfMode()");

        if (!isChannelOpen()) {
            return -1;
        }

        Packet op = Packet.createCommand(30, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public SelectionCriterias getSelectionMask() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getSelectionMask()");

        if (!isChannelOpen()) {
            return null;
        }

        // Command 48, no payload; the reply is parsed into criteria below.
        Packet op = Packet.createCommand(48, null);
        if (op == null)
            return null;

        sendPacket(op);
        if (syncResult) {
            // A true reply with no payload means an empty SelectionCriterias rather than null;
            // null is kept for failure and timeout.
            return resultData != null ? SelectionCriterias.parseFrom((byte[]) resultData) : new SelectionCriterias();
        }
        return null;
    }

    @Override
    public int getSelectionMaskState() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getSelectionMaskState()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Command 98, no payload, integer-getter convention.
        Packet op = Packet.createCommand(98, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int getSession() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getSession()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Command 42, no payload, integer-getter convention.
        Packet op = Packet.createCommand(42, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int getSingulation() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getSingulation()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Command 32, no payload; its min and max counterparts are commands 33 and 34.
        Packet op = Packet.createCommand(32, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int getToggle() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getToggle()");

        if (!isChannelOpen()) {
            return -1;
        }

        Packet op = Packet.createCommand(44, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int getTxOffOverheadTime() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getTxOffOverheadTime()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Command 88, no payload, integer-getter convention.
        Packet op = Packet.createCommand(88, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int getTxOffTime() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getTxOffTime()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Command 84, no payload, integer-getter convention.
        Packet op = Packet.createCommand(84, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int getTxOnOverheadTime() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getTxOnOverheadTime()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Command 86, no payload, integer-getter convention.
        Packet op = Packet.createCommand(86, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int getTxOnTime() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getTxOnTime()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Command 82, no payload, integer-getter convention.
        Packet op = Packet.createCommand(82, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public boolean isConnected() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "isConnected()");

        if (!isChannelOpen())
            return false;

        // Asks the reader over the link with command 20, unlike isChannelOpen(), which only asks
        // the controller.
        Packet op = Packet.createCommand(20, null);
        if (op == null)
            return false;

        sendPacket(op);
        // True only for a true reply whose payload equals 1; a false reply or timeout gives false.
        return syncResult && (Integer) resultData == 1;
    }

    @Override
    public boolean isOperationRunning() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "isOperationRunning()");

        if (!isChannelOpen())
            return false;

        Packet op = Packet.createCommand(23, null);
        if (op == null)
            return false;

        sendPacket(op);
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "mResultData=" + resultData);
        // True only when the reply succeeded and its payload equals 1.
        return syncResult && (Integer) resultData == 1;
    }

    @Override
    public int loadRemoteInventoryData() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "loadRemoteInventoryData()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Command 121 with no payload; only the setter convention result comes back here, so any
        // data it triggers arrives elsewhere.
        Packet op = Packet.createCommand(121, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int reboot() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "reboot()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Command 49, no payload, setter convention.
        Packet op = Packet.createCommand(49, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int removeSelectionMask() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "removeSelectionMask()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Command 47, no payload; clears what setSelectionMask() installed.
        Packet op = Packet.createCommand(47, null);
        if (op == null)
            return -1;

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int resetSettings() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "resetSettings()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Command 36, no payload, setter convention.
        Packet op = Packet.createCommand(36, null);
        if (op == null)
            return -1;

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int startCarrierWave() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "startCarrierWave()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Command 75, no payload; stopCarrierWave() sends the matching command 76.
        Packet op = Packet.createCommand(75, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int stopCarrierWave() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "stopCarrierWave()");

        if (!isChannelOpen()) {
            return -1;
        }

        Packet op = Packet.createCommand(76, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int readRegister(int type, int address) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "readRegister() " +
                "type=" + type + ", address=" + String.format("", Integer.valueOf(address)));
        return -1;
    }

    @Override
    public int setSingulation(int singulation, int minSingulation, int maxSingulation) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setSingulation() " +
                "singulation=" + singulation + ", minSingulation=" + minSingulation + ", " +
                "maxSingulation=" + maxSingulation);

        if (!isChannelOpen()) {
            return -1;
        }

        // A maximum of 0 is taken as the top value 0xF, so setSingulation(4, 0, 0) is checked and
        // sent as (4, 0, 15).
        if (maxSingulation == 0) {
            maxSingulation = 0xF;
        }

        // Requires 0 <= min <= singulation <= max <= 15; for example (4, 5, 10) fails because 4 <
        // 5 and returns -3 without sending anything.
        if ((singulation < minSingulation || singulation > maxSingulation)
                || (singulation < 0x0 || singulation > 0xF)
                || (minSingulation > maxSingulation)
                || (minSingulation > 0xF || minSingulation < 0x0)
                || (maxSingulation > 0xF || maxSingulation < 0)) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "Range: "
                    + "RFID.Singulation.MIN_SINGULATION"
                    + " ~ "
                    + "RFID.Singulation.MAX_SINGULATION");
            return -3;
        }

        // Payload is three single bytes in the order singulation, minimum, maximum.
        byte[] data = new byte[3];
        data[0] = (byte) singulation;
        data[1] = (byte) minSingulation;
        data[2] = (byte) maxSingulation;

        Packet op = Packet.createCommand(35, data);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int blockPermalock(int bank, int blockPtr, int blockRange, int action, String mask,
            String accessPassword, boolean enableSelection) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "blockPermalock() " +
                "bank=" + bank + ", blockPtr=" + blockPtr + ", blockRange=" + blockRange + ", action=" + action
                + ", mask=" + mask + ", enableSelection=" + enableSelection);

        if (!isChannelOpen()) {
            return -1;
        }

        // The password is checked with RfidUtil.isValidPassword before any parsing; the bank is
        // passed through unchecked here, unlike blockErase().
        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }

        // The mask must be a non-empty multiple of four characters, e.g. "FFFF0000" (8 characters)
        // is accepted while "FFF" returns -3.
        if (mask.length() == 0 || mask.length() % 4 != 0) {
            return -3;
        }

        // Layout: byte 0 bank, 1-4 blockPtr, 5-8 blockRange, 9 action, 10-13 password, 14
        // selection flag, and the mask's characters from byte 15; an 8-character mask makes a
        // 23-byte payload.
        byte[] data = new byte[mask.length() + 15];
        data[0] = (byte) bank;
        data[9] = (byte) action;
        data[14] = (byte) (enableSelection ? 1 : 0);

        // The hex password is parsed as a long and narrowed to int, which keeps all 32 bits, e.g.
        // "FFFFFFFF" becomes -1.
        int password = (int) Long.parseLong(accessPassword, 16);
        try {
            ByteUtil.writeInteger(blockPtr, data, 1);
            ByteUtil.writeInteger(blockRange, data, 5);
            ByteUtil.writeInteger(password, data, 10);
            byte[] maskBytes = mask.getBytes();
            // The mask travels as its character bytes, not as decoded hex.
            System.arraycopy(maskBytes, 0, data, 15, maskBytes.length);

            Packet op = Packet.createCommand(59, data);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int blockErase(int bank, int offset, int count, String accessPassword, boolean enableSelection) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "blockErase() " +
                "bank=" + bank + ", offset=" + offset + ", count=" + count
                + ", enableSelection=" + enableSelection);

        if (!isChannelOpen()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }

        // Layout: byte 0 bank, 1 offset, 2 count, 3-6 password, 7 selection flag; offset and count
        // keep only their low 8 bits, so an offset of 300 goes out as 44.
        byte[] data = new byte[8];
        data[0] = (byte) bank;
        data[1] = (byte) offset;
        data[2] = (byte) count;
        data[7] = (byte) (enableSelection ? 1 : 0);

        int password = (int) Long.parseLong(accessPassword, 16);
        try {
            ByteUtil.writeInteger(password, data, 3);

            // Command 60 with the 8-byte payload; setter convention.
            Packet op = Packet.createCommand(60, data);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int fujitsuBurstErase(int bank, int wordPtr, int count, boolean enableSelection) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "Fujitsu_burstErase() " +
                "bank=" + bank + ", wordPtr=" + wordPtr + ", count=" + count +
                ", enableSelection=" + enableSelection);

        if (!isChannelOpen()) {
            return -1;
        }

        // Accepts banks 1 to 3, an even non-negative word pointer and an even count from 0 to 255,
        // so the largest count sent is 254; e.g. wordPtr 3 returns -3.
        if (bank < 1 || bank > 3
                || wordPtr < 0 || wordPtr % 2 != 0
                || count < 0 || count > 255 || count % 2 != 0) {
            return -3;
        }

        // Layout: byte 0 bank, 1-4 wordPtr, 5 count; six bytes in all.
        byte[] data = new byte[6];
        data[0] = (byte) bank;
        data[5] = (byte) count;
        try {
            ByteUtil.writeInteger(wordPtr, data, 1);

            Packet op = Packet.createCommand(109, data);
            if (op == null) {
                return -1;
            }

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int blockWrite(int bank, int offset, String data, String accessPassword, boolean enableSelection) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "blockWrite() " +
                "bank=" + bank + ", offset=" + offset + ", data=" + data
                + ", enableSelection=" + enableSelection);

        if (!isChannelOpen()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        // Null data is rejected, while an empty string is allowed and sends only the 7-byte
        // header.
        if (data == null) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }

        byte[] bytes = data.getBytes();
        int length = bytes.length;
        // Layout: byte 0 bank, 1 offset (low 8 bits), 2-5 password, 6 selection flag, then the
        // data string's bytes from byte 7.
        byte[] value = new byte[length + 7];
        value[0] = (byte) bank;
        value[1] = (byte) offset;
        value[6] = (byte) (enableSelection ? 1 : 0);

        if (length > 0) {
            System.arraycopy(bytes, 0, value, 7, length);
        }

        int password = (int) Long.parseLong(accessPassword, 16);
        try {
            ByteUtil.writeInteger(password, value, 2);

            Packet op = Packet.createCommand(58, value);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int fujitsuBurstWrite(int bank, int wordPtr, String data, boolean enableSelection) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "Fujitsu_burstWrite() " +
                "bank=" + bank + ", wordPtr=" + wordPtr + ", data=" + data + ", enableSelection=" + enableSelection);

        if (!isChannelOpen()) {
            return -1;
        }

        // Besides bank 1 to 3 and an even pointer, the data must be a non-empty multiple of four
        // characters.
        if (bank < 1 || bank > 3
                || wordPtr < 0 || wordPtr % 2 != 0
                || data == null || data.length() == 0 || data.length() % 4 != 0) {
            return -3;
        }

        byte[] bytes = data.getBytes();
        int length = bytes.length;
        // Layout: byte 0 bank, 1-4 wordPtr, 5 word count, data bytes from byte 6.
        byte[] value = new byte[length + 6];
        value[0] = (byte) bank;
        // Each four characters count as one word, e.g. "ABCD1234" gives a count of 2 and a 14-byte
        // payload.
        value[5] = (byte) (data.length() / 4);

        if (length > 0) {
            System.arraycopy(bytes, 0, value, 6, length);
        }

        try {
            ByteUtil.writeInteger(wordPtr, value, 1);

            Packet op = Packet.createCommand(108, value);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int fujitsuAreaReadLock(int areaGroupPtr, String mask, String action, String password,
            boolean enableSelection) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "Fujitsu_areaReadLock() " +
                "areaGroupPtr=" + areaGroupPtr + ", mask=" + mask + ", action=" + action
                + ", enableSelection=" + enableSelection);

        if (!isChannelOpen()) {
            return -1;
        }

        // Group pointer 0 to 15, and mask and action of exactly four characters each.
        if (areaGroupPtr < 0 || areaGroupPtr > 15
                || mask == null || mask.length() != 4
                || action == null || action.length() != 4) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        long maskAction;
        try {
            // Mask and action are joined into eight hex digits, e.g. mask "00FF" and action "0F0F"
            // give 0x00FF0F0F; non-hex input returns -3.
            maskAction = Long.parseLong(mask + action, 16);
        } catch (Exception e) {
            return -3;
        }

        // Eight hex digits fit in 32 bits, so the narrowing to int keeps every bit.
        int maskActionValue = (int) maskAction;
        // Layout: byte 0 group pointer, 1-4 mask and action, 5-8 password.
        byte[] data = new byte[9];
        try {
            data[0] = (byte) areaGroupPtr;
            ByteUtil.writeInteger(maskActionValue, data, 1);
            ByteUtil.writeInteger((int) Long.parseLong(password, 16), data, 5);

            Packet op = Packet.createCommand(110, data);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int fujitsuChangeAreaOrBlockGroupPassword(int blockGroupPtr, String newPassword, String password,
            boolean enableSelection) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "Fujitsu_changeAreaOrBlockGroupPassword() " +
                "blockGroupPtr=" + blockGroupPtr + ", enableSelection=" + enableSelection);

        if (!isChannelOpen()) {
            return -1;
        }

        // Only group pointers 0 to 15 pass, and both passwords must pass RfidUtil.isValidPassword.
        if (blockGroupPtr < 0 || blockGroupPtr > 15) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(newPassword)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        // Layout: byte 0 group pointer, 1-4 new password, 5-8 current password.
        byte[] data = new byte[9];
        try {
            data[0] = (byte) blockGroupPtr;
            ByteUtil.writeInteger((int) Long.parseLong(newPassword, 16), data, 1);
            ByteUtil.writeInteger((int) Long.parseLong(password, 16), data, 5);

            Packet op = Packet.createCommand(107, data);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int fujitsuAreaWriteLockWithoutPassword(int areaGroupPtr, String action, boolean enableSelection) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "Fujitsu_areaWriteLockWithoutPassword() " +
                "areaGroupPtr=" + areaGroupPtr + ", action=" + action + ", enableSelection=" + enableSelection);

        if (!isChannelOpen()) {
            return -1;
        }

        if (areaGroupPtr < 0 || areaGroupPtr > 15
                || action == null || action.length() != 4) {
            return -3;
        }

        int actionValue;
        try {
            // Four hex digits parsed in base 16, e.g. "0F0F" gives 3855; a non-hex string returns
            // -3.
            actionValue = Integer.valueOf(action, 16);
        } catch (Exception e) {
            return -3;
        }

        // Layout: byte 0 group pointer, bytes 1-2 the action as a short; four hex digits fit in 16
        // bits, so the cast keeps all of them.
        byte[] data = new byte[3];
        try {
            data[0] = (byte) areaGroupPtr;
            ByteUtil.writeShort((short) actionValue, data, 1);

            Packet op = Packet.createCommand(112, data);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int fujitsuReadBlockLock(int blockGroupPtr, boolean enableSelection) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "Fujitsu_readBlockLock() " +
                "blockGroupPtr=" + blockGroupPtr + ", enableSelection=" + enableSelection);

        if (!isChannelOpen()) {
            return -1;
        }

        if (blockGroupPtr < 0 || blockGroupPtr > 15) {
            return -3;
        }

        // Single-byte payload holding the group pointer, validated to 0 to 15 above.
        Packet op = Packet.createCommand(106, new byte[]{(byte) blockGroupPtr});
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int setLbtConfiguration(LbtConfiguration configuration) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setLbtConfiguration() " +
                "lbtConfiguration=" + configuration);

        if (!isChannelOpen()) {
            return -1;
        }

        // A null configuration returns -1 here, not the -3 used for other bad arguments.
        if (configuration == null) {
            return -1;
        }

        // The payload comes from LbtConfiguration.toBytes(); getLbtConfiguration() parses the
        // reply with LbtConfiguration.parseFrom().
        Packet op = Packet.createCommand(97, configuration.toBytes());
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int setSelectionMask(SelectionCriterias criterias) {
        if (!isChannelOpen()) {
            return -1;
        }

        // Null criteria return -3 before they are logged, since the logging below calls toString()
        // on them.
        if (criterias == null) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "setSelectionMask() selectionCriteria is null!");
            return -3;
        }

        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setSelectionMask() " +
                "selectionCriteria=" + criterias.toString());

        // Accepts between one and eight criteria; an empty list or nine entries return -3.
        if (criterias.getCriteria().size() < 1
                || criterias.getCriteria().size() > 8) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "size < "
                    + "SelectionCriterias.CRITERIA_MIN_COUNT"
                    + " or"
                    + "size > "
                    + "SelectionCriterias.CRITERIA_MAX_COUNT");
            return -3;
        }

        Packet op = Packet.createCommand(46, criterias.toBytes());
        if (op == null)
            return -1;

        sendPacket(op);
        // Same outcome as the usual setter convention, written differently: 0 on a true reply, the
        // payload on a false one, -1 when nothing came back.
        int result = -1;
        if (syncResult) {
            result = 0;
        } else if (resultData != null) {
            result = (Integer) resultData;
        }
        return result;
    }

    @Override
    public int setEpcMatch(EpcMatch match) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setEpcMatch() " +
                "epcMatch=" + match);

        if (!isChannelOpen()) {
            return -1;
        }

        // A null match is sent as a default-constructed EpcMatch.
        Packet op = Packet.createCommand(101, (match == null ? new EpcMatch() : match).toBytes());
        if (op == null)
            return -1;

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int setAccessPassword(String password) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setAccessPassword()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Four-byte payload holding the password parsed from hex.
        byte[] data = new byte[4];
        // Parsed before the try block and without a RfidUtil.isValidPassword check.
        int passwordValue = (int) Long.parseLong(password, 16);
        try {
            ByteUtil.writeInteger(passwordValue, data, 0);
            Packet op = Packet.createCommand(78, data);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int lock(String lockMask, String action, String accessPassword, boolean enableSelection) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "lock() " +
                "lockMask=" + lockMask + ", action=" + action + ", enableSelection=" + enableSelection);

        if (!isChannelOpen()) {
            return -1;
        }

        // Mask and action must each be exactly four characters, else -3 with a logged reason.
        if (lockMask == null || lockMask.length() != 4) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "Mask error. Correct length =" + " " +
                    "RFID.LOCK_MASK_LENGTH");
            return -3;
        }

        if (action == null || action.length() != 4) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "Action error. Correct length =" + " " +
                    "RFID.LOCK_ACTION_LENGTH");
            return -3;
        }

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }

        // Layout: bytes 0-1 mask, 2-3 action, 4-7 password, 8 selection flag.
        byte[] data = new byte[9];
        data[8] = (byte) (enableSelection ? 1 : 0);

        // Four hex digits parsed as int then narrowed to short, keeping 16 bits, e.g. "FFFF" is
        // 65535 and is sent as -1.
        short maskValue = (short) Integer.parseInt(lockMask, 16);
        short actionValue = (short) Integer.parseInt(action, 16);
        int password = (int) Long.parseLong(accessPassword, 16);
        try {
            ByteUtil.writeShort(maskValue, data, 0);
            ByteUtil.writeShort(actionValue, data, 2);
            ByteUtil.writeInteger(password, data, 4);

            Packet op = Packet.createCommand(62, data);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int kill(String killPassword, String accessPassword, boolean enableSelection) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "kill() " +
                "enableSelection=" + enableSelection);

        if (!isChannelOpen()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(killPassword)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }

        // Layout: bytes 0-3 kill password, 4-7 access password, 8 selection flag; both are
        // validated hex strings.
        byte[] data = new byte[9];
        data[8] = (byte) (enableSelection ? 1 : 0);

        int killPass = (int) Long.parseLong(killPassword, 16);
        int accessPass = (int) Long.parseLong(accessPassword, 16);
        try {
            ByteUtil.writeInteger(killPass, data, 0);
            ByteUtil.writeInteger(accessPass, data, 4);
            Packet op = Packet.createCommand(61, data);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int rfmicronEnableContinuousCarrier(boolean enabled) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "Rfmicron_enableContinuousCarrier() " +
                "enabled=" + enabled);

        if (!isChannelOpen()) {
            return -1;
        }

        // One byte: 1 to enable, 0 to disable.
        Packet op = Packet.createCommand(103, new byte[]{(byte) (enabled ? 1 : 0)});
        if (op == null)
            return -1;

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int startInventory(boolean continuousMode, boolean enableSelection, boolean ignorePC) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "startInventory() " +
                "continuousMode=" + continuousMode + ", enableSelection=" + enableSelection
                + ", ignorePC=" + ignorePC);

        if (!isChannelOpen()) {
            return -1;
        }

        // Flags are packed into one byte: continuous 4, selection 2, ignore PC 1; e.g. continuous
        // with ignorePC gives 5, all three give 7.
        byte[] data = {0};
        if (continuousMode) {
            data[0] |= 4;
        }
        if (enableSelection) {
            data[0] |= 2;
        }
        if (ignorePC) {
            data[0] |= 1;
        }

        Packet op = Packet.createCommand(21, data);
        if (op == null)
            return -1;

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int setChannelInfo(ChannelInfo[] infos) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setChannelInfo()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Null input returns -1, not -3.
        if (infos == null) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "channelInfo is null!");
            return -1;
        }

        // The array is serialised by ChannelInfo.toBytes; getChannelInfo() reads it back with
        // ChannelInfo.parseArraysFrom.
        Packet op = Packet.createCommand(70, ChannelInfo.toBytes(infos));
        if (op == null)
            return -1;

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    /**
     * Clears syncResult and resultData, then waits up to the field timeout; a notify, the timeout
     * or an interrupt all end the wait, and the fields then tell which outcome arrived.
     */
    public void waitSyncEvent() {
        synchronized (syncLock) {
            syncResult = false;
            resultData = null;
            try {
                LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "waitSyncEvent() wait.");
                syncLock.wait(timeout);
                LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "waitSyncEvent() resumed.");
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same as waitSyncEvent() but with an explicit limit; the constructor uses it for the connect
     * wait.
     */
    public void waitSyncEvent(int timeout) {
        synchronized (syncLock) {
            syncResult = false;
            resultData = null;
            try {
                LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "waitSyncEvent() wait.");
                syncLock.wait(timeout);
                LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "waitSyncEvent() resumed.");
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void setHandler(Handler handler) {
        callbackHandler = handler;
    }

    /**
     * Runs on the controller's side when a reply or the connect result arrives; storing both
     * values and notifying under syncLock means the waiting caller sees them together when it
     * resumes.
     */
    @Override
    public void onSyncEvent(boolean result, Object obj) {
        synchronized (syncLock) {
            syncResult = result;
            resultData = obj;
            LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "notifySyncEvent() "
                    + "notify["
                    + "result=" + result
                    + ", "
                    + "resultData=" + obj
                    + "]");
            // notify() wakes a single waiter; all waits here are on syncLock.
            syncLock.notify();
        }
    }

    // RemoteController reports a dropped link as message 121 (see handleMessage) and calls
    // neither of these two.
    @Override
    public void onModuleEvent(int cmd) {
    }

    @Override
    public void onConnectionClosed() {
    }

    @Override
    public int stopOperation() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "stopOperation()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Command 22, no payload; on success the payload is read as a count.
        Packet op = Packet.createCommand(22, null);
        if (op == null)
            return -1;

        sendPacket(op);
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "mResultData=" + resultData);

        // Only a true reply carrying a count greater than zero leads to the extra message.
        if (syncResult && resultData != null) {
            int count = (Integer) resultData;
            if (count > 0 && callbackHandler != null) {
                // Message what 200 with the count as a String, posted one second later to the
                // callback handler.
                Message msg = callbackHandler.obtainMessage(200, 0, 0, Integer.toString(count));
                callbackHandler.sendMessageDelayed(msg, 1000L);
            }
        }

        // The returned value follows the setter convention regardless of the count.
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int setAccessRetryInterval(int retryInterval) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setAccessRetryInterval()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Four-byte integer payload, command 25; getAccessRetryInterval() reads it back with
        // command 24.
        byte[] data = new byte[4];
        try {
            ByteUtil.writeInteger(retryInterval, data, 0);
            Packet op = Packet.createCommand(25, data);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int writeRegister(int type, int address, int value) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "writeRegister() " +
                "type=" + type + ", address=" + String.format("", Integer.valueOf(address)) + ", value="
                + String.format("", Integer.valueOf(value)));
        return -1;
    }

    @Override
    public int read(int bank, int startLocation, int length, String accessPassword, boolean enableSelection) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "read() " +
                "bank=" + bank + ", startlocation=" + startLocation + ", length=" + length +
                ", enableSelection=" + enableSelection);

        if (!isChannelOpen()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }

        // Layout: byte 0 bank, 1 start location, 2 length, 3-6 password, 7 selection flag; start
        // and length keep only their low 8 bits.
        byte[] data = new byte[8];
        data[0] = (byte) bank;
        data[1] = (byte) startLocation;
        data[2] = (byte) length;
        data[7] = (byte) (enableSelection ? 1 : 0);

        int password = (int) Long.parseLong(accessPassword, 16);

        try {
            ByteUtil.writeInteger(password, data, 3);

            // Command 63; the result follows the setter convention, so only a status code comes
            // back here.
            Packet op = Packet.createCommand(63, data);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int write(int bank, int startLocation, String data, String accessPassword, boolean enableSelection) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "write() " +
                "bank=" + bank + ", startlocation=" + startLocation + ", data=" + data
                + ", enableSelection=" + enableSelection);

        if (!isChannelOpen()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        if (data == null) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }

        // Same layout as blockWrite(): bank, start (low 8 bits), password at 2-5, selection flag
        // at 6, data bytes from 7.
        byte[] bytes = data.getBytes();
        int length = bytes.length;
        byte[] value = new byte[length + 7];
        value[0] = (byte) bank;
        value[1] = (byte) startLocation;
        value[6] = (byte) (enableSelection ? 1 : 0);

        if (length > 0) {
            System.arraycopy(bytes, 0, value, 7, length);
        }

        int password = (int) Long.parseLong(accessPassword, 16);
        try {
            ByteUtil.writeInteger(password, value, 2);

            // Command 64, setter convention.
            Packet op = Packet.createCommand(64, value);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int fujitsuAreaWriteLock(int areaGroupPtr, String mask, String action, String password,
            boolean enableSelection) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "Fujitsu_areaWriteLock() " +
                "areaGroupPtr=" + areaGroupPtr + ", mask=" + mask + ", action=" + action
                + ", enableSelection=" + enableSelection);

        if (!isChannelOpen()) {
            return -1;
        }

        // Same checks as fujitsuAreaReadLock(): pointer 0 to 15, four-character mask and action,
        // valid password.
        if (areaGroupPtr < 0 || areaGroupPtr > 15
                || mask == null || mask.length() != 4
                || action == null || action.length() != 4) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        long maskAction;
        try {
            maskAction = Long.parseLong(mask + action, 16);
        } catch (Exception e) {
            return -3;
        }

        // Joined eight hex digits fit 32 bits; the payload layout matches fujitsuAreaReadLock()
        // but goes out as command 111.
        int maskActionValue = (int) maskAction;
        byte[] data = new byte[9];
        try {
            data[0] = (byte) areaGroupPtr;
            ByteUtil.writeInteger(maskActionValue, data, 1);
            ByteUtil.writeInteger((int) Long.parseLong(password, 16), data, 5);

            Packet op = Packet.createCommand(111, data);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int fujitsuChangeWordLock(int wordPtr, String payload, String password, boolean enableSelection) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "Fujitsu_changeWordLock() " +
                "wordPtr=" + wordPtr + ", payload=" + payload +
                ", enableSelection=" + enableSelection);

        if (!isChannelOpen()) {
            return -1;
        }

        // The pointer must be even and non-negative, and the payload exactly one hex character.
        if (wordPtr < 0 || wordPtr % 2 != 0
                || payload == null || payload.length() != 0x01) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        int payloadValue;
        try {
            // One hex digit gives 0 to 15; anything else returns -3.
            payloadValue = Integer.valueOf(payload, 16);
        } catch (Exception e) {
            return -3;
        }

        // Layout: bytes 0-3 wordPtr, 4 payload value, 5-8 password, 9 selection flag.
        byte[] data = new byte[10];
        try {
            ByteUtil.writeInteger(wordPtr, data, 0);
            data[4] = (byte) payloadValue;
            ByteUtil.writeInteger((int) Long.parseLong(password, 16), data, 5);
            data[9] = (byte) (enableSelection ? 1 : 0);

            Packet op = Packet.createCommand(104, data);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int longjingLedTagSelect(int period, boolean enableSelection) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "Longjing_ledTagSelect() " +
                "period=" + period + ", enableSelection=" + enableSelection);

        // Period must be 1 to 50, else -3.
        if (period < 1 || period > 50) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG,
                    "Range: RFID.LedTriggerPeriod.MIN_PERIOD(1) or RFID.LedTriggerPeriod.MAX_PERIOD(50)");
            return -3;
        }

        // Two bytes: period, then the selection flag.
        byte[] data = new byte[2];
        try {
            data[0] = (byte) period;
            data[1] = (byte) (enableSelection ? 1 : 0);

            Packet op = Packet.createCommand(123, data);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int setKillPassword(String password) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setKillPassword()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Four-byte payload with the password parsed from hex, sent as command 80.
        byte[] data = new byte[4];
        int passwordValue = (int) Long.parseLong(password, 16);
        try {
            ByteUtil.writeInteger(passwordValue, data, 0);
            Packet op = Packet.createCommand(80, data);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int writeAccessPassword(String data, String accessPassword, boolean enableSelection) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "writeAccessPassword() " +
                "enableSelection=" + enableSelection);

        if (!isChannelOpen()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }

        // Layout: bytes 0-3 new access password, 4-7 current access password, 8 selection flag;
        // only the current one goes through RfidUtil.isValidPassword.
        byte[] value = new byte[9];
        value[8] = (byte) (enableSelection ? 1 : 0);

        int newPassword = (int) Long.parseLong(data, 16);
        int accessPass = (int) Long.parseLong(accessPassword, 16);
        try {
            ByteUtil.writeInteger(newPassword, value, 0);
            ByteUtil.writeInteger(accessPass, value, 4);
            Packet op = Packet.createCommand(65, value);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int enableCertificationMode(boolean enabled) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "enableCertificationMode() " +
                "enabled=" + enabled);

        // One byte, 1 for enabled and 0 for disabled, sent as command 122.
        byte[] data = new byte[]{(byte) (enabled ? 1 : 0)};
        Packet op = Packet.createCommand(122, data);
        if (op == null)
            return -1;

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    /**
     * Only detaches the event handler; the controller stays connected, unlike destroy().
     */
    @Override
    public void close() {
        callbackHandler = null;
    }

    /**
     * Null until start() has read the module type.
     */
    public ReaderModuleType getModuleType() {
        return moduleType;
    }

    @Override
    public int setAccessTimeout(int accessTimeout) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setAccessRetryInterval()");

        if (!isChannelOpen()) {
            return -1;
        }

        byte[] data = new byte[4];
        try {
            // Four-byte integer payload, command 27; getAccessTimeout() reads it with command 26.
            ByteUtil.writeInteger(accessTimeout, data, 0);
            Packet op = Packet.createCommand(27, data);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int fujitsuChangeBlockLock(int blockGroupPtr, String mask, String action, String password,
            boolean enableSelection) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "Fujitsu_changeBlockLock() " +
                "blockGroupPtr=" + blockGroupPtr + ", mask=" + mask + ", action=" + action
                + ", enableSelection=" + enableSelection);

        if (!isChannelOpen()) {
            return -1;
        }

        // Pointer 0 to 15 and four-character mask and action, as in the area lock commands.
        if (blockGroupPtr < 0 || blockGroupPtr > 15
                || mask == null || mask.length() != 4
                || action == null || action.length() != 4) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        long maskAction;
        try {
            maskAction = Long.parseLong(mask + action, 16);
        } catch (Exception e) {
            return -3;
        }

        // Layout: byte 0 group pointer, 1-4 the joined mask and action, 5-8 password; sent as
        // command 105.
        int maskActionValue = (int) maskAction;
        byte[] data = new byte[9];
        try {
            data[0] = (byte) blockGroupPtr;
            ByteUtil.writeInteger(maskActionValue, data, 1);
            ByteUtil.writeInteger((int) Long.parseLong(password, 16), data, 5);

            Packet op = Packet.createCommand(105, data);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int updateRfidFirmware(String filePath) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "updateRFIDFirmware() " +
                "filePath=" + filePath);

        if (!isChannelOpen()) {
            return -1;
        }

        // A null path or a file that does not exist returns -3.
        if (filePath == null)
            return -3;

        try {
            File confFile = new File(filePath);
            if (!confFile.exists()) {
                return -3;
            }

            FileInputStream fis = new FileInputStream(confFile);
            // The length is narrowed to int and used both as the announced size and as the
            // countdown for the chunk loop.
            int remained = (int) confFile.length();

            // first packet announces the file size, the following ones carry 64-byte chunks
            byte[] data = new byte[4];
            ByteUtil.writeInteger(remained, data, 0);

            Packet op = Packet.createCommand(53, data);
            if (op == null)
                return -1;

            // The size announcement must succeed before any chunk is sent; a false or timed-out
            // reply ends the update with that code.
            sendPacket(op);
            if (!syncResult)
                return resultData != null ? (Integer) resultData : -1;

            int count;
            // Each pass subtracts the bytes actually read; a 150-byte file reads 64, 64 and 22,
            // leaving 86, 22 and then 0.
            for (; remained > 0; remained -= count) {
                // Every chunk packet carries the whole 64-byte buffer, so on a short last read the
                // bytes past count stay zero.
                byte[] buffer = new byte[64];
                count = fis.read(buffer);
                if (count == 0)
                    break;

                Packet chunk = Packet.createCommand(53, buffer);
                if (chunk == null)
                    return -1;

                sendPacket(chunk);
                // A failed chunk closes the file and stops the transfer, returning the reply's
                // code.
                if (!syncResult) {
                    fis.close();
                    return resultData != null ? (Integer) resultData : -1;
                }
            }
            fis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }

        // After the loop syncResult holds the last chunk's outcome, which is true here, so this
        // gives 0.
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int writeKillPassword(String data, String accessPassword, boolean enableSelection) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "writeKillPassword() " +
                "enableSelection=" + enableSelection);

        if (!isChannelOpen()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }

        // Same layout as writeAccessPassword(), sent as command 66: new kill password, current
        // access password, selection flag.
        byte[] value = new byte[9];
        value[8] = (byte) (enableSelection ? 1 : 0);

        int killPass = (int) Long.parseLong(data, 16);
        int accessPass = (int) Long.parseLong(accessPassword, 16);
        try {
            ByteUtil.writeInteger(killPass, value, 0);
            ByteUtil.writeInteger(accessPass, value, 4);
            Packet op = Packet.createCommand(66, value);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Three steps, each run only if the one before succeeded: command 2 with payload 1, command
     * 102 for the module type, and command 38 for the region; the result is the outcome of the
     * last step reached.
     */
    @Override
    public boolean start() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "connect()");

        if (!isChannelOpen()) {
            return false;
        }

        Packet op = Packet.createCommand(2, new byte[]{1});
        if (op == null) {
            return false;
        }

        sendPacket(op);
        if (syncResult) {
            op = Packet.createCommand(102, null);
            if (op == null) {
                return false;
            }

            sendPacket(op);
            if (syncResult) {
                // The reply integer is mapped to a module type through ReaderModuleType.valueOf.
                moduleType = ReaderModuleType.valueOf((Integer) resultData);

                // the region decides the maximum power
                op = Packet.createCommand(38, null);
                if (op == null) {
                    return false;
                }

                sendPacket(op);
                if (syncResult) {
                    // Region code 9 sets the process-wide limit to 24, any other to 30;
                    // setRadioPower() checks against this static value.
                    RFID.Power.MAX_POWER = ((Integer) resultData == 9) ? 24 : 30;
                }
            }
        }
        return syncResult;
    }

    public boolean isChannelOpen() {
        // Read into a local once so the null check and isConnected() see the same object even if
        // destroy() clears the field.
        RemoteController connection = this.connection;
        if (connection != null) {
            return connection.isConnected();
        }
        return false;
    }

    @Override
    public int setAdjustCarrierTime(int adjustTime) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setAdjustCarrierTime() " +
                "adjustTime=" + adjustTime);

        if (!isChannelOpen()) {
            return -1;
        }

        byte[] data = new byte[4];
        try {
            // Four-byte integer payload, command 91; getAdjustCarrierTime() uses command 90.
            ByteUtil.writeInteger(adjustTime, data, 0);
            Packet op = Packet.createCommand(91, data);
            if (op == null) {
                return -1;
            }

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Stops the controller, detaches this object as its callback and drops the controller;
     * afterwards isChannelOpen() is false, so commands return -1, null or false and stop() returns
     * true.
     */
    @Override
    public void destroy() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "destroy()");

        connection.stopController();
        connection.setCallbackHandler(1, null, null);
        connection.clearInstance();
        // Nulling the field is what makes later calls fail fast; the controller cannot be
        // reattached to this object.
        connection = null;
        if (callbackHandler != null)
            callbackHandler = null;
    }

    @Override
    public int setBaudrate(int baudrate) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setBaudrate() " +
                "baudrate=" + baudrate);

        if (!isChannelOpen()) {
            return -1;
        }

        // Only 115200 and 230400 pass; any other value returns -3 without sending.
        if (baudrate != 230400
                && baudrate != 115200) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "baudrate range = " +
                    115200 + " or " + 230400);
            return -3;
        }

        byte[] data = new byte[4];
        try {
            ByteUtil.writeInteger(baudrate, data, 0);
            Packet op = Packet.createCommand(68, data);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public boolean stop() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "disconnect()");

        // Already disconnected counts as stopped, so this returns true without sending anything.
        if (!isChannelOpen()) {
            return true;
        }

        // Command 3 with payload 1, mirroring start()'s command 2; the result is only whether the
        // reply succeeded.
        Packet op = Packet.createCommand(3, new byte[]{1});
        if (op == null)
            return false;

        sendPacket(op);
        return syncResult;
    }

    @Override
    public int setDrmModeState(int state) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setDrmModeState() " +
                "state=" + state);

        if (!isChannelOpen()) {
            return -1;
        }

        // Only 0 or 1 pass, else -3.
        if (state > 1
                || state < 0) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "Range: "
                    + "RFID.ON"
                    + " or "
                    + "RFID.OFF");
            return -3;
        }

        Packet op = Packet.createCommand(125, new byte[]{(byte) state});
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public String getAccessPassword() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getAccessPassword()");

        if (!isChannelOpen()) {
            return null;
        }

        Packet op = Packet.createCommand(77, null);
        if (op == null)
            return null;

        sendPacket(op);
        if (syncResult) {
            try {
                // The first four reply bytes are read as an int and formatted as eight uppercase
                // hex digits, e.g. 0x1234 becomes "00001234"; a missing or short payload throws
                // and gives null.
                return String.format("%08X", Integer.valueOf(ByteUtil.readIntLE((byte[]) resultData, 0)));
            } catch (Exception ex) {
                return null;
            }
        }

        return null;
    }

    @Override
    public int getAccessRetryInterval() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getAccessRetryInterval()");

        if (!isChannelOpen()) {
            return -1;
        }

        Packet op = Packet.createCommand(24, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int setDwellTime(int dwell) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getDwellTime() " +
                "dwell=" + dwell);

        if (!isChannelOpen()) {
            return -1;
        }

        // Dwell must be 100 to 400, inclusive.
        if (dwell > 400
                || dwell < 100) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "Range: "
                    + "RFID.Dwell.MIN_DWELL"
                    + " ~ "
                    + "RFID.Dwell.MAX_DWELL");
            return -3;
        }

        byte[] data = new byte[2];
        try {
            // The value fits in a two-byte short because it is at most 400.
            ByteUtil.writeShort((short) dwell, data, 0);

            Packet op = Packet.createCommand(51, data);
            if (op == null) {
                return -1;
            }

            sendPacket(op);
            // Unlike the other setters, this returns the reply payload itself, or -1 when there is
            // none.
            return resultData != null ? (Integer) resultData : -1;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int getAccessTimeout() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getAccessTimeout()");

        if (!isChannelOpen()) {
            return -1;
        }

        Packet op = Packet.createCommand(26, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int setHoppingChannel(int hoppingChannel) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setHoppingChannel() " +
                "hoppingChannel=" + hoppingChannel);

        if (!isChannelOpen()) {
            return -1;
        }

        // Channels 0 to 49 pass; the value goes out as one byte.
        if (hoppingChannel > 49
                || hoppingChannel < 0) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "HoppingChannel range = "
                    + 0
                    + " ~ "
                    + 49);
            return -3;
        }

        Packet op = Packet.createCommand(74, new byte[]{(byte) hoppingChannel});
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    /**
     * Runs on handler's Looper for every message the controller posts; it always returns true, so
     * no message falls through to another handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "handleMessage() " +
                "msg=" + msg.what + ", arg1=" + msg.arg1 + ", arg2=" + msg.arg2 + ", obj=" + msg.obj);

        switch (msg.what) {
            // Message 121 is passed on as message 1000 with the same obj.
            case 121:
                // With no callback handler the event is dropped; for 122 this also skips the
                // region step, so a pending region stays set.
                if (callbackHandler == null)
                    return true;

                callbackHandler.obtainMessage(1000, msg.obj).sendToTarget();
                break;

            // Message 122 carries an event code in arg1 and a status in arg2.
            case 122:
                if (callbackHandler == null)
                    return true;

                // apply the power limit of the region set last
                if (msg.arg1 == 13) {
                    // Event 13 with status 0 applies the region stored by setRegion(): region 9
                    // sets MAX_POWER to 24, any other region to 30.
                    if (msg.arg2 == 0) {
                        if (region != -1) {
                            RFID.Power.MAX_POWER = ((region == 9) ? 24 : 30);
                        }
                    }
                    // Event 13 clears the pending region whether or not it succeeded, so each
                    // setRegion() affects the limit at most once.
                    region = -1;
                }

                // Forwarded with the event code as what and the status as arg1, keeping obj.
                callbackHandler.obtainMessage(msg.arg1, msg.arg2, 0, msg.obj).sendToTarget();
                break;
        }

        return true;
    }

    @Override
    public int getAdjustCarrierTime() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getAdjustCarrierTime()");

        if (!isChannelOpen()) {
            return -1;
        }

        Packet op = Packet.createCommand(90, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int setHoppingState(int hopping) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setHoppingState() " +
                "hopping=" + hopping);

        if (!isChannelOpen()) {
            return -1;
        }

        // Only 0 or 1 pass, else -3.
        if (hopping > 1
                || hopping < 0) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "toggle range = ON or OFF");
            return -3;
        }

        Packet op = Packet.createCommand(72, new byte[]{(byte) hopping});
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int getBaudrate() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getBaudrate()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Command 67, no payload, integer-getter convention.
        Packet op = Packet.createCommand(67, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int setInventoryChannelReportState(int state) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setInventoryChannelReportState() " +
                "state=" + state);

        if (!isChannelOpen()) {
            return -1;
        }

        // Only 0 or 1 pass; the same check guards the other inventory report settings.
        if (state < 0
                || state > 1) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "Range: "
                    + "RFID.ON"
                    + " or "
                    + "RFID.OFF");
            return -3;
        }

        // Single-byte state as command 118; the getter is command 117.
        Packet op = Packet.createCommand(118, new byte[]{(byte) state});
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int setInventoryCount(int inventoryCount) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setInventoryCount() " +
                "inventoryCount=" + inventoryCount);

        if (!isChannelOpen()) {
            return -1;
        }

        byte[] data = new byte[4];
        try {
            // Four-byte integer payload, command 93; getInventoryCount() uses command 92.
            ByteUtil.writeInteger(inventoryCount, data, 0);
            Packet op = Packet.createCommand(93, data);
            if (op == null)
                return -1;

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public ChannelInfo[] getChannelInfo() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getChanneInfo()");

        if (!isChannelOpen()) {
            return null;
        }

        Packet op = Packet.createCommand(69, null);
        if (op == null) {
            return null;
        }

        sendPacket(op);
        ChannelInfo[] infos = null;
        // A true reply with a payload is parsed; otherwise the result is null.
        if (syncResult && resultData != null) {
            infos = ChannelInfo.parseArraysFrom((byte[]) resultData);
        }
        return infos;
    }

    @Override
    public int getDrmModeState() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getDrmModeState()");

        if (!isChannelOpen()) {
            return -1;
        }

        Packet op = Packet.createCommand(124, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int setInventoryEpcFilterState(int state) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setInventoryEpcFilterState() " +
                "state=" + state);

        if (!isChannelOpen()) {
            return -1;
        }

        if (state < 0
                || state > 1) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "Range: "
                    + "RFID.ON"
                    + " or "
                    + "RFID.OFF");
            return -3;
        }

        // Single-byte state as command 120; the getter is command 119.
        Packet op = Packet.createCommand(120, new byte[]{(byte) state});
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int getDwellTime() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getDwellTime()");

        if (!isChannelOpen()) {
            return -1;
        }

        Packet op = Packet.createCommand(50, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int setInventoryFastIdReportState(int state) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setInventoryFastIdReportState() " +
                "state=" + state);

        if (!isChannelOpen()) {
            return -1;
        }

        if (state < 0
                || state > 1) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "Range: "
                    + "RFID.ON"
                    + " or "
                    + "RFID.OFF");
            return -3;
        }

        // Single-byte state as command 116; the getter is command 115.
        Packet op = Packet.createCommand(116, new byte[]{(byte) state});
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int setInventoryPhaseReportState(int state) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setInventoryPhaseReportState() " +
                "state=" + state);

        if (!isChannelOpen()) {
            return -1;
        }

        if (state < 0
                || state > 1) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "Range: "
                    + "RFID.ON"
                    + " or "
                    + "RFID.OFF");
            return -3;
        }

        // Single-byte state as command 114; the getter is command 113.
        Packet op = Packet.createCommand(114, new byte[]{(byte) state});
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public EpcMatch getEpcMatch() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getEpcMatch()");

        if (!isChannelOpen()) {
            return null;
        }

        Packet op = Packet.createCommand(100, null);
        if (op == null)
            return null;

        sendPacket(op);
        // Parsed only on a true reply; failure or timeout gives null.
        if (syncResult) {
            return EpcMatch.parseFrom((byte[]) resultData);
        }
        return null;
    }

    @Override
    public int getHoppingChannel() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getHoppingChannel()");

        if (!isChannelOpen()) {
            return -1;
        }

        Packet op = Packet.createCommand(73, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int setInventoryRssiReportState(int state) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setInventoryRssiReportState() " +
                "state=" + state);

        if (!isChannelOpen()) {
            return -1;
        }

        if (state < 0
                || state > 1) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "Range: "
                    + "RFID.ON"
                    + " or "
                    + "RFID.OFF");
            return -3;
        }

        // Single-byte state as command 41; the getter is command 40.
        Packet op = Packet.createCommand(41, new byte[]{(byte) state});
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int getHoppingState() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getHoppingState()");

        if (!isChannelOpen()) {
            return -1;
        }

        Packet op = Packet.createCommand(71, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int setInventorySelectionTarget(int invSelectionTarget) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setInventorySelectionTarget() " +
                "invSelectionTarget=" + invSelectionTarget);

        if (!isChannelOpen()) {
            return -1;
        }

        // Targets 0 to 2 pass, else -3.
        if (invSelectionTarget < 0
                || invSelectionTarget > 2) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "Invalid inventory selection target value.");
            return -3;
        }

        Packet op = Packet.createCommand(55, new byte[]{(byte) invSelectionTarget});
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int getInventoryChannelReportState() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getInventoryChannelReportState()");

        if (!isChannelOpen()) {
            return -1;
        }

        Packet op = Packet.createCommand(117, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int setInventorySessionTarget(int invSessionTarget) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setInventorySessionTarget() " +
                "invSessionTarget=" + invSessionTarget);

        if (!isChannelOpen()) {
            return -1;
        }

        // Only 0 or 1 pass, else -3.
        if (invSessionTarget > 1
                || invSessionTarget < 0) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "Invalid inventory session target value.");
            return -3;
        }

        Packet op = Packet.createCommand(57, new byte[]{(byte) invSessionTarget});
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int getInventoryCount() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getInventoryCount()");

        if (!isChannelOpen()) {
            return -1;
        }

        Packet op = Packet.createCommand(92, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int setLbtFallbackTime(int fallbackTime) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setLbtFallbackTime() " +
                "fallbackTime=" + fallbackTime);

        if (!isChannelOpen()) {
            return -1;
        }

        byte[] data = new byte[4];
        try {
            // Four-byte integer payload, command 95; getLbtFallbackTime() uses command 94.
            ByteUtil.writeInteger(fallbackTime, data, 0);
            Packet op = Packet.createCommand(95, data);
            if (op == null) {
                return -1;
            }

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int getInventoryEpcFilterState() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getInventoryEpcFilterState()");

        if (!isChannelOpen()) {
            return -1;
        }

        Packet op = Packet.createCommand(119, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int setRadioPower(int radioPower) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setRadioPower()");

        if (!isChannelOpen()) {
            return -1;
        }

        // The upper bound is RFID.Power.MAX_POWER, which start() and handleMessage() set from the
        // region, so 25 is rejected with -3 once region 9 is in force; below 5 is always rejected.
        if (radioPower > RFID.Power.MAX_POWER
                || radioPower < 5) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "Invalid power value!");
            return -3;
        }

        Packet op = Packet.createCommand(29, new byte[]{(byte) radioPower});
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int getInventoryFastIdReportState() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getInventoryFastIdReportState()");

        if (!isChannelOpen()) {
            return -1;
        }

        Packet op = Packet.createCommand(115, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int setRegion(int region) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setRegion() " +
                "region=" + region);

        if (!isChannelOpen()) {
            return -1;
        }

        // Regions 0 to 30 pass; a rejected value also clears any pending region.
        if (region > 30
                || region < 0) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "Range: "
                    + "RFID.Region.KOREA"
                    + " ~ "
                    + "RFID.Region.ALGERIA");
            this.region = -1;
            return -3;
        }

        // Single-byte region code, command 39.
        Packet op = Packet.createCommand(39, new byte[]{(byte) region});
        if (op == null) {
            this.region = -1;
            return -1;
        }

        sendPacket(op);
        // Kept only after a true reply, so handleMessage() applies the matching power limit when
        // event 13 reports the change.
        this.region = (syncResult ? region : -1);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int getInventoryPhaseReportState() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getInventoryPhaseReportState()");

        if (!isChannelOpen()) {
            return -1;
        }

        Packet op = Packet.createCommand(113, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int setRfMode(int mode) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setRfMode()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Modes 0 to 3 pass, else -3.
        if (mode > 3
                || mode < 0) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "Range: "
                    + "RFID.Mode.DSB_ASK_1"
                    + " ~ "
                    + "RFID.Mode.DSB_ASK_2");
            return -3;
        }

        Packet op = Packet.createCommand(31, new byte[]{(byte) mode});
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int getInventoryRssiReportState() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getInventoryRssiReportState()");

        if (!isChannelOpen()) {
            return -1;
        }

        Packet op = Packet.createCommand(40, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int setSelectionMaskState(int selection) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setSelectionMaskState() " +
                "selection=" + selection);

        if (!isChannelOpen()) {
            return -1;
        }

        // Only 0 or 1 pass, else -3.
        if (selection > 1
                || selection < 0) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "selection range = ON or OFF");
            return -3;
        }

        Packet op = Packet.createCommand(99, new byte[]{(byte) selection});
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int getInventorySelectionTarget() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getInventorySelectionTarget()");

        if (!isChannelOpen()) {
            return -1;
        }

        Packet op = Packet.createCommand(54, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int setSession(int session) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setSession()");

        if (!isChannelOpen()) {
            return -1;
        }

        // Sessions 0 to 3 pass, else -3.
        if (session > 3
                || session < 0) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "Range: "
                    + "RFID.Session.SESSION_S0"
                    + " ~ "
                    + "RFID.Session.SESSION_S3");
            return -3;
        }

        Packet op = Packet.createCommand(43, new byte[]{(byte) session});
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int getInventorySessionTarget() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getInventorySessionTarget()");

        if (!isChannelOpen()) {
            return -1;
        }

        Packet op = Packet.createCommand(56, null);
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        return resultData != null ? (Integer) resultData : -1;
    }

    @Override
    public int setToggle(int toggle) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setToggle() " +
                "toggle=" + toggle);

        if (!isChannelOpen()) {
            return -1;
        }

        // Only 0 or 1 pass, else -3.
        if (toggle > 1
                || toggle < 0) {
            LogUtil.log(0, DEBUG_LOG, LOG_TAG, "Range: "
                    + "RFID.ON"
                    + " or "
                    + "RFID.OFF");
            return -3;
        }

        Packet op = Packet.createCommand(45, new byte[]{(byte) toggle});
        if (op == null) {
            return -1;
        }

        sendPacket(op);
        int result = 0;
        if (!syncResult) {
            result = resultData != null ? (Integer) resultData : -1;
        }
        return result;
    }

    @Override
    public int setTxOffOverheadTime(int txOffOverheadTime) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setTxOffOverheadTime() " +
                "txOffOverheadTime=" + txOffOverheadTime);

        if (!isChannelOpen()) {
            return -1;
        }

        byte[] data = new byte[4];
        try {
            // Four-byte integer payload, command 89; getTxOffOverheadTime() uses command 88.
            ByteUtil.writeInteger(txOffOverheadTime, data, 0);
            Packet op = Packet.createCommand(89, data);
            if (op == null) {
                return -1;
            }

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public String getKillPassword() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getKillPassword()");

        if (!isChannelOpen()) {
            return null;
        }

        Packet op = Packet.createCommand(79, null);
        if (op == null)
            return null;

        sendPacket(op);
        if (syncResult) {
            try {
                // Same formatting as getAccessPassword(): eight uppercase hex digits from the
                // first four reply bytes, or null when they cannot be read.
                return String.format("%08X", Integer.valueOf(ByteUtil.readIntLE((byte[]) resultData, 0)));
            } catch (Exception ex) {
                return null;
            }
        }

        return null;
    }

    @Override
    public int setTxOffTime(int txOffTime) {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "setTxOffTime() " +
                "txOffTime=" + txOffTime);

        if (!isChannelOpen()) {
            return -1;
        }

        byte[] data = new byte[4];
        try {
            // Four-byte integer payload, command 85; getTxOffTime() uses command 84.
            ByteUtil.writeInteger(txOffTime, data, 0);
            Packet op = Packet.createCommand(85, data);
            if (op == null) {
                return -1;
            }

            sendPacket(op);
            int result = 0;
            if (!syncResult) {
                result = resultData != null ? (Integer) resultData : -1;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public LbtConfiguration getLbtConfiguration() {
        LogUtil.log(Log.DEBUG, DEBUG_LOG, LOG_TAG, "getLbtConfiguration()");

        if (!isChannelOpen()) {
            return null;
        }

        Packet op = Packet.createCommand(96, null);
        if (op == null) {
            return null;
        }

        sendPacket(op);
        LbtConfiguration configuration = null;
        // Parsed only when the reply succeeded and carried a payload; otherwise null.
        if (syncResult && resultData != null) {
            configuration = LbtConfiguration.parseFrom((byte[]) resultData);
        }

        return configuration;
    }
}
