package com.jaldetor.lib.rfid.protocol;

import android.os.Handler;
import com.jaldetor.lib.channel.Channel;
import com.jaldetor.lib.rfid.firmware.MemoryValues;
import com.jaldetor.lib.rfid.firmware.Settings2;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.type.TagInfo;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

public class Ro900MiProtocol {
    public static final int MODE_CARRIER = 4;

    public static final int CMD_KILL = 5;
    public static final int CMD_LOCK = 6;
    public static final int CMD_WRITE = 7;
    public static final int MODE_8 = 8;

    public static final int CMD_SELECT = 10;

    public static final int MSG_BIT_17 = (200);
    public static final int MSG_BIT_18 = (201);
    public static final int CMD_FUJITSU_PROTECT = (202);
    public static final int CMD_FUJITSU_BURST_WRITE = (204);
    public static final int CMD_FUJITSU_BURST_ERASE = (205);
    public static final int MSG_BIT_23 = (206);
    public static final int MSG_BIT_25 = (208);

    public static final int RESULT_OK = (0);

     private static final String LOG_TAG       = "ProtocolIDRO900MI";
    private static final boolean DEBUG = false;
    private static final int RETRY_LIMIT = 4;

    private boolean inventoryRepeatFlag = false;
    private HashSet<String> seenTags = new HashSet<String>();
    private final Object lock = new Object();

    public static final int MODE_WRITE     = 0x02;

    private Channel serialPort;
    private InputStream inputStream;
    private OutputStream outputStream;
    private boolean isRunning;

    private SelectionCriterias selectionCriterias;
    private Settings2 settings;
    private TagInfo readerInfo;
    private Handler handler;
    private MemoryValues commandBuilder;
    private Operations channelEntries;
    private ReadThread readThread;
    private IndyResponseThread indyResponseThread;
    private boolean busy = false;

    private String deviceName;

    public int getTxOffTime() {
        int result = -1;

        LogUtil.log(3, false, LOG_TAG, "indyGetTxOffTime()");

        // Each accessor first clears whatever state bits are set, then sets 256 for a register
        // read or 512 for a register write.
        setState2(0, this.getStatus());
        setState2(256, 0);

        // Reads return a nonzero value when the request went out; the value itself arrives through
        // the response thread started next.
        if (readMacRegister(775) != 0) {
            startIndyResponseThread(0);
            // getResponse() is called twice; a non-numeric response makes Integer.valueOf throw
            // NumberFormatException instead of returning -1.
            result = (getResponse() != null) ? (int)Integer.valueOf(getResponse()) : -1;
            if (result == -1) {
                LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_TXTIME_OFF.");
            }
        } else {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_TXTIME_OFF.");
        }

        return result;
    }
    public int setAdjustCarrierTime(int time) {
        int result = -1;

        LogUtil.log(3, false, LOG_TAG, "indySetAdjustCarrierTime()");

        setState2(0, this.getStatus());
        setState2(512, 0);

        // Only the low 8 bits of the time are kept; 300, for example, is written as 44.
        if (indyWriteMacRegister2(778, (time & 0xFF)) > 0) {
            result = RESULT_OK;
        }

        // State bit 512 is cleared even when the write failed, so a failed set does not leave the
        // write state behind.
        setState2(0, 512);

        return result;
    }

    public int getTxOnOverheadTime() {
        int result = -1;

        LogUtil.log(3, false, LOG_TAG, "indyGetTxOnOverheadTime()");

        setState2(0, this.getStatus());
        setState2(256, 0);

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

    public int setInventoryCount(int count) {
        int result = -1;

        LogUtil.log(3, false, LOG_TAG, "indySetInventoryCount()");

        setState2(0, this.getStatus());
        setState2(512, 0);

        if (indyWriteMacRegister2(1799, count) > 0) {
            result = 0;
        }

        setState2(0, 512);

        return result;
    }

    public int getTxOnTime() {
        int result = -1;

        LogUtil.log(3, false, LOG_TAG, "indyGetTxOnTime()");

        setState2(0, this.getStatus());
        setState2(256, 0);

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

    public int setLbtFallbackTime(int time) {
        int result = -1;
        LogUtil.log(3, false, LOG_TAG, "indySetLbtFallbackTime()");

        setState2(0, this.getStatus());
        setState2(512, 0);

        if (indyWriteMacRegister2(771, time) > 0) {
            result = 0;
        }

        setState2(0, 512);

        return result;
    }

    public int setSimpleInventory(int enable) {
        LogUtil.log(3, false, LOG_TAG, "indySetSimpleInventory");

        if (!this.isConnected()) {
            return -1;
        }

        if (enable == 1) {
            setState2(0, this.getStatus());
            setState2(512, 0);
            // Simple inventory forces start, min and max Q to 0 and sets register setting 29 to 1;
            // disabling restores the Q values held in settings.
            setQvalue2("0", "0", "0");
            setState2(0, 512);
            setRegSetting(29, Integer.toString(1),
                    null, null, "0");

            setState2(0, this.getStatus());
            setState2(512, 0);
            setInventoryModeDefault();
        } else {
            setState2(0, this.getStatus());
            setState2(512, 0);
            setQvalue2(Integer.toString(settings.getStartQValue2()), Integer.toString(settings.getMinQValue2()),
                    Integer.toString(settings.getMaxQValue2()));
            setState2(0, 512);

            setState2(0, this.getStatus());
            setState2(512, 0);
            setInventoryMode();
        }

        // Bit 512 is cleared after either branch, since both leave it set after choosing the
        // inventory mode.
        setState2(0, 512);

        return RESULT_OK;
    }

    public ChannelInfo[] readChannelInfos() {
        ChannelInfo[] channels;
        int maxChannel = 0;
        LogUtil.log(3, false, LOG_TAG, "indyReadChannelEntry()");

        maxChannel = settings.getMaxChannel2();

        // When the cached channel count is not yet known, OEM setting 41 is fetched once and the
        // count is re-read; if it is still zero or less the method returns null.
        if (maxChannel <= 0) {
            getOemSetting(41);
            maxChannel = settings.getMaxChannel2();
        }

        int entries = maxChannel;
        if (entries > 0) {
            channels = new ChannelInfo[entries];
            for (int i = 0; i < entries; i++) {
                LogUtil.log(3, false, LOG_TAG, "Channel " + i);
                setState2(512,0);
                // Each channel is read by first writing its index to the select register 3073; the
                // following reads of 3075 and 3074 apply to that selected channel, so this write
                // must come first.
                if (indyWriteMacRegister2(3073, i) > 0) {
                    channels[i] = new ChannelInfo();

                    setState2(0, this.getStatus());
                    setState2(256, 0);
                    if (readMacRegister(3075) > 0) {
                        startIndyResponseThread(0);
                        // When no response arrives, the value falls back to "0", which yields
                        // frequency 0 rather than failing the channel.
                        String value = (getResponse() != null) ? getResponse() : "0";
                        // Register value is masked to its low 16 bits and scaled by 100*60 before
                        // dividing by the PLL divide ratio; a ratio of zero throws
                        // ArithmeticException here.
                        int frequency = ((Integer.valueOf(value) & 0xFFFF) * 100 * 60) / settings.getPllDivideRatio2();
                        channels[i].mFrequency = String.valueOf(frequency);
                        LogUtil.log(3, false, LOG_TAG, "Freq: " + channels[i].mFrequency);
                    } else {
                        LogUtil.log(0, false, LOG_TAG, "Failed to read HST_RFTC_FRQCH_DESC_PLLDIVMULT.");
                    }

                    setState2(0, this.getStatus());
                    setState2(256, 0);
                    if (readMacRegister(3074) > 0) {
                        startIndyResponseThread(0);
                        channels[i].mEnabled = (getResponse() != null) ? getResponse().equals("1") : false;
                        LogUtil.log(3, false, LOG_TAG, "enabled: " + channels[i].mEnabled);
                    } else {
                        LogUtil.log(0, false, LOG_TAG, "Failed to write HST_RFTC_FRQCH_CFG.");
                    }
                } else {
                    LogUtil.log(0, false, LOG_TAG, "Failed to write HST_RFTC_FRQCH_SEL.");
                    // A channel whose select write failed still gets an entry, marked "N/A" and
                    // disabled, so the array never holds nulls before sorting.
                    channels[i] = new ChannelInfo();
                    channels[i].mFrequency = "N/A";
                    channels[i].mEnabled = false;
                }

                channels[i].mEntryNumber = i;
            }

            // Entries keep their hardware index in mEntryNumber, so sorting by frequency does not
            // lose the mapping back to register 3073.
            channels = sortChannelsByFrequency(channels);
        } else {
            channels = null;
            LogUtil.log(0, false, LOG_TAG, "Invalid the number of max channel.");
        }

        return channels;
    }

    public int configureChannelPlan() {
        setRegSetting(30, Integer.toString(0), null, null, "0");
        initChannelOrder();
        int power = 0;
        int band = settings.getGlobalBand2();
        // Band 1 uses a different power word than every other band; the same word is written to
        // 3076 for every channel below.
        power = (band == 1) ? 336003840 : 336003328;
        if (band == 5) {
            for (int i = 0; i < settings.getMaxChannel2(); i++) {
                indyWriteMacRegister2(3073, i);

                int freq;
                if (i < 10) {
                    // Every channel in this loop receives the same frequency, since the loop index
                    // i does not enter the sum; only the select index differs.
                    freq = settings.getStartFreq2() + (settings.getChannelSpacing2() * settings.getChannelNumber2());
                    // The PLL divide ratio occupies the upper 16 bits of the frequency word, with
                    // the frequency code in the lower 16 bits.
                    freq |= (settings.getPllDivideRatio2() << 16);
                } else {
                    // For band 5, channels from index 10 on start from a fixed base code instead
                    // of the start frequency.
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
                // Bands 8 and 9 use the start frequency for channel 0, fixed codes for channels 1
                // and 2, and a spaced sequence from channel 3 on.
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
                int freq = settings.getStartFreq2() + (settings.getChannelSpacing2() * settings.getChannelNumber2());
                freq |= (settings.getPllDivideRatio2() << 16);
                indyWriteMacRegister2(3075, freq);
                indyWriteMacRegister2(3076, power);
                indyWriteMacRegister2(3074, 1);
            }
        }

        // These register writes run after the channel table is filled, ending with transmit mode
        // on and state bit 32768 set; disableTransmit clears the same bit and registers 269 and
        // 270.
        indyWriteMacRegister2(276, settings.getPowerLevel2());
        // The first channel to use is chosen only after every entry is written, so the choice
        // reflects the new table.
        indyWriteMacRegister2(275, findNextChannel());
        indyWriteMacRegister2(269, 0);
        indyWriteMacRegister2(270, 0);
        indyWriteMacRegister2(256, 12);
        indyWriteMacRegister2(257, 0);
        setMode(true);
        setState2(32768, 0);

        return RESULT_OK;
    }

    public int setTxOffOverheadTime(int time) {
        int result = -1;
        LogUtil.log(3, false, LOG_TAG, "indySetTxOffOverheadTime()");

        setState2(0, this.getStatus());
        setState2(512, 0);

        // Only the low 15 bits are kept; 0x8001 is written as 1.
        if (indyWriteMacRegister2(781, time & 0x7FFF) > 0) {
            result = 0;
        }

        setState2(0, 512);

        return result;
    }

    public int startInventory() {
        LogUtil.log(3, false, LOG_TAG, "indyStartInventory");

        if (!this.isConnected()) {
            return -1;
        }

        setState2(0, this.getStatus());
        // The response analyzer is reset and state bit 1 set before the start command is written,
        // so responses to it are parsed from a clean state.
        readThread.resetAnalyzer();
        setState2(1, 0);
        commandBuilder.resetToDefaults();
        commandBuilder.setRfCommand(1);
        channelEntries.reset();
        // Writing 15 to register 61440 issues the start; the command builder and channel list are
        // reset beforehand.
        indyWriteMacRegister2(61440, 15);
        return RESULT_OK;
    }

    public int setTxOffTime(int time) {
        int result = -1;
        LogUtil.log(3, false, LOG_TAG, "indySetTxOffTime()");

        setState2(0, this.getStatus());
        setState2(512, 0);

        if (indyWriteMacRegister2(775, time & 0x00007FFF) > 0) {
            result = 0;
        }

        setState2(0, 512);

        return result;
    }

    public int disableTransmit() {
        setMode(false);
        indyWriteMacRegister2(269, 0);
        indyWriteMacRegister2(270, 0);
        setState2(0, 32768);
        return RESULT_OK;
    }

    public int setTxOnOverheadTime(int time) {
        int result = -1;

        LogUtil.log(3, false, LOG_TAG, "indySetTxOnOverheadTime()");

        setState2(0, this.getStatus());
        setState2(512, 0);

        if (indyWriteMacRegister2(780, time & 0x7FFF) > 0) {
            result = 0;
        }

        setState2(0, 512);
        return result;
    }

    public int stopOperation() {
        LogUtil.log(3, false, LOG_TAG, "indyStopOperation");
        // The seen-tag set is cleared even when not connected, so the next inventory starts with
        // an empty set.
        seenTags.clear();

        if (!this.isConnected()) {
            return -1;
        }

        // During inventory (status 1) an abort is sent only while busy; otherwise the state is
        // just cleared. Any other nonzero status always aborts with RF command 14.
        if (getStatus() == 1) {
            commandBuilder.resetToDefaults();
            commandBuilder.setRfCommand(2);

            if (busy) {
                int result = abort();
                if (result == RESULT_OK) {
                    return RESULT_OK;
                } else {
                    // A failed abort is reported as -17 rather than the abort's own result code.
                    return -17;
                }
            } else {
                setState2(0, this.getStatus());
            }
        } else if (getStatus() != 0) {
            commandBuilder.resetToDefaults();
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

    public int setTxOnTime(int time) {
        int result = -1;
        LogUtil.log(3, false, LOG_TAG, "indySetTxOnTime()");

        setState2(0, this.getStatus());
        setState2(512, 0);

        if (indyWriteMacRegister2(774, time & 0x00007FFF) > 0) {
            result = 0;
        }

        setState2(0, 512);

        return result;
    }

    public boolean isConnected() {
        return ((serialPort != null) && serialPort.isConnected());
    }

    public boolean loadSettingsFromDevice() {
        LogUtil.log(3, false, LOG_TAG, "loadSettingsFromDevice");

        if (!this.isConnected()) {
            return false;
        }

        // Returns false when not connected or settings are absent; no request is sent in that
        // case.
        if (settings == null) {
            return false;
        }

        // Settings are read one at a time with 20 ms between requests, so each request goes out
        // before the next is sent.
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

    public boolean restoreDefaultSettings() {
        LogUtil.log(3, false, LOG_TAG, "setSettingsDefault");

        if (!this.isConnected()) {
            return false;
        }

        if (settings == null) {
            return false;
        }

        // Non-persistent defaults are set locally first, and their values are then pushed to the
        // device one register setting at a time.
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

    public boolean stop2() {
        LogUtil.log(3, false, LOG_TAG, "stop()");
        // The response and read threads are stopped before the port is disconnected, and the
        // streams and handler are dropped afterward.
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

}
