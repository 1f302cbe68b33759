/*
 * Drives an RFID reader module over a serial channel: requests become MAC and OEM register writes
 * sent as packets built by MacCommand, and results come back either as a reply string read after a
 * blocking wait or as messages to the dispatcher Handler. ReadThread drains the input and
 * PacketAnalyzerThread splits it into packets, which the shared state word routes to
 * analyzePacket2 (register, OEM and firmware replies) or analyzeOtherPacket2 (command, inventory
 * and tag-access packets). Routing compares the state for equality, so requests clear every bit
 * and then set exactly one. start2 must connect and start the read thread before any request, and
 * stop2 tears everything down.
 */
package com.jaldetor.lib.rfid.protocol;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.jaldetor.lib.channel.Channel;
import com.jaldetor.lib.io.serial.SerialPort;
import com.jaldetor.lib.rfid.bits.BitUtil;
import com.jaldetor.lib.rfid.bits.RfidUtil;
import com.jaldetor.lib.rfid.firmware.FirmwareUpgrader;
import com.jaldetor.lib.rfid.firmware.MacCommand;
import com.jaldetor.lib.rfid.firmware.MemoryValues;
import com.jaldetor.lib.rfid.firmware.Settings2;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.type.RFID;
import com.jaldetor.lib.rfid.type.RfidResult;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.type.StreamBuffer;
import com.jaldetor.lib.rfid.type.TagInfo;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ImpinjFrames.StatusReport;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;
import com.jaldetor.lib.util.BufferUtil;
import com.jaldetor.lib.util.ByteUtil;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.ConvertUtil;
import com.jaldetor.lib.util.HexUtil;
import com.jaldetor.lib.util.IntUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.NumberUtil;
import com.jaldetor.lib.util.SysUtil;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One instance owns one serial connection, one read thread and at most one response-wait thread.
 * Public methods run on the caller's thread while packet handling runs on the read and analyzer
 * threads, so the state word is read and written only under lock.
 */
public class Ro900MiProtocol {

    private static final boolean DEBUG = false;

    private static final String LOG_TAG = "ProtocolIDRO900MI";

    private static final int RETRY_LIMIT = 4;

    public static final int FLAG_ENABLED = 1;

    public static final int MODE_WRITE = 2;

    public static final int MODE_LOCK = 3;

    public static final int MODE_CARRIER = 4;

    /**
     * The values 5 to 9 are also the rfCommand values that kill (5), lock (6), blockWrite (7),
     * blockErase (8) and blockPermaLock (9) store, which mapChannelCode turns into their result
     * message codes.
     */
    public static final int CMD_KILL = 5;

    public static final int CMD_LOCK = 6;

    public static final int CMD_WRITE = 7;

    public static final int MODE_8 = 8;

    public static final int CMD_RESET = 9;

    public static final int CMD_SELECT = 10;

    /**
     * The values 200 to 208 are the rfCommand values of the area and lock commands and also the
     * retry codes the responseHandler accepts; MSG_BIT_17 (200) re-arms state bit 17 (131072),
     * MSG_BIT_18 (201) bit 18, and so on up to MSG_BIT_25 (208) for bit 25 (33554432).
     */
    public static final int MSG_BIT_17 = 200;

    public static final int MSG_BIT_18 = 201;

    public static final int CMD_FUJITSU_PROTECT = 202;

    public static final int CMD_FUJITSU_GROUP_PASSWORD = 203;

    public static final int CMD_FUJITSU_BURST_WRITE = 204;

    public static final int CMD_FUJITSU_BURST_ERASE = 205;

    public static final int MSG_BIT_23 = 206;

    public static final int CMD_FUJITSU_AREA_WRITE_LOCK = 207;

    public static final int MSG_BIT_25 = 208;

    public static final int STATUS_ZERO = 0;

    public static final int STATUS_ONE = 1;

    public static final int STATUS_TWO = 2;

    public static final int STATUS_THREE = 3;

    public static final int STATUS_FOUR = 4;

    public static final int STATUS_SIX = 6;

    /**
     * Success value returned by the setters and by stopOperation, setSimpleInventory and
     * configureChannelPlan.
     */
    public static final int RESULT_OK = 0;

    /**
     * Bit flags naming the pending request, as listed in stateName: 0x1 inventory, 0x2 read, 0x100
     * register read, 0x8000 carrier on, and so on. PacketAnalyzerThread routes packets by its
     * exact value and IndyResponseThread waits for it to become 0.
     */
    private int currentState = 0;

    /**
     * Copy of the singleTag argument of startInventory(boolean, boolean). While false,
     * processCmdPackets reports only the first tag counted after a request and then stops the
     * inventory; while true every tag is reported and stopOperation sends an abort instead of just
     * clearing the state.
     */
    private boolean busy = false;

    /**
     * Set from the altFlag argument of startInventory; when true, formatHexPayload drops the first
     * two bytes of each inventory payload before formatting it as hex.
     */
    private boolean inventoryRepeatFlag = false;

    /**
     * Hex strings of every tag reported since the last clear. Consulted only while the EPC filter
     * state is non-zero but filled on every accepted tag; cleared by stopOperation and by
     * setSetting(57, "0").
     */
    private HashSet<String> seenTags = new HashSet<String>();

    private String taskIdentifier;

    /**
     * Reply slot for blocking requests: packet handlers store the result text with
     * setResultString2 and the waiting caller reads it through getResponse once the wait ends.
     * Stays null until a result is first stored while a state bit is set.
     */
    private String resultString;

    /**
     * Private copy of the selection criteria that setSelectionMask2 writes to the reader; filled
     * by setSelectionCriterias and emptied by removeSelectionMask2.
     */
    private SelectionCriterias selectionCriterias;

    /**
     * Monitor for currentState; setState and getStatus both lock on it so a change made on one
     * thread is seen whole by the others.
     */
    private final Object lock = new Object();

    /**
     * The serial connection opened by start2; null before that and after stop2, which isConnected
     * reports as not connected.
     */
    private Channel serialPort;

    private InputStream inputStream;

    private OutputStream outputStream;

    /**
     * The single serial read thread; startReadThread replaces it and stopReadThread joins and
     * drops it. Both startInventory methods call into it, so it must exist before an inventory
     * starts.
     */
    private ReadThread readThread;

    /**
     * True while writeOemChannelEntry or updateFirmware runs its background work; isUpgrading
     * returns it.
     */
    private boolean isRunning;

    /**
     * Current reply-wait thread; startIndyResponseThread cancels any earlier one before creating
     * the next.
     */
    private IndyResponseThread indyResponseThread;

    /**
     * Dispatcher that receives result and tag messages; stop2 sets it to null, after which
     * sendMessage drops everything.
     */
    private Handler handler;

    /**
     * Retry and re-issue handler. The no-argument Handler constructor binds it to the Looper of
     * the thread that builds this object. analyzeOtherPacket2 posts codes here delayed by the
     * access retry interval; each code re-arms its state bit and sends the matching MAC command
     * again through register 61440.
     */
    private Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // stopOperation stores rfCommand 14 before aborting a non-inventory request; each
            // retry case checks for it so an abort is not followed by a fresh command.
            int rfCommand = commandBuilder.getRfCommand();

            switch (message.what) {
                // Code 1 hands a raw packet to analyzePacket2 on this handler's thread; code 2
                // runs stopOperation.
                case 1:
                    analyzePacket2((byte[]) message.obj);
                    return;

                case 2:
                    stopOperation();
                    return;

                // Re-issues command 15, the same command both startInventory methods send, without
                // touching the state. analyzeOtherPacket2 posts it whenever a command ends while
                // the inventory bit is set, which keeps an inventory running round after round
                // until the bit is cleared.
                case 3:
                    indyWriteMacRegister2(61440, 15);
                    return;

                // Cases 4 to 10 restore the state bit and command of read (2, 16), write (4, 17),
                // lock (8, 18), kill (16, 19), blockWrite (32, 31), blockPermaLock (128, 46) and
                // blockErase (64, 30), the same pairs those methods use.
                case 4:
                    if (rfCommand != 14) {
                        setState(2, 0);
                        indyWriteMacRegister2(61440, 16);
                    }
                    return;

                case 5:
                    if (rfCommand != 14) {
                        setState(4, 0);
                        indyWriteMacRegister2(61440, 17);
                    }
                    return;

                case 6:
                    if (rfCommand != 14) {
                        setState(8, 0);
                        indyWriteMacRegister2(61440, 18);
                    }
                    return;

                case 7:
                    if (rfCommand != 14) {
                        setState(16, 0);
                        indyWriteMacRegister2(61440, 19);
                    }
                    return;

                case 8:
                    if (rfCommand != 14) {
                        setState(32, 0);
                        indyWriteMacRegister2(61440, 31);
                    }
                    return;

                case 9:
                    if (rfCommand != 14) {
                        setState(128, 0);
                        indyWriteMacRegister2(61440, 46);
                    }
                    return;

                case 10:
                    if (rfCommand != 14) {
                        setState(64, 0);
                        indyWriteMacRegister2(61440, 30);
                    }
                    return;

                // Cases 200 to 208 all re-send command 47, which every area and lock command uses;
                // only the state bit differs, and that bit is what later tells analyzeOtherPacket2
                // which retry code to post.
                case 200:
                    if (rfCommand != 14) {
                        setState(131072, 0);
                        indyWriteMacRegister2(61440, 47);
                    }
                    return;

                case 201:
                    if (rfCommand != 14) {
                        setState(262144, 0);
                        indyWriteMacRegister2(61440, 47);
                    }
                    return;

                case 202:
                    if (rfCommand != 14) {
                        setState(524288, 0);
                        indyWriteMacRegister2(61440, 47);
                    }
                    return;

                case 203:
                    if (rfCommand != 14) {
                        setState(1048576, 0);
                        indyWriteMacRegister2(61440, 47);
                    }
                    return;

                case 204:
                    if (rfCommand != 14) {
                        setState(2097152, 0);
                        indyWriteMacRegister2(61440, 47);
                    }
                    return;

                case 205:
                    if (rfCommand != 14) {
                        setState(4194304, 0);
                        indyWriteMacRegister2(61440, 47);
                    }
                    return;

                case 206:
                    if (rfCommand != 14) {
                        setState(8388608, 0);
                        indyWriteMacRegister2(61440, 47);
                    }
                    return;

                case 207:
                    if (rfCommand != 14) {
                        setState(16777216, 0);
                        indyWriteMacRegister2(61440, 47);
                    }
                    return;

                case 208:
                    if (rfCommand != 14) {
                        setState(33554432, 0);
                        indyWriteMacRegister2(61440, 47);
                    }
                    return;

                default:
                    return;
            }
        }
    };

    /**
     * Holds the current request's rfCommand plus the address, value and status decoded from
     * replies; every request resets it first, and the reply handlers branch on its fields.
     */
    private MemoryValues commandBuilder;

    /**
     * Access outcome counters: successful packets, tag and protocol error codes, backscatter error
     * and a stopwatch. Access requests reset it before sending; analyzeOtherPacket2 reads it when
     * the command ends.
     */
    private Operations channelEntries;

    /**
     * Builds the wire packets for MAC register writes and reads, reboot, abort and cancel.
     */
    private MacCommand commandBuilder2;

    /**
     * Cached reader settings: region plan, channel order, Q values, power, report flags and
     * timeouts. Filled from replies and by the setters, read when building commands and formatting
     * tags.
     */
    private Settings2 settings;

    /**
     * Holds the select condition that makeSelectCondition2 stores; restoreDefaultSettings clears
     * it.
     */
    private TagInfo readerInfo;

    /**
     * Only builds the helper objects and keeps the dispatcher; nothing is opened here, so start2
     * must run before any request.
     */
    public Ro900MiProtocol(Handler handler2) {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "ProtocolIDRO900MI()");
        this.currentState = 0;
        setQuiet(false);

        this.commandBuilder = new MemoryValues();

        this.channelEntries = new Operations();
        this.commandBuilder2 = new MacCommand();
        this.settings = new Settings2();
        this.readerInfo = new TagInfo();
        this.handler = handler2;

        // The state is still 0 here, so setResultString2 stores nothing and resultString stays
        // null.
        setResultString2("-1");

    }

    // Returns the next index whose bit is set in the antenna switch mask.
    private int findNextChannel() {
        // Starting at -1 and incrementing before the test makes index 0 the first candidate, so
        // the result is the lowest set bit below getMaxAntenna2(), wrapping to 0 at that limit.
        // Example: mask 0b0110 with four antennas gives 1. The loop ends only when such a bit
        // exists.
        int nextChannel2 = -1;
        do {
            nextChannel2++;
            if (nextChannel2 >= this.settings.getMaxAntenna2()) {
                nextChannel2 = 0;
            }
        } while ((this.settings.getAntennaSwitch2() & 1 << nextChannel2) == 0);
        return nextChannel2;
    }

    /**
     * Writes the cached baudrate to OEM register 164 through readRegisterWord and returns its
     * parsed reply; 164 is also the register getOemSetting(42) reads back.
     */
    private int setBaudrate() {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetBaudrate");
        return readRegisterWord((short) 164, settings.getBaudrate2());
    }

    /**
     * Picks one of two values for OEM register 159 by the cached inventory option. They differ
     * only in bit 8 (17895696 − 17895440 = 256), and analyzePacket2 reads bit 8 clear as enabled,
     * so the enabled value is the one without that bit.
     */
    private int setDrmMode() {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetDrmMode");
        int drmMode;

        drmMode = settings.isInventoryOptionEnabled() ? 17895440 : 17895696;
        return 0 + readRegisterWord((short) 159, drmMode);
    }

    /**
     * Writes (profile << 8) | 1 to OEM register 140, so profile 2 gives 0x201; analyzePacket2
     * recovers the profile with value >> 8. For any profile other than 1 it then writes register
     * 159 with the bit-8-set value, the one setDrmMode uses when the option is off.
     */
    private int setLinkProfile() {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetLinkProfile");
        int result = 0;
        int profile = settings.getLinkProfile2();
        int data = 1 | (profile << 8);
        result += readRegisterWord((short) 140, data);

        if (result == 0) {
            if (settings.getLinkProfile2() != 1) {
                result += readRegisterWord((short) 159, 17895696);
            }
        }
        return result;
    }

    /**
     * Sends the reboot packet and returns the bytes written, or 0 when MacCommand builds no
     * packet; getRegSetting(28) uses it and then waits for the reply.
     */
    private int softReset() {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indySoftReset()");

        byte[] data = this.commandBuilder2.getRadioRebootData();
        if (data != null && data.length > 0) {
            return writePacket4(data);
        }
        return 0;
    }

    /**
     * Runs the full region change on a new thread and returns 0 at once; message 12 marks the
     * start and message 13 the end, with arg1 0 on success. It writes the MAC channel table with
     * writeMacChannelEntry, then 50 OEM channel slots of three registers each, then the band code
     * to OEM register 172.
     */
    private int writeOemChannelEntry() {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyWriteOemChannelEntry()");

        Thread thread = new Thread() {
            @Override
            public void run() {

                // isUpgrading reports true from here until one of the setQuiet(false) calls below.
                setQuiet(true);

                sendMessage(12, 0, (Object) null);

                // This also loads the band's channel plan into settings and shuffles the channel
                // order, which the OEM loop below relies on for start frequency, spacing, divider
                // and order.
                int result = writeMacChannelEntry(2, true);

                if (result == 0) {
                    int data = 0;

                    int highData = 0;
                    int globalSettings = settings.getGlobalBand2();
                    // Band type 1 (bands 1, 11, 13, 15, 17, 19 and 29) selects the first high
                    // word, the same choice writeMacChannelEntry makes for its register 3076
                    // value.
                    boolean isPassive = getBandType(globalSettings) == 1;
                    if (isPassive) {
                        highData = 336003840;
                    }
                    else {
                        highData = 336003328;
                    }

                    // Each slot c owns registers 188 + 3c to 190 + 3c, so slot 2 uses 194, 195 and
                    // 196. Slots below the band's channel count get the flag 3, a frequency word
                    // and the high word; the rest get flag 1 only.
                    for (int channel = 0; channel < 50; channel++) {
                        if (channel < settings.getMaxChannel2()) {

                            int channelAddr = channel * 3;

                            // readRegisterWord returns the parsed reply, so only 0 continues; -1
                            // from a failed send or any other reply stops the loop with that value
                            // in result.
                            result = readRegisterWord((short) (channelAddr + 188), 3);
                            if (result != 0) {
                                break;
                            }

                            // Frequency words carry the code in the low 16 bits and the PLL
                            // divider from bit 16 up. In band 5 (start 3611, step 2, divider 24)
                            // values below 10 count up from 3611 and later ones restart at 3661,
                            // so value 12 gives 3661 + 2 × 2 = 3665 with 24 << 16 OR-ed in.
                            if (globalSettings == 5) {

                                if (settings.getChannelArrayValue2(channel) >= 10) {
                                    data = 3661
                                            + (settings.getChannelSpacing2() * (settings.getChannelArrayValue2(channel) - 10));
                                }
                                else {
                                    data = settings.getStartFreq2()
                                            + (settings.getChannelSpacing2() * settings
                                                    .getChannelArrayValue2(channel));
                                }

                                data |= settings.getPllDivideRatio2() << 16;
                            }

                            else if (globalSettings == 8
                                    || globalSettings == 9) {

                                if (settings.getChannelArrayValue2(channel) < 3) {
                                    if (settings.getChannelArrayValue2(channel) == 0) {
                                        data = settings.getStartFreq2();
                                        data |= settings.getPllDivideRatio2() << 16;
                                    }
                                    else if (settings.getChannelArrayValue2(channel) == 1) {
                                        data = 0x23dc;
                                        data |= settings.getPllDivideRatio2() << 16;
                                    }
                                    else if (settings.getChannelArrayValue2(channel) == 2) {
                                        data = 0x23e8;
                                        data |= settings.getPllDivideRatio2() << 16;
                                    }
                                }
                                else {
                                    data = 9204
                                            + (settings.getChannelSpacing2() * (settings.getChannelArrayValue2(channel) - 3));
                                    data |= settings.getPllDivideRatio2() << 16;

                                }
                            }
                            else {
                                // Every other band is linear from its start: band 1 (start 8657,
                                // step 6) gives value 3 the code 8657 + 18 = 8675.
                                data = settings.getStartFreq2()
                                        + (settings.getChannelSpacing2() * settings
                                                .getChannelArrayValue2(channel));
                                data |= settings.getPllDivideRatio2() << 16;
                            }

                            result = readRegisterWord((short) (channelAddr + 189), data);
                            if (result != 0) {
                                break;
                            }

                            result = readRegisterWord((short) (channelAddr + 190), highData);
                            if (result != 0) {
                                break;
                            }

                        }
                        else {

                            // Slots past the band's channel count get only flag 1 in their first
                            // register; their frequency and high-word registers are not written.
                            result = readRegisterWord((short) (channel * 3 + 188), 1);
                            if (result != 0) {
                                break;
                            }
                        }
                    }

                    // The band code is written even after a slot failure, since a break only
                    // leaves the loop. A non-zero reply here triggers getOemSetting(41), which
                    // reads register 172 back and reloads the plan for the band the reader
                    // reports.
                    result = readRegisterWord((short) 172, settings.getGlobalBand2());
                    if (result != 0) {
                        getOemSetting(41);
                    }

                    setQuiet(false);

                    /* For band 9, limit TX power to 24 */
                    if (globalSettings == 9) {
                        // getRegSetting(15) returns the stored power divided by 10 (analyzePacket2
                        // does the division), so a stored 300 comes back as 30, which exceeds 24
                        // and makes the power be rewritten as the raw level 240.
                        int powerLevel = getRegSetting(15);
                        if (powerLevel > 24) {
                            RFID.Power.MAX_POWER = 24;
                            String transmitPower = Integer.toString(240);
                            setRegSetting(15, transmitPower, null, null, "0");
                        }
                    }
                    else {
                        // RFID.Power.MAX_POWER is a shared static, so every band other than 9
                        // raises the cap back to 30 here.
                        RFID.Power.MAX_POWER = 30;
                    }

                }
                else {
                    LogUtil.log(0, false, "ProtocolIDRO900MI",
                            "Failed to write MAC channel entry. result=" + result);
                    setQuiet(false);
                    result = -1;
                }

                // Sent on both paths; arg1 is 0, the non-zero readRegisterWord result that stopped
                // the loop, or -1 when the MAC table write failed.
                sendMessage(13, result, (Object) null);
            }
        };
        thread.setName("indyWriteOemChannelEntry");
        thread.start();

        return 0;
    }

    /**
     * Resets the channel order to identity, value i at position i, so configureChannelPlan writes
     * its entries in plain order.
     */
    private void initChannelOrder() {

        settings.clearChannelArray2();

        for (int i = 0; i < settings.getMaxChannel2(); i++) {
            settings.setChannelArrayValue2(i, i);
        }
    }

    /**
     * Fills positions 0 to max − 1 with a random order by drawing values and retrying the same
     * position (i--) whenever the value already appears earlier. Later positions need more draws
     * as the table fills; with a channel count of 0 nothing is drawn.
     */
    private void shuffleChannelTable() {

        int x;
        boolean inUse = false;

        settings.clearChannelArray2();
        for (int i = 0; i < settings.getMaxChannel2(); i++) {

            x = (int) randomInRange(settings.getMaxChannel2());

            inUse = false;
            for (int j = 0; j < i; j++) {
                if (settings.getChannelArrayValue2(j) == x) {
                    inUse = true;
                    break;
                }
            }

            if (inUse == true) {
                i--;
            }
            else {
                settings.setChannelArrayValue2(i, x);
            }
        }
    }

    private boolean reconnectInterface2() {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "reconnectInterface()");

        stopResponseThread();
        stopReadThread();

        if (serialPort != null) {
            this.serialPort.disconnect();
            serialPort = null;
        }

        inputStream = null;
        outputStream = null;

        serialPort = new SerialPort(ConfigUtil.getRfidSerialPort(), ConfigUtil.getRfidSerialPortBaudrate());

        if (this.serialPort.connect()) {
            inputStream = this.serialPort.getInputStream();
            outputStream = this.serialPort.getOutputStream();

            startReadThread();

            SysUtil.delay(100);
        }
        else {
            LogUtil.log(0, false, "ProtocolIDRO900MI", "Serial Open Error");

            return false;
        }

        return true;
    }

    /**
     * Forgets the local criteria, then for select slots 7 down to 0 writes the slot index to 2048
     * and 0 to 2049, the same pair setSelectionMask2 uses to turn off unused slots. Returns the
     * summed byte counts, which setRegSetting(27) treats as success when positive.
     */
    private int removeSelectionMask2() {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "removeSelectionMask()");

        if (selectionCriterias != null) selectionCriterias.getCriteria().clear();

        int result = 0;

        for (int i = 7; i >= 0; i--) {

            result += indyWriteMacRegister2(2048, i);

            result += indyWriteMacRegister2(2049, 0);
        }

        return result;
    }

    /**
     * Writes the cached dwell time to MAC register 1797 (0x705), the register getRegSetting(20)
     * reads back.
     */
    private int setRegionCode() {
        return indyWriteMacRegister2(1797, settings.getDwellTime2());
    }

    /**
     * For each stored criterion, selects slot n with register 2048, writes its enable, target and
     * action word to 2049, bank to 2050, bit offset to 2051, bit length to 2052 and the mask words
     * from 2053, then selects the slot again. Slots after the last criterion get 0 in 2049. Only
     * the 2048 to 2052 writes count in the result, so no criteria gives 0 and setRegSelSetting
     * reports -1.
     */
    private int setSelectionMask2() {
        int result = 0;
        int select = 0;

        if (selectionCriterias != null) {

            if (selectionCriterias.getCriteria() != null && selectionCriterias.getCriteria().size() > 0) {
                LogUtil.log(3, false, "ProtocolIDRO900MI",
                        "setSelectionMask() size=" + selectionCriterias.size());

                for (SelectionCriterias.Criteria criteria : selectionCriterias.getCriteria()) {

                    LogUtil.log(3, false, "ProtocolIDRO900MI", criteria.toString());

                    result += indyWriteMacRegister2(2048, select);

                    result += indyWriteMacRegister2(2049,
                            BitUtil.selectEnabled()
                                    | BitUtil.selectTarget(criteria.getTarget())
                                    | BitUtil.selectAction(criteria.getAction())
                                    | BitUtil.selectReserved(0));

                    result += indyWriteMacRegister2(2050,
                            BitUtil.selectBank(criteria.getBank())
                                    | BitUtil.selectBankOption(0));

                    result += indyWriteMacRegister2(2051, criteria.getOffset());

                    result += indyWriteMacRegister2(2052,
                            BitUtil.selectLength(criteria.getLength()) | BitUtil.selectLengthOption(0));

                    /* Write the mask data */
                    indyWriteMacRegisterMask2((short) 2053,
                            criteria.getByteAlignedLength(), criteria.getMask());

                    result += indyWriteMacRegister2(2048, select);

                    select++;
                }

                /* Disable any unused selections */
                for (int i = select; i < 8; i++) {

                    indyWriteMacRegister2(2048, i);

                    indyWriteMacRegister2(2049, 0);
                }
            }
        }

        return result;
    }

    /**
     * Writes 1 to 2306 and the query word to 2309, with the toggle bit only when the cached toggle
     * is non-zero; setSimpleInventory uses it to return to normal mode.
     */
    private int setInventoryMode() {
        int result = 0;

        result += indyWriteMacRegister2(2306, 1);

        result += indyWriteMacRegister2(2309,
                (settings.getToggle2() != 0 ? BitUtil.queryToggle() : 0)
                        | BitUtil.queryParams(0));

        return result;
    }

    /**
     * Same two writes with the toggle bit always set, used by setSimpleInventory when simple
     * inventory is switched on.
     */
    private int setInventoryModeDefault() {
        int result = 0;

        result += indyWriteMacRegister2(2306, 1);

        result += indyWriteMacRegister2(2309,
                BitUtil.queryToggle() | BitUtil.queryParams(0));

        return result;
    }

    /**
     * Stops any previous reader first so only one thread ever polls the input stream; the new
     * thread gets maximum priority so serial data is drained promptly.
     */
    private synchronized void startReadThread() {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "startReadThread");

        stopReadThread();

        this.readThread = new ReadThread(this, responseHandler);
        this.readThread.setName("SerialReadThread");
        this.readThread.setPriority(Thread.MAX_PRIORITY);
        this.readThread.start();
    }

    /**
     * cancel only clears the thread's loop flag; the thread is not joined and may still make its
     * last check after this returns.
     */
    private synchronized void stopResponseThread() {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "stopIndyResponseThread");

        if (indyResponseThread != null) {
            indyResponseThread.cancel();
            indyResponseThread = null;
        }
    }

    /**
     * cancel stops both the read loop and the analyzer, and the join can finish because readPacket
     * never blocks. Leftover chunks are cleared once the thread is done, so a later reader starts
     * empty.
     */
    private synchronized void stopReadThread() {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "stopReadThread");

        if (readThread != null) {
            try {
                readThread.cancel();

                if (readThread.isAlive()) {
                    readThread.join();
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            readThread.clearCollections();

            readThread = null;
        }
    }

    /**
     * Takes 15 random bits and scales them to 0 .. |range|: bits 16383 with range 8 give 16383 /
     * 32767 × 8 ≈ 3.9998, which shuffleChannelTable truncates to 3. A negative range instead
     * returns a value spread from −|range| to |range|.
     */
    private double randomInRange(double range) {

        double rand = (new Random().nextInt() & 0x7fff) / 32767.0d * Math
                .abs(range);

        if (range < 0) {
            return Math.abs(range) - (rand * 2.0d);
        }
        else {
            return rand;
        }
    }

    private int computeEpcLength(byte epcLength) {
        int epcLen = (((int) epcLength) >> 3) * 2;

        LogUtil.log(3, false, "ProtocolIDRO900MI", "epcLength=" + epcLen);

        return epcLen;
    }

    // Builds the channel table for the current band and writes each entry to the MAC registers.
    private int writeMacChannelEntry(int channelSpacing, boolean oemSettings) {
        // Returns 0 on success or -1. The channelSpacing argument only sizes the table: 0 is
        // rejected, 2 writes all 50 entries and any other value writes the band's channel count.
        // Every call reshuffles the channel order, and on success the entries written replace
        // settings' channel infos.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyWriteMacChannelEntry()+");

        int result = 0;
        int channelSize = 0;
        boolean isPassive = false;
        int data = 0;
        int pllConfig = 0;
        int globalSettings = settings.getGlobalBand2();

        // An unset band (-1) falls back to band 1 before its plan is loaded.
        if (globalSettings == -1) {
            settings.setGlobalBand2(1);
            globalSettings = settings.getGlobalBand2();
        }

        if (setRegionFrequencies(globalSettings) != 0) {
            return -1;
        }

        // Shuffled before the spacing check, so even a rejected call changes the stored order.
        shuffleChannelTable();

        if (channelSpacing == 0) {
            LogUtil.log(0, false, "ProtocolIDRO900MI", "Invalid channel space value.");
            return -1;
        }
        else {
            if (channelSpacing == 2) {
                channelSize = 50;
            }
            else {
                channelSize = settings.getMaxChannel2();
            }
        }

        // Band type 1 selects the first value for register 3076 in each entry.
        isPassive = getBandType(globalSettings) == 1;

        if (isPassive) {
            pllConfig = 336003840;
        }
        else {
            pllConfig = 336003328;
        }

        ArrayList<ChannelInfo> channelInfos = new ArrayList<>();
        int frequencyValue = 0;
        // Hopping on: each entry takes its frequency from the shuffled order, so entry n gets the
        // channel value stored at position n. Hopping off is handled in the else branch.
        if (settings.getHoppingState2()) {
            for (int index = 0; index < channelSize; index++) {
                // Each entry is written as select (3073), frequency word (3075), high word (3076)
                // and enable (3074). indyWriteMacRegister2 returns the bytes sent, so a result of
                // 0 or below means nothing went out and the loop stops.
                result = indyWriteMacRegister2(3073, index);
                if (result <= 0) {
                    break;
                }

                if (globalSettings == 5) {

                    // Band 5 values below 10 count from the band start; from 10 on they restart at
                    // 3661, so value 11 gives 3661 + 2 = 3663.
                    if (settings.getChannelArrayValue2(index) < 10) {
                        data = (settings.getStartFreq2()
                                + (settings.getChannelSpacing2() * settings
                                        .getChannelArrayValue2(index)));
                        data |= (settings.getPllDivideRatio2() << 16);
                        result = indyWriteMacRegister2(3075, data);
                        if (result <= 0) {
                            break;
                        }
                        frequencyValue = data;
                    }
                    else {
                        data = (3661 + (settings.getChannelSpacing2() * (settings
                                .getChannelArrayValue2(index) - 10)));
                        data |= (settings.getPllDivideRatio2() << 16);
                        result = indyWriteMacRegister2(3075, data);
                        if (result <= 0) {
                            break;
                        }
                        frequencyValue = data;
                    }

                }
                else {
                    if ((globalSettings == 8) || (globalSettings == 9)) {

                        // Bands 8 and 9: values 0, 1 and 2 use the band start, 0x23dc and 0x23e8;
                        // later values step up from 9204.
                        if (settings.getChannelArrayValue2(index) < 3) {
                            if (settings.getChannelArrayValue2(index) == 0) {
                                data = settings.getStartFreq2();
                                data |= settings.getPllDivideRatio2() << 16;
                                result = indyWriteMacRegister2(3075, data);
                                if (result <= 0) {
                                    break;
                                }
                                frequencyValue = data;
                            }
                            else if (settings.getChannelArrayValue2(index) == 1) {
                                data = 0x23dc;
                                data |= settings.getPllDivideRatio2() << 16;
                                result = indyWriteMacRegister2(3075, data);
                                if (result <= 0) {
                                    break;
                                }
                                frequencyValue = data;
                            }
                            else if (settings.getChannelArrayValue2(index) == 2) {
                                data = 0x23e8;
                                data |= settings.getPllDivideRatio2() << 16;
                                result = indyWriteMacRegister2(3075, data);
                                if (result <= 0) {
                                    break;
                                }
                                frequencyValue = data;
                            }
                            else {
                                frequencyValue = 0;
                            }

                        }
                        else {
                            data = 9204
                                    + (settings.getChannelSpacing2() * (settings
                                            .getChannelArrayValue2(index) - 3));
                            data |= settings.getPllDivideRatio2() << 16;
                            result = indyWriteMacRegister2(3075, data);

                            if (result <= 0) {
                                break;
                            }
                            frequencyValue = data;
                        }

                    }
                    else {
                        data = (settings.getStartFreq2() + (settings.getChannelSpacing2() * settings
                                .getChannelArrayValue2(index)));
                        data |= (settings.getPllDivideRatio2() << 16);
                        result = indyWriteMacRegister2(3075, data);
                        if (result <= 0) {
                            break;
                        }
                        frequencyValue = data;
                    }
                }

                result = indyWriteMacRegister2(3076, pllConfig);
                if (result <= 0) {
                    break;
                }

                boolean isEnabled = false;

                // With oemSettings every entry below the band's channel count is enabled and
                // entries past it stay off. In band 0 the entry holding channel value 0 is turned
                // off again unless inventory is enabled, so with six band-0 channels five entries
                // end up enabled.
                if ((oemSettings == true) && (index < settings.getMaxChannel2())) {
                    isEnabled = true;
                }

                if ((settings.getGlobalBand2() == 0)
                        && (settings.getChannelArrayValue2(index) == 0)
                        && (this.settings.isInventoryEnabled() == false)) {
                    isEnabled = false;
                }

                result = indyWriteMacRegister2(3074, isEnabled ? 1 : 0);
                if (result <= 0) {
                    break;
                }

                ChannelInfo channelInfo = new ChannelInfo();
                channelInfo.mEntryNumber = index;
                channelInfo.mEnabled = (oemSettings == true) && (index < settings.getMaxChannel2());
                // Only the low 16 bits of frequencyValue carry the frequency code. A divide ratio of
                // 0 throws ArithmeticException here, after the entry's registers have already been
                // written.
                channelInfo.mFrequency = String.valueOf(((frequencyValue & 0xFFFF) * 100 * 60) / settings.getPllDivideRatio2());
                // Example: band 1 code 8657 with divider 60 gives 8657 × 6000 / 60 = 865700, which
                // processCmdPackets shows as "865.700 MHz"; band 2 code 3611 with divider 24 gives
                // 902750.
                channelInfos.add(channelInfo);
            }
        }
        else {
            // Hopping off: the same per-entry register sequence, but only the entry whose channel
            // value equals the cached channel number is enabled.
            for (int index = 0; index < channelSize; index++) {
                result = indyWriteMacRegister2(3073, index);
                if (result <= 0) {
                    break;
                }
                // In band 5 this branch derives the code from the entry index rather than the
                // channel value, so entry 12 gives 3661 + 2 × 2 = 3665.
                if (globalSettings == 5) {
                    if (index < 10) {
                        data = (settings.getStartFreq2() + (settings.getChannelSpacing2() * index));
                        data |= (settings.getPllDivideRatio2() << 16);
                        result = indyWriteMacRegister2(3075, data);
                        if (result <= 0) {
                            break;
                        }
                        frequencyValue = data;
                    }
                    else {
                        data = (3661 + (settings.getChannelSpacing2() * (index - 10)));
                        data |= (settings.getPllDivideRatio2() << 16);
                        result = indyWriteMacRegister2(3075, data);
                        if (result <= 0) {
                            break;
                        }
                        frequencyValue = data;
                    }
                }
                else {
                    if ((globalSettings == 8) || (globalSettings == 9)) {
                        if (settings.getChannelArrayValue2(index) < 3) {
                            if (settings.getChannelArrayValue2(index) == 0) {

                                data = settings.getStartFreq2();
                                data |= settings.getPllDivideRatio2() << 16;
                                result = indyWriteMacRegister2(3075, data);
                                if (result <= 0) {
                                    break;
                                }
                                frequencyValue = data;
                            }
                            else if (settings.getChannelArrayValue2(index) == 1) {
                                data = 0x23dc;
                                data |= settings.getPllDivideRatio2() << 16;
                                result = indyWriteMacRegister2(3075, data);
                                if (result <= 0) {
                                    break;
                                }
                                frequencyValue = data;
                            }
                            else if (settings.getChannelArrayValue2(index) == 2) {
                                data = 0x23e8;
                                data |= settings.getPllDivideRatio2() << 16;
                                result = indyWriteMacRegister2(3075, data);
                                if (result <= 0) {
                                    break;
                                }
                                frequencyValue = data;
                            }
                            else {
                                frequencyValue = 0;
                            }

                        }
                        else {
                            data = 9204
                                    + (settings.getChannelSpacing2() * (settings
                                            .getChannelArrayValue2(index) - 3));
                            data |= settings.getPllDivideRatio2() << 16;
                            result = indyWriteMacRegister2(3075, data);
                            if (result <= 0) {
                                break;
                            }
                            frequencyValue = data;
                        }

                    }
                    else {
                        data = (settings.getStartFreq2() + (settings.getChannelSpacing2() * settings.getChannelArrayValue2(index)));
                        data |= (settings.getPllDivideRatio2() << 16);
                        result = indyWriteMacRegister2(3075, data);
                        if (result <= 0) {
                            break;
                        }
                        frequencyValue = data;
                    }
                }
                result = indyWriteMacRegister2(3076, pllConfig);
                if (result <= 0) {
                    break;
                }

                boolean isEnabled = false;

                // One enabled entry keeps the reader on the selected channel; in band 0 the entry
                // holding value 0 stays off whatever the inventory setting.
                if (settings.getChannelArrayValue2(index) == settings
                        .getChannelNumber2()) {
                    isEnabled = true;
                }

                if ((settings.getGlobalBand2() == 0)
                        && (settings.getChannelArrayValue2(index) == 0)) {
                    isEnabled = false;
                }

                result = indyWriteMacRegister2(3074, isEnabled ? 1 : 0);
                if (result <= 0) {
                    break;
                }

                ChannelInfo channelInfo = new ChannelInfo();
                channelInfo.mEntryNumber = index;
                channelInfo.mEnabled = settings.getChannelArrayValue2(index) == settings.getChannelNumber2();
                channelInfo.mFrequency = String.valueOf(((frequencyValue & 0xFFFF) * 100 * 60) / settings.getPllDivideRatio2());
                channelInfos.add(channelInfo);
            }
        }

        // After a failed write the partial list is dropped and settings keep their previous
        // channel infos; the registers already written stay as sent.
        if (result <= 0) {
            LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to write MAC channel entry. result=" + result);
            return -1;
        }
        // Stored in entry order; processCmdPackets finds an entry by mEntryNumber when it adds the
        // channel to a tag report.
        settings.setChannelInfos(channelInfos.toArray(new ChannelInfo[channelInfos.size()]));
        return 0;
    }


    private int handleControlResponsePacket2(StreamBuffer sb) {
        // If the buffer is null, return
        LogUtil.log(3, false, "ProtocolIDRO900MI", "handleControlResponsePacket()");
        if (sb == null) {
            return 0;
        }

        // Return 0 since the minimum length of buffer is not satisfied
        if (sb.getSize() < 8) {
            return 0;
        }

        // Return 0 since the first byte of buffer is out of format
        if (sb.peekByte() != 0x40 && sb.peekByte() != 0x00) {
            return 0;
        }

        /* Read 8 bytes. */
        byte[] data = new byte[8];
        sb.peek(data);

        if (data[0] == (byte)0x40) {
            if ((data[1] == (byte)0x02) && (data[2] == (byte)0xBF) && (data[3] == (byte)0xFD) &&
                (data[4] == (byte)0xBF) && (data[5] == (byte)0xFD) && (data[7] == (byte)0xFD)) {
                commandBuilder.setAllValues(HexUtil.readWordAt(data, 3), HexUtil.readDwordAt(data, 7), 0);
                if (commandBuilder.getAddress() == 0xFDBF) {
                    commandBuilder.setValue(HexUtil.readWordAt(data, 7));

                    if (commandBuilder.getValue() == 0xFDBF) {
                        setResultString2(Integer.toString(0));
                    } else if (commandBuilder.getValue() == 0xFDBE) {
                        setResultString2(Integer.toString(-1));
                    }
                }
            } else if ((data[1] == (byte)0x03) && (data[2] == (byte)0xBF) && (data[3] == (byte)0xFD) &&
                (data[4] == (byte)0xBF) && (data[5] == (byte)0xFC) && (data[7] == (byte)0xFC)) {
            } else if ((data[1] == (byte)0x07) && (data[2] == (byte)0xBF) && (data[3] == (byte)0xFD) &&
                (data[4] == (byte)0xBF) && (data[5] == (byte)0xF8)) {
                if (data[7] != 0) {
                } else {
                }
            }
        } else {
            if ((data[0] == (byte)0x00) && (data[1] == (byte)0x00) && (data[2] == (byte)0x09) &&
                (data[3] == (byte)0x00) && (data[4] == (byte)0x00) && (data[5] == (byte)0x00) &&
                (data[6] == (byte)0x00)) {
                if (data[7] != 0) {
                } else {
                }
            }
        }
        LogUtil.log(3, false, "ProtocolIDRO900MI", "Control Resoponse Packet: " + ByteUtil.toHexDump(data, data.length));
        return 8;
    }

    /**
     * Writes dwRegSet to OEM register address under state 0x800 and waits up to 200 ms for the
     * acknowledgement. Returns -1 when nothing was sent or no result string exists, otherwise
     * HexUtil.parseHex of the result: analyzePacket2 stores "0" for an acknowledgement of 32 bytes
     * or more, and a timed-out wait leaves "-32".
     */
    private int readRegisterWord(short address, int dwRegSet) {
        int dwData = -1;

        // The state is cleared completely before the single bit is set, because
        // PacketAnalyzerThread routes by exact state value and would not treat the reply as an OEM
        // write acknowledgement with other bits present.
        setState(0, getStatus());
        setState(2048, 0);

        // Write register
        int writeBytes = indyWriteOemRegister2(address, dwRegSet);
        if (writeBytes <= 0) {
            return -1;
        }

        // Response thread
        startIndyResponseThread(0);

        // Result
        if (getResponse() == null) {
            return -1;
        }
        dwData = HexUtil.parseHex(getResponse());
        return dwData;
    }

    /**
     * Stores the select parameters in readerInfo's fields: data as EPC, target as tag type, bit
     * length (four bits per hex character, so "3000" gives 16) as CRC, offset as PC and length as
     * antenna. Without data the default EPC and its bit length are stored.
     */
    private void makeSelectCondition2(int target, String selectData, int selectOffset, int selectLength) {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "makeSelectCondition()");
        readerInfo.clear();
        if (selectData != null) {
            readerInfo.setEpc(selectData);
            readerInfo.setTagType(target);
            readerInfo.setCrc((short) (selectData.length() * 4));
            readerInfo.setPc((short) selectOffset);
            readerInfo.setAntenna(selectLength);
        } else {
            readerInfo.setEpc(TagInfo.defaultEpc);
            readerInfo.setCrc((short) (TagInfo.defaultEpc.length() * 4));
        }
        LogUtil.log(3, false, "ProtocolIDRO900MI", "make mask = " + readerInfo.getEpc());
    }

    /**
     * Blocks the caller until the reply handler clears the state, the wait times out, or timeout +
     * 100 ms pass: 0 selects 200 ms, so a default wait lasts at most 300 ms and abort's 3000 ms at
     * most 3100. With the state already 0 because the reply was handled early, it returns at once.
     */
    private synchronized void startIndyResponseThread(long timeout) {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "startIndyResponseThread");

        stopResponseThread();
        if (timeout == 0) {
            timeout = 200;
        }
        if (getStatus() != 0) {
            indyResponseThread = new IndyResponseThread(Ro900MiProtocol.this, timeout);
            indyResponseThread.setName("IndyResponseThread");
            indyResponseThread.start();
            try {
                indyResponseThread.join(timeout + 100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies each criterion into this object's own list, replacing any earlier ones. A null or
     * empty argument returns before anything is cleared, so the previously stored criteria remain
     * and setSelectionMask2 writes them again.
     */
    private void setSelectionCriterias(SelectionCriterias selectionCriterias) {
        if (selectionCriterias == null) {
            return;
        }
        if (selectionCriterias.getCriteria() == null || 
            selectionCriterias.getCriteria().size() <= 0) {
            return;
        }

        if (this.selectionCriterias != null) {
            if (this.selectionCriterias.getCriteria() != null &&
                this.selectionCriterias.getCriteria().size() > 0) {
                this.selectionCriterias.getCriteria().clear();
            }
        } else {
            this.selectionCriterias = new SelectionCriterias();
        }
        for (Iterator<SelectionCriterias.Criteria> itor = selectionCriterias.getCriteria().iterator();
             itor.hasNext();) {
            SelectionCriterias.Criteria criteria = itor.next();
            this.selectionCriterias.makeCriteria(
                    criteria.getTarget(),
                    criteria.getBank(),
                    criteria.getMask(),
                    criteria.getOffset(),
                    criteria.getLength(),
                    criteria.getAction()
            );
        }
    }

    // COMMAND (MAC)
    private void indyWriteMacRegisterMask2(short nAddr, int nMaskBitLen, String packedMask) {
        // Packs the mask bytes four per register, first byte lowest, into consecutive registers
        // from nAddr: a 40-bit mask is 5 bytes, so register 2053 gets bytes 0 to 3 and 2054 gets
        // byte 4. The bit length, not the string length, decides how many bytes are taken from the
        // hex string.
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyWriteMacRegisterMask() address=" +
                Integer.toHexString(nAddr));

        byte nRegCount = 0;

        int dwRegToSet = 0;
        // Rounds the bit length up to whole bytes, so 20 bits need 3.
        int nTempByteLen = (nMaskBitLen + 8 - 1) / 8;
        int nSrcIndex = 0;

        byte[] pbyTemp = HexUtil.hexToBytes(packedMask);

        while (nTempByteLen > 0) {
            if (nTempByteLen <= 4) {
                nRegCount = (byte) nTempByteLen;
            } else {
                nRegCount = 4;
            }
            nTempByteLen -= nRegCount;
            dwRegToSet = 0;

            // Bit count packed into this register
            int nShift = 0;
            for (short nI = 0; nI < nRegCount; nI++, nShift += 8) {
                dwRegToSet |= (((int) pbyTemp[nSrcIndex++] & 0xFF) << nShift);
            }

            if (nTempByteLen <= 0) {
                nRegCount = (byte) (nMaskBitLen % 8);

                // This is to mask off the "right bits"
                if (nRegCount > 0) {
                    dwRegToSet &= ~(-1 << (32 - (8 - nRegCount)) >> (32 - (nShift - nRegCount)));
                }
            }
            indyWriteMacRegister2(nAddr++, dwRegToSet);
        }
    }

    // COMMAND (MAC)
    private int indyWriteMacRegister2(int dwAddr, int dwValue) {
        // Returns the bytes sent: 0 when no packet is built, -1 when disconnected or every send
        // attempt fails. Callers often add several of these together, so a positive sum only
        // proves that at least one write went out.
        int nWriteCount = 0;

        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyWriteMacRegister() address=" +
                Integer.toHexString(dwAddr) + ", dwValue=" + Integer.toHexString(dwValue));

        byte[] packet = commandBuilder2.getMacWriteRegisterData(dwAddr, dwValue);
        if (packet == null || packet.length <= 0) {
            return 0;
        }

        nWriteCount += writePacket4(packet);
        return nWriteCount;
    }

    private int handleRegisterResponsePacket2(StreamBuffer sb) {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "handleRegisterResponsePacket()");

        // If the buffer is null, return
        if (sb == null) {
            return 0;
        }

        // Return 0 since the minimum length of buffer is not satisfied
        if (sb.getSize() < 8) {
            return 0;
        }

        // Read 8 bytes
        byte[] data = new byte[8];
        sb.peek(data);
        setResultString2("-1");

        if (data[0] != 0 && data[1] != 0) {
            return 0;
        }

        LogUtil.log(3, false, "ProtocolIDRO900MI", "RS_READ_REGISTER");
        commandBuilder.setAllValues(HexUtil.readWordAt(data, 3), HexUtil.readDwordAt(data, 7), 0);
        if (commandBuilder.getAddress() == (short)0x0706) {
            int nPower = HexUtil.readDwordAt(data, 7);
            if (nPower != -1) {
                settings.setPowerLevel2((int) nPower);
            }
            setResultString2(Integer.toString((int) settings.getPowerLevel2() / 10));
        } else if (commandBuilder.getAddress() == (short)0x0905) {
            int nToggle = HexUtil.readDwordAt(data, 7);
            if (nToggle != -1) {
                settings.setToggle2((int) nToggle);
            }
            setResultString2(Integer.toString((int) settings.getToggle2()));
        } else if (commandBuilder.getAddress() == (short)0x0903) {
            int dwReg = HexUtil.readDwordAt(data, 7);

            if (dwReg != -1) {
                int nTemp = dwReg;
                settings.setStartQValue2((int) (nTemp & 0x0F));
                settings.setMaxQValue2((int) ((nTemp >> 4) & 0x0F));
                settings.setMinQValue2((int) ((nTemp >> 8) & 0x0F));
            }
            if (commandBuilder.getRfCommand() == 22) {
                setResultString2(Integer.toString((int) settings.getStartQValue2()));
            } else if (commandBuilder.getRfCommand() == 23) {
                setResultString2(Integer.toString((int) settings.getMinQValue2()));
            } else if (commandBuilder.getRfCommand() == 24) {
                setResultString2(Integer.toString((int) settings.getMaxQValue2()));
            }
        } else if (commandBuilder.getAddress() == (short)0x0705) {
            int dwell = HexUtil.readDwordAt(data, 7);
            if (dwell != -1) {
                int temp = dwell;
                settings.setDwellTime2(temp);
            }
            setResultString2(Integer.toString(settings.getDwellTime2()));
        } else if (commandBuilder.getAddress() == 0) {
            // no error
            String ret = Integer.toString(HexUtil.readDwordAt(data, 7), 10);
            if ("-1".equals(ret) ) {
                setResultString2("FFFFFFFF");
            } else if (data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 0) {
                setResultString2(ret);
            } else {
                setResultString2("-1");
            }
        } else if ((commandBuilder.getAddress() == (short)0x0B67) ||
                   (commandBuilder.getAddress() == (short)0x0B68) ||
                   (commandBuilder.getAddress() == (short)0x0B6F)) {
            // no error
            int targetLocalGo;
            targetLocalGo = HexUtil.readDwordAt(data, 7);
            setResultString2(Integer.toString(targetLocalGo));
        } else if (commandBuilder.getAddress() == 0xFDBF) {
            commandBuilder.setValue(HexUtil.readWordAt(data, 7));

            if (commandBuilder.getValue() == 0xFDBF) {
                // no error
                setResultString2(Integer.toString(0));
            } else if (commandBuilder.getValue() == 0xFDBE) {
                // error value = -1
                setResultString2(Integer.toString(-1));
            }
        } else if ((commandBuilder.getAddress() == (short)0x0801) ||
                   (commandBuilder.getAddress() == (short)0x0802) ||
                   (commandBuilder.getAddress() == (short)0x0803) ||
                   (commandBuilder.getAddress() == (short)0x0804)) {
            int dwReg = HexUtil.readDwordAt(data, 7);
            dwReg = dwReg & (~0);
            setResultString2(Integer.toString(dwReg));
        } else if ((commandBuilder.getAddress() == (short)0x0805) ||
                   (commandBuilder.getAddress() == (short)0x0806) ||
                   (commandBuilder.getAddress() == (short)0x0807) ||
                   (commandBuilder.getAddress() == (short)0x0808) ||
                   (commandBuilder.getAddress() == (short)0x0809) ||
                   (commandBuilder.getAddress() == (short)0x080A) ||
                   (commandBuilder.getAddress() == (short)0x080B) ||
                   (commandBuilder.getAddress() == (short)0x080C)) {
            String str = "";
            StringBuilder sb1;
            sb1 = new StringBuilder();
            for (int i = 4; i < 8; i++) {
                byte b = data[i];
                sb1.append(String.format("%02X", b & 0xFF));
            }
            str = sb1.toString();
            setResultString2(str);
        } else {
            setResultString2(Integer.toString(commandBuilder.getValue()));
        }

        setState(0, 256);
        return 8;
    }

    // COMMAND (MAC)
    private int setQvalue2(String startQValue, String minQValue, String maxQValue) {
        // Writes the query registers 2305 to 2310 and zeroes 1799. Register 2305 is also where
        // configureInventory2 puts its round count, and 1799 is what setInventoryCount sets, so
        // whichever runs last decides those values.
        int nWriteCount = 0;

        LogUtil.log(3, false, "ProtocolIDRO900MI", "setQvalue()");

        int nRegValue = 0;
        nRegValue = BitUtil.extractBits15to31(0) |
                    BitUtil.extractBits6to13(0) |
                    BitUtil.setHigh14Bits(1);
        nWriteCount += indyWriteMacRegister2(2305, nRegValue);
        nWriteCount += indyWriteMacRegister2(2306, 1);

        // The Q strings are decimal, as setRegSetting stores them, and each field takes only its
        // own bit range.
        nRegValue = BitUtil.extractLow4(NumberUtil.toInt(startQValue)) |
            BitUtil.extractBits4to7(NumberUtil.toInt(maxQValue)) |
            BitUtil.extractBits8to11(NumberUtil.toInt(minQValue)) |
            BitUtil.extractBits12to19(4)|
            BitUtil.extractHigh12(0);
        nWriteCount += indyWriteMacRegister2(2307, nRegValue);

        nRegValue = BitUtil.extractBits8to31(0) | BitUtil.extractByteField(0);
        nWriteCount += indyWriteMacRegister2(2308, nRegValue);
        nWriteCount += indyWriteMacRegister2(2310, 0);
        nWriteCount += indyWriteMacRegister2(1799, 0);
        return nWriteCount;
    }

    /**
     * Stores only while some state bit is set. Reply handlers therefore store the result before
     * clearing their bit; once the state is 0 a late store is dropped and cannot replace the value
     * a returning caller reads.
     */
    private void setResultString2(String ret) {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "setResultString(): state=" + getStatus() + ", ret=" + ret);
        if (getStatus() != 0) {
            resultString = ret;
        }
    }

    private void handleChannelInfos(ChannelInfo[] channels) {
    }

    // COMMAND (MAC)
    private int indyWriteOemRegister2(int dwAddr, int dwValue) {
        // Writes an OEM register indirectly: address into MAC 1280 (0x500), value into 1281, then
        // command 2 to 61440 (0xF000); readOemRegister uses the same address register with command
        // 3. A 30 ms pause follows the command, and the return is the summed byte count.
        int nWriteCount = 0;

        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyWriteOemRegister() address=" +
                Integer.toHexString(dwAddr) + ", dwValue=" + Integer.toHexString(dwValue));
        nWriteCount += indyWriteMacRegister2(1280, dwAddr);
        nWriteCount += indyWriteMacRegister2(1281, dwValue);
        nWriteCount += indyWriteMacRegister2(61440, 2);
        SysUtil.delay(30L);
        return nWriteCount;
    }

    /**
     * Command 23 turns the mode on and 24 off; configureChannelPlan passes true and
     * disableTransmit false.
     */
    private void setMode(boolean mode) {
        if (mode == true) {
            indyWriteMacRegister2(61440, 23);
        } else {
            indyWriteMacRegister2(61440, 24);
        }
    }

    private ChannelInfo[] remapChannels(ChannelInfo[] channels) {
        if (channels == null) {
            return null;
        }
        ChannelInfo[] newArray = new ChannelInfo[channels.length];
        for (int i = 0; i < settings.getMaxChannel2(); i++) {
            int channel = settings.getChannelArrayValue2(i);
            ChannelInfo channelInfo = channels[channel];
            newArray[i] = channelInfo;
        }
        return newArray;
    }

    /**
     * Handles command, inventory and tag-access packets, that is every state except the register,
     * OEM and firmware ones. It parses the packet with processCmdPackets and, when a command-end
     * packet (type 1) arrives, settles the pending access request: retry, report success or report
     * an error code. Returns the packet type.
     */
    private int analyzeOtherPacket2(byte[] data) {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "analyzeOtherPacket()");

        int nState = getStatus();
        // Default result; processCmdPackets overwrites it with "0" for command begin and end
        // packets.
        setResultString2("-1");

        int errorCode = -1;

        LogUtil.log(3, false, "ProtocolIDRO900MI", "OTHER");

        int nRet = processCmdPackets(data);

        if (nRet == 1) {
            // With the inventory bit clear this is an access request. With it set, the inventory
            // is restarted after the retry interval through message 3, which repeats after every
            // round until the inventory bit is cleared.
            if ((nState & 0x1) == 0) {
                // Read request. isIdle means the command ended with no access packet, no error and
                // no backscatter: retry with message 4 until more than the access timeout has
                // passed since the request, then report -32 as message 3. Otherwise the bit is
                // cleared, and if a packet succeeded processCmdPackets already sent the data, so
                // nothing more goes out.
                if ((nState & 0x2) != 0) {
                    if (channelEntries.isIdle() == true) {
                        if (channelEntries.isTimeoutExceeded(settings.getAccessTimeout2(), true) == true) {
                            setState(0, 0x2);
                            sendMessage(3, -32, null);
                        } else {
                            responseHandler.sendEmptyMessageDelayed(4, settings.getAccessRetryInterval2());
                        }
                    } else {
                        setState(0, 0x2);
                        if (channelEntries.getSuccessfulAccessPackets() > 0) {
                            return nRet;
                        }

                        // Error precedence: a backscatter error reports the tag's error code
                        // mapped by RfidResult, staying -1 when that code is 0; without one the
                        // protocol error code is mapped, or -32 is used when it is 0.
                        if (channelEntries.getBackScatteredError() > 0) {
                            if (channelEntries.getTagErrorCode() != 0) {
                                errorCode = RfidResult.getResultFromBackScatterError(channelEntries.getTagErrorCode());
                            }
                        } else {
                            if (channelEntries.getProErrorCode() == 0) {
                                errorCode = -32;
                            } else {
                                errorCode = RfidResult.getResultFromMacAccessError(channelEntries.getProErrorCode());
                            }
                        }
                        sendMessage(3, errorCode, null);
                    }
                } else if ((nState & 0x80000) != 0) {
                    if (channelEntries.isIdle() == true) {
                        if (channelEntries.isTimeoutExceeded(settings.getAccessTimeout2(), true) == true) {
                            setState(0, 0x80000);
                            sendMessage(102, -32, null);
                        } else {
                            responseHandler.sendEmptyMessageDelayed(202, settings.getAccessRetryInterval2());
                        }
                    } else {
                        setState(0, 0x80000);
                        if (channelEntries.getSuccessfulAccessPackets() > 0) {
                            return nRet;
                        }

                        if (channelEntries.getBackScatteredError() > 0) {
                            if (channelEntries.getTagErrorCode() != 0) {
                                errorCode = RfidResult.getResultFromBackScatterError(channelEntries.getTagErrorCode());
                            }
                        } else {
                            if (channelEntries.getProErrorCode() == 0) {
                                errorCode = -32;
                            } else {
                                errorCode = RfidResult.getResultFromMacAccessError(channelEntries.getProErrorCode());
                            }
                        }
                        sendMessage(102, errorCode, null);
                    }
                } else {
                    // Other access requests report under the event code mapChannelCode gives their
                    // rfCommand: kill (5) reports as 11, blockErase (8) as 9, burst write (204) as
                    // 104. Codes outside the listed set, such as ledTagSelect's 300 mapping to 0,
                    // only clear the state.
                    int errorInCodeRegEvent = mapChannelCode(commandBuilder.getRfCommand());

                    if (errorInCodeRegEvent == 100 || errorInCodeRegEvent == 101 ||
                        (errorInCodeRegEvent >= 4 && errorInCodeRegEvent <= 11) ||
                        (errorInCodeRegEvent >= 103 && errorInCodeRegEvent <= 108)) {
                        if (channelEntries.isIdle() == true) {
                            if (channelEntries.isTimeoutExceeded(settings.getAccessTimeout2(), true) == true) {
                                setState(0, getStatus());
                                sendMessage(errorInCodeRegEvent, -32, null);
                            } else {
                                // Retry the pending operation
                                if (nState == 0x00000004) {
                                    responseHandler.sendEmptyMessageDelayed(5, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00000008) {
                                    responseHandler.sendEmptyMessageDelayed(6, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00000010) {
                                    responseHandler.sendEmptyMessageDelayed(7, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00000020) {
                                    responseHandler.sendEmptyMessageDelayed(8, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00000080) {
                                    responseHandler.sendEmptyMessageDelayed(9, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00000040) {
                                    responseHandler.sendEmptyMessageDelayed(10, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00020000) {
                                    responseHandler.sendEmptyMessageDelayed(200, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00040000) {
                                    responseHandler.sendEmptyMessageDelayed(201, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00100000) {
                                    responseHandler.sendEmptyMessageDelayed(203, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00200000) {
                                    responseHandler.sendEmptyMessageDelayed(204, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00400000) {
                                    responseHandler.sendEmptyMessageDelayed(205, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00800000) {
                                    responseHandler.sendEmptyMessageDelayed(206, settings.getAccessRetryInterval2());
                                } else if (nState == 0x01000000) {
                                    responseHandler.sendEmptyMessageDelayed(207, settings.getAccessRetryInterval2());
                                } else if (nState == 0x02000000) {
                                    responseHandler.sendEmptyMessageDelayed(208, settings.getAccessRetryInterval2());
                                }
                            }
                        } else {
                            setState(0, getStatus());
                            if (channelEntries.getSuccessfulAccessPackets() > 0) {
                                // Unlike read, success is reported here with arg1 0 and no data.
                                sendMessage(errorInCodeRegEvent, 0, null);
                            } else if (channelEntries.getBackScatteredError() > 0) {
                                if (channelEntries.getTagErrorCode() != 0) {
                                    errorCode = RfidResult.getResultFromBackScatterError(channelEntries.getTagErrorCode());
                                }
                                sendMessage(errorInCodeRegEvent, errorCode, null);
                            } else {
                                if (channelEntries.getProErrorCode() == 0) {
                                    errorCode = -32;
                                } else {
                                    errorCode = RfidResult.getResultFromMacAccessError(channelEntries.getProErrorCode());
                                }
                                sendMessage(errorInCodeRegEvent, errorCode, null);
                            }
                        }
                    } else {
                        setState(0, getStatus());
                    }
                }
            } else {
                responseHandler.sendEmptyMessageDelayed(3, settings.getAccessRetryInterval2());
            }
        } else if (nRet == 4080) {
            if ((nState & 0x1) == 0) {
                stopInventory();
            }
        } else if (nRet == 4081) {
            stopOperation();
        } else if (nRet == 64703) {
            setResultString2("0");
            setState(0, getStatus());
        } else if ((nRet == -3) && (getStatus() != 1)) {
            setState(0, getStatus());
        }
        return nRet;
    }

    /**
     * Sets the bits in set, then clears those in reset, both under lock. setState(0, getStatus())
     * clears every bit, which is how requests start clean: state 0x101 becomes 0, and a following
     * setState(0x100, 0) leaves exactly 0x100. Combined states log as RS_SD_UNKNOWN since
     * stateName names single bits only.
     */
    private void setState(int set, int reset) {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "setState() " + stateName(reset) + " -> " + stateName(set));

        synchronized (lock) {
            if (set > 0) {
                currentState |= set;
            }
            if (reset > 0) {
                currentState &= ~reset;
            }
        }

        LogUtil.log(3, false, "ProtocolIDRO900MI", "setState=" +stateName(currentState));
    }

    private void setQuiet(boolean quiet) {
        isRunning = quiet;
    }

    /**
     * Sorts by numeric frequency with "N/A" counted as -1, so entries that could not be selected
     * come first. Arrays.asList is backed by the given array, so the sort also reorders the
     * caller's array; the returned array is a copy. mEntryNumber keeps each entry's device index.
     */
    private ChannelInfo[] sortChannelsByFrequency(ChannelInfo[] channels) {
        if (channels == null) {
            return null;
        }
        Comparator<ChannelInfo> comparator = new Comparator<ChannelInfo>() {
            @Override
            public int compare(ChannelInfo obj1, ChannelInfo obj2) {
                int freq1 = -1;
                int freq2 = -1;

                if(!obj1.mFrequency.equals("N/A")) {
                    freq1 = Integer.valueOf(obj1.mFrequency);
                }
                if(!obj2.mFrequency.equals("N/A")) {
                    freq2 = Integer.valueOf(obj2.mFrequency);
                }

                if (freq1 < freq2) {
                    return - 1;
                } else if (freq1 == freq2) {
                    return 0;
                }
                return 1;
            }
        };
        List<ChannelInfo> list = Arrays.asList(channels);
        Collections.sort(list, comparator);
        return list.toArray(new ChannelInfo[0]);
    }

    /**
     * Decodes one packet header with StatusReport (kind, flag bits, type, length in 4-byte words)
     * and acts on its type. Types 5 (inventory) and 6 (tag access) carry data from byte 20 on; the
     * others are logged, and command begin and end set the result to "0". Returns the type, or -3
     * for an unknown one.
     */
    private int processCmdPackets(byte[] data) {
        StatusReport statusReport = new StatusReport(data);
        LogUtil.log(3, DEBUG, LOG_TAG, "processCmdPackets: version=" + statusReport.kind + ", flags=" + String.format("0x%02X", statusReport.flagBits) + ", type=" + statusReport.firstValue + ", length=" + statusReport.secondValue);
        switch (statusReport.firstValue) {
            case 0:
                LogUtil.log(3, DEBUG, LOG_TAG, "COMMAND_BEGIN");
                // The command code and elapsed time are read only for logging, and only when the
                // packet is at least 16 bytes long.
                if (data.length >= 16) {
                    int command = BufferUtil.readInt(data, 11);
                    int elapsed = BufferUtil.readInt(data, 15);
                    LogUtil.log(3, DEBUG, LOG_TAG, "cmd=" + command + ", ms=" + elapsed);
                }
                setResultString2("0");
                break;
            case 1:
                LogUtil.log(3, DEBUG, LOG_TAG, "COMMAND_END");
                if (data.length >= 16) {
                    int elapsed = BufferUtil.readInt(data, 11);
                    int commandStatus = BufferUtil.readInt(data, 15);
                    LogUtil.log(3, DEBUG, LOG_TAG, "ms=" + elapsed + ", status=" + commandStatus);
                }
                setResultString2("0");
                break;
            case 4081:
                LogUtil.log(3, DEBUG, LOG_TAG, "STOP_OPERATION");
                break;
            case 4080: {
                LogUtil.log(3, DEBUG, LOG_TAG, "INVENTORY_START");
                break;
            }
            case 14:
                LogUtil.log(3, DEBUG, LOG_TAG, "RF_PACKET_TYPE_COMMAND_ACTIVE");
                break;
            case 64703:
                LogUtil.log(3, DEBUG, LOG_TAG, "RF_PACKET_TYPE_ABORT_OPERATION");
                break;
            case 2305:
                LogUtil.log(3, DEBUG, LOG_TAG, "HST_INV_CFG");
                break;
            case 2:
                LogUtil.log(3, DEBUG, LOG_TAG, "RFID_PACKET_TYPE_ANTENNA_CYCLE_BEGIN");
                break;
            case 7:
                LogUtil.log(3, DEBUG, LOG_TAG, "RF_PACKET_TYPE_ANTENNA_CYCLE_END");
                break;
            case 10:
                LogUtil.log(3, DEBUG, LOG_TAG, "RF_PACKET_TYPE_INVENTORY_CYCLE_BEGIN");
                break;
            case 11:
                LogUtil.log(3, DEBUG, LOG_TAG, "RF_PACKET_TYPE_INVENTORY_CYCLE_END");
                break;
            case 3:
                LogUtil.log(3, DEBUG, LOG_TAG, "RFID_PACKET_TYPE_ANTENNA_BEGIN");
                break;
            case 8:
                LogUtil.log(3, DEBUG, LOG_TAG, "RF_PACKET_TYPE_ANTENNA_END");
                break;
            case 4:
                LogUtil.log(3, DEBUG, LOG_TAG, "RFID_PACKET_TYPE_18K6C_INVENTORY_ROUND_BEGIN");
                break;
            case 9:
                LogUtil.log(3, DEBUG, LOG_TAG, "RF_PACKET_TYPE_18K6C_INVENTORY_ROUND_END");
                break;
            case 12:
                LogUtil.log(3, DEBUG, LOG_TAG, "RF_PACKET_TYPE_CARRIER_INFO");
                break;
            case 5: {
                LogUtil.log(3, DEBUG, LOG_TAG, "RFID_PACKET_TYPE_18K6C_INVENTORY");

                // The payload is the word count minus three header words, in bytes: a length of 9
                // gives 4 × 6 = 24.
                int len = 4 * (statusReport.secondValue - 3);

                // A tag is handled only when the payload fits, flag bit 0 is clear and the state
                // has none of the bits in 0x71e (read, write, lock, kill, register read, register
                // write, OEM read), so tag reports pause while an access or register request is
                // pending.
                if (len > 0 && fitsInventoryPayload(data, statusReport, len) && (statusReport.flagBits & 0x01) == 0 && (getStatus() & 0x71e) == 0) {
                    channelEntries.incTotalReadCount();
                    // With busy false only the first tag counted since the request is formatted;
                    // later ones are counted and skipped.
                    if (!busy && channelEntries.getTotalReadCount() > 1) {
                    } else {
                        // The top two flag bits give the pad byte count; the EPC is the payload
                        // minus the pad and two more bytes, and a set FastID flag (bit 2) removes
                        // another 12. Example: payload 24, pad 0, no FastID gives 22 EPC bytes at
                        // bytes 20 to 41.
                        int pad = (statusReport.flagBits >> 6) & 0x03;
                        int dataLength = len - pad - 2;

                        boolean hasFastId = (statusReport.flagBits & 0x04) != 0;
                        if (hasFastId) {
                            dataLength -= 12;
                        }
                        byte[] epcData = new byte[dataLength];
                        System.arraycopy(data, 20, epcData, 0, dataLength);

                        StringBuilder sb = new StringBuilder(formatHexPayload(epcData));

                        String epcStr = sb.toString();
                        boolean accept = true;
                        // When the EPC filter is on, a tag already in seenTags is not reported
                        // again. Accepted tags are always added, so turning the filter on later
                        // also hides tags seen before.
                        if (settings.getInventoryEpcFilterState2() != 0) {
                            accept = !seenTags.contains(epcStr);
                        }

                        if (accept) {
                            seenTags.add(epcStr);

                            // Append RSSI
                            int rssi = 0;
                            if (settings.getInventoryRssiReportState2() != 0) {
                                sb.append(";rssi:");
                                // RSSI is bytes 16 and 17 read as a signed little-endian 16-bit
                                // value in tenths: bytes 0x2E and 0xFD give 0xFD2E = -722,
                                // reported as "-72.2".
                                rssi = (((data[17] & 0xFF) << 8) | (data[16] & 0xFF));
                                rssi = (short) rssi;
                                sb.append(String.format(Locale.US, "%.1f", (float)(rssi) / 10.0f));
                            }

                            if (settings.getInventoryFastIdReportState2() != 0) {
                                if (hasFastId) {
                                    sb.append(";fastID:");

                                    StringBuilder temp = new StringBuilder();
                                    // The 12 FastID bytes follow the EPC after a two-byte gap, at
                                    // 20 + EPC length + 2; fitsInventoryPayload has already
                                    // checked that they are present. %02X on a byte prints its
                                    // unsigned two-digit form.
                                    int offset = 20 + dataLength + 2;
                                    for (int i = 0; i < 12; i++) {
                                        temp.append(String.format(Locale.US, "%02X", data[offset + i]));
                                    }
                                    sb.append(temp.toString());
                                }
                            }

                            if (settings.getInventoryPhaseReportState2() != 0) {
                                sb.append(";phase:");

                                // Phase is the low seven bits of byte 18 scaled to 360 degrees in
                                // integer steps: 64 gives 180, and 1 gives 2 (2.8125 truncated).
                                int phase = (data[18] & 0x000000ff & 0x7f) * 360 / 128;
                                sb.append(String.format(Locale.US, "%.1f", (float)(phase)));
                            }
                            if (settings.getInventoryChannelReportState2() != 0) {
                                ChannelInfo[] infos = settings.getChannelInfos();

                                if (infos != null) {
                                    // Byte 19 is matched against each stored entry number, and a
                                    // frequency string of six or more digits is split after three,
                                    // so "865700" becomes "865.700 MHz". The byte is signed, so
                                    // values above 127 match no entry.
                                    int channel = data[19];
                                    for (ChannelInfo info : infos) {
                                        if (info.mEntryNumber == channel) {
                                            String freq = info.mFrequency;
                                            if (freq.length() >= 6) {
                                                String temp = freq.substring(0, 3) + "." + freq.substring(3, freq.length());
                                                sb.append(";channel: " + temp + " MHz");
                                            }
                                        }
                                    }
                                }
                            }
                            // One message 1 per accepted tag, carrying the EPC hex plus whichever
                            // ";rssi:", ";fastID:", ";phase:" and ";channel:" parts are enabled in
                            // settings.
                            sendMessage(1, 0, (Object) sb.toString());
                        }
                    }

                    // With busy false the first tag ends the inventory: stopOperation only clears
                    // the state on this path, and message 2 tells the dispatcher.
                    if (!busy && channelEntries.getTotalReadCount() >= 1 && getStatus() == 1) {
                        stopOperation();
                        sendMessage(2, 0, (Object) null);
                    }
                }
                break;
            }
            case 6: {
                LogUtil.log(3, DEBUG, LOG_TAG, "RF_PACKET_TYPE_18K6C_TAG_ACCESS");
                //-- Retrieve Header field --//
                int pad = (statusReport.flagBits >> 6) & 0x03;
                // Tag access header: command byte 12, tag status byte 13 and protocol value from
                // byte 15; both codes are kept for the error report analyzeOtherPacket2 builds
                // when the command ends.
                int command = data[12] & 0x000000ff;
                int statusCode = data[13] & 0x000000ff;
                int value = BufferUtil.readValue(data, 15);

                channelEntries.setTagErrorCode(statusCode);
                channelEntries.setProErrorCode(value);

                // Flag bit 1 marks a backscatter error, recorded only if no access has succeeded
                // yet; flag bit 0 marks a failed access. Neither counts as a success and no data
                // is forwarded.
                if ((statusReport.flagBits & 0x02) > 0) {
                    if (channelEntries.getSuccessfulAccessPackets() == 0) {
                        channelEntries.setBackScatteredError(1);
                    }
                    break;
                } else if ((statusReport.flagBits & 0x01) > 0) {
                    if (channelEntries.getSuccessfulAccessPackets() == 0) {
                        int tmp = channelEntries.getProErrorCode();
                        channelEntries.setProErrorCode(tmp);
                    }
                    break;
                }

                channelEntries.incSuccessfulAccessPackets();

                // Data length is the word count in bytes minus 12 header bytes and the pad: 5
                // words with pad 0 give 8 bytes at 20 to 27. A length beyond the packet skips
                // forwarding, but the success is already counted.
                int dataLength = 4 * statusReport.secondValue - 6 * 2 - pad;
                if (dataLength > data.length - 20) {
                    LogUtil.log(3, DEBUG, LOG_TAG, "Invalid tag access length! => " + dataLength);
                    break;
                }
                LogUtil.log(3, DEBUG, LOG_TAG, "command=" + command + ", header.length=" + statusReport.secondValue + ", data_len=" + dataLength + ", pad=" + pad + ", data=" + ByteUtil.formatBytes(data, 20, dataLength));
                switch (command) {
                    case 201:
                        // Only the first successful access packet is forwarded; command 201 data
                        // goes out as message 8 in hex.
                        if (dataLength > 0 && channelEntries.getSuccessfulAccessPackets() == 1) {
                            byte[] epcData = new byte[dataLength];
                            System.arraycopy(data, 20, epcData, 0, dataLength);
                            String s = toHexString(epcData);
                            if(s != null) {
                                sendMessage(8, 0, (Object) s);
                            }
                        }
                        break;
                    case 194: {
                        // Command 194 data goes out as message 102 while the state is exactly
                        // 0x80000 (read block lock) and as message 3 otherwise, which is how
                        // read() delivers its data.
                        if (dataLength > 0 && channelEntries.getSuccessfulAccessPackets() == 1) {
                            // Send data
                            byte[] tagData = new byte[dataLength];
                            System.arraycopy(data, 20, tagData, 0, dataLength);
                            String s = toHexString(tagData);
                            if(s != null) {
                                if(getStatus() == 524288) {
                                    sendMessage(102, 0, (Object) s);
                                }
                                else {
                                    sendMessage(3, 0, (Object) s);
                                }
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }
                break;
            }
            default:
                LogUtil.log(3, DEBUG, LOG_TAG, "Unknown packet type! => " + statusReport.firstValue);
                return -3;
        }
        return statusReport.firstValue;
    }

    /**
     * Checks the inventory copy bounds before any arraycopy. Without FastID the packet must hold
     * 20 + EPC bytes; with it, the EPC plus its 12 trailing bytes must fit after offset 22, which
     * covers the FastID read at 20 + EPC + 2 for 12 bytes. A FastID packet with fewer than 12
     * bytes left for the ID fails the check.
     */
    private static boolean fitsInventoryPayload(byte[] data, StatusReport report, int len) {
        int pad = (report.flagBits >> 6) & 0x03;
        int dataLength = len - pad - 2;
        boolean hasFastId = (report.flagBits & 0x04) != 0;
        if (dataLength < (hasFastId ? 12 : 0)) {
            return false;
        }
        return data.length - 20 - (hasFastId ? 2 : 0) >= dataLength;
    }

    /**
     * Uppercase hex, two digits per byte; null for null or empty input, which callers check before
     * sending.
     */
    private String toHexString(byte[] bytes) {
        if(bytes == null || bytes.length == 0)
            return null;

        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < bytes.length; i++) {
            sb.append(String.format("%02X", bytes[i]));
        }

        return sb.toString();
    }

    /**
     * Like toHexString but skips the first two bytes when inventoryRepeatFlag is set, so the bytes
     * 30 00 AB CD give "ABCD".
     */
    private String formatHexPayload(byte[] payload) {
        if (payload == null || payload.length == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        // Extract the tag ID from the payload and convert it to a string
        int payloadOffset = 0;
        if(inventoryRepeatFlag) {
            payloadOffset += 2;
        }

        for (int i = payloadOffset; i < payload.length; i++) {
            sb.append(String.format("%02X", payload[i]));
        }

        return sb.toString();
    }
    
    /**
     * Parses replies for register reads (0x100), OEM reads and writes (0x400, 0x800) and the three
     * firmware stages (0x1000, 0x2000, 0x4000), chosen by the exact state. Each case stores its
     * result with setResultString2 before clearing its own bit, which ends the caller's wait; the
     * default "-1" stays when a reply does not match. Always returns 0.
     */
    private int analyzePacket2(byte[] dato) {
        LogUtil.log(3, DEBUG, LOG_TAG, "analyzePacket()");

        int result = 0;

        int status = getStatus();
        setResultString2("-1");

        switch (status) {
            case 0x100:
            {
                LogUtil.log(3, DEBUG, LOG_TAG, "RS_READ_REGISTER");

                if (dato.length >= 8) {
                    // A 0x40-led packet is a control reply; only the soft-reset pattern sets a
                    // result, "0" or "-1" depending on the value at byte 7.
                    if (dato[0] == 0x40) {  // Control Response Packet
                        LogUtil.log(3, DEBUG, LOG_TAG, "Control Response Packet");
                        if (dato[1] == 0x02 && dato[2] == (byte) 0xBF && dato[3] == (byte) 0xFD && dato[4] == (byte) 0xBF && dato[5] == (byte) 0xFD && dato[7] == (byte) 0xFD) {
                            LogUtil.log(3, DEBUG, LOG_TAG, "Soft Reset Response Packet");
                            commandBuilder.setAllValues(BufferUtil.readValue(dato, 3), BufferUtil.readInt(dato, 7), 0);
                            if (commandBuilder.getAddress() == 0xFDBF) {
                                commandBuilder.setValue(BufferUtil.readValue(dato, 7));
                                if (commandBuilder.getValue() == 0xFDBF) {
                                    setResultString2(Integer.toString(0));
                                } else if (commandBuilder.getValue() == 0xFDBE) {
                                    setResultString2(Integer.toString(-1));
                                }
                            }
                        } else {
                            LogUtil.log(3, DEBUG, LOG_TAG, "Other Response Packet");
                        }
                    } else if (dato[0] == 0x00 && dato[1] == 0x00) {
                        commandBuilder.setAllValues(BufferUtil.readValue(dato, 3), BufferUtil.readInt(dato, 7), 0);
                        // Power is cached raw and returned divided by 10, so a raw 300 returns
                        // "30"; a value of -1 keeps the cached one.
                        if (commandBuilder.getAddress() == 0x00000706) {  // Power level
                            int power = BufferUtil.readInt(dato, 7);
                            if (power != -1) {
                                settings.setPowerLevel2(power);
                            }
                            setResultString2(Integer.toString(settings.getPowerLevel2() / 10));
                        } else if (commandBuilder.getAddress() == 0x00000905) {  // Toggle
                            int toggle = BufferUtil.readInt(dato, 7);
                            if (toggle != -1) {
                                settings.setToggle2(toggle);
                            }
                            setResultString2(Integer.toString(settings.getToggle2()));
                        } else if (commandBuilder.getAddress() == 0x00000903) {  // Q values
                            // One Q register holds start (bits 0-3), max (4-7) and min (8-11):
                            // 0x2F4 gives start 4, max 15, min 2. The rfCommand getRegSetting
                            // stored (22, 23 or 24) picks which of them becomes the result.
                            int qValue = BufferUtil.readInt(dato, 7);
                            if (qValue != -1) {
                                settings.setStartQValue2(qValue & 0x0F);
                                settings.setMaxQValue2((qValue >> 4) & 0x0F);
                                settings.setMinQValue2((qValue >> 8) & 0x0F);
                            }
                            if (commandBuilder.getRfCommand() == 0x0016) {  // Start
                                setResultString2(Integer.toString(settings.getStartQValue2()));
                            } else if (commandBuilder.getRfCommand() == 0x0017) {  // Min
                                setResultString2(Integer.toString(settings.getMinQValue2()));
                            } else if (commandBuilder.getRfCommand() == 0x0018) {  // Max
                                setResultString2(Integer.toString(settings.getMaxQValue2()));
                            }
                        } else if (commandBuilder.getAddress() == 0x00000705) {  // Dwell time
                            int dwellTime = BufferUtil.readInt(dato, 7);
                            if (dwellTime != -1) {
                                settings.setDwellTime2(dwellTime);
                            }
                            setResultString2(Integer.toString(settings.getDwellTime2()));
                        } else if (commandBuilder.getAddress() == 0x00000000) {
                            String s = Integer.toString(BufferUtil.readInt(dato, 7), 10);
                            if ("-1".equals(s)) {
                                setResultString2("FFFFFFFF");
                            } else if (dato[0] == 0x00 && dato[1] == 0x00 && dato[2] == 0x00 && dato[3] == 0x00) {
                                setResultString2(s);
                            } else {
                                setResultString2("-1");
                            }
                        } else if (commandBuilder.getAddress() == 0x00000B67 || commandBuilder.getAddress() == 0x00000B68 || commandBuilder.getAddress() == 0x00000B6F) {
                            int result1 = BufferUtil.readInt(dato, 7);
                            setResultString2(Integer.toString(result1));
                        } else if (commandBuilder.getAddress() == 0x0000FDBF) {  // Soft reset
                            commandBuilder.setValue(BufferUtil.readValue(dato, 7));
                            if (commandBuilder.getValue() == 0x0000FDBF) {
                                setResultString2(Integer.toString(0));
                            } else if (commandBuilder.getValue() == 0x0000FDBE) {
                                setResultString2(Integer.toString(-1));
                            }
                        } else if (commandBuilder.getAddress() == 0x00000801 || commandBuilder.getAddress() == 0x00000802 || commandBuilder.getAddress() == 0x00000803 || commandBuilder.getAddress() == 0x00000804) {
                            int wholeResult = BufferUtil.readInt(dato, 7);
                            setResultString2(Integer.toString(wholeResult));
                        } else if (commandBuilder.getAddress() == 0x00000805 || commandBuilder.getAddress() == 0x00000806 || commandBuilder.getAddress() == 0x00000807 || commandBuilder.getAddress() == 0x00000808 || commandBuilder.getAddress() == 0x00000809 || commandBuilder.getAddress() == 0x0000080A || commandBuilder.getAddress() == 0x0000080B || commandBuilder.getAddress() == 0x0000080C) {
                            // Hex string of the response from byte 4 on
                            StringBuilder labelBuilder = new StringBuilder();
                            for (int i = 4; i < dato.length; i++) {
                                labelBuilder.append(String.format("%02X", (dato[i] & 0xFF)));
                            }
                            String prefixPostfix = labelBuilder.toString();
                            setResultString2(prefixPostfix);
                        } else {
                            setResultString2(Integer.toString(commandBuilder.getValue()));
                        }
                    }
                }

                setState(0, 0x100);
                break;
            }
            case 0x400:
            {
                LogUtil.log(3, DEBUG, LOG_TAG, "RS_READ_OEMDATA");

                // OEM read replies need 48 bytes: address at byte 27, value at 31, status at 47.
                if (dato.length >= 48) {
                    commandBuilder.setAllValues(BufferUtil.readInt(dato, 27), BufferUtil.readInt(dato, 31), BufferUtil.readInt(dato, 47));
                    // Register 172 also loads the region plan into settings; 140 keeps value >> 8
                    // as the link profile (0x201 gives 2); 159 marks the inventory option enabled
                    // when bit 8 is clear; 164 is the baudrate; 157, 181 and 139 are returned raw.
                    // Any other address leaves "-1".
                    if (commandBuilder.getAddress() == 172) {
                        settings.setGlobalBand2(commandBuilder.getValue());
                        setRegionFrequencies(settings.getGlobalBand2());
                        setResultString2(Integer.toString(settings.getGlobalBand2()));
                    } else if (commandBuilder.getAddress() == 140) {
                        settings.setLinkProfile2(commandBuilder.getValue() >> 8);
                        setResultString2(Integer.toString(settings.getLinkProfile2()));
                    } else if (commandBuilder.getAddress() == 159) {
                        settings.setInventoryOptionEnabled(((commandBuilder.getValue() >> 8) & 0x01) == 0);
                        setResultString2(Integer.toString(commandBuilder.getValue()));
                    } else if (commandBuilder.getAddress() == 164) {
                        settings.setBaudrate2(commandBuilder.getValue());
                        setResultString2(Integer.toString(settings.getBaudrate2()));
                    } else if (commandBuilder.getAddress() == 157 || commandBuilder.getAddress() == 181 || commandBuilder.getAddress() == 139) {
                        setResultString2(Integer.toString(commandBuilder.getValue()));
                    }
                }

                setState(0, 0x400);
                break;
            }
            case 0x800:
            {
                LogUtil.log(3, DEBUG, LOG_TAG, "RS_WRITE_OEMDATA");

                // An OEM write is acknowledged by any reply of 32 bytes or more.
                if (dato.length >= 32) {
                    commandBuilder.setStatus(BufferUtil.readInt(dato, 31));
                    setResultString2(Integer.toString(0));
                }

                setState(0, 0x800);
                break;
            }
            case 0x1000:
            {
                LogUtil.log(3, DEBUG, LOG_TAG, "RS_UPDATE_FW_BEGIN");

                // The firmware stages accept fixed status bytes: byte 60 equal to 0x0E for the
                // begin stage, byte 12 equal to 0 for data, byte 12 equal to 0x0A or 0x09 for the
                // end stage. Anything else leaves "-1".
                if (dato.length >= 64) {
                    commandBuilder.setStatus(dato[60]);
                    if (commandBuilder.getStatus() == 0x0E) {
                        setResultString2(Integer.toString(0));
                    }
                }

                setState(0, 0x1000);
                break;
            }
            case 0x2000:
            {
                LogUtil.log(3, DEBUG, LOG_TAG, "RS_UPDATE_FW");

                if (dato.length >= 16) {
                    commandBuilder.setStatus(dato[12]);
                    if (commandBuilder.getStatus() == 0x00) {
                        setResultString2(Integer.toString(0));
                    }
                }

                setState(0, 0x2000);
                break;
            }
            case 0x4000:
            {
                LogUtil.log(3, DEBUG, LOG_TAG, "RS_UPDATE_FW_END");

                if (dato.length >= 16) {
                    commandBuilder.setStatus(dato[12]);
                    if (commandBuilder.getStatus() == 0x0A || commandBuilder.getStatus() == 0x09) {
                        setResultString2(Integer.toString(0));
                    }
                }

                setState(0, 0x4000);
                break;
            }
        }

        return result;
    }

    /**
     * Non-blocking read: takes only what available() reports, at most dato.length bytes, copies it
     * to the front of dato and returns the count. Returns 0 when nothing is waiting or the read
     * throws and -1 when disconnected, so the read loops poll instead of blocking.
     */
    private int readPacket(byte[] dato) {
        byte[] bytes = null;

        if (!isConnected())
            return -1;

        if (inputStream != null) {
            try {
                int bytesAvailable = inputStream.available();
                if (bytesAvailable > 0) {
                    bytes = new byte[Math.min(bytesAvailable, dato.length)];
                    inputStream.read(bytes);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (bytes != null && bytes.length > 0) {
                System.arraycopy(bytes, 0, dato, 0, bytes.length);
                return bytes.length;
            }
        }

        return 0;
    }

    /**
     * Sends data with up to 10 attempts, stopping at the first that does not throw, and returns
     * data.length. -1 means disconnected or every attempt failed, -2 an empty packet. The array
     * goes to ByteUtil.wipe after sending; synchronizing on it only serializes sends of that same
     * array.
     */
    private int writePacket4(byte[] data) {
        LogUtil.log(3, DEBUG, LOG_TAG, "writePacket()");
        int result = -1;

        if (!isConnected())
            return -1;

        if (data != null && data.length > 0) {
            synchronized (data) {
                // Retry the write up to 10 times
                for (int cnt = 0; cnt < 10; cnt++) {
                    if (outputStream != null) {
                        try {
                            outputStream.write(data);
                            result = data.length;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (result > 0)
                        break;
                }

                ByteUtil.wipe(data, data.length);
            }
        } else {
            result = -2;
        }

        return result;
    }

    /**
     * Sends a MAC register read request and returns the bytes sent, 0 when no packet is built. The
     * value arrives later through analyzePacket2, so the caller must have set state 0x100 alone
     * beforehand.
     */
    private int readMacRegister(int nAddr) {
       LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyReadMacRegister() address=" + Integer.toHexString(nAddr));
		int packetSize = 0;
		byte[] data = commandBuilder2.getMacReadRegisterData(nAddr);
        if (data != null && data.length > 0) {
			packetSize = writePacket4(data);
		}
		return packetSize;
	}

	/**
	 * Reads an OEM register indirectly: address into MAC 0x500, then command 3 to 0xF000; the
	 * reply is parsed under state 0x400.
	 */
	private int readOemRegister(int nAddr) {
		LogUtil.log(Log.DEBUG, DEBUG,LOG_TAG, "indyReadOemRegister() address=" + Integer.toHexString(nAddr));

		int packetSize = 0;
		packetSize += indyWriteMacRegister2(0x0500, nAddr);
		packetSize += indyWriteMacRegister2(0xF000, 0x0003);
		return packetSize;
	}

	// Loads the channel plan (count, start, step, divider) for a region code; -1 for an unknown code.
	private int setRegionFrequencies(int region) {
		// Worked example: band 1 gives four codes 8657, 8663, 8669 and 8675, which with divider 60
		// display as 865.700 to 867.500 MHz; band 2 gives 50 codes from 3611 in steps of 2, shown
		// from 902.750 MHz in 0.5 MHz steps. Settings stay unchanged for an unknown code.
		int channelCount;
		int startFrequency;
		int channelStep;
		int divider;

		switch (region) {
			case 0:
				channelCount = 6;
				startFrequency = 9173;
				channelStep = 6;
				divider = 60;
				break;
			case 1:
			case 13:
			case 15:
			case 19:
				channelCount = 4;
				startFrequency = 8657;
				channelStep = 6;
				divider = 60;
				break;
			case 2:
				channelCount = 50;
				startFrequency = 3611;
				channelStep = 2;
				divider = 24;
				break;
			case 3:
				channelCount = 16;
				startFrequency = 7365;
				channelStep = 2;
				divider = 48;
				break;
			case 4:
				channelCount = 4;
				startFrequency = 3701;
				channelStep = 2;
				divider = 24;
				break;
			case 5:
				channelCount = 35;
				startFrequency = 3611;
				channelStep = 2;
				divider = 24;
				break;
			case 6:
			case 12:
				channelCount = 4;
				startFrequency = 3693;
				channelStep = 2;
				divider = 24;
				break;
			case 7:
				channelCount = 12;
				startFrequency = 3681;
				channelStep = 2;
				divider = 24;
				break;
			case 8:
				channelCount = 6;
				startFrequency = 9168;
				channelStep = 2;
				divider = 60;
				break;
			case 9:
				channelCount = 19;
				startFrequency = 9168;
				channelStep = 2;
				divider = 60;
				break;
			case 10:
			case 22:
			case 25:
			case 28:
				channelCount = 10;
				startFrequency = 3681;
				channelStep = 2;
				divider = 24;
				break;
			case 11:
				channelCount = 4;
				startFrequency = 8651;
				channelStep = 6;
				divider = 60;
				break;
			case 14:
				channelCount = 1;
				startFrequency = 3665;
				channelStep = 2;
				divider = 24;
				break;
			case 16:
				channelCount = 8;
				startFrequency = 3677;
				channelStep = 2;
				divider = 24;
				break;
			case 17:
				channelCount = 2;
				startFrequency = 8677;
				channelStep = 2;
				divider = 60;
				break;
			case 18:
				channelCount = 11;
				startFrequency = 3689;
				channelStep = 2;
				divider = 24;
				break;
			case 20:
				channelCount = 25;
				startFrequency = 3661;
				channelStep = 2;
				divider = 24;
				break;
			case 21:
				channelCount = 4;
				startFrequency = 3673;
				channelStep = 2;
				divider = 24;
				break;
			case 23:
				channelCount = 17;
				startFrequency = 9156;
				channelStep = 2;
				divider = 60;
				break;
			case 24:
			case 27:
				channelCount = 12;
				startFrequency = 3689;
				channelStep = 2;
				divider = 24;
				break;
			case 26:
				channelCount = 22;
				startFrequency = 3665;
				channelStep = 2;
				divider = 24;
				break;
			case 29:
				channelCount = 3;
				startFrequency = 8663;
				channelStep = 6;
				divider = 60;
				break;
			case 30:
				channelCount = 12;
				startFrequency = 3661;
				channelStep = 2;
				divider = 24;
				break;
			default:
				return -1;
		}

		settings.setMaxChannel2(channelCount);
		settings.setStartFreq2(startFrequency);
		settings.setChannelSpacing2(channelStep);
		settings.setPllDivideRatio2(divider);
		return 0;
	}

    /**
     * Reads up to eight select slots back from the reader: each slot is selected through 0x800,
     * then its control (0x801), bit offset (0x802), length (0x804), register 0x803 and as many
     * data words from 0x805 as the length needs. A control value of 0 marks the first unused slot
     * and ends the list.
     */
    private SelectionCriterias readSelectionCriterias() {
        SelectionCriterias criterias = new SelectionCriterias();
		int mode;
		int target;
		int bit_addr;
		int length;
		int mask;
		int control;
        int nSdDataAddr;
        final int sdCount = 8;
        for (int i = 0; i < sdCount; i++) {
	        indyWriteMacRegister2(0x0800, i);
			control = NumberUtil.toInt(getRegSettingInternal(18));

			if (control == 0) {
                break;
            }

			// Control bits 1-3 give the mode and bits 4-6 the target, so control 0x23 gives mode 1
			// and target 2.
			mode = ((control >> 1) & 0x07);
			target = ((control >> 4) & 0x07);
			bit_addr = NumberUtil.toInt(getRegSettingInternal(16));
			length = NumberUtil.toInt(getRegSettingInternal(19));
			mask = NumberUtil.toInt(getRegSettingInternal(17));

			StringBuilder strData = new StringBuilder();
            nSdDataAddr = 32;
			// Data words needed are the bit length rounded up to 32: 40 bits read two words (16
			// hex characters) and keep (40 + 7) / 8 × 2 = 10 of them.
			int numWords = length / 32;
			if ((length % 32) > 0) {
                numWords++;
            }

			for (int j = 0; j < numWords; j++) {
                strData.append(getRegSettingInternal(nSdDataAddr++));
            }

			criterias.makeCriteria(mode, bit_addr, strData.substring(0, (length + 7) / 8 * 2), mask, length, target);
		}
        return criterias;
	}

	/**
	 * Returns the reply slot as stored; callers treat null as no reply.
	 */
	private String getResponse() {
		return resultString;
	}

	/**
	 * Maps a global band to its band type. Bands 1, 11, 13, 15, 17, 19 and 29 map to 1, 3 to 4, 8
	 * to 2 and 9 to 3. Anything else maps to 0.
	 */
	public int getBandType(int nRfCmd) {
		// Used to choose between the two high-word values written with each channel entry.
		// toLbtMode groups the same bands but maps 3 and 9 differently and returns -1 rather than
		// 0 for unknown codes.
		int nCmdType = 0;

		switch (nRfCmd) {
		case 1:
		case 11:
		case 13:
		case 15:
		case 17:
		case 19:
		case 29:
			nCmdType = 1;
			break;

		case 3:
			nCmdType = 4;
			break;

		case 8:
			nCmdType = 2;
			break;

		case 9:
			nCmdType = 3;
			break;
		}

		return nCmdType;
	}

	private String stateName(int state) {
		// Names a single state bit for logging; any combination or unlisted value logs as
		// RS_SD_UNKNOWN.
		String stateStr = "RS_NONE";

		switch (state)
		{
			case 0:
				stateStr = "RS_NONE";
				break;

	        case 1:
				stateStr = "RS_INVENTORY";
				break;

	        case 2:
				stateStr = "RS_READ";
				break;

	        case 4:
				stateStr = "RS_WRITE";
				break;

	        case 8:
				stateStr = "RS_LOCK";
				break;

	        case 0x10:
				stateStr = "RS_KILL";
				break;

	        case 0x20:
				stateStr = "RS_BLOCKWRITE";
				break;

	        case 0x40:
				stateStr = "RS_BLOCKERASE";
				break;

	        case 0x80:
				stateStr = "RS_BLCOKPERMALOCK";
				break;

	        case 0x100:
				stateStr = "RS_READ_REGISTER";
				break;

	        case 0x200:
				stateStr = "RS_WRITE_REGISTER";
				break;

	        case 0x400:
				stateStr = "RS_READ_OEMDATA";
				break;

	        case 0x800:
				stateStr = "RS_WRITE_OEMDATA";
				break;

	        case 0x1000:
				stateStr = "RS_UPDATE_FW_BEGIN";
				break;

	        case 0x2000:
				stateStr = "RS_UPDATE_FW";
				break;

	        case 0x4000:
				stateStr = "RS_UPDATE_FW_END";
				break;

	        case 0x8000:
				stateStr = "RS_CARRIER_ON";
				break;

	        case 0x10000:
				stateStr = "RS_RFMICRON_CARRIER";
				break;

	        case 0x20000:
				stateStr = "RS_FUJITSU_CHG_WORD_LOCK";
				break;

	        case 0x40000:
				stateStr = "RS_FUJITSU_CHG_BLOCK_LOCK";
				break;

	        case 0x80000:
				stateStr = "RS_FUJITSU_READ_BLOCK_LOCK";
				break;

	        case 0x100000:
				stateStr = "RS_FUJITSU_CHG_AREA_GROUP_PWD";
				break;

	        case 0x200000:
				stateStr = "RS_FUJITSU_BURST_WRITE";
				break;

	        case 0x400000:
				stateStr = "RS_FUJITSU_BURST_ERASE";
				break;

	        case 0x800000:
				stateStr = "RS_FUJITSU_AREA_READ_LOCK";
				break;

	        case 0x1000000:
				stateStr = "RS_FUJITSU_AREA_WRITE_LOCK";
				break;

	        case 0x2000000:
				stateStr = "RS_FUJITSU_AREA_WRITE_LOCK_WO_PWD";
				break;

	        case 0x10000000:
				stateStr = "RS_LONGJING_LED_TAG_SELECT";
                break;

            default:
				stateStr = "RS_SD_UNKNOWN";
		}

		return stateStr;
	}

	/**
	 * Blocking read of one register: area 0 reads a MAC register under state 0x100, area 1 an OEM
	 * register under 0x400, and other areas return -3. Returns -1 when nothing was sent or no
	 * reply string exists; the "-32" a timed-out wait leaves is converted like any reply, and an
	 * OEM address analyzePacket2 does not list gives -1.
	 */
	public int readRegister(int nRegisterArea, int nRegisterAddress) {
		if (nRegisterArea != 0 && nRegisterArea != 1) {
            return -3;
        }
		// Clear, then set one bit, so PacketAnalyzerThread routes the reply to analyzePacket2.
		setState(0, getStatus());
		commandBuilder.resetToDefaults();
		commandBuilder.setRfCommand(1000);

		int packetSize = 0;

		if (nRegisterArea == 0x00) {
			setState(0x100, 0); // RS_READ_REGISTER
			packetSize = readMacRegister(nRegisterAddress);
		} else {
			setState(0x400, 0); // RS_READ_OEMDATA
			packetSize = readOemRegister(nRegisterAddress);
		}

		if (packetSize <= 0) {
            return -1;
        }

		// Blocks until the response is handled. The value is then read from resultString.
		startIndyResponseThread(0L);

		String response = getResponse();
		if (response == null) {
            return -1;
        }

        LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyReadRegister() value=" + NumberUtil.toInt(response));

		return NumberUtil.toInt(response);
	}

	/**
	 * Sends the abort packet and waits up to 3000 ms for the state to clear. analyzeOtherPacket2
	 * stores "0" and clears the state on an abort reply (type 64703), so 0 means the reader
	 * acknowledged; a timed-out wait gives -32.
	 */
	private int abort() {
		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyAbort()");

		byte[] data = commandBuilder2.getRadioAbortOperationData();
		if (data != null && data.length > 0) {
            writePacket4(data);
        }

		startIndyResponseThread(3000L);

		String response = getResponse();
		if (response == null) {
            return -1;
        }

		return NumberUtil.toInt(response);
	}

	/**
	 * Sends the cancel packet without waiting and returns -7 when nothing was sent.
	 * analyzeOtherPacket2 calls it when a type 4080 packet arrives while the inventory bit is
	 * clear.
	 */
	private int stopInventory() {
		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyCancel()");

		int packetSize = 0;
		byte[] data = commandBuilder2.getRadioCancelOperationData();
		if (data != null && data.length > 0) {
			packetSize = writePacket4(data);
		}
		return packetSize <= 0 ? -7 : 0;
	}

	/**
	 * Sends a permanent block lock: mode 48 or 49 (lockAllBlocks 0 or 1) to 0x0A1A, then bank,
	 * start pointer and block count, the lock mask as 32-bit words from 0x0A09, the password, then
	 * command 46. Returns 0 once sent; the outcome arrives as message 8, since rfCommand 9 maps to
	 * 8.
	 */
	public int blockPermaLock(int nBankType, int fptr, int length, int lockAllBlocks, String password, String nLockData) {
		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyBlockPermaLock");
		if (!isConnected()) {
            return -1;
        }
		if (!(lockAllBlocks == 0 || lockAllBlocks == 1)) {
            return -3;
        }

		setState(0, getStatus());
		setState(0x80, 0); // RS_BLCOKPERMALOCK
		channelEntries.reset();
		commandBuilder.resetToDefaults();
		commandBuilder.setRfCommand(9);

		// The mask is hex text, four characters per 16-bit word, so its length must be a multiple
		// of 4; with lockAllBlocks 1 it must also hold at least length × 16 characters.
		int length2 = nLockData.length();
		if (length2 % 4 != 0) {
            return -3;
        }
		length2 = length2 / 4;
		int mb_length = nLockData.length();
		if(lockAllBlocks == 1 && mb_length < (length * 16)) {
            return -3;
        }
		char[] src = nLockData.toCharArray();
		int[] arr = new int[16];
        NumberUtil.hexToWords(arr, src);

		int mb_password = RfidUtil.makePassword2(password);
		int mb_param = lockAllBlocks == 0 ? 48 : 49;

		indyWriteMacRegister2(0x0A1A, mb_param);
		indyWriteMacRegister2(0x0A02, nBankType);
		indyWriteMacRegister2(0x0A03, fptr);
		indyWriteMacRegister2(0x0A04, length);
		for (int j = 0; j < length2; j++) {
			int k = j * 2;
			// Each register takes two consecutive parsed words, the first in the high half.
			mb_param = (arr[k] << 16);
			mb_param |= arr[k + 1];
			indyWriteMacRegister2(0x0A09 + j, mb_param);
		}
		indyWriteMacRegister2(0x0A06,mb_password);
		indyWriteMacRegister2(0xF000, 46);

		return 0;
	}

	/**
	 * Erases length words from fptr in the given bank with the given password via command 30.
	 * Returns 0 once sent; the result arrives as message 9.
	 */
	public int blockErase(int nBankType, int fptr, int length, String password) {
		LogUtil.log(Log.DEBUG, DEBUG,LOG_TAG, "indyBlockErase");
		if (!isConnected()) {
            return -1;
        }

		setState(0, getStatus());
		setState(0x40, 0); // RS_BLOCKERASE

		channelEntries.reset();
		commandBuilder.resetToDefaults();
		commandBuilder.setRfCommand(8);

		int mb_password = RfidUtil.makePassword2(password);

        indyWriteMacRegister2(0x0A02, nBankType);
        indyWriteMacRegister2(0x0A03, fptr);
        indyWriteMacRegister2(0x0A04, length);
        indyWriteMacRegister2(0x0A06, mb_password);
        indyWriteMacRegister2(0xF000, 30);

		return 0;
	}

	/**
	 * Takes up to 32 words of hex data, four characters each; a length that is not a multiple of 4
	 * or too long returns -3 before the state changes. Bank, pointer, password and word count go
	 * out first, then the data registers from 0x0A09 and command 31. Returns 0 once sent; the
	 * result arrives as message 7.
	 */
	public int blockWrite(int nBankType, int fptr, String data, String password) {
        LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyBlockWrite");
		if (!isConnected()) {
            return -1;
        }

		channelEntries.reset();
        commandBuilder.resetToDefaults();
        commandBuilder.setRfCommand(7);

		int length = data.length();
		if (length % 4 != 0) {
            return -3;
        }

		int wlength = length / 4;
		if (wlength > 32) {
            return -3;
        }

		char[] src = data.toCharArray();
		int[] arr = new int[100];
        NumberUtil.hexToWords(arr, src);

		int mb_password = RfidUtil.makePassword2(password);

		 setState(0, getStatus());
		 setState(0x20, 0); // RS_BLOCKWRITE

		 indyWriteMacRegister2(0x0A02, nBankType);
		 indyWriteMacRegister2(0x0A03, fptr);
		 indyWriteMacRegister2(0x0A06, mb_password);
		 indyWriteMacRegister2(0x0A04, wlength);

		 for(int i=0; i < wlength; i++)
		 {
		  int k=i*2;
		  int wData = arr[k] << 16;
		  wData |= arr[k+1];
		  indyWriteMacRegister2(0x0A09 + i, wData);
		 }
		 indyWriteMacRegister2(0xF000, 31);
		return 0;
	}

	/**
	 * Burst-writes hex data to area 1 to 3 at an even, non-negative pointer. The data must be a
	 * multiple of 8 hex characters, and the count written to 0x0A04 is characters / 4, so 16
	 * characters give 4. Uses op 0xE005 in 0x0A1A and command 47; the result arrives as message
	 * 104.
	 */
	public int fujitsuBurstWrite(int nArea, int fptr, String data) {
		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyFujitsuBurstWrite");

		if (!((nArea >= 1) && (nArea <= 3))) {
            return -3;
        }
		if (fptr % 2 != 0 || fptr < 0) {
            return -3;
        }
		int length = data.length();
		if (length % 8 != 0) {
            return -3;
        }

		int wlength = length / 4;

		setState(0, getStatus());
		setState(0x200000, 0); // RS_FUJITSU_BURST_WRITE

		channelEntries.reset();
		commandBuilder.resetToDefaults();
		commandBuilder.setRfCommand(CMD_FUJITSU_BURST_WRITE);

		int op = 0xE005;
		indyWriteMacRegister2(0x0A1A, op);
		indyWriteMacRegister2(0x0A02, nArea);
		indyWriteMacRegister2(0x0A03, fptr);
		indyWriteMacRegister2(0x0A04, wlength);

		char[] src = data.toCharArray();
		int[] arr = new int[100];
		NumberUtil.hexToWords(arr, src);

		for (int i = 0; i < wlength; i++) {
			int j = i * 2;
			int wData = (arr[j] << 16);
			wData |= arr[j + 1];
			indyWriteMacRegister2(0x0A09 + i, wData);
		}
		indyWriteMacRegister2(0xF000, 47);

		return 0;
	}

	/**
	 * Erases an even length of 0 to 254 from an even pointer in area 1 to 3 with op 0xE006 and
	 * command 47; the result arrives as message 105.
	 */
	public int fujitsuBurstErase(int nArea, int fptr, int length) {
		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyFujitsuBurstErase");
		if (!((nArea >= 1) && (nArea <= 3))) {
            return -3;
        }
		if (fptr % 2 != 0 || fptr < 0) {
            return -3;
        }
		if (length < 0 || length > 255 || length % 2 != 0) {
            return -3;
        }

		setState(0, getStatus());
		setState(0x400000, 0); // RS_FUJITSU_BURST_ERASE

		channelEntries.reset();
		commandBuilder.resetToDefaults();
		commandBuilder.setRfCommand(CMD_FUJITSU_BURST_ERASE);

		int op = 0xE006;
		indyWriteMacRegister2(0x0A1A, op);
		indyWriteMacRegister2(0x0A02, nArea);
		indyWriteMacRegister2(0x0A03, fptr);
		indyWriteMacRegister2(0x0A04, length);

		indyWriteMacRegister2(0xF000, 47);

		return 0;
	}

	/**
	 * Needs area 0 to 15, two four-character hex codes joined into one 32-bit value ("1234" and
	 * "ABCD" give 0x1234ABCD) and a password RfidUtil accepts. Non-hex codes return -3 before any
	 * state change. Uses op 0xE007 and command 47; the result arrives as message 106.
	 */
	public int fujitsuAreaReadLock(int nArea, String code1, String code2, String password) {
		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyFujitsuAreaReadLock");

		if (!((nArea >= 0) && (nArea <= 15))) {
            return -3;
        }
		if (code1 == null || code1.length() != 4) {
            return -3;
        }
		if (code2 == null || code2.length() != 4) {
            return -3;
        }
		if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        long param;
		try {
			param = Long.parseLong(code1+code2,16);
		} catch (Exception e) {
            return -3;
		}

		setState(0, getStatus());
		setState(0x800000, 0); // RS_FUJITSU_AREA_READ_LOCK

		channelEntries.reset();
		commandBuilder.resetToDefaults();
		commandBuilder.setRfCommand(206);

		int endianPassword = RfidUtil.makePassword2(password);

		int op = 0xE007;
		indyWriteMacRegister2(0x0A1A, op);
		indyWriteMacRegister2(0x0A03, nArea);
		indyWriteMacRegister2(0x0A09, (int)param);	//Data
		indyWriteMacRegister2(0x0A0A, endianPassword); //Pwd

		indyWriteMacRegister2(0xF000, 47);

		return 0;
	}

	/**
	 * Like the area read lock but with one four-character hex code and no password: op 0xE009,
	 * result as message 108.
	 */
	public int fujitsuAreaWriteLockWithoutPassword(int nArea, String code) {

		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyFujitsuAreaWriteLockWithoutPassword");

		if(!((nArea >= 0)&& (nArea <= 15)))
		{
		    return -3;
		}
		if(code == null || code.length() != 4)
		{
		    return -3;
		}

        int param;
        try {
        	param = Integer.valueOf(code,16);
    	} catch (Exception e) {
            return -3;
    	}

        setState(0, getStatus());
        setState(0x2000000, 0); // RS_FUJITSU_AREA_WRITE_LOCK_WO_PWD

        channelEntries.reset();
        commandBuilder.resetToDefaults();
        commandBuilder.setRfCommand(208);

        int op = 0xE009;
        indyWriteMacRegister2(0x0A1A, op);
        indyWriteMacRegister2(0x0A03, nArea);
        indyWriteMacRegister2(0x0A09, param);

		indyWriteMacRegister2(0xF000, 47);

		return 0;
	}

	/**
	 * Both passwords must pass RfidUtil.isValidPassword; old and new go out as converted by
	 * makePassword2 with op 0xE004, and the result arrives as message 103.
	 */
	public int fujitsuChangeAreaGroupPassword(int nArea, String oldPassword, String newPassword) {
		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyFujitsuChangeAreaGroupPassword");

		if (!((nArea >= 0) && (nArea <= 15))) {
            return -3;
        }

		if (!RfidUtil.isValidPassword(oldPassword)) {
            return -3;
        }
		if (!RfidUtil.isValidPassword(newPassword)) {
            return -3;
        }

		setState(0, getStatus());
		setState(0x100000, 0); // RS_FUJITSU_CHG_AREA_GROUP_PWD

		channelEntries.reset();
		commandBuilder.resetToDefaults();
		commandBuilder.setRfCommand(CMD_FUJITSU_GROUP_PASSWORD);

		int oldEndianPassword = RfidUtil.makePassword2(oldPassword);
		int newEndianPassword = RfidUtil.makePassword2(newPassword);

		int op = 0xE004;

		indyWriteMacRegister2(0x0A1A, op);
		indyWriteMacRegister2(0x0A03, nArea); //Area
		indyWriteMacRegister2(0x0A09, oldEndianPassword); //Old
		indyWriteMacRegister2(0x0A0A, newEndianPassword); //New
		indyWriteMacRegister2(0xF000, 47);

		return 0;
	}

	/**
	 * Writes 1 to 16 words of hex data, four characters per word, from fptr with command 17.
	 * rRfCmd becomes the rfCommand, so it also picks the result message code through
	 * mapChannelCode, for example 4 reports as message 4. Length errors return -3 after the
	 * counters and rfCommand are reset but before the state changes.
	 */
	public int write(int nBankType, int fptr, String data, String password, int rRfCmd) {
		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyWrite");
		if (!isConnected()) {
            return -1;
        }

		channelEntries.reset();
		commandBuilder.resetToDefaults();
		commandBuilder.setRfCommand(rRfCmd);

		int nLength = data.length();
		if(nLength == 0)
		{
			return -3;
		}

		if (nLength % 4 != 0)
		{
            return -3;
        }
		int wlength = nLength / 4;
		if (wlength > 16)
		{
			return -3;
		}

		char[] src = data.toCharArray();
		int[] arr = new int[100];
        NumberUtil.hexToWords(arr, src);

		int endian_passwd = RfidUtil.makePassword2(password);

        setState(0, getStatus());
        setState(4, 0); // RS_WRITE
        indyWriteMacRegister2(0x0A02, nBankType);
        indyWriteMacRegister2(0x0A03, fptr);
        indyWriteMacRegister2(0x0A06, endian_passwd);
        indyWriteMacRegister2(0x0A04, wlength);
        {
			for (int i = 0; i < wlength; i++) {
				indyWriteMacRegister2((short)(0x0A09 + i), (i << 16) | (arr[i]));
			}
        }

		indyWriteMacRegister2(0xF000, 17);
		return 0;
	}

	/**
	 * Only subcommand 26 writes anything: it stores the criteria and writes them with
	 * setSelectionMask2. Any other value, or a write that sends nothing, returns -1. State 0x200
	 * is held only around the synchronous writes; nothing waits for a reply.
	 */
	public int setRegSelSetting(int nSubCmd, SelectionCriterias criterias) {
		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indySetRegSelSetting()");

		if (!isConnected()) {
            return -1;
        }

		setState(0, getStatus());
		commandBuilder.resetToDefaults();
		commandBuilder.setRfCommand(nSubCmd);

		setState(0x200, 0); // RS_WRITE_REGISTER

		int packetSize = 0;
		if (nSubCmd == 26) {
			setSelectionCriterias(criterias);
			packetSize = setSelectionMask2();
		}

		setState(0, 0x200);
       if (packetSize <= 0) {
           return -1;
       }

       return 0;
	}

	/**
	 * Applies one register setting chosen by nSubCmd and returns 0 when any bytes were sent, -1
	 * otherwise, including unknown subcommands. strData1 is parsed as decimal with 0 as fallback,
	 * and most cases cache the value in settings before writing it.
	 */
	public int setRegSetting(int nSubCmd, String strData1, String strData2, String strData3, String strData4) {
		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indySetRegSetting()");

		if (!isConnected()) {
            return -1;
        }

		int packetSize = 0;
		setState(0, getStatus());
		commandBuilder.resetToDefaults();
		commandBuilder.setRfCommand(nSubCmd);
		int data1 = NumberUtil.toIntOrDefault(strData1, 0);

		setState(0x200, 0); // RS_WRITE_REGISTER

	   switch (nSubCmd)
	   {
		case 29:
			settings.setToggle2(data1);
			packetSize += setInventoryMode();
			break;

		case 20:
			settings.setDwellTime2(data1);
			packetSize += setRegionCode();
			break;

		case 31:
			settings.setChannelNumber2(data1);
			packetSize += writeMacChannelEntry(2, true);
			// writeMacChannelEntry returns 0 on success and -1 on failure, unlike the byte counts
			// of the other cases, so 0 is raised to 1 here while -1 stays a failure.
			if(packetSize == 0) {
                packetSize += 1;
            }
			break;

		case 15:
			// Power is cached and written raw: "240" stores 240, which getRegSetting(15) later
			// reads back as 24.
			settings.setPowerLevel2(data1);
			packetSize += indyWriteMacRegister2(0x0706, data1);
			break;

		case 30:
			// Only "1" and "0" change the hopping state; any other text rewrites the table with
			// the current state.
			if("1".equals(strData1)) {
                settings.setHoppingState2(true);
            }else if("0".equals(strData1)) {
                settings.setHoppingState2(false);
            }
            packetSize += writeMacChannelEntry(2, true);
			if(packetSize == 0) {
                packetSize += 1;
            }
			break;

		case 27:
            // Select condition: strData2 is the mask data, strData3 the offset and strData4 the
            // length; afterwards every select slot is disabled.
            int data2 = NumberUtil.toInt(strData3);
            int data3 = NumberUtil.toInt(strData4);
			makeSelectCondition2(data1, strData2, data2, data3);
			packetSize += removeSelectionMask2();
			break;

		case 22:
			// The Q values are cached first so setSimpleInventory can restore them later.
			settings.setStartQValue2(data1);
			settings.setMinQValue2(NumberUtil.toIntOrDefault(strData2, 0));
			settings.setMaxQValue2(NumberUtil.toIntOrDefault(strData3, 0));
			packetSize += setQvalue2(strData1, strData2, strData3);
			break;
		}

		setState(0, 0x200);
       if (packetSize <= 0) {
           return -1;
       }

       return 0;
	}


  // The reader module settings.

  public int setLbtConfiguration(LbtConfiguration info) {
    // Validates mode 0-2, channel set 0-2 and gain 0-1, then writes the packed word to 769 (0x301)
    // and, only if that went out, the RSSI threshold to 782 (0x30E); getLbtInfo reads both back.
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetLbtInfo()");

    int err;
    int reg = 0;

    if (info == null)
      return -3;

    if ((info.mMode < 0) || (info.mMode > 2))
      return -3;

    if ((info.mChanns < 0) || (info.mChanns > 2))
      return -3;

    if ((info.mGain < 0) || (info.mGain > 1))
      return -3;

    setState(0x00, getStatus());
    setState(0x200, 0x00);

    // Bit 6: set for low gain, bits 4-5: channel set, bits 0-1: LBT mode
    reg = (info.mGain > 0 ? 0 : 1) << 6;
    reg |= (info.mChanns << 4);

    // Mode 0 leaves bits 0-1 clear, 1 sets 0b01 and 2 sets 0b11. Example: mode 2, channels 1, gain
    // 0 gives 64 | 16 | 3 = 0x53, which getLbtInfo decodes back to the same three values.
    switch(info.mMode) {
    case 1:
      reg |= 0x01;
      break;

    case 2:
      reg |= 0x03;
      break;
    }
    err = indyWriteMacRegister2(769, reg);

    if (err > 0) {
      err = indyWriteMacRegister2(782, info.mRssiThreshold);
    }

    setState(0x00, 0x200);

    return (err > 0) ? 0 : -1;
  }

  /**
   * Writes the match configuration to 2321 (0x911) and the pattern words from 2322, then zeroes
   * the rest of the 16 words; settings keep the match only if every write went out. The word count
   * is the bit length rounded to bytes, then to 32-bit words: 96 bits give 12 bytes and 3 words,
   * leaving 13 cleared.
   */
  public int setEpcMatch(EpcMatch epcMatchInfo) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetEpcMatch(): epcData=" + epcMatchInfo.toInfoString());

    int err = 0;

    setState(0x00, getStatus());
    setState(0x200, 0x00);

    err = indyWriteMacRegister2(2321, epcMatchInfo.getConfiguration());

    if (err > 0) {
      int byteLength = (epcMatchInfo.getLength() + 7) / 8;
      int dwLength = (byteLength + 3) / 4;
      // A match built without pattern data writes zero words.
      int[] epcData = epcMatchInfo.getEpcDataByteArray() != null ? epcMatchInfo.getEpcDataIntArray() : new int[dwLength];

      LogUtil.log(3, false, "ProtocolIDRO900MI", "byteLength=" + byteLength +
          ", dwLength=" + dwLength +
          ", epcData=" + IntUtil.formatInts(epcData) + "[" + ByteUtil.toHexString(epcMatchInfo.getEpcDataByteArray()) + "]");

      for(int i = 0; i < dwLength; i++) {
        err = indyWriteMacRegister2(2322 + i, epcData[i]);

        if (err <= 0)
          break;
      }

      // Clear the remaining match words
      for(int i = dwLength; i < 16; i++) {
        err = indyWriteMacRegister2(2322 + i, 0);

        if (err <= 0)
          break;
      }
    }

    setState(0x00, 0x200);

    if (err > 0)
      settings.setEpcMatch3(epcMatchInfo);

    return (err > 0) ? 0 : -1;
  }

  // A user interface of protocol 

  public int updateFirmware(final String path) {
    // Returns -13 when the file is missing and 0 once the upgrade thread starts. The thread sends
    // message 14 (arg1 0 or -1) after the begin stage and message 16 four seconds after finishing,
    // with arg1 0 only when begin, transfer and end all succeeded. The end stage and a soft reset
    // run even when begin failed.
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyUpgradeFW");

    if (!isConnected())
      return -1;

    File file = new File(path);
    if (!file.exists()) {
      return -13;
    }

    Runnable run = new Runnable() {
      @Override
      public void run() {
        FirmwareUpgrader upgrader = new FirmwareUpgrader(Ro900MiProtocol.this);
        boolean result = false;

        boolean startResult = upgrader.beginUpgrade();

        // isUpgrading is true from here until the reset and settings reload below are done.
        setQuiet(true);
        if (startResult) {
          sendMessage(14, 0, null);
          result = upgrader.upgradeFirmware(path);
        } else {
          sendMessage(14, -1, null);
        }
        boolean endResult = upgrader.endUpgrade();
        // Soft reset through getRegSetting(28); on success it waits a second and reloads the
        // settings from the reader.
        getRegSetting(28);
        setQuiet(false);

        LogUtil.log(3, false, "ProtocolIDRO900MI", "startResult=" + startResult + ", result=" + result + ", endResult=" + endResult);

        if (startResult && result && endResult)
          sendMessageDelayed(16, 0, null, 4000L);
        else
          sendMessageDelayed(16, -1, null, 4000L);
      }
    };

    Thread thread = new Thread(run);
    thread.setName("indyUpdateFW");
    thread.start();

    return 0;
  }

  /**
   * Sends the kill command (19) with the kill password in 2567 and the rfu value in 2566. Returns
   * 0 once sent; analyzeOtherPacket2 reports the outcome as message 11, since rfCommand 5 maps to
   * 11.
   */
  public int kill(String killPassword, String rfu) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyKill");

    if (!isConnected())
      return -1;

    setState(0x00, getStatus());
    setState(0x10, 0x00);

    channelEntries.reset();

    commandBuilder.resetToDefaults();
    commandBuilder.setRfCommand(5);

    int password_low = RfidUtil.makePassword2(killPassword);
    int password_high = RfidUtil.makePassword2(rfu);

    indyWriteMacRegister2(2567, password_low);
    indyWriteMacRegister2(2566, password_high);
    indyWriteMacRegister2(61440, 19);

    return 0;
  }

  /**
   * Builds the lock word from the first value IntUtil.fillFromChars derives from passwordA,
   * shifted to bit 10 and up, OR-ed with the first value from passwordB. The kill password goes to
   * 2566 and the word to 2565 before command 18; the outcome arrives as message 10.
   */
  public int lock(String passwordA, String passwordB, String killPassword) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyLock");

    if (!isConnected())
      return -1;

    setState(0x00, getStatus());
    setState(0x08, 0x00);

    channelEntries.reset();

    commandBuilder.resetToDefaults();
    commandBuilder.setRfCommand(6);

    char[] chPasswordB = passwordB.toCharArray();
    char[] chPasswordA = passwordA.toCharArray();
    int[] writeDataB = new int[16];
    IntUtil.fillFromChars(writeDataB, chPasswordB);
    int[] writeDataA = new int[16];
    IntUtil.fillFromChars(writeDataA, chPasswordA);

    int password_low = RfidUtil.makePassword2(killPassword);
    int password_xrd = writeDataB[0];
    int password_high = (writeDataA[0] << 10) | password_xrd;

    indyWriteMacRegister2(2566, password_low);
    indyWriteMacRegister2(2565, password_high);
    indyWriteMacRegister2(61440, 18);

    return 0;
  }

  /**
   * Starts a continuous inventory: clears the state, re-arms the analyzer, sets the inventory bit
   * and sends command 15. singleTag becomes busy and also picks the value for register 1792
   * (0xFFFF or 1), and altFlag controls the two-byte skip in formatHexPayload. Calls into
   * readThread, so start2 must have run. Tags arrive as message 1.
   */
  public int startInventory(boolean singleTag, boolean altFlag) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyStartInventory 1");

    if (!isConnected())
      return -1;

    setState(0x00, getStatus());
    // Clears the analyzer's ignore-abort flag before the new inventory begins.
    readThread.resetAnalyzer();
    setState(0x01, 0x00);

    commandBuilder.resetToDefaults();
    commandBuilder.setRfCommand(1);

    busy = singleTag;
    inventoryRepeatFlag = altFlag;
    if (singleTag) {
      indyWriteMacRegister2(1792, 0xFFFF);
    }
    else {
      indyWriteMacRegister2(1792, 0x0001);
    }

    channelEntries.reset();

    indyWriteMacRegister2(61440, 15);

    return 0;
  }

  /**
   * Reads dwordCount units from address in the given bank with command 16; more than 253 returns
   * -3. The data arrives as message 3 from the first successful access packet, or message 3 with
   * an error code when the command ends without one.
   */
  public int read(int membank, int address, int dwordCount, String password) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyRead");

    if (!isConnected())
      return -1;

    if (dwordCount > 253)
      return -3;

    setState(0x00, getStatus());
    setState(0x02, 0x00);

    channelEntries.reset();

    commandBuilder.resetToDefaults();
    commandBuilder.setRfCommand(3);

    int password_low = RfidUtil.makePassword2(password);

    indyWriteMacRegister2(2562, membank);
    indyWriteMacRegister2(2563, address);
    indyWriteMacRegister2(2564, dwordCount);
    indyWriteMacRegister2(2566, password_low);
    indyWriteMacRegister2(61440, 16);

    return 0;
  }

  /**
   * Writes only the select and enable registers for each given entry, in array order; frequencies
   * are left as they are. Stops at the first failed send and returns -1; an empty array returns -3
   * and null -1. State 0x200 is OR-ed in and cleared afterwards.
   */
  public int writeChannelTable(ChannelInfo[] channelInfos) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyWriteChannelEntry");

    if (channelInfos == null)
      return -1;

    if (channelInfos.length <= 0) {
      LogUtil.log(0, false, "ProtocolIDRO900MI", "No vaild channel information.");
      return -3;
    }

    setState(0x200, 0x00);

    int err = 0;
    int reg = 0;

    for (int i = 0; i < channelInfos.length; i++) {
      err = indyWriteMacRegister2(3073, channelInfos[i].mEntryNumber);

      if (err <= 0) {
        LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to write HST_RFTC_FRQCH_SEL.");
        break;
      }

      // The first entry stays disabled while inventory is off in global band 0
      if ((!settings.isInventoryEnabled() && settings.getGlobalBand2() == 0) && i == 0)
          reg = 0;
      else
         reg = (channelInfos[i].mEnabled) ? 1 : 0;

      err = indyWriteMacRegister2(3074, reg);

      if (err <= 0) {
        LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to write HST_RFTC_FRQCH_CFG.");
        break;
      }
    }

    setState(0x00, 0x200);

    return (err > 0) ? 0 : -1;
  }

  // Communication with dispatcher.

  public void sendMessage(int what, int arg1, Object obj) {
    if (obj != null) {
      if (obj == "") {
        obj = null;
      }
    }

    // The field is copied to a local so a concurrent stop2 or setHandler cannot change it between
    // the null test and the send; with no handler the message is dropped.
    try {
      Handler handler = this.handler;
      if (handler != null)
        handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
    } catch (NullPointerException e) {
      LogUtil.log(0, false, "ProtocolIDRO900MI", "mHandler is null");
    }
  }

  /**
   * Same as sendMessage but posted after the given milliseconds; updateFirmware uses it to hold
   * the final message back four seconds.
   */
  public void sendMessageDelayed(int what, int arg1, Object obj, long delayed) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "sendMessage");
    if (obj != null) {
      if (obj == "") {
        obj = null;
      }
    }

    try {
      Handler handler = this.handler;
      if (handler != null) {
        handler.sendMessageDelayed(handler.obtainMessage(what, arg1, 0, obj), delayed);
      }
    } catch (NullPointerException e) {
      LogUtil.log(0, false, "ProtocolIDRO900MI", "mHandler is null");
    }
  }

  public void setHandler(Handler handler) {
    this.handler = handler;
  }

  /**
   * Sets the inventory-enabled flag that decides whether band 0 keeps the entry holding channel
   * value 0 enabled.
   */
  public void setSettingsEnabled(boolean enabled) {
    settings.setInventoryEnabled(enabled);
  }

  /**
   * Reports the flag setQuiet sets during background channel writes and firmware upgrades.
   */
  public boolean isUpgrading() {
    return isRunning;
  }

  /**
   * Sends a raw packet as a firmware data stage (state 0x2000) after a 20 ms pause and waits up to
   * 400 ms for analyzePacket2's verdict. Returns -1 when nothing was sent or no result exists,
   * otherwise IntUtil.parseResult of the result: "0" for an accepted stage, "-1" for a rejected
   * one.
   */
  public int transceive(byte[] data) {
    SysUtil.delay(20L);

    setState(0x00, getStatus());
    setState(0x2000, 0x00);

    int err = writePacket4(data);
    if (err <= 0)
      return -1;

    startIndyResponseThread(400L);

    if (getResponse() == null)
      return -1;

    return IntUtil.parseResult(getResponse());
  }

  /**
   * Same exchange as the end stage (state 0x4000): no pause and the default 200 ms wait; accepted
   * when byte 12 of the reply is 0x0A or 0x09.
   */
  public int transceiveNoDelay(byte[] data) {
    setState(0x00, getStatus());
    setState(0x4000, 0x00);

    int err = writePacket4(data);
    if (err <= 0)
      return -1;

    startIndyResponseThread(0L);

    if (getResponse() == null)
      return -1;

    return IntUtil.parseResult(getResponse());
  }

  /**
   * Same exchange as the begin stage (state 0x1000): accepted when byte 60 of a reply of at least
   * 64 bytes is 0x0E.
   */
  public int transceiveAltFlag(byte[] data) {
    setState(0x00, getStatus());
    setState(0x1000, 0x00);

    int err = writePacket4(data);
    if (err <= 0)
      return -1;

    startIndyResponseThread(0L);

    if (getResponse() == null)
      return -1;

    return IntUtil.parseResult(getResponse());
  }

  /**
   * Opens the serial port, creating it only when none exists, and starts the read thread. The
   * baudrate comes from ConfigUtil; when that gives -1, changeSerialPort true chooses ConfigUtil's
   * default and false uses defaultBaudrate. Returns false when the port does not open.
   */
  public boolean start2(boolean changeSerialPort, int defaultBaudrate) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "start(): useDefaultBaudrate=" + changeSerialPort +
        ", providedBaudrate=" + defaultBaudrate);

    if (null == serialPort) {
      int customBaudrate = ConfigUtil.getRfidSerialPortBaudrate();

      if (customBaudrate == -1) {
        if (changeSerialPort) {
          customBaudrate = ConfigUtil.getRfidSerialPortBaudrateDefualt();
        } else {
          customBaudrate = defaultBaudrate;
        }
      }

      serialPort = new SerialPort(ConfigUtil.getRfidSerialPort(), customBaudrate);
    }

    if (!serialPort.connect()) {
      LogUtil.log(0, false, "ProtocolIDRO900MI", "Serial Open Error");
      return false;
    }

    inputStream = serialPort.getInputStream();
    outputStream = serialPort.getOutputStream();

    // The new read thread first drops input until none arrives for its timer delay (60 or 500 ms),
    // so replies arriving during that time are discarded; the 100 ms pause below covers only part
    // of it.
    startReadThread();

    SysUtil.delay(100L);

    return true;
  }


  // Device controls.

  public int setSetting(int cmdCode, String value) {
    // Stores a host-side setting; nothing is sent to the reader. The value is parsed with
    // IntUtil.parseAt from position 0, and unknown codes return 0 without effect. Passwords (45,
    // 46) must be exactly eight characters, otherwise 4 is returned.
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetSetting");

    if (!isConnected())
      return -1;

    commandBuilder.resetToDefaults();
    commandBuilder.setRfCommand(cmdCode);

    int nReg = IntUtil.parseAt(value, 0);

    switch (cmdCode) {
    case 47:
      settings.setInventoryRssiReportState2(nReg);
      return 0;

    case 48:
      settings.setInventorySelectionTarget2(nReg);
      return 0;

    case 49:
      settings.setInventorySessionTarget2(nReg);
      return 0;

    case 50:
      settings.setSession2(nReg);
      return 0;

    case 51:
      settings.setAccessTimeout2(nReg);
      return 0;

    case 52:
      settings.setAccessRetryInterval2(nReg);
      return 0;

    case 53:
      if("1".equals(value)) {
        settings.setSelectionMaskEnabled(true);
      }
      else if("0".equals(value)) {
        settings.setSelectionMaskEnabled(false);
      }
      return 0;

    case 54:
      settings.setInventoryPhaseReportState2(nReg);
      return 0;

    case 55:
      settings.setInventoryFastIdReportState2(nReg);
      return 0;

    case 56:
      settings.setInventoryChannelReportState2(nReg);
      return 0;

    case 57:
      // Turning the EPC filter off also forgets the tags seen so far, so re-enabling it starts
      // fresh.
      if (nReg == 0) {
        seenTags.clear();
      }

      settings.setInventoryEpcFilterState2(nReg);
      return 0;

    case 45:
      if (value.length() == 8) {
        settings.setAccessPassword3(value);
      } else {
        return 4;
      }
      return 0;

    case 46:
      if (value.length() == 8) {
        settings.setKillPassword(value);
      } else {
        return 4;
      }
      return 0;

    default:
      return 0;
    }
  }

  /**
   * Reads the state under the same lock setState uses.
   */
  public int getStatus() {
    synchronized(lock) {
      return currentState;
    }
  }

  /**
   * Maps a request's rfCommand to the event code its result message uses: 5 becomes 11, 8 becomes
   * 9, 200 becomes 100. 41 maps to 12, and anything unlisted maps to 0, which analyzeOtherPacket2
   * handles by sending no message.
   */
  public int mapChannelCode(int globalBand) {
    int channelCode;

    switch(globalBand) {
      case 41:
        channelCode = 12;
        break;

      case 1:
        channelCode = 1;
        break;

      case 2:
        channelCode = 2;
        break;

      case 3:
        channelCode = 3;
        break;

      case 4:
        channelCode = 4;
        break;

      case 5:
        channelCode = 11;
        break;

      case 6:
        channelCode = 10;
        break;

      case 7:
        channelCode = 7;
        break;

      case 8:
        channelCode = 9;
        break;

      case 9:
        channelCode = 8;
        break;

      case 10:
        channelCode = 5;
        break;

      case 11:
        channelCode = 6;
        break;

      case 200:
        channelCode = 100;
        break;

      case 201:
        channelCode = 101;
        break;

      case 202:
        channelCode = 102;
        break;

      case 203:
        channelCode = 103;
        break;

      case 204:
        channelCode = 104;
        break;

      case 205:
        channelCode = 105;
        break;

      case 206:
        channelCode = 106;
        break;

      case 207:
        channelCode = 107;
        break;

      case 208:
        channelCode = 108;
        break;

      default:
        channelCode = 0;
        break;
    }

    return channelCode;
  }

  /**
   * Changes a word lock at an even, non-negative address in bank 3 with a one-hex-digit mask, op
   * 0xE001 and command 47 (0x002F). Invalid arguments return -3 before any state change; the
   * result arrives as message 100.
   */
  public int fujitsuChangeWordLock(int address, String lockMask, String password) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyFujitsuChangeWordLock");

    if (!((address >= 0) && (address % 2 == 0))) {
      return -3;
    }

    if ((null == lockMask) || (1 != lockMask.length())) {
      return -3;
    }

    if (!RfidUtil.isValidPassword(password)) {
      return -3;
    }

    int lockMaskValue = 0;

    try {
      lockMaskValue = Integer.valueOf(lockMask, 16).intValue();
    } catch (Exception e) {
      return -3;
    }

    setState(0x00, getStatus());
    setState(0x20000, 0x00);

    channelEntries.reset();

    commandBuilder.resetToDefaults();
    commandBuilder.setRfCommand(200);

    int accessPassword = RfidUtil.makePassword2(password);

    indyWriteMacRegister2(2586, 0xE001);
    indyWriteMacRegister2(2562, 3);
    indyWriteMacRegister2(2563, address);
    indyWriteMacRegister2(2569, lockMaskValue);
    indyWriteMacRegister2(2570, accessPassword);

    indyWriteMacRegister2(61440, 0x002F);

    return 0;
  }

  /**
   * Block 0 to 15; the enable and rfu masks, four hex characters each, are joined into one 32-bit
   * word. Op 0xE002, result as message 101.
   */
  public int fujitsuChangeBlockLock(int blockAddress, String enableMask, String rfuMask, String password) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyFujitsuChangeBlockLock");

    if (!((blockAddress >= 0) && (blockAddress <= 15))) {
      return -3;
    }

    if ((null == enableMask) || (4 != enableMask.length())) {
      return -3;
    }

    if ((null == rfuMask) || (4 != rfuMask.length())) {
      return -3;
    }

    if (!RfidUtil.isValidPassword(password)) {
      return -3;
    }

    long lockMaskValue = 0;

    try {
      lockMaskValue = Long.parseLong(enableMask + rfuMask, 16);
    } catch (Exception e) {
      return -3;
    }

    setState(0x00, getStatus());
    setState(0x40000, 0x00);

    channelEntries.reset();

    commandBuilder.resetToDefaults();
    commandBuilder.setRfCommand(201);

    int accessPassword = RfidUtil.makePassword2(password);

    indyWriteMacRegister2(2586, 0xE002);
    indyWriteMacRegister2(2563, blockAddress);
    indyWriteMacRegister2(2569, (int)lockMaskValue);
    indyWriteMacRegister2(2570, accessPassword);

    indyWriteMacRegister2(61440, 0x002F);

    return 0;
  }

  /**
   * Requests the lock state of block 0 to 15 with op 0xE003. Under state 0x80000 the returned data
   * comes as message 102, and retries and failures use that same code.
   */
  public int fujitsuReadBlockLock(int blockAddress) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyFujitsuReadBlockLock");

    if (!((blockAddress >= 0) && (blockAddress <= 15))) {
      return -3;
    }

    setState(0x00, getStatus());
    setState(0x80000, 0x00);

    channelEntries.reset();

    commandBuilder.resetToDefaults();
    commandBuilder.setRfCommand(202);

    indyWriteMacRegister2(2586, 0xE003);
    indyWriteMacRegister2(2563, blockAddress);

    indyWriteMacRegister2(61440, 0x002F);

    return 0;
  }

  /**
   * Bank 0 to 15; area and rfu masks joined into one 32-bit word, op 0xE008, result as message
   * 107.
   */
  public int fujitsuAreaWriteLock(int memBank, String areaMask, String rfuMask, String password) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyFujitsuAreaWriteLock");

    if (!((memBank >= 0) && (memBank <= 15))) {
      return -3;
    }

    if ((null == areaMask) || (4 != areaMask.length())) {
      return -3;
    }

    if ((null == rfuMask) || (4 != rfuMask.length())) {
      return -3;
    }

    if (!RfidUtil.isValidPassword(password)) {
      return -3;
    }

    long dataMask = 0;
    try {
      dataMask = Long.parseLong(areaMask + rfuMask, 16);
    }
    catch (Exception e) {
      return -3;
    }

    setState(0x00, getStatus());
    setState(0x1000000, 0x00);

    channelEntries.reset();

    commandBuilder.resetToDefaults();
    commandBuilder.setRfCommand(207);

    int accessPassword = RfidUtil.makePassword2(password);

    indyWriteMacRegister2(2586, 0xE008);
    indyWriteMacRegister2(2563, memBank);
    indyWriteMacRegister2(2569, (int)dataMask);
    indyWriteMacRegister2(2570, accessPassword);

    indyWriteMacRegister2(61440, 0x002F);

    return 0;
  }

  /**
   * Writes 0x300 or 0 to register 2586 (0x0A1A), the register the area and lock commands put their
   * op codes in. No state is set and no command is sent; returns -1 only when nothing was written.
   */
  public int enableContinuousCarrier(boolean isEnable) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyRfmicronEnableContinuousCarrier");

    int err = indyWriteMacRegister2(2586, (isEnable ? 0x300 : 0x00));
    if (err <= 0)
      return -1;

    return 0;
  }

  /**
   * Applies an OEM setting: 41 region band, 42 baudrate, 44 inventory option, 40 link profile.
   * Other codes do nothing and return 0; config is parsed from position 0.
   */
  public int setOemSetting(int oemCmdCode, String config) {
    int err = 0;
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetOemSetting");

    if (!isConnected())
      return -1;

    commandBuilder.resetToDefaults();
    commandBuilder.setRfCommand(oemCmdCode);

    int nReg = IntUtil.parseAt(config, 0);

    // The band change runs on its own thread and this returns 0 at once; messages 12 and 13 mark
    // its start and end.
    if (41 == oemCmdCode) {
      settings.setGlobalBand2(nReg);

      LogUtil.log(3, false, "ProtocolIDRO900MI", "mSettings.nGlobalBand = " + nReg);
      err = writeOemChannelEntry();
    }
    else if (42 == oemCmdCode) {
      settings.setBaudrate2(nReg);
      LogUtil.log(3, false, "ProtocolIDRO900MI", "mSettings.setBaudrate = " + nReg);
      err = setBaudrate();

      // The override is stored in ConfigUtil only after the reader acknowledged the new rate.
      if (err == 0) {
        ConfigUtil.setRfidSerialPortBaudrateOverride(nReg);
      }
    }
    else if (44 == oemCmdCode) {
      // The option is accepted only with link profile 1, matching setLinkProfile forcing the
      // bit-8-set value for the other profiles; -101 otherwise.
      if (settings.getLinkProfile2() != 1) {
          return -101;
      }

      settings.setInventoryOptionEnabled(nReg != 0);
      LogUtil.log(1, true, "ProtocolIDRO900MI", "mSettings.setDrmModeEnabled = " + nReg);
      err = setDrmMode();
    }
    else if (40 == oemCmdCode) {
      settings.setLinkProfile2(nReg);
      LogUtil.log(3, false, "ProtocolIDRO900MI", "mSettings.setLinkProfile = " + nReg);
      err = setLinkProfile();
    }

    // Register read back
    if (err == 0 && (oemCmdCode == 40 || oemCmdCode == 42)) {
      getRegSetting(28);
    }

    return err;
  }

  /**
   * Zeroes the match configuration (2321) and all 16 pattern words, then stores an empty EpcMatch
   * in settings if every write went out.
   */
  public int clearEpcMatch() {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyClearEpcMatch()");

    int err = 0;

    setState(0x00, getStatus());
    setState(0x200, 0x00);

    err = indyWriteMacRegister2(2321, 0);

    if (err > 0) {
      for(int i = 0; i < 16; i++) {
        err = indyWriteMacRegister2(2322 + i, 0);

        if (err <= 0)
          break;
      }
    }

    setState(0x00, 0x200);

    if (err > 0)
      settings.setEpcMatch3(new EpcMatch());

    return (err > 0) ? 0 : -1;
  }

  /**
   * Mode 0 writes a MAC register, mode 1 an OEM register with its 30 ms pause; other modes return
   * -3. The state bit is set for the write only; no reply is awaited and the state is cleared at
   * the end.
   */
  public int writeRegisterByMode(int mode, int addr, int data) {
    if ((0 != mode) && (1 != mode))
      return -3;

    int errorCode;

    setState(0x00, getStatus());
    commandBuilder.resetToDefaults();
    commandBuilder.setRfCommand(1001);

    if (mode == 0) {
      setState(0x200, 0x00);

      errorCode = indyWriteMacRegister2(addr, data);
    }
    else {
      setState(0x800, 0x00);

      errorCode = indyWriteOemRegister2(addr, data);
    }

    setState(0x00, getStatus());

    // the writers give the bytes sent; 0 is success, as for the other setters
    return (errorCode > 0) ? 0 : -1;
  }

  public boolean configureInventory2(boolean isDualAntenna, int antennaPort) {
    // Writes inventory config 2304 and round count 2305, returning false when neither write sent
    // any bytes. On success it also reads the channel table from the reader if settings hold none
    // yet.
    LogUtil.log(3, false, "ProtocolIDRO900MI", "configureInventory() enable=" + isDualAntenna + ", cmd=" + antennaPort);

    int err;
    int rounds;

    // With the flag set the count field takes the inventory selection target plus 1 and rounds
    // are 16385; otherwise the field is 1 and rounds are 1.
    if (isDualAntenna) {
      err = indyWriteMacRegister2(2304,
          BitUtil.invCfgMemoryBank(0) | BitUtil.invCfgSession(settings.getInventorySessionTarget2())
          | BitUtil.invCfgSelect(settings.getSession2()) | BitUtil.invCfgAntennaCount(settings.getInventorySelectionTarget2() + 1)
          | BitUtil.invCfgOption(0));
      rounds = 16385;
      BitUtil.inventoryRoundsContinuous(16385);
    } else {
      err = indyWriteMacRegister2(2304,
          BitUtil.invCfgMemoryBank(0) | BitUtil.invCfgSession(settings.getInventorySessionTarget2())
          | BitUtil.invCfgSelect(settings.getSession2()) | BitUtil.invCfgAntennaCount(1)
          | BitUtil.invCfgOption(0));
      BitUtil.inventoryRoundsSingle(1);
      rounds = 1;
    }

    // Both registers are written before the results are checked
    if (err + indyWriteMacRegister2(2305, rounds) <= 0) {
      return false;
    }

    // getChannelInfo makes two blocking reads per entry, so this first call can take up to about
    // 600 ms per channel when replies time out.
    if (settings.getChannelInfos() == null) {
      ChannelInfo[] infos = getChannelInfo();
      settings.setChannelInfos(infos);
    }

    return true;
  }


    /**
     * Blocking read of 0x30A (778), the register setAdjustCarrierTime writes. Returns -1 when the
     * request is not sent or no result exists; a timed-out wait returns the stored -32 as is.
     */
    public int getAdjustCarrierTime() {
        LogUtil.log(3, false, LOG_TAG, "indyGetAdjustCarrierTime()");

        setState(0, getStatus());
        setState(0x100, 0);

        if (readMacRegister(0x30A) == 0) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_ADJCW.");
            return -1;
        }

        startIndyResponseThread(0);
        String s = getResponse();
        int value = (s != null) ? Integer.valueOf(s) : -1;

        if (value == -1) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_ADJCW.");
        }

        return value;
    }

    /**
     * Blocking OEM read chosen by level: 40 link profile (0x8C = 140), 41 band (0xAC = 172), 42
     * baudrate (0xA4 = 164), 43 (0x9D = 157), 44 inventory option (0x9F = 159). analyzePacket2
     * also updates settings for 40, 41, 42 and 44. Returns -1 for other levels, failed sends and
     * missing results.
     */
    public int getOemSetting(int retLevel) {
        LogUtil.log(3, false, LOG_TAG, "indyGetOemSetting");

        int targetRegister = 0;

        if (!isConnected())
            return -1;

        setState(0, getStatus());
        setState(0x400, 0);

        commandBuilder.resetToDefaults();
        commandBuilder.setRfCommand(retLevel);

        switch (retLevel)
        {
        case 40:
            targetRegister = 0x8C;
            break;
        case 41:
            targetRegister = 0xAC;
            break;
        case 42:
            targetRegister = 0xA4;
            break;
        case 43:
            targetRegister = 0x9D;
            break;
        case 44:
            targetRegister = 0x9F;
            break;

            default:
            return -1;
        }

        int status = readOemRegister(targetRegister);

        if (status <= 0)
        {
            return -1;
        }

        startIndyResponseThread(0);

        LogUtil.log(3, false, LOG_TAG, "end indyGetOemSetting");

        String str = getResponse();
        if (str == null)
            return -1;

        int value;
        // Setting 44 reports the DRM mode as a flag
        if (retLevel == 44) {
            boolean boolVal = settings.isInventoryOptionEnabled();
            int rx = ConvertUtil.toInt(getResponse());
            LogUtil.log(3, false, LOG_TAG, "DRM mode: " + boolVal + "(" + String.format(Locale.US, "0x%08x", rx) + ")");
            value = (boolVal) ? 1 : 0;
        } else {
            value = ConvertUtil.toInt(getResponse());
        }

        return value;
    }

    /**
     * Only level 0x19 reads the select slots back; any other level returns null, as does a missing
     * connection.
     */
    public SelectionCriterias getRegSelSetting(int regsel_mask) {
        LogUtil.log(3, false, LOG_TAG, "indyGetRegSelSetting");

        if (!isConnected())
            return null;

        commandBuilder.resetToDefaults();
        commandBuilder.setRfCommand(regsel_mask);

        SelectionCriterias returnVal = null;

        if (regsel_mask == 0x19)
        {
            returnVal = readSelectionCriterias();
        }

        LogUtil.log(3, false, LOG_TAG, "end indyGetRegSelSetting");

        return returnVal;
    }

    /**
     * Reads the match configuration (0x911), decodes enable (bit 0), type (bit 1, clear for
     * MATCH), bit length (bits 2-10) and offset (bits 11-19), then reads one pattern word per
     * started 32 bits from 0x912. Example: 0x181 is enabled, MATCH, length 96, offset 0, needing
     * three words. Any failed read returns null.
     */
    public EpcMatch getEpcMatch() {
        LogUtil.log(3, false, LOG_TAG, "indyGetEpcMatch()");

        setState(0, getStatus());
        setState(0x100, 0);

        if (readMacRegister(0x911) == 0) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_INV_EPC_MATCH_CFG.");
            return null;
        }

        startIndyResponseThread(0);
        String s = getResponse();
        int returnVal = (s != null) ? Integer.valueOf(s) : -1;

        if (returnVal == -1) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_INV_EPC_MATCH_CFG.");
            return null;
        }

        boolean enabled = ((returnVal & 1) != 0);
        EpcMatch.Type type = ((returnVal & 2) == 0) ? EpcMatch.Type.MATCH : EpcMatch.Type.NOT_MATCH;
        int length = (returnVal >> 2) & 0x1FF;
        int offset = (returnVal >> 11) & 0x1FF;

        EpcMatch epcMatch = new EpcMatch(enabled, type, length, offset);
        LogUtil.log(3, false, LOG_TAG, "enabled=" + enabled + ", " + "type=" + type + ", " +"length=" + length + ", " + "offset=" + offset);

        // One 32-bit word per four bytes of match data
        int[] epcData = new int[((length + 7) / 8 + 3) / 4];

        for (int i = 0; i < epcData.length; i++) {
            setState(0, getStatus());
            setState(0x100, 0);

            int value = -1;
            if (readMacRegister(0x912 + i) > 0) {
                startIndyResponseThread(0);
                String result = getResponse();
                value = (result != null) ? Integer.valueOf(result) : -1;
            }

            if (value == -1) {
                String errorMessage = "Failed to read HST_INV_EPCDAT_" +
                        (i * 4) +
                        "_" +
                        ((i * 4) + 3) +
                        ".";

                LogUtil.log(0, false, LOG_TAG, errorMessage);
                return null;
            }

            epcData[i] = value;
            LogUtil.log(3, false, LOG_TAG, "epcData[" + i + "]=" + value);
        }

        epcMatch.setEpcData(epcData);
        settings.setEpcMatch3(epcMatch);

        return epcMatch;
    }

    /**
     * Blocking read of 0x707 (1799), the register setInventoryCount writes and setQvalue2 zeroes.
     */
    public int getInventoryCount() {
        LogUtil.log(3, false, LOG_TAG, "indyGetInventoryCount()");

        setState(0, getStatus());
        setState(0x100, 0);

        if (readMacRegister(0x707) == 0) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_ANT_DESC_INV_CNT.");
            return -1;
        }

        startIndyResponseThread(0);
        String s = getResponse();
        int value = (s != null) ? Integer.valueOf(s) : -1;

        if (value == -1) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_ANT_DESC_INV_CNT.");
        }

        return value;
    }

    /**
     * Blocking read chosen by level: 20 dwell (0x705), 15 power (0x706, returned divided by 10),
     * 21 register 0, 22-24 Q values (0x903), 29 toggle (0x905), 28 soft reset. Returns -1 for
     * unknown levels, failed sends and missing results.
     */
    public int getRegSetting(int retlevel) {
        LogUtil.log(3, false, LOG_TAG, "indyGetRegSetting");

        if (!isConnected())
            return -1;

        setState(0, getStatus());

        commandBuilder.resetToDefaults();
        commandBuilder.setRfCommand(retlevel);

        setState(0x100, 0);

        int status = 0;

        switch (retlevel)
        {
            case 20:
            status = readMacRegister(0x705);
            break;
            case 15:
            status = readMacRegister(0x706);
            break;
            case 21:
            status = readMacRegister(0);
            break;
            case 28:
            status = softReset();
            break;

            case 22:
            case 23:
            case 24:
            {
                // 0x902 is set to 1 before reading the Q or toggle register, the same value
                // setInventoryMode and setQvalue2 write to 2306 (0x902).
                indyWriteMacRegister2(0x902, 1);
                status = readMacRegister(0x903);
            }
            break;

            case 29:
            {
                indyWriteMacRegister2(0x902, 1);
                status = readMacRegister(0x905);
            }
            break;
            default:
            return -1;
        }
        if (status <= 0)
        {
            return -1;
        }
        startIndyResponseThread(0);

        LogUtil.log(3, false, LOG_TAG, "end indyGetRegSetting");

        String str = getResponse();
        if (str == null)
            return -1;

        int value;
        value = ConvertUtil.toInt(getResponse());
        // After a successful reset, wait for the module and reload its settings
        if (retlevel == 28)
        {
            if (value == 0)
            {
                SysUtil.delay(1000);
                loadSettingsFromDevice();
            }
        }

        return value;
    }

    /**
     * Blocking read of 0x303 (771), the register setLbtFallbackTime writes.
     */
    public int getLbtFallbackTime() {
        LogUtil.log(3, false, LOG_TAG, "indyGetLbtFallbackTime()");

        setState(0, getStatus());
        setState(0x100, 0);

        if (readMacRegister(0x303) == 0) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_FTIME.");
            return -1;
        }

        startIndyResponseThread(0);
        String s = getResponse();
        int value = (s != null) ? Integer.valueOf(s) : -1;
        if (value == -1) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_FTIME.");
        }

        return value;
    }

    /**
     * Blocking read of one select register of the slot last chosen through 0x800: 18 control
     * (0x801), 16 (0x802), 17 (0x803), 19 (0x804), 32-39 data words 0x805-0x80C. Returns the raw
     * result text, or null for unknown levels, failed sends or missing results.
     */
    public String getRegSettingInternal (int retLevel)
    {
        LogUtil.log(3, false, LOG_TAG, "indyGetRegSettingInternal");

        int status = 0;

        if ((!isConnected()))
            return null;

        setState(0x100, 0);

        switch (retLevel)
        {
            case 16:
            status = readMacRegister(0x802);
            break;
            case 17:
            status = readMacRegister(0x803);
            break;
            case 18:
            status = readMacRegister(0x801);
            break;
            case 19:
            status = readMacRegister(0x804);
            break;
            case 32:
            status = readMacRegister(0x805);
            break;
            case 33:
            status = readMacRegister(0x806);
            break;
            case 34:
            status = readMacRegister(0x807);
            break;
            case 35:
            status = readMacRegister(0x808);
            break;
            case 36:
            status = readMacRegister(0x809);
            break;
            case 37:
            status = readMacRegister(0x80A);
            break;
            case 38:
            status = readMacRegister(0x80B);
            break;
            case 39:
            status = readMacRegister(0x80C);
            break;
            default:
            return null;
        }

        if (status <= 0)
        {
            return null;
        }
        startIndyResponseThread(0);

        LogUtil.log(3, false, LOG_TAG, "end indyGetRegSetting");

        String str = getResponse();
        if (str == null)
            return null;

        return getResponse();
    }

    /**
     * Groups band codes: the bands getBandType calls type 1 give 1, band 3 gives 3, bands 8 and 9
     * give 2, the other listed bands 0 and unknown codes -1.
     */
    public int toLbtMode(int mode) {
        switch (mode) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 12:
            case 14:
            case 16:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 30:
                return 0;

            case 1:
            case 11:
            case 13:
            case 15:
            case 17:
            case 19:
            case 29:
                return 1;

            case 3:
                return 3;

            case 8:
            case 9:
                return 2;
        }

        return -1;
    }

    /**
     * Reads 0x301 and decodes it the way setLbtConfiguration packs it: bits 0-1 give the mode
     * (0b01 → 1, 0b11 → 2, else 0), bits 4-5 the channel set, and a set bit 6 means gain 0. Then
     * reads the threshold from 0x30E, keeping its low 8 bits; a failed threshold read still
     * returns the rest. Null when the first read fails.
     */
    public LbtConfiguration getLbtInfo() {
        LogUtil.log(3, false, LOG_TAG, "indyGetLbtInfo()");

        setState(0, getStatus());
        setState(0x100, 0);

        if (readMacRegister(0x301) > 0) {
            startIndyResponseThread(0);
            String s = getResponse();
            int returnVal = (s != null) ? Integer.valueOf(s) : -1;

            if (returnVal != -1) {
                LbtConfiguration lbtConfiguration = new LbtConfiguration();

                int modeVal = returnVal & 0x3;
                switch (modeVal) {
                    case 1:
                        lbtConfiguration.mMode = 1;
                        break;

                    case 3:
                        lbtConfiguration.mMode = 2;
                        break;

                    default:
                        lbtConfiguration.mMode = 0;
                        break;
                }

                returnVal >>= 4;
                lbtConfiguration.mChanns = returnVal & 0x3;

                returnVal >>= 2;
                lbtConfiguration.mGain = (returnVal & 0x1) > 0 ? 0 : 1;

                setState(0, getStatus());
                setState(0x100, 0);

                if (readMacRegister(0x30E) > 0) {
                    startIndyResponseThread(0);
                    String result = getResponse();
                    int value = (result != null) ? Integer.valueOf(result) : -1;

                    if (value != -1) {
                        lbtConfiguration.mRssiThreshold = value & 0xff;
                    }
                } else {
                    LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_LBTRSSI.");
                }

                return lbtConfiguration;
            }
        } else {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_LBTCFG.");
        }

        return null;
    }

    /**
     * Reads nine scheduler registers in turn (0x300, 0x301, 0x303, 0x306, 0x307, 0x30A, 0x30C,
     * 0x30D, 0x30E), each with its own state reset, request and blocking wait. The first failure
     * returns null, so a returned object means every read succeeded; worst case the waits add up
     * to about nine times 300 ms.
     */
    public ProtocolScheduler getProtocolSchedulerInfo() {
        LogUtil.log(3, false, LOG_TAG, "indyGetProtocolSchedulerInfo()");

        String s;

        setState(0, getStatus());
        setState(0x100, 0);
        if (readMacRegister(0x300) == 0) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_REGULATORY_REGION.");
            return null;
        }
        startIndyResponseThread(0);
        s = getResponse();
        int regulatoryRegion = (s != null) ? Integer.valueOf(s) : -1;
        if (regulatoryRegion == -1) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_REGULATORY_REGION.");
            return null;
        }

        setState(0, getStatus());
        setState(0x100, 0);
        if (readMacRegister(0x301) == 0) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_LBTCFG.");
            return null;
        }
        startIndyResponseThread(0);
        s = getResponse();
        int lbtConfiguration = (s != null) ? Integer.valueOf(s) : -1;
        if (lbtConfiguration == -1) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_LBTCFG.");
            return null;
        }

        setState(0, getStatus());
        setState(0x100, 0);
        if (readMacRegister(0x303) == 0) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_FTIME.");
            return null;
        }
        startIndyResponseThread(0);
        s = getResponse();
        int fallbackTime = (s != null) ? Integer.valueOf(s) : -1;
        if (fallbackTime == -1) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_FTIME.");
            return null;
        }

        setState(0, getStatus());
        setState(0x100, 0);
        if (readMacRegister(0x306) == 0) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_TXTIME_ON.");
            return null;
        }
        startIndyResponseThread(0);
        s = getResponse();
        int txOnTime = (s != null) ? Integer.valueOf(s) : -1;
        if (txOnTime == -1) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_TXTIME_ON.");
            return null;
        }

        setState(0, getStatus());
        setState(0x100, 0);
        if (readMacRegister(0x307) == 0) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_TXTIME_OFF.");
            return null;
        }
        startIndyResponseThread(0);
        s = getResponse();
        int txOffTime = (s != null) ? Integer.valueOf(s) : -1;
        if (txOffTime == -1) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_TXTIME_OFF.");
            return null;
        }

        setState(0, getStatus());
        setState(0x100, 0);
        if (readMacRegister(0x30A) == 0) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_ADJCW.");
            return null;
        }
        startIndyResponseThread(0);
        s = getResponse();
        int adjustCarrier = (s != null) ? Integer.valueOf(s) : -1;
        if (adjustCarrier == -1) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_ADJCW.");
            return null;
        }

        setState(0, getStatus());
        setState(0x100, 0);
        if (readMacRegister(0x30C) == 0) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_TXTIME_ON_OVHD.");
            return null;
        }
        startIndyResponseThread(0);
        s = getResponse();
        int txOnOverhead = (s != null) ? Integer.valueOf(s) : -1;
        if (txOnOverhead == -1) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_TXTIME_ON_OVHD.");
            return null;
        }

        setState(0, getStatus());
        setState(0x100, 0);
        if (readMacRegister(0x30D) == 0) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_TXTIME_OFF_OVHD.");
            return null;
        }
        startIndyResponseThread(0);
        s = getResponse();
        int txOffOverhead = (s != null) ? Integer.valueOf(s) : -1;
        if (txOffOverhead == -1) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_TXTIME_OFF_OVHD.");
            return null;
        }

        setState(0, getStatus());
        setState(0x100, 0);
        if (readMacRegister(0x30E) == 0) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_LBTRSSI.");
            return null;
        }
        startIndyResponseThread(0);
        s = getResponse();
        int lbtRssi = (s != null) ? Integer.valueOf(s) : -1;
        if (lbtRssi == -1) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_LBTRSSI.");
            return null;
        }

        ProtocolScheduler protocolScheduler = new ProtocolScheduler();
        protocolScheduler.mRegulatoryRegion = regulatoryRegion;
        protocolScheduler.mLbtConfiguartion = lbtConfiguration;
        protocolScheduler.mFallbackTime = fallbackTime;
        protocolScheduler.mTxOnTime = txOnTime;
        protocolScheduler.mTxOffTime = txOffTime;
        protocolScheduler.mAdjustCarrierConfiguration = adjustCarrier;
        protocolScheduler.mTxOnOverheadTime = txOnOverhead;
        protocolScheduler.mTxOffOverheadTime = txOffOverhead;
        protocolScheduler.mLbtRssi = lbtRssi;

        return protocolScheduler;
    }

    public String getSetting(int retLevel) {
        // Returns null when disconnected and an empty string for unknown levels; otherwise the
        // cached value as decimal text, with booleans as 1 or 0.
        LogUtil.log(3, false, LOG_TAG, "indyGetSetting");

        String returnVal = null;

        if (isConnected()) {
            commandBuilder.resetToDefaults();
            commandBuilder.setRfCommand(retLevel);

            // These values come from cached settings, not from the device: each level reads back
            // what setSetting (45..57) or setRegSetting (30, 31) stored.
            switch (retLevel) {
                case 0x1e:
                    boolean hoppingState = settings.getHoppingState2();
                    returnVal = String.format(Locale.US, "%d", hoppingState?1:0 );
                    break;
                case 0x1f:
                    int channelNumber = settings.getChannelNumber2();
                    returnVal = String.format(Locale.US, "%d", channelNumber );
                    break;
                case 0x2d:
                    returnVal = settings.getAccessPassword2();
                    break;
                case 0x2e:
                    returnVal = settings.getKillPassword();
                    break;
                case 0x2f:
                    int rssiReportState = settings.getInventoryRssiReportState2();
                    returnVal = String.format(Locale.US, "%d", rssiReportState );
                    break;
                case 0x30:
                    int selectionTarget = settings.getInventorySelectionTarget2();
                    returnVal = String.format(Locale.US, "%d", selectionTarget );
                    break;
                case 0x31:
                    int sessionTarget = settings.getInventorySessionTarget2();
                    returnVal = String.format(Locale.US, "%d", sessionTarget );
                    break;
                case 0x32:
                    int session = settings.getSession2();
                    returnVal = String.format(Locale.US, "%d", session );
                    break;
                case 0x33:
                    int accessTimeout = settings.getAccessTimeout2();
                    returnVal = String.format(Locale.US, "%d", accessTimeout );
                    break;
                case 0x34:
                    int retryInterval = settings.getAccessRetryInterval2();
                    returnVal = String.format(Locale.US, "%d", retryInterval );
                    break;
                case 0x35:
                    boolean selectionMask = settings.getSelectionMaskEnabled();
                    returnVal = String.format(Locale.US, "%d", selectionMask?1:0 );
                    break;
                case 0x36:
                    int phaseReportState = settings.getInventoryPhaseReportState2();
                    returnVal = String.format(Locale.US, "%d", phaseReportState );
                    break;
                case 0x37:
                    int fastIdReportState = settings.getInventoryFastIdReportState2();
                    returnVal = String.format(Locale.US, "%d", fastIdReportState );
                    break;
                case 0x38:
                    int channelReportState = settings.getInventoryChannelReportState2();
                    returnVal = String.format(Locale.US, "%d", channelReportState );
                    break;
                case 0x39:
                    int epcFilterState = settings.getInventoryEpcFilterState2();
                    returnVal = String.format(Locale.US, "%d", epcFilterState );
                    break;
                default:
                    returnVal = String.format(Locale.US, "");
                break;

            }
        }

        return returnVal;
    }

    /**
     * Blocking read of 0x30D (781), the register setTxOffOverheadTime writes.
     */
    public int getTxOffOverheadTime() {
        LogUtil.log(3, false, LOG_TAG, "indyGetTxOffOverheadTime()");

        setState(0, getStatus());
        setState(0x100, 0);

        if (readMacRegister(0x30D) == 0) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_TXTIME_OFF_OVHD.");
            return -1;
        }

        startIndyResponseThread(0);
        String value = getResponse();

        int result;
        if (value != null) {
            result = Integer.valueOf(value);
        } else {
            result = -1;
        }

        if (result == -1) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_TXTIME_OFF_OVHD.");
        }

        return result;
    }

    /**
     * Sends index 1 to 50 to 0xA04, then command 50 under state 0x10000000. Its rfCommand 300 maps
     * to no event code, so analyzeOtherPacket2 only clears the state when the command ends and no
     * result message is sent.
     */
    public int ledTagSelect(int index) {
        LogUtil.log(3, false, LOG_TAG, "indyLedTagSelect");

        if (!isConnected())
            return -1;
        if ((index < 1) || (index > 50))
            return -3;
        setState(0, getStatus());
        setState(0x10000000, 0);
        channelEntries.reset();
        commandBuilder.resetToDefaults();
        commandBuilder.setRfCommand(300);
        indyWriteMacRegister2(0xA04, index);
        indyWriteMacRegister2(0xF000, 50);
        return 0;
    }


    /**
     * Blocking read of 775 (0x307), the register setTxOffTime writes; -1 on a failed send or
     * missing result.
     */
    public int getTxOffTime() {
        int result = -1;

        LogUtil.log(3, false, LOG_TAG, "indyGetTxOffTime()");

        setState(0, this.getStatus());
        setState(256, 0);

        if (readMacRegister(775) != 0) {
            startIndyResponseThread(0);
            result = (getResponse() != null) ? (int)Integer.valueOf(getResponse()) : -1;
            if (result == -1) {
                LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_TXTIME_OFF.");
            }
        } else {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_TXTIME_OFF.");
        }

        return result;
    }
    /**
     * Writes only the low 8 bits to 778 (0x30A), so 300 is sent as 44. Returns 0 when the write
     * went out, -1 otherwise.
     */
    public int setAdjustCarrierTime(int time) {
        int result = -1;

        LogUtil.log(3, false, LOG_TAG, "indySetAdjustCarrierTime()");

        setState(0, this.getStatus());
        setState(512, 0);

        if (indyWriteMacRegister2(778, (time & 0xFF)) > 0) {
            result = RESULT_OK;
        }

        setState(0, 512);

        return result;
    }

    /**
     * Blocking read of 780 (0x30C), the register setTxOnOverheadTime writes.
     */
    public int getTxOnOverheadTime() {
        int result = -1;

        LogUtil.log(3, false, LOG_TAG, "indyGetTxOnOverheadTime()");

        setState(0, this.getStatus());
        setState(256, 0);

        if (readMacRegister(780) != 0) {
            startIndyResponseThread(0);
            result = (getResponse() != null) ? (int)Integer.valueOf(getResponse()) : -1;
            if (result == -1) {
                LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_TXTIME_ON_OVHD.");
            }
        } else {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_TXTIME_ON_OVHD.");
        }

        return result;
    }

    /**
     * Writes count to 1799 (0x707), read back by getInventoryCount; setQvalue2 also writes 0
     * there.
     */
    public int setInventoryCount(int count) {
        int result = -1;

        LogUtil.log(3, false, LOG_TAG, "indySetInventoryCount()");

        setState(0, this.getStatus());
        setState(512, 0);

        if (indyWriteMacRegister2(1799, count) > 0) {
            result = 0;
        }

        setState(0, 512);

        return result;
    }

    /**
     * Blocking read of 774 (0x306), the register setTxOnTime writes.
     */
    public int getTxOnTime() {
        int result = -1;

        LogUtil.log(3, false, LOG_TAG, "indyGetTxOnTime()");

        setState(0, this.getStatus());
        setState(256, 0);

        if (readMacRegister(774) != 0) {
            startIndyResponseThread(0);
            result = (getResponse() != null) ? (int)Integer.valueOf(getResponse()) : -1;
            if (result == -1) {
                LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_TXTIME_ON.");
            }
        } else {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_TXTIME_ON.");
        }

        return result;
    }

    /**
     * Writes time to 771 (0x303) unmasked, unlike the 15-bit time setters.
     */
    public int setLbtFallbackTime(int time) {
        int result = -1;
        LogUtil.log(3, false, LOG_TAG, "indySetLbtFallbackTime()");

        setState(0, this.getStatus());
        setState(512, 0);

        if (indyWriteMacRegister2(771, time) > 0) {
            result = 0;
        }

        setState(0, 512);

        return result;
    }

    /**
     * Enable 1 writes all-zero Q values straight through setQvalue2, so the cached Q values
     * survive, then sets the toggle to 1 and forces the default query mode. Any other value
     * rewrites the cached Q values and the toggle-dependent mode. Returns 0 whenever connected.
     */
    public int setSimpleInventory(int enable) {
        LogUtil.log(3, false, LOG_TAG, "indySetSimpleInventory");

        if (!this.isConnected()) {
            return -1;
        }

        if (enable == 1) {
            setState(0, this.getStatus());
            setState(512, 0);
            setQvalue2("0", "0", "0");
            setState(0, 512);
            setRegSetting(29, Integer.toString(1),
                    null, null, "0");

            setState(0, this.getStatus());
            setState(512, 0);
            setInventoryModeDefault();
        } else {
            setState(0, this.getStatus());
            setState(512, 0);
            setQvalue2(Integer.toString(settings.getStartQValue2()), Integer.toString(settings.getMinQValue2()),
                    Integer.toString(settings.getMaxQValue2()));
            setState(0, 512);

            setState(0, this.getStatus());
            setState(512, 0);
            setInventoryMode();
        }

        setState(0, 512);

        return RESULT_OK;
    }

    /**
     * Reads every channel entry from the reader: select (3073), then frequency word (3075) and
     * enable (3074), each a blocking read. If the channel count is unknown the band is read first.
     * Returns null when no count is available, otherwise the entries sorted by frequency.
     */
    public ChannelInfo[] getChannelInfo() {
        ChannelInfo[] channels;
        int maxChannel = 0;
        LogUtil.log(3, false, LOG_TAG, "indyReadChannelEntry()");

        maxChannel = settings.getMaxChannel2();

        if (maxChannel <= 0) {
            getOemSetting(41);
            maxChannel = settings.getMaxChannel2();
        }

        int entries = maxChannel;
        if (entries > 0) {
            channels = new ChannelInfo[entries];
            for (int i = 0; i < entries; i++) {
                LogUtil.log(3, false, LOG_TAG, "Channel " + i);
                setState(512,0);
                if (indyWriteMacRegister2(3073, i) > 0) {
                    channels[i] = new ChannelInfo();

                    setState(0, this.getStatus());
                    setState(256, 0);
                    if (readMacRegister(3075) > 0) {
                        startIndyResponseThread(0);
                        String value = (getResponse() != null) ? getResponse() : "0";
                        // A missing reply counts as "0", giving frequency 0; the conversion
                        // matches writeMacChannelEntry, so code 8657 with divider 60 reads as
                        // 865700.
                        int frequency = ((Integer.valueOf(value) & 0xFFFF) * 100 * 60) / settings.getPllDivideRatio2();
                        channels[i].mFrequency = String.valueOf(frequency);
                        LogUtil.log(3, false, LOG_TAG, "Freq: " + channels[i].mFrequency);
                    } else {
                        LogUtil.log(0, false, LOG_TAG, "Failed to read HST_RFTC_FRQCH_DESC_PLLDIVMULT.");
                    }

                    setState(0, this.getStatus());
                    setState(256, 0);
                    if (readMacRegister(3074) > 0) {
                        startIndyResponseThread(0);
                        channels[i].mEnabled = (getResponse() != null) ? getResponse().equals("1") : false;
                        LogUtil.log(3, false, LOG_TAG, "enabled: " + channels[i].mEnabled);
                    } else {
                        LogUtil.log(0, false, LOG_TAG, "Failed to write HST_RFTC_FRQCH_CFG.");
                    }
                } else {
                    LogUtil.log(0, false, LOG_TAG, "Failed to write HST_RFTC_FRQCH_SEL.");
                    // An entry whose select write fails gets "N/A", which the sort places first.
                    channels[i] = new ChannelInfo();
                    channels[i].mFrequency = "N/A";
                    channels[i].mEnabled = false;
                }

                channels[i].mEntryNumber = i;
            }

            channels = sortChannelsByFrequency(channels);
        } else {
            channels = null;
            LogUtil.log(0, false, LOG_TAG, "Invalid the number of max channel.");
        }

        return channels;
    }

    /**
     * Prepares a single-frequency carrier: turns hopping off (which rewrites the table), resets
     * the order to identity, then writes every entry with the frequency of the cached channel
     * number and enables all of them. It then writes power, antenna and the carrier registers,
     * turns the mode on and sets state 0x8000; disableTransmit undoes the mode and state.
     */
    public int configureChannelPlan() {
        setRegSetting(30, Integer.toString(0), null, null, "0");
        initChannelOrder();
        int power = 0;
        int band = settings.getGlobalBand2();
        power = (band == 1) ? 336003840 : 336003328;
        if (band == 5) {
            for (int i = 0; i < settings.getMaxChannel2(); i++) {
                indyWriteMacRegister2(3073, i);

                int freq;
                if (i < 10) {
                    // Band 5 keeps the split at index 10: entries below it use the channel number
                    // from the band start, later ones from 0x00000E4D (3661).
                    freq = settings.getStartFreq2() + (settings.getChannelSpacing2() * settings.getChannelNumber2());
                    freq |= (settings.getPllDivideRatio2() << 16);
                } else {
                    freq = 0x00000E4D + (settings.getChannelSpacing2() * (settings.getChannelNumber2() - 10));
                    freq |= (settings.getPllDivideRatio2() << 16);
                }

                indyWriteMacRegister2(3075, freq);
                indyWriteMacRegister2(3076, power);
                indyWriteMacRegister2(3074, 1);
            }
        } else if ((band == 8) || (band == 9)) {
            for (int i = 0; i < settings.getMaxChannel2(); i++) {
                indyWriteMacRegister2(3073, i);
                int freq;
                // In bands 8 and 9 the first three entries get the fixed codes by entry index; the
                // rest use the channel number offset from 0x000023f4 (9204).
                if (i == 0) {
                    freq = settings.getStartFreq2();
                    freq |= (settings.getPllDivideRatio2() << 16);
                } else if (i == 1) {
                    freq = 0x000023dc;
                    freq |= (settings.getPllDivideRatio2() << 16);
                } else if (i == 2) {
                    freq = 0x000023e8;
                    freq |= (settings.getPllDivideRatio2() << 16);
                } else {
                    freq = 0x000023f4 + (settings.getChannelSpacing2() * (settings.getChannelNumber2() - 3));
                    freq |= (settings.getPllDivideRatio2() << 16);
                }

                indyWriteMacRegister2(3075, freq);
                indyWriteMacRegister2(3076, power);
                indyWriteMacRegister2(3074, 1);
            }
        } else {
            for (int i = 0; i < settings.getMaxChannel2(); i++) {
                indyWriteMacRegister2(3073, i);
                // Example: band 1 with channel number 2 gives 8657 + 6 × 2 = 8669 with divider 60
                // in the high half, written to every entry.
                int freq = settings.getStartFreq2() + (settings.getChannelSpacing2() * settings.getChannelNumber2());
                freq |= (settings.getPllDivideRatio2() << 16);
                indyWriteMacRegister2(3075, freq);
                indyWriteMacRegister2(3076, power);
                indyWriteMacRegister2(3074, 1);
            }
        }

        // Power, the lowest enabled antenna from findNextChannel, two cleared registers and the
        // pair 256 = 12, 257 = 0 complete the setup before the mode is switched on.
        indyWriteMacRegister2(276, settings.getPowerLevel2());
        indyWriteMacRegister2(275, findNextChannel());
        indyWriteMacRegister2(269, 0);
        indyWriteMacRegister2(270, 0);
        indyWriteMacRegister2(256, 12);
        indyWriteMacRegister2(257, 0);
        setMode(true);
        setState(32768, 0);

        return RESULT_OK;
    }

    /**
     * Writes the low 15 bits to 781 (0x30D), so 40000 is sent as 7232; 0 on success, -1 when
     * nothing was written.
     */
    public int setTxOffOverheadTime(int time) {
        int result = -1;
        LogUtil.log(3, false, LOG_TAG, "indySetTxOffOverheadTime()");

        setState(0, this.getStatus());
        setState(512, 0);

        if (indyWriteMacRegister2(781, time & 0x7FFF) > 0) {
            result = 0;
        }

        setState(0, 512);

        return result;
    }

    /**
     * Same start as startInventory(boolean, boolean) but leaves busy, the repeat flag and register
     * 1792 as the last call set them.
     */
    public int startInventory() {
        LogUtil.log(3, false, LOG_TAG, "indyStartInventory");

        if (!this.isConnected()) {
            return -1;
        }

        setState(0, this.getStatus());
        readThread.resetAnalyzer();
        setState(1, 0);
        commandBuilder.resetToDefaults();
        commandBuilder.setRfCommand(1);
        channelEntries.reset();
        indyWriteMacRegister2(61440, 15);
        return RESULT_OK;
    }

    /**
     * Writes the low 15 bits to 775 (0x307), read back by getTxOffTime.
     */
    public int setTxOffTime(int time) {
        int result = -1;
        LogUtil.log(3, false, LOG_TAG, "indySetTxOffTime()");

        setState(0, this.getStatus());
        setState(512, 0);

        if (indyWriteMacRegister2(775, time & 0x00007FFF) > 0) {
            result = 0;
        }

        setState(0, 512);

        return result;
    }

    /**
     * Switches the mode off with command 24, clears 269 and 270 and drops the carrier bit that
     * configureChannelPlan set.
     */
    public int disableTransmit() {
        setMode(false);
        indyWriteMacRegister2(269, 0);
        indyWriteMacRegister2(270, 0);
        setState(0, 32768);
        return RESULT_OK;
    }

    /**
     * Writes the low 15 bits to 780 (0x30C), read back by getTxOnOverheadTime.
     */
    public int setTxOnOverheadTime(int time) {
        int result = -1;

        LogUtil.log(3, false, LOG_TAG, "indySetTxOnOverheadTime()");

        setState(0, this.getStatus());
        setState(512, 0);

        if (indyWriteMacRegister2(780, time & 0x7FFF) > 0) {
            result = 0;
        }

        setState(0, 512);
        return result;
    }

    /**
     * Forgets seen tags, then ends whatever runs. A non-busy inventory stops just by clearing the
     * state, since analyzeOtherPacket2 re-sends command 15 only while the inventory bit is set. A
     * busy inventory or any other pending request gets an abort that is awaited; -17 means no
     * acknowledgement within 3 s. Idle returns 0.
     */
    public int stopOperation() {
        LogUtil.log(3, false, LOG_TAG, "indyStopOperation");
        seenTags.clear();

        if (!this.isConnected()) {
            return -1;
        }

        if (getStatus() == 1) {
            commandBuilder.resetToDefaults();
            commandBuilder.setRfCommand(2);

            if (busy) {
                int result = abort();
                if (result == RESULT_OK) {
                    return RESULT_OK;
                } else {
                    return -17;
                }
            } else {
                setState(0, this.getStatus());
            }
        } else if (getStatus() != 0) {
            commandBuilder.resetToDefaults();
            // rfCommand 14 keeps the retry handler from re-sending the command being aborted.
            commandBuilder.setRfCommand(14);
            int result = abort();
            if (result == RESULT_OK) {
                return RESULT_OK;
            } else {
                return -17;
            }
        }

        return RESULT_OK;
    }

    /**
     * Writes the low 15 bits to 774 (0x306), read back by getTxOnTime.
     */
    public int setTxOnTime(int time) {
        int result = -1;
        LogUtil.log(3, false, LOG_TAG, "indySetTxOnTime()");

        setState(0, this.getStatus());
        setState(512, 0);

        if (indyWriteMacRegister2(774, time & 0x00007FFF) > 0) {
            result = 0;
        }

        setState(0, 512);

        return result;
    }

    public boolean isConnected() {
        return ((serialPort != null) && serialPort.isConnected());
    }

    /**
     * Refreshes settings through eight blocking reads 20 ms apart: baudrate, band (which also
     * loads its plan), link profile, inventory option, Q values, dwell, power and toggle. The
     * values land in settings through analyzePacket2; read failures are not reported, and the
     * result is true whenever connected.
     */
    public boolean loadSettingsFromDevice() {
        LogUtil.log(3, false, LOG_TAG, "loadSettingsFromDevice");

        if (!this.isConnected()) {
            return false;
        }

        if (settings == null) {
            return false;
        }

        getOemSetting(42);
        SysUtil.delay(20L);
        getOemSetting(41);
        SysUtil.delay(20L);
        getOemSetting(40);
        SysUtil.delay(20L);
        getOemSetting(44);
        SysUtil.delay(20L);
        getRegSetting(22);
        SysUtil.delay(20L);
        getRegSetting(20);
        SysUtil.delay(20L);
        getRegSetting(15);
        SysUtil.delay(20L);
        getRegSetting(29);
        SysUtil.delay(20L);
        return true;
    }

    /**
     * Resets the non-persistent settings and clears the select condition, then writes Q, dwell,
     * power and toggle from the new defaults and disables every select slot through subcommand 27
     * with the default mask. The results of these writes are not checked.
     */
    public boolean restoreDefaultSettings() {
        LogUtil.log(3, false, LOG_TAG, "setSettingsDefault");

        if (!this.isConnected()) {
            return false;
        }

        if (settings == null) {
            return false;
        }

        settings.setNonPersistentDefault2();
        readerInfo.clear();

        setRegSetting(22,
                Integer.toString(settings.getStartQValue2()),
                Integer.toString(settings.getMinQValue2()),
                Integer.toString(settings.getMaxQValue2()), "0");

        SysUtil.delay(20L);
        setRegSetting(20, Integer.toString(settings.getDwellTime2()),
                null, null, "0");

        SysUtil.delay(20L);
        setRegSetting(15, Integer.toString(settings.getPowerLevel2()),
                null, null, "0");

        SysUtil.delay(20L);
        setRegSetting(29, Integer.toString(settings.getToggle2()),
                null, null, "0");

        SysUtil.delay(20L);
        setRegSetting(27, "1",
                null, "0", "0");

        return true;
    }

    /**
     * Tears down in order: response wait, read thread (joined), port, streams and handler.
     * Messages after this are dropped, and start2 can open a new port because serialPort is null
     * again.
     */
    public boolean stop2() {
        LogUtil.log(3, false, LOG_TAG, "stop()");
        stopResponseThread();
        stopReadThread();
        if (serialPort != null) {
            serialPort.disconnect();
            serialPort = null;
        }

        inputStream = null;
        outputStream = null;
        handler = null;

        return true;
    }


    /**
     * Polls the serial input through readPacket, first dropping stale bytes, then queues each
     * chunk for PacketAnalyzerThread. The analyzer drains its queue and ends; when the read loop
     * finds it terminated it calls run() directly, so later packets are analyzed on the read
     * thread itself.
     */
    public class ReadThread extends Thread {
        private static final String TAG = "SerialReadThread";

        private static final boolean DEBUG = false;

        private static final int RESULT_INVALID_PACKET = -4;
        private static final int RESULT_SUCCESS = 0;
        private static final int PACKET_TYPE_COMMAND = 5;
        private static final int PACKET_TYPE_RESPONSE = 6;
        private static final int PACKET_TYPE_NOTIFICATION = 7;
        private static final int PACKET_TYPE_RF_DATA = 4;
        private static final int BUFFER_SIZE = 4096;

        /**
         * Minimum reply lengths per state, used by getDataForRf to collect chunks until a whole
         * reply is present: 48 for OEM reads, 32 for OEM writes, 64, 16 and 16 for the firmware
         * stages and 8 for register reads and writes.
         */
        private static final int REGION_GET_PACKET_SIZE      = 48;
        private static final int REGION_SET_PACKET_SIZE      = 32;
        private static final int UPDATE_FW_BEGIN_PACKET_SIZE = 64;
        private static final int UPDATE_FW_PACKET_SIZE       = 16;
        private static final int UPDATE_FW_END_PACKET_SIZE   = 16;
        private static final int POWER_SET_PACKET_SIZE       = 8;

        private static final int RESULT_ERROR = -1;
        private static final int RESULT_ABORT = -2;
        private static final int RESULT_NOT_ENOUGH_DATA = -3;

        /**
         * Shared target for readPacket; the loop copies out of it before handing data on.
         */
        private byte[] readBuffer;

        private TimerTask discardTask;
        private Timer discardTimer;

        private boolean running;

        /**
         * Bytes carried over between reads; makePacket puts them in front of the next chunk.
         */
        private CopyOnWriteArrayList<byte[]> pendingChunks;

        private PacketAnalyzerThread analyzer;

        private Ro900MiProtocol protocol;

        /**
         * Loop flags that the timer tasks reset through resetDiscard and resetFlush.
         */
        private boolean discarding;
        private boolean flushing;
        private TimerTask flushTask;
        private Timer flushTimer;
        /**
         * Quiet time in milliseconds after which the flush and discard loops end.
         */
        private int timerDelay;
        private boolean userBuild;

        /**
         * Creates a new serial port reading thread object.
         * <p/>
         *
         * @param protocol an instance of Ro900MiProtocol class.
         * @param handler  a handler; not used by this thread.
         */
        public ReadThread(Ro900MiProtocol protocol, Handler handler) {

            if (protocol == null) {
                LogUtil.log(0, DEBUG, TAG, "protocol is null");
            }

            this.protocol = protocol;

            timerDelay = initTimeout();
            discarding = false;
            flushing = false;

            pendingChunks = new CopyOnWriteArrayList<byte[]>();

            // The analyzer is created here but started only in run(), after the initial flush.
            analyzer = new PacketAnalyzerThread();
            analyzer.setName("PacketAnalyzerThread");
            analyzer.setPriority(10);

            clearCollections();

            readBuffer = new byte[BUFFER_SIZE];
        }

        private boolean isStartPacket(byte[] b, int i) {
            return (b[i] == 1) && (b[i + 1] == 18);
        }

        /**
         * Splits raw chunks into packets and hands each to the protocol. Incomplete data is kept
         * in rfChunks and joined with the next chunk; packetQueue holds chunks waiting for
         * analysis.
         */
        private class PacketAnalyzerThread extends Thread {
            private static final int HEADER_LENGTH = 8;
            private static final int TAIL_LENGTH = 8;
            private static final int CHECK_LENGTH = 8;
            private boolean ignoreAbort;
            private StreamBuffer rfBuffer = new StreamBuffer(2048);
            private CopyOnWriteArrayList<byte[]> rfChunks;
            private CopyOnWriteArrayList<Packet> packetQueue;
            private boolean running;

            private class Packet {
                public int type;
                public byte[] data;
            }

            public PacketAnalyzerThread() {
                this.rfChunks = new CopyOnWriteArrayList<>();
                this.packetQueue = new CopyOnWriteArrayList<>();
                this.running = false;

                setIgnoreAbort(false);
            }

            public void cancel() {
                running = false;
            }

            /**
             * Copies the data so the caller's buffer can be reused right away.
             */
            public synchronized void enqueue(int type, byte[] data) {
                Packet packet = new Packet();
                packet.type = type;
                packet.data = new byte[data.length];
                System.arraycopy(data, 0, packet.data, 0, data.length);
                this.packetQueue.add(packet);
            }

            public void clearQueues() {
                if (rfChunks != null) {
                    rfChunks.clear();
                }
                if (packetQueue != null) {
                    packetQueue.clear();
                }
            }

            public void resetIgnoreAbort() {
                LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread resetIgnoreAbort");
                ignoreAbort = false;
            }

            private synchronized void setIgnoreAbort(boolean value) {
                ignoreAbort = value;
            }

            private synchronized boolean isIgnoreAbort() {
                return ignoreAbort;
            }

            /**
             * Processes the queue once, removing each entry after handling, and exits when the
             * queue is empty or cancel is called; it returns at once when nothing is queued. Only
             * RF data entries are handled.
             */
            @Override
            public void run() {
                running = true;

                LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread: enter");

                if (packetQueue == null) {
                    LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread: exit due to mPacketQueue == null");
                    return;
                }

                if (packetQueue.size() <= 0) {
                    LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread: exit due to mPacketQueue.size() <= 0");
                    return;
                }

                LogUtil.log(3, DEBUG, TAG, "packet size = " + this.packetQueue.size());
                PacketAnalyzerThread.Packet packet;

                Iterator<Packet> localIterator = this.packetQueue.iterator();
                while (running && localIterator.hasNext()) {
                    packet = localIterator.next();
                    switch (packet.type) {

                        case PACKET_TYPE_RF_DATA:
                            getDataForRf(packet.data);
                            break;

                        default:
                            break;
                    }

                    this.packetQueue.remove(packet);
                }

                LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread: exit");
            }

            /**
             * For OEM reads and writes, register exchanges and firmware stages the chunk is held
             * in rfChunks until the total reaches that state's minimum, and then everything
             * collected goes to analyzePacket2 as one reply. Other states parse framed packets.
             */
            private void getDataForRf(byte[] data) {

                int nRFReceive = data.length;
                String str;

                if (protocol.getStatus() == 1024
                        || protocol.getStatus() == 2048) {
                    byte[] bArray = new byte[nRFReceive];
                    System.arraycopy(data, 0, bArray, 0, nRFReceive);
                    rfChunks.add(bArray);

                    int remainRFDataLength = 0;
                    for (int i = 0; i < rfChunks.size(); i++) {
                        remainRFDataLength += rfChunks.get(i).length;
                    }

                    if (protocol.getStatus() == 1024) {
                        if (remainRFDataLength < REGION_GET_PACKET_SIZE) {
                            str = "GetDataForRF: length < REGION_GET_PACKET_SIZE";
                            LogUtil.log(0, DEBUG, TAG, str);
                            return;
                        }
                        // Enough data: the chunk just added is taken off again because it is
                        // appended as data below. Example: an OEM read arriving as 30 and then 20
                        // bytes is stored, then sent on as one 50-byte reply.
                        rfChunks.remove(rfChunks.size() - 1);
                    } else if (protocol.getStatus() == 2048) {
                        if (remainRFDataLength < REGION_SET_PACKET_SIZE) {
                            str = "GetDataForRF: length < REGION_SET_PACKET_SIZE";
                            LogUtil.log(0, DEBUG, TAG, str);
                            return;
                        }
                        rfChunks.remove(rfChunks.size() - 1);
                    }
                }


                if (protocol.getStatus() == 256
                        || protocol.getStatus() == 512) {
                    byte[] bArray = new byte[nRFReceive];
                    System.arraycopy(data, 0, bArray, 0, nRFReceive);
                    rfChunks.add(bArray);

                    int remainRFDataLength = 0;
                    for (int i = 0; i < rfChunks.size(); i++) {
                        remainRFDataLength += rfChunks.get(i).length;
                    }

                    if (remainRFDataLength < POWER_SET_PACKET_SIZE) {
                        str = "GetDataForRF: length < POWER_SET_PACKET_SIZE";
                        LogUtil.log(0, DEBUG, TAG, str);
                        return;
                    }

                    rfChunks.remove(rfChunks.size() - 1);
                }

                if (protocol.getStatus() == 4096
                        || protocol.getStatus() == 8192
                        || protocol.getStatus() == 16384) {

                    byte[] bArray = new byte[nRFReceive];
                    System.arraycopy(data, 0, bArray, 0, nRFReceive);
                    rfChunks.add(bArray);

                    int remainRFDataLength = 0;
                    for (int i = 0; i < rfChunks.size(); i++) {
                        remainRFDataLength += rfChunks.get(i).length;
                    }

                    if (protocol.getStatus() == 4096) {
                        if (remainRFDataLength < UPDATE_FW_BEGIN_PACKET_SIZE) {
                            str = "GetDataForRF: length < UPDATE_FW_BEGIN_PACKET_SIZE";
                            LogUtil.log(0, DEBUG, TAG, str);
                            return;
                        }
                        rfChunks.remove(rfChunks.size() - 1);
                    } else if (protocol.getStatus() == 8192) {
                        if (remainRFDataLength < UPDATE_FW_PACKET_SIZE) {
                            str = "GetDataForRF: length < UPDATE_FW_PACKET_SIZE";
                            LogUtil.log(0, DEBUG, TAG, str);
                            return;
                        }
                        rfChunks.remove(rfChunks.size() - 1);
                    } else if (protocol.getStatus() == 16384) {
                        if (remainRFDataLength < UPDATE_FW_END_PACKET_SIZE) {
                            str = "GetDataForRF: length < UPDATE_FW_END_PACKET_SIZE";
                            LogUtil.log(0, DEBUG, TAG, str);
                            return;
                        }
                        rfChunks.remove(rfChunks.size() - 1);
                    }
                }

                int remainRFDataLength = 0;
                if (rfChunks.size() > 0) {
                    for (byte[] remData : rfChunks) {
                        remainRFDataLength += remData.length;
                    }
                    nRFReceive += remainRFDataLength;
                }

                LogUtil.log(3, DEBUG, TAG, "GetDataForRF: b.length=" + data.length + ", nRFReceive=" + nRFReceive + ", remainRFDataLength=" + remainRFDataLength);
                byte[] b = new byte[nRFReceive];

                if (remainRFDataLength > 0) {
                    int i = 0;
                    for (byte[] remData : rfChunks) {
                        System.arraycopy(remData, 0, b, i, remData.length);
                        i += remData.length;
                    }
                    System.arraycopy(data, 0, b, remainRFDataLength, nRFReceive - remainRFDataLength);
                    rfChunks.clear();
                } else {
                    System.arraycopy(data, 0, b, 0, nRFReceive);
                }

                int status = protocol.getStatus();
                if (status == 256 ||
                        status == 512 ||
                        status == 1024 ||
                        status == 2048 ||
                        status == 4096 ||
                        status == 8192 ||
                        status == 16384) {
                    sendToDevice(b);
                    return;
                }

                if (nRFReceive > 5) { // More than 5 bytes....

                    LogUtil.log(3, DEBUG, TAG, "GetDataForRF: check for normal packet.");
                    int pointer = 0;
                    int packetLength = 0;
                    while (pointer < (nRFReceive - 5)) {
                        // the length field at offset 5 counts 4-byte words; 8 bytes are added to it
                        packetLength = ConvertUtil.toInt(b, pointer + 5) * 4 + 8;
                        LogUtil.log(3, DEBUG, TAG, "GetDataForRF: packetLength=" + packetLength);
                        if (packetLength > (4096)) {
                            LogUtil.log(1, DEBUG, TAG, "GetDataForRF: invalid packet length. skip");
                            if ((nRFReceive - pointer) >= (TAIL_LENGTH)) { // at least 8 bytes?
                                LogUtil.log(3, DEBUG, TAG, "GetDataForRF: check for impinj packet.");
                                if (isImpinjPacket(b, pointer)) {
                                    break;
                                }
                                if (isFirmwarePacket(b, pointer)) {
                                    break;
                                }
                            }
                            return;
                        }
                        int nextPointer = pointer + packetLength;
                        if (nRFReceive < nextPointer) {
                            LogUtil.log(3, DEBUG, TAG, "GetDataForRF: not enough data. nRFReceive < (pointer + packetLength)");
                            break;
                        }
                        byte[] packet = new byte[packetLength];
                        System.arraycopy(b, pointer, packet, 0, packetLength);
                        sendToDevice(packet);
                        pointer = nextPointer;
                    }
                    if ((nRFReceive - pointer) >= 8) {
                        LogUtil.log(3, DEBUG, TAG, "GetDataForRF: check for impinj packet.");
                        if (isImpinjPacket(b, pointer)) {
                            if (isIgnoreAbort()) {
                                setIgnoreAbort(false);
                            } else {
                                byte[] packet = new byte[TAIL_LENGTH];
                                System.arraycopy(b, pointer, packet, 0, TAIL_LENGTH);
                                sendToDevice(packet);
                            }
                            pointer += TAIL_LENGTH;
                        } else if (isFirmwarePacket(b, pointer)) {
                            pointer += 8;
                        }
                    }
                    if (pointer < nRFReceive) {
                        int len = nRFReceive - pointer;
                        LogUtil.log(3, DEBUG, TAG, "GetDataForRF: store not processed packet data. len=" + len);
                        byte[] bArray = new byte[len];
                        System.arraycopy(b, pointer, bArray, 0, len);
                        rfChunks.add(bArray);
                    }
                    return;
                }
                rfChunks.add(b);
            }

            private boolean isImpinjPacket(byte[] b, int i) {
                if (b[i] != 64
                        || b[i + 1] != 3
                        || b[i + 2] != -65
                        || b[i + 3] != -4
                        || b[i + 4] != -65
                        || b[i + 5] != -4
                        || (b[i + 6] != -65 && b[i + 6] != -66)
                        || b[i + 7] != -4) {
                    return false;
                }
                return true;
            }

            private boolean isFirmwarePacket(byte[] b, int i) {
                if (b[i] != 0
                        || b[i + 1] != 0
                        || b[i + 2] != 9
                        || b[i + 3] != 0
                        || b[i + 4] != 0
                        || b[i + 5] != 0
                        || b[i + 6] != 0
                        || b[i + 7] != 0) {
                    return false;
                }
                return true;
            }

            private void sendToDevice(byte[] data) {
                synchronized (data) {
                    int status = protocol.getStatus();
                    if (status == 256 ||
                            status == 512 ||
                            status == 1024 ||
                            status == 2048 ||
                            status == 4096 ||
                            status == 8192 ||
                            status == 16384) {
                        protocol.analyzePacket2(data);
                    } else {
                        protocol.analyzeOtherPacket2(data);
                    }

                }
            }

            private void parseResponse(byte[] b) {
                if (b == null) {
                    return;
                }
                if (b.length == 0) {
                    return;
                }

                rfBuffer.write(b);

                int pointer = 0;
                do {
                    pointer = Ro900MiProtocol.this.handleControlResponsePacket2(rfBuffer);
                    if (pointer > 0) {
                        rfBuffer.discard(pointer);
                    }
                } while (pointer > 0);

                int status = protocol.getStatus();
                if (status == 256
                        || status == 512) {
                    Ro900MiProtocol.this.handleRegisterResponsePacket2(rfBuffer);
                }
            }
        }

        private int makePacket(byte[] buffer, int length) {
            int remainDataLength = 0;

            cancelDiscardTimer();

            int nRead = length;
            if (pendingChunks.size() > 0) {
                for (byte[] remData : pendingChunks) {
                    remainDataLength += remData.length;
                }
                nRead += remainDataLength;
            }

            byte[] readData = new byte[nRead];

            if (remainDataLength > 0) {
                int i = 0;
                for (byte[] remData : pendingChunks) {
                    System.arraycopy(remData, 0, readData, i, remData.length);
                    i += remData.length;
                }
                System.arraycopy(buffer, 0, readData, remainDataLength, nRead - remainDataLength);

                pendingChunks.clear();
            } else {
                System.arraycopy(buffer, 0, readData, 0, nRead);
            }

            LogUtil.log(3, DEBUG, TAG, "makePacket: length=" + length +
                    ", nReceive=" + nRead +
                    ", remainDataLength=" + remainDataLength);

            PacketAnalyzerThread current = analyzer;
            if (current != null) {
                current.enqueue(PACKET_TYPE_RF_DATA, readData);
            }

            return 0;
        }

        private void resetDiscard() {
            discarding = false;
            pendingChunks.clear();
        }

        private void resetFlush() {
            flushing = false;
            pendingChunks.clear();
        }

        private final int initTimeout() {
            userBuild = false;
            if (Build.FINGERPRINT.contains("user")) {
                userBuild = true;
            }
            int delay = 500;
            if (userBuild) {
                delay = 60;
            }

            return delay;
        }

        private void scheduleDiscard() {
            cancelDiscardTimer();
            discardTask = new TimerTask() {
                @Override
                public void run() {
                    resetDiscard();
                }
            };
            discardTimer = new Timer();
            discardTimer.schedule(discardTask, timerDelay);
        }

        private void scheduleFlush() {
            cancelFlushTimer();
            flushTask = new TimerTask() {
                @Override
                public void run() {
                    resetFlush();
                }
            };
            flushTimer = new Timer();
            flushTimer.schedule(flushTask, timerDelay);
        }


        private void cancelDiscardTimer() {
            if (discardTimer != null) {
                discardTimer.cancel();
                discardTimer = null;
            }
        }

        private void cancelFlushTimer() {
            if (flushTimer != null) {
                flushTimer.cancel();
                flushTimer = null;
            }
        }

        /**
         * Cancel the thread.
         */
        public void cancel() {
            LogUtil.log(3, DEBUG, TAG, "cance(): Cancel loop.");

            running = false;

            if (analyzer != null) {
                try {
                    analyzer.cancel();
                    if (analyzer.isAlive()) {
                        analyzer.join();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                analyzer = null;
            }
        }

        public void clearCollections() {
            LogUtil.log(3, DEBUG, TAG, "clearCollections");
            if (pendingChunks != null) {
                pendingChunks.clear();
            }
            if (analyzer != null) {
                analyzer.clearQueues();
            }
        }

        public void resetAnalyzer() {
            if (analyzer != null) {
                analyzer.resetIgnoreAbort();
            }
        }

        @Override
        public void run() {
            int nRead = 0;

            if (protocol == null) {
                LogUtil.log(0, DEBUG, TAG, "mProtocol is null");
                return;
            }

            LogUtil.log(3, DEBUG, TAG, "read buffer flush");
            flushing = true;
            scheduleFlush();

            // drop stale input until nothing arrives within the timer delay
            do {
                if (protocol.readPacket(readBuffer) > 0) {
                    scheduleFlush();
                }
            } while (flushing);

            clearCollections();

            LogUtil.log(3, DEBUG, TAG, "Enter SerialReadThread loop");

            if (analyzer != null) {
                running = true;
                analyzer.start();
            } else {
                LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread is null. Cancel loop.");
                running = false;
            }

            byte[] b = new byte[BUFFER_SIZE];
            while (running) {
                nRead = protocol.readPacket(readBuffer);
                if (nRead > 0) {
                    System.arraycopy(readBuffer, 0, b, 0, nRead);
                    ByteUtil.process(b, nRead);
                    if (makePacket(b, nRead) < 0) {
                        discarding = true;
                        scheduleDiscard();
                        do {
                            nRead = protocol.readPacket(readBuffer);
                            if (nRead > 0) {
                                scheduleDiscard();
                            }
                        } while (discarding && running);
                        continue;
                    }

                    PacketAnalyzerThread current = analyzer;
                    if (current != null && current.getState() == Thread.State.TERMINATED) {
                        current.run();
                    }
                }
            }

            clearCollections();

            LogUtil.log(3, DEBUG, TAG, "Escape SerialReadThread loop");
        }
    }

    public class IndyResponseThread extends Thread {

        private static final String TAG = "IndyResponseThread";

        private static final boolean DEBUG = false;

        private Ro900MiProtocol protocol;

        protected static final long DEFAULT_TIMEOUT = 200L;

        private boolean looping;

        private long timeout;

        /**
         * Creates a new IndyResponseThread object.
         *
         * @param protocol an instance of Ro900MiProtocol class.
         * @param timeout  timeout of the thread in msec; 0 selects the default.
         */

        public IndyResponseThread(Ro900MiProtocol protocol, long timeout) {
            LogUtil.log(3, DEBUG, TAG, "IndyResponseThread");
            if (protocol == null) {
                LogUtil.log(0, DEBUG, TAG, "protocol is null");
            }

            this.protocol = protocol;

            if (timeout == 0) {
                timeout = DEFAULT_TIMEOUT;
            }

            this.timeout = timeout;
        }

        public void cancel() {
            LogUtil.log(3, DEBUG, TAG, "cancel(): Cancel loop.");
            looping = false;
        }

        public void setTimeout(long timeout) {
            LogUtil.log(3, DEBUG, TAG, "setTimeout");
            if (timeout == 0) {
                timeout = DEFAULT_TIMEOUT;
            }
            this.timeout = timeout;
        }

        public void setTimeoutDefault() {
            LogUtil.log(3, DEBUG, TAG, "setTimeoutDefault");
            timeout = DEFAULT_TIMEOUT;
        }

        @Override
        public void run() {
            LogUtil.log(3, DEBUG, TAG, "IndyResponseThread::run...");
            if (protocol == null) {
                LogUtil.log(0, DEBUG, TAG, "mProtocol is null");
                return;
            }
            boolean convert = true;

            looping = true;

            long startTime = SystemClock.elapsedRealtime();

            LogUtil.log(3, DEBUG, TAG, "Enter IndyResponseThread loop");
            while (true) {
                if (!looping) {
                    convert = false;
                    break;
                }

                if (protocol.getStatus() == 0) {
                    LogUtil.log(3, DEBUG, TAG, "Reader state is RS_NONE. Cancel loop.");
                    looping = false;
                    convert = false;
                    break;
                }

                long nElapsed = SystemClock.elapsedRealtime() - startTime;
                if (nElapsed > timeout) {
                    protocol.setResultString2(Integer.toString(-32));
                    looping = false;
                    LogUtil.log(3, DEBUG, TAG, "Thread timeout(nElapsed > mTimeout). Cancel loop.");
                    break;
                }
            }

            // only a timeout resets the reader state here
            if (convert) {
                protocol.setState(0, protocol.getStatus());
            }

            LogUtil.log(3, DEBUG, TAG, "Escape IndyResponseThread loop");
        }

    }

    public class Operations {

        private static final String TAG = "Operations";

        private static final boolean DEBUG = false;

        private static final int DEFAULT_VALUE = 0;

        private int totalReadCount;

        private int tagErrorCode;

        private int proErrorCode;

        private int successfulAccessPackets;

        private int backScatteredError;

        private long watchStart;

        /**
         * Creates a new Operations object.
         */
        public Operations() {
            LogUtil.log(3, DEBUG, TAG, "Operations");
            reset();
        }

        public void setBackScatteredError(int error) {
            LogUtil.log(3, DEBUG, TAG, "setBackScatteredError");
            backScatteredError = error;
        }

        public boolean isIdle() {
            LogUtil.log(3, DEBUG, TAG, "NothingHappened");
            return (successfulAccessPackets == DEFAULT_VALUE)
                    && (tagErrorCode == DEFAULT_VALUE)
                    && (proErrorCode == DEFAULT_VALUE)
                    && (backScatteredError == DEFAULT_VALUE);
        }

        public boolean isTimeoutExceeded(int timeout, boolean any) {
            LogUtil.log(3, DEBUG, TAG, "WatchElapsed");
            return (timeout > DEFAULT_VALUE) && (getWatchElapsed() > timeout);
        }

        public long getWatchElapsed() {
            LogUtil.log(3, DEBUG, TAG, "WatchElapsed");
            return SystemClock.elapsedRealtime() - watchStart;
        }

        public void setProErrorCode(int code) {
            LogUtil.log(3, DEBUG, TAG, "setProErrorCode");
            proErrorCode = code;
        }

        public void startWatch() {
            LogUtil.log(3, DEBUG, TAG, "WatchStart");
            watchStart = SystemClock.elapsedRealtime();
        }

        public void setSuccessfulAccessPackets(int packets) {
            LogUtil.log(3, DEBUG, TAG, "setSuccesfulAccessPackets");
            successfulAccessPackets = packets;
        }

        public int getBackScatteredError() {
            LogUtil.log(3, DEBUG, TAG, "getBackScatteredError");
            return backScatteredError;
        }

        public void setTagErrorCode(int code) {
            LogUtil.log(3, DEBUG, TAG, "setTagErrorCode");
            tagErrorCode = code;
        }

        public int getProErrorCode() {
            LogUtil.log(3, DEBUG, TAG, "getProErrorCode");
            return proErrorCode;
        }

        public void setTotalReadCount(int count) {
            LogUtil.log(3, DEBUG, TAG, "setTotalReadCount");
            totalReadCount = count;
        }

        public int getSuccessfulAccessPackets() {
            LogUtil.log(3, DEBUG, TAG, "getSuccesfulAccessPackets");
            return successfulAccessPackets;
        }

        public int getTagErrorCode() {
            LogUtil.log(3, DEBUG, TAG, "getTagErrorCode");
            return tagErrorCode;
        }

        public int getTotalReadCount() {
            LogUtil.log(3, DEBUG, TAG, "getTotalReadCount");
            return totalReadCount;
        }

        public void incSuccessfulAccessPackets() {
            LogUtil.log(3, DEBUG, TAG, "incSuccesfulAccessPackets");
            successfulAccessPackets += 1;
        }

        public void incTotalReadCount() {
            LogUtil.log(3, DEBUG, TAG, "incTotalReadCount");
            totalReadCount += 1;
        }

        /**
         * Reset the Operations value to default values and restart the watch.
         */
        public void reset() {
            LogUtil.log(3, DEBUG, TAG, "Default");

            totalReadCount = DEFAULT_VALUE;
            tagErrorCode = DEFAULT_VALUE;
            proErrorCode = DEFAULT_VALUE;
            successfulAccessPackets = DEFAULT_VALUE;
            backScatteredError = DEFAULT_VALUE;
            startWatch();
        }

    }
}
