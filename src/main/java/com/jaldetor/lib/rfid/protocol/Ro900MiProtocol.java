package com.jaldetor.lib.rfid.protocol;

import android.os.Handler;
import android.os.Message;

import com.jaldetor.lib.channel.Channel;
import com.jaldetor.lib.io.serial.SerialPort;
import com.jaldetor.lib.rfid.bits.BitUtil;
import com.jaldetor.lib.rfid.firmware.MacCommand;
import com.jaldetor.lib.rfid.firmware.MemoryValues;
import com.jaldetor.lib.rfid.firmware.Settings2;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.RFID;
import com.jaldetor.lib.rfid.type.ReaderInfo;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

/**
 * Drives one serial-attached RFID reader module through MAC register writes. Responses arrive on a
 * read thread and are dispatched through responseHandler.
 */
public class Ro900MiProtocol {

    private static final boolean DEBUG = false;

    private static final String LOG_TAG = "ProtocolIDRO900MI";

    private static final int RETRY_LIMIT = 4;

    public static final int FLAG_ENABLED = 1;

    public static final int MODE_WRITE = 2;

    public static final int MODE_LOCK = 3;

    public static final int MODE_CARRIER = 4;

    public static final int CMD_KILL = 5;

    public static final int CMD_LOCK = 6;

    public static final int CMD_WRITE = 7;

    public static final int MODE_8 = 8;

    public static final int CMD_RESET = 9;

    public static final int CMD_SELECT = 10;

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

    private int currentState = 0;

    private boolean busy = false;

    private boolean inventoryRepeatFlag = false;

    private HashSet<String> seenTags = new HashSet<String>();

    private String taskIdentifier;

    private SelectionCriterias mSelect;

    private final Object lock = new Object();

    private Channel serialPort;

    private InputStream inputStream;

    private OutputStream outputStream;

    private ReadThread readThread;

    private boolean isRunning;

    private IndyResponseThread indyResponseThread;

    private Handler handler;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * handleMessage runs on that thread and not on the read thread.
     */
    private Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // While the RF command is 14, every operation case except 1, 2 and 3 is ignored. The
            // state bit is not set and register 61440 is not written.
            int rfCommand = commandBuilder.getRfCommand();

            switch (message.what) {
                case 1:
                    // Case 1 carries one raw packet from the read thread as a byte array.
                    analyzePacket2((byte[]) message.obj);
                    return;

                case 2:
                    stopOperation();
                    return;

                case 3:
                    indyWriteMacRegister2(61440, 15);
                    return;

                case 4:
                    if (rfCommand != 14) {
                        // Each operation case sets one distinct state bit before writing its code
                        // to register 61440. Cases 200 through 208 all write the same code 47 and
                        // differ only in the bit they set, from bit 17 (131072) to bit 25
                        // (33554432).
                        setState2(2, 0);
                        indyWriteMacRegister2(61440, 16);
                    }
                    return;

                case 5:
                    if (rfCommand != 14) {
                        setState2(4, 0);
                        indyWriteMacRegister2(61440, 17);
                    }
                    return;

                case 6:
                    if (rfCommand != 14) {
                        setState2(8, 0);
                        indyWriteMacRegister2(61440, 18);
                    }
                    return;

                case 7:
                    if (rfCommand != 14) {
                        setState2(16, 0);
                        indyWriteMacRegister2(61440, 19);
                    }
                    return;

                case 8:
                    if (rfCommand != 14) {
                        setState2(32, 0);
                        indyWriteMacRegister2(61440, 31);
                    }
                    return;

                case 9:
                    if (rfCommand != 14) {
                        setState2(128, 0);
                        indyWriteMacRegister2(61440, 46);
                    }
                    return;

                case 10:
                    if (rfCommand != 14) {
                        setState2(64, 0);
                        indyWriteMacRegister2(61440, 30);
                    }
                    return;

                case 200:
                    if (rfCommand != 14) {
                        setState2(131072, 0);
                        indyWriteMacRegister2(61440, 47);
                    }
                    return;

                case 201:
                    if (rfCommand != 14) {
                        setState2(262144, 0);
                        indyWriteMacRegister2(61440, 47);
                    }
                    return;

                case 202:
                    if (rfCommand != 14) {
                        setState2(524288, 0);
                        indyWriteMacRegister2(61440, 47);
                    }
                    return;

                case 203:
                    if (rfCommand != 14) {
                        setState2(1048576, 0);
                        indyWriteMacRegister2(61440, 47);
                    }
                    return;

                case 204:
                    if (rfCommand != 14) {
                        setState2(2097152, 0);
                        indyWriteMacRegister2(61440, 47);
                    }
                    return;

                case 205:
                    if (rfCommand != 14) {
                        setState2(4194304, 0);
                        indyWriteMacRegister2(61440, 47);
                    }
                    return;

                case 206:
                    if (rfCommand != 14) {
                        setState2(8388608, 0);
                        indyWriteMacRegister2(61440, 47);
                    }
                    return;

                case 207:
                    if (rfCommand != 14) {
                        setState2(16777216, 0);
                        indyWriteMacRegister2(61440, 47);
                    }
                    return;

                case 208:
                    if (rfCommand != 14) {
                        setState2(33554432, 0);
                        indyWriteMacRegister2(61440, 47);
                    }
                    return;

                default:
                    return;
            }
        }
    };

    private MemoryValues commandBuilder;

    private ChannelEntryList channelEntries;

    private MacCommand commandBuilder2;

    private Settings2 settings;

    private ReaderInfo readerInfo;

    public Ro900MiProtocol(Handler handler2) {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "ProtocolIDRO900MI()");
        this.currentState = 0;
        setQuiet(false);

        this.commandBuilder = new MemoryValues();

        this.channelEntries = new ChannelEntryList();
        this.commandBuilder2 = new MacCommand();
        this.settings = new Settings2();
        this.readerInfo = new ReaderInfo();
        this.handler = handler2;

        // The result string starts as "-1" until an operation sets it.
        setResultString2("-1");

    }

    // Returns the next index whose bit is set in the antenna switch mask.
    private int findNextChannel() {
        int nextChannel2 = -1;
        do {
            nextChannel2++;
            if (nextChannel2 >= this.settings.getMaxAntenna2()) {
                nextChannel2 = 0;
            }
        } while ((this.settings.getAntennaSwitch2() & 1 << nextChannel2) == 0);
        return nextChannel2;
    }

    private int setBaudrate() {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetBaudrate");
        return readRegisterWord((short) 164, settings.getBaudrate2());
    }

    private int setDrmMode() {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetDrmMode");
        int drmMode;

        // Register 159 gets one of two fixed words, chosen by the inventory option.
        drmMode = settings.isInventoryOptionEnabled() ? 17895440 : 17895696;
        return 0 + readRegisterWord((short) 159, drmMode);
    }

    private int setLinkProfile() {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetLinkProfile");
        int result = 0;
        int profile = settings.getLinkProfile2();
        // Example: link profile 2 gives 1 | (2 << 8) = 0x201 = 513.
        int data = 1 | (profile << 8);
        result += readRegisterWord((short) 140, data);

        // Register 159 is rewritten only when the profile write succeeded and the profile is not
        // 1.
        if (result == 0) {
            if (settings.getLinkProfile2() != 1) {
                result += readRegisterWord((short) 159, 17895696);
            }
        }
        return result;
    }

    private int softReset() {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indySoftReset()");

        byte[] data = this.commandBuilder2.getRadioRebootData();
        // With no reboot data, nothing is sent and 0 is returned.
        if (data != null && data.length > 0) {
            return writePacket4(data);
        }
        return 0;
    }

    private int writeOemChannelEntry() {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyWriteOemChannelEntry()");

        // This work runs on its own thread, so the method always returns 0 at once. The real
        // outcome reaches the caller through message 13, with the result as arg1 (0 on success, -1
        // if the channel entry write failed). Message 12 marks the start.
        Thread thread = new Thread() {
            @Override
            public void run() {

                // Quiet mode covers the whole register sequence and is turned off again on both
                // the success and the failure path, before message 13 is sent.
                setQuiet(true);

                sendMessage(12, 0, (Object) null);

                int result = writeMacChannelEntry(2, true);

                if (result == 0) {
                    int data = 0;

                    int highData = 0;
                    int globalSettings = settings.getGlobalBand2();
                    boolean isPassive = getBandType(globalSettings) == 1;
                    if (isPassive) {
                        highData = 336003840;
                    }
                    else {
                        highData = 336003328;
                    }

                    // Every one of the 50 slots is written. Each channel owns three consecutive
                    // registers from 188, so channel 2 uses 194, 195 and 196. Slots at or above
                    // getMaxChannel2() get only their first register, written as 1.
                    for (int channel = 0; channel < 50; channel++) {
                        if (channel < settings.getMaxChannel2()) {

                            int channelAddr = channel * 3;

                            // The first register of a used slot is written as 3 before its
                            // frequency and PLL words. Any nonzero return stops the loop, leaving
                            // later slots as they were.
                            result = readRegisterWord((short) (channelAddr + 188), 3);
                            if (result != 0) {
                                break;
                            }

                            if (globalSettings == 5) {

                                if (settings.getChannelArrayValue2(channel) >= 10) {
                                    // For band 5, table values of 10 and above restart from base
                                    // 3661. Value 12 with spacing 2 gives 3661 + 2*2 = 3665 in the
                                    // low bits.
                                    data = 3661
                                            + (settings.getChannelSpacing2() * (settings.getChannelArrayValue2(channel) - 10));
                                }
                                else {
                                    data = settings.getStartFreq2()
                                            + (settings.getChannelSpacing2() * settings
                                                    .getChannelArrayValue2(channel));
                                }

                                // The PLL divide ratio goes in the upper 16 bits, and the computed
                                // frequency word stays in the lower 16.
                                data |= settings.getPllDivideRatio2() << 16;
                            }

                            else if (globalSettings == 8
                                    || globalSettings == 9) {

                                // For bands 8 and 9, table values 0, 1 and 2 map to fixed words.
                                // Values from 3 upward step from 9204, so value 5 with spacing 2
                                // gives 9204 + 2*2 = 9208.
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

                            result = readRegisterWord((short) (channel * 3 + 188), 1);
                            if (result != 0) {
                                break;
                            }
                        }
                    }

                    // The band code is written last. A failure here only triggers
                    // getOemSetting(41) and does not change the result sent with message 13.
                    result = readRegisterWord((short) 172, settings.getGlobalBand2());
                    if (result != 0) {
                        getOemSetting(41);
                    }

                    setQuiet(false);

                    /* For band 9, limit TX power to 24 */
                    if (globalSettings == 9) {
                        // Band 9 lowers the global power ceiling to 24 only when the stored level
                        // is above 24. Any other band resets the ceiling to 30.
                        int powerLevel = getRegSetting(15);
                        if (powerLevel > 24) {
                            RFID.Power.MAX_POWER = 24;
                            String transmitPower = Integer.toString(240);
                            setRegSetting(15, transmitPower, null, null, "0");
                        }
                    }
                    else {
                        RFID.Power.MAX_POWER = 30;
                    }

                }
                else {
                    LogUtil.log(0, false, "ProtocolIDRO900MI",
                            "Failed to write MAC channel entry. result=" + result);
                    setQuiet(false);
                    result = -1;
                }

                sendMessage(13, result, (Object) null);
            }
        };
        thread.setName("indyWriteOemChannelEntry");
        thread.start();

        return 0;
    }

    private void initChannelOrder() {

        settings.clearChannelArray2();

        for (int i = 0; i < settings.getMaxChannel2(); i++) {
            settings.setChannelArrayValue2(i, i);
        }
    }

    /**
     * Builds a random permutation of 0 to getMaxChannel2()-1 by rejection. When a drawn value is
     * already used, i is stepped back so the same slot draws again, and the number of draws is
     * unbounded.
     */
    private void shuffleChannelTable() {

        int x;
        boolean inUse = false;

        settings.clearChannelArray2();
        for (int i = 0; i < settings.getMaxChannel2(); i++) {

            // The draw is cast down to an int, so values run from 0 to max-1, plus max itself only
            // when the random source yields exactly 32767.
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

        // Both worker threads are stopped before the port is closed, so neither reads from a
        // stream that has gone away.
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

            // Gives the new read thread 100 ms to start before the caller sends commands.
            SysUtil.delay(100);
        }
        else {
            LogUtil.log(0, false, "ProtocolIDRO900MI", "Serial Open Error");

            return false;
        }

        return true;
    }

    private int removeSelectionMask2() {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "removeSelectionMask()");

        // The local criteria are cleared even if the register writes below fail.
        if (mSelect != null) mSelect.getCriteria().clear();

        int result = 0;

        // Each of the 8 selection slots is disabled by selecting its index in 2048 and writing 0
        // to 2049.
        for (int i = 7; i >= 0; i--) {

            result += indyWriteMacRegister2(2048, i);

            result += indyWriteMacRegister2(2049, 0);
        }

        return result;
    }

    private int setRegionCode() {
        return indyWriteMacRegister2(1797, settings.getDwellTime2());
    }

    private int setSelectionMask2() {
        int result = 0;
        int select = 0;

        if (mSelect != null) {

            if (mSelect.getCriteria() != null && mSelect.getCriteria().size() > 0) {
                LogUtil.log(3, false, "ProtocolIDRO900MI",
                        "setSelectionMask() size=" + mSelect.size());

                for (SelectionCriterias.Criteria criteria : mSelect.getCriteria()) {

                    LogUtil.log(3, false, "ProtocolIDRO900MI", criteria.toString());

                    // The slot index is written to 2048 both before and after its fields. Fields
                    // 2049 to 2052 and the mask are written in order for each criterion.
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
                    writeMacRegisterMask2((short) 2053,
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

    private int setInventoryMode() {
        int result = 0;

        result += indyWriteMacRegister2(2306, 1);

        // The toggle bit is set only when the stored toggle setting is nonzero.
        // setInventoryModeDefault always sets it.
        result += indyWriteMacRegister2(2309,
                (settings.getToggle2() != 0 ? BitUtil.queryToggle() : 0)
                        | BitUtil.queryParams(0));

        return result;
    }

    private int setInventoryModeDefault() {
        int result = 0;

        result += indyWriteMacRegister2(2306, 1);

        result += indyWriteMacRegister2(2309,
                BitUtil.queryToggle() | BitUtil.queryParams(0));

        return result;
    }

    private synchronized void startReadThread() {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "startReadThread");

        // Any old read thread is stopped and joined first, so only one reader ever consumes the
        // input stream.
        stopReadThread();

        this.readThread = new ReadThread(this, responseHandler);
        this.readThread.setName("SerialReadThread");
        this.readThread.setPriority(Thread.MAX_PRIORITY);
        this.readThread.start();
    }

    private synchronized void stopResponseThread() {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "stopIndyResponseThread");

        if (indyResponseThread != null) {
            indyResponseThread.cancel3();
            indyResponseThread = null;
        }
    }

    private synchronized void stopReadThread() {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "stopReadThread");

        if (readThread != null) {
            try {
                readThread.cancel4();

                // join blocks the caller until the read loop exits. The thread's collections are
                // cleared even when the join is interrupted.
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
     * Scales a 15-bit random value to the range [0, |range|]. With range 50 and raw value 16384,
     * the result is about 25.0. A negative range shifts the result to [-|range|, |range|].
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

    /**
     * The byte is the high byte of the PC word. Its top five bits give the EPC length in 16-bit
     * words. Example: 0x30 >> 3 = 6 words, which is 12 bytes.
     */
    private int computeEpcLength(byte epcLength) {
        int epcLen = (((int) epcLength) >> 3) * 2;

        LogUtil.log(3, false, "ProtocolIDRO900MI", "epcLength=" + epcLen);

        return epcLen;
    }

    // Builds the channel table for the current band and writes each entry to the MAC registers.
    private int writeMacChannelEntry(int channelSpacing, boolean oemSettings) {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyWriteMacChannelEntry()+");

        int result = 0;
        int channelSize = 0;
        boolean isPassive = false;
        int data = 0;
        int pllConfig = 0;
        int globalSettings = settings.getGlobalBand2();

        // An unset band (-1) is replaced with band 1 and stored before the register setup runs.
        if (globalSettings == -1) {
            settings.setGlobalBand2(1);
            globalSettings = settings.getGlobalBand2();
        }

        if (configureRegisterWrite(globalSettings) != 0) {
            return -1;
        }

        // The channel order is reshuffled on every call, before the spacing check, even when the
        // call then fails.
        shuffleChannelTable();

        if (channelSpacing == 0) {
            LogUtil.log(0, false, "ProtocolIDRO900MI", "Invalid channel space value.");
            return -1;
        }
        else {
            // A spacing argument of 2 always writes all 50 hardware entries. Any other nonzero
            // value writes only getMaxChannel2() entries.
            if (channelSpacing == 2) {
                channelSize = 50;
            }
            else {
                channelSize = settings.getMaxChannel2();
            }
        }

        isPassive = getBandType(globalSettings) == 1;

        if (isPassive) {
            pllConfig = 336003840;
        }
        else {
            pllConfig = 336003328;
        }

        ArrayList<ChannelInfo> channelInfos = new ArrayList<>();
        int frequencyValue = 0;
        if (settings.isFrequencyHopping()) {
            for (int index = 0; index < channelSize; index++) {
                result = indyWriteMacRegister2(3073, index);
                // In this method a positive return from indyWriteMacRegister2 counts as success,
                // while 0 or below stops the table write.
                if (result <= 0) {
                    break;
                }

                if (globalSettings == 5) {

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

                // In hopping mode with OEM settings, entries below getMaxChannel2() are enabled.
                // For band 0, the entry whose table value is 0 is then disabled unless inventory
                // is enabled. The ChannelInfo enabled flag does not reflect that band-0 exception.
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
                // frequencyValue still holds the divide ratio in its upper bits. A divide ratio of
                // 0 throws ArithmeticException here, after the entry's registers have already been
                // written.
                channelInfo.mFrequency = String.valueOf(frequencyValue * 100 * 60 / settings.getPllDivideRatio2());
                channelInfos.add(channelInfo);
            }
        }
        else {
            for (int index = 0; index < channelSize; index++) {
                result = indyWriteMacRegister2(3073, index);
                if (result <= 0) {
                    break;
                }
                if (globalSettings == 5) {
                    // Without hopping, band 5 uses the plain entry index rather than the shuffled
                    // table value to pick the frequency. The other bands still read the table.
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
                        data = (settings.getStartFreq2() + (settings.getChannelSpacing2() * index));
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

                // Without hopping, only the entry whose table value equals the configured channel
                // number is enabled. Band 0 still disables table value 0.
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
                channelInfo.mFrequency = String.valueOf(frequencyValue * 100 * 60 / settings.getPllDivideRatio2());
                channelInfos.add(channelInfo);
            }
        }

        if (result <= 0) {
            LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to write MAC channel entry. result=" + result);
            return -1;
        }
        settings.setChannelInfos(channelInfos.toArray(new ChannelInfo[channelInfos.size()]));
        return 0;
    }

}
