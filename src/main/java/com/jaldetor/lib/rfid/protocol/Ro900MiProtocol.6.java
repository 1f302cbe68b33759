package com.jaldetor.lib.rfid.protocol;

import com.jaldetor.lib.rfid.firmware.MacCommand;
import com.jaldetor.lib.rfid.firmware.MemoryValues;
import com.jaldetor.lib.rfid.firmware.Settings2;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.type.TagInfo;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;
import com.jaldetor.lib.util.ConvertUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;
import java.io.OutputStream;
import java.util.Locale;

public class Ro900MiProtocol {

    /**
     * Retry limit for register access, kept at four attempts.
     */
    private static final int RETRY_LIMIT = 4;
    private static final String LOG_TAG = "ProtocolIDRO900MI";

    public static final int FLAG_ENABLED = 1 << 0;
    public static final int MODE_8 = 8;

    /**
     * Shared monitor object for serializing access to the device.
     */
    private final Object lock = new Object();

    private MemoryValues commandBuilder;
    private Operations channelEntries;
    private MacCommand commandBuilder2;
    private SelectionCriterias selectionCriterias;
    private Settings2 settings;
    private OutputStream outputStream;
    private TagInfo readerInfo;

    public int getAdjustCarrierTime() {
        LogUtil.log(3, false, LOG_TAG, "indyGetAdjustCarrierTime()");

        setState2(0, getStatus());
        setState2(0x100, 0);

        // A read status of zero means the request was not sent; a missing response is reported as
        // -1, which is also what a register actually holding -1 would look like.
        if (readMacRegister(0x30A) == 0) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_ADJCW.");
            return -1;
        }

        startIndyResponseThread(0);
        String s = getResponse();
        // Integer.valueOf throws NumberFormatException if the response is not a decimal integer;
        // nothing here catches it.
        int value = (s != null) ? Integer.valueOf(s) : -1;

        if (value == -1) {
            LogUtil.log(0, false, LOG_TAG, "Failed to read HST_PROTSCH_ADJCW.");
        }

        return value;
    }

    public int getOemSetting(int retLevel) {
        LogUtil.log(3, false, LOG_TAG, "indyGetOemSetting");

        int targetRegister = 0;

        if (!isConnected())
            return -1;

        setState2(0, getStatus());
        setState2(0x400, 0);

        commandBuilder.resetToDefaults();
        commandBuilder.setRfCommand(retLevel);

        switch (retLevel)
        {
        // Each OEM level 40..44 maps to one OEM register; any other level returns -1 without
        // reading.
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

        // Zero or a negative status from the OEM read means failure.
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
            boolean boolVal = settings.isDrmMode();
            // The response is parsed here only for the log line; the returned value comes from the
            // DRM flag in settings, not from the register.
            int rx = ConvertUtil.toInt(getResponse());
            LogUtil.log(3, false, LOG_TAG, "DRM mode: " + boolVal + "(" + String.format(Locale.US, "0x%08x", rx) + ")");
            value = (boolVal) ? 1 : 0;
        } else {
            value = ConvertUtil.toInt(getResponse());
        }

        return value;
    }

    public SelectionCriterias getRegSelSetting(int regsel_mask) {
        LogUtil.log(3, false, LOG_TAG, "indyGetRegSelSetting");

        if (!isConnected())
            return null;

        commandBuilder.resetToDefaults();
        commandBuilder.setRfCommand(regsel_mask);

        SelectionCriterias returnVal = null;

        if (regsel_mask == 0x19)
        {
            // Only mask 0x19 reads anything; any other mask returns null, even though the command
            // builder has already been reset and set.
            returnVal = readSelectionCriterias();
        }

        LogUtil.log(3, false, LOG_TAG, "end indyGetRegSelSetting");

        return returnVal;
    }

    public EpcMatch getEpcMatch() {
        LogUtil.log(3, false, LOG_TAG, "indyGetEpcMatch()");

        setState2(0, getStatus());
        setState2(0x100, 0);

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
        // The match config word packs bit 0 as enable, bit 1 as match sense (clear means MATCH),
        // bits 2..10 as length and bits 11..19 as offset. Example: 0x00001805 gives enabled,
        // MATCH, length 1, offset 3.
        int length = (returnVal >> 2) & 0x1FF;
        int offset = (returnVal >> 11) & 0x1FF;

        EpcMatch epcMatch = new EpcMatch(enabled, type, length, offset);
        LogUtil.log(3, false, LOG_TAG, "enabled=" + enabled + ", " + "type=" + type + ", " +"length=" + length + ", " + "offset=" + offset);

        // One 32-bit word per four bytes of match data
        int[] epcData = new int[((length + 7) / 8 + 3) / 4];

        for (int i = 0; i < epcData.length; i++) {
            setState2(0, getStatus());
            setState2(0x100, 0);

            int value = -1;
            // Data registers are consecutive from 0x912, one per word of match data; any single
            // failed word makes the whole result null rather than returning partial data.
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

        // The match is only stored in settings after every data word has been read, so a failed
        // read leaves the stored match unchanged.
        epcMatch.setEpcData(epcData);
        settings.setEpcMatch(epcMatch);

        return epcMatch;
    }

    public int getInventoryCount() {
        LogUtil.log(3, false, LOG_TAG, "indyGetInventoryCount()");

        setState2(0, getStatus());
        setState2(0x100, 0);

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

    public int getRegSetting(int retlevel) {
        LogUtil.log(3, false, LOG_TAG, "indyGetRegSetting");

        if (!isConnected())
            return -1;

        setState2(0, getStatus());

        commandBuilder.resetToDefaults();
        commandBuilder.setRfCommand(retlevel);

        setState2(0x100, 0);

        int status = 0;

        switch (retlevel)
        {
            // Each supported level maps to one register read, or to a soft reset for level 28; any
            // other level returns -1 before anything is sent.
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
                // Writing 1 to 0x902 comes before the read, so the following read of 0x903 or
                // 0x905 depends on that write having been done first.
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
        // A status of zero or below from the read, or from the reset, is treated as failure and no
        // response is awaited.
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
        // This is the second call to getResponse; the first call above only checks for null, so
        // both calls are assumed to yield the same response.
        value = ConvertUtil.toInt(getResponse());
        // After a successful reset, wait for the module and reload its settings
        if (retlevel == 28)
        {
            // Only a zero result from the soft reset counts as success; after it the module gets
            // one second before settings are reloaded, since it may not answer straight after a
            // reset.
            if (value == 0)
            {
                SysUtil.delay(1000);
                loadSettingsFromDevice();
            }
        }

        return value;
    }

    public int getLbtFallbackTime() {
        LogUtil.log(3, false, LOG_TAG, "indyGetLbtFallbackTime()");

        setState2(0, getStatus());
        setState2(0x100, 0);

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

    public String getRegSettingInternal (int retLevel)
    {
        LogUtil.log(3, false, LOG_TAG, "indyGetRegSettingInternal");

        int status = 0;

        if ((!isConnected()))
            return null;

        // Unlike the other getters this does not first reset the state with getStatus, so the
        // state left by a previous call carries into this read.
        setState2(0x100, 0);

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

        // Returns the raw response string without parsing; null means not connected, an unknown
        // level, a failed read or no response.
        return getResponse();
    }

    /**
     * Maps a mode number to an LBT mode: 0 for the listed off-type modes, 1, 2 or 3 for the
     * others, and -1 for any mode not listed, such as a negative value or one above 30.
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

    public LbtConfiguration getLbtInfo() {
        LogUtil.log(3, false, LOG_TAG, "indyGetLbtInfo()");

        setState2(0, getStatus());
        setState2(0x100, 0);

        if (readMacRegister(0x301) > 0) {
            startIndyResponseThread(0);
            String s = getResponse();
            int returnVal = (s != null) ? Integer.valueOf(s) : -1;

            if (returnVal != -1) {
                LbtConfiguration lbtConfiguration = new LbtConfiguration();

                // The low two bits give the mode: 1 maps to mode 1, 3 maps to mode 2, and 0 or 2
                // both map to mode 0. Bits 4..5 are the channel count and bit 6 inverts into the
                // gain (set gives 0).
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

                setState2(0, getStatus());
                setState2(0x100, 0);

                // A failed RSSI threshold read is logged but the configuration is still returned,
                // with mRssiThreshold left at its default.
                if (readMacRegister(0x30E) > 0) {
                    startIndyResponseThread(0);
                    String result = getResponse();
                    int value = (result != null) ? Integer.valueOf(result) : -1;

                    if (value != -1) {
                        // Only the low eight bits of the RSSI register are kept.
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

        // Null is returned when the LBT config read fails or its response is missing or -1.
        return null;
    }

    public ProtocolScheduler getProtocolSchedulerInfo() {
        LogUtil.log(3, false, LOG_TAG, "indyGetProtocolSchedulerInfo()");

        String s;

        // Each register is read in its own cycle of state reset, read, response; the first failure
        // returns null, so a scheduler object is only built when all nine reads succeed.
        setState2(0, getStatus());
        setState2(0x100, 0);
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

        setState2(0, getStatus());
        setState2(0x100, 0);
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

        setState2(0, getStatus());
        setState2(0x100, 0);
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

        setState2(0, getStatus());
        setState2(0x100, 0);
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

        setState2(0, getStatus());
        setState2(0x100, 0);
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

        setState2(0, getStatus());
        setState2(0x100, 0);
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

        setState2(0, getStatus());
        setState2(0x100, 0);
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

        setState2(0, getStatus());
        setState2(0x100, 0);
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

        setState2(0, getStatus());
        setState2(0x100, 0);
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

        // The raw register values are stored as read; nothing here decodes the LBT config or the
        // carrier adjust fields.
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
        LogUtil.log(3, false, LOG_TAG, "indyGetSetting");

        String returnVal = null;

        if (isConnected()) {
            commandBuilder.resetToDefaults();
            commandBuilder.setRfCommand(retLevel);

            // These values come from cached settings, not from the device, so they reflect the
            // last load from the device.
            switch (retLevel) {
                case 0x1e:
                    boolean rtimSetting = settings.isRtimEnabled();
                    returnVal = String.format(Locale.US, "%d", rtimSetting?1:0 );
                    break;
                case 0x1f:
                    int antDuration = settings.getAntennaDuration();
                    returnVal = String.format(Locale.US, "%d", antDuration );
                    break;
                case 0x2d:
                    returnVal = settings.getSettingString();
                    break;
                case 0x2e:
                    returnVal = settings.getAntenna();
                    break;
                case 0x2f:
                    int passPower = settings.getPassPower();
                    returnVal = String.format(Locale.US, "%d", passPower );
                    break;
                case 0x30:
                    int minPower = settings.getMinPower();
                    returnVal = String.format(Locale.US, "%d", minPower );
                    break;
                case 0x31:
                    int maxPower = settings.getMaxPower();
                    returnVal = String.format(Locale.US, "%d", maxPower );
                    break;
                case 0x32:
                    int wakeEnabled = settings.getWakeEnabled();
                    returnVal = String.format(Locale.US, "%d", wakeEnabled );
                    break;
                case 0x33:
                    int trigPort = settings.getTriggerPort();
                    returnVal = String.format(Locale.US, "%d", trigPort );
                    break;
                case 0x34:
                    int trigPin = settings.getTriggerPin();
                    returnVal = String.format(Locale.US, "%d", trigPin );
                    break;
                case 0x35:
                    boolean lbtSetting = settings.isLbtEnabled();
                    returnVal = String.format(Locale.US, "%d", lbtSetting?1:0 );
                    break;
                case 0x36:
                    int currentProfile = settings.getCurrentProfile();
                    returnVal = String.format(Locale.US, "%d", currentProfile );
                    break;
                case 0x37:
                    int profiles = settings.getProfilesPresent();
                    returnVal = String.format(Locale.US, "%d", profiles );
                    break;
                case 0x38:
                    int customerID = settings.getCustomerId();
                    returnVal = String.format(Locale.US, "%d", customerID );
                    break;
                case 0x39:
                    int lbtTime = settings.getLbtTime();
                    returnVal = String.format(Locale.US, "%d", lbtTime );
                    break;
                default:
                    // An unknown level gives an empty string rather than null; null is only
                    // returned when not connected.
                    returnVal = String.format(Locale.US, "");
                break;

            }
        }

        return returnVal;
    }

    public int getTxOffOverheadTime() {
        LogUtil.log(3, false, LOG_TAG, "indyGetTxOffOverheadTime()");

        setState2(0, getStatus());
        setState2(0x100, 0);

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

    public int ledTagSelect(int index) {
        LogUtil.log(3, false, LOG_TAG, "indyLedTagSelect");

        if (!isConnected())
            return -1;
        // Index must be in 1..50; -3 marks an out-of-range index and -1 a missing connection.
        if ((index < 1) || (index > 50))
            return -3;
        setState2(0, getStatus());
        setState2(0x10000000, 0);
        // Pending channel entries and the command builder are cleared before command 300 is set,
        // so no earlier state goes out with the LED select.
        channelEntries.reset();
        commandBuilder.resetToDefaults();
        commandBuilder.setRfCommand(300);
        indyWriteMacRegister2(0xA04, index);
        // The index register is written before 0xF000 gets 50; 0 is returned without checking
        // either write.
        indyWriteMacRegister2(0xF000, 50);
        return 0;
    }

}
