/*
 * Drives a Reader through the steps that read sensor words from one tag whose TID carries a prefix
 * from RfmicronTag. Each read method builds a selection from that prefix plus the tag's EPC,
 * installs it as the reader's selection mask, sets inventory selection target 2, then reads a
 * model-specific memory location. The RSSI and temperature-code reads first switch on the
 * continuous carrier and add an extra select built by RfmicronTag. The mask, carrier and read
 * calls are repeated while they return -4, sleeping 10 ms before each attempt. enable(true) saves
 * the reader settings it overrides, and enable(false) writes them back.
 */
package com.jaldetor.lib.rfid.vendor.tag.sensor.rfmicron;

import com.jaldetor.lib.rfid.Reader;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

import java.util.Objects;

public class RfmicronReader {

    private static final String TAG = "RfmicronReader";
    private static final boolean DEBUG = false;

    private Reader reader;
    /**
     * Maximum number of attempts per retried call, not a count of extra retries: with 50, a call
     * that keeps returning -4 is made 50 times, with at least 500 ms of sleep in all.
     */
    private int retryLimit = 50;

    /**
     * Filled by backupSettings and read only by restoreSettings; the three flags keep the reader's
     * 1/0 ints as booleans.
     */
    private int savedSession;
    private int savedInventorySessionTarget;
    private int savedInventorySelectionTarget;
    private SelectionCriterias savedSelectionMask;
    private boolean savedToggle = false;
    private boolean savedRssiReportState = false;
    private boolean savedSelectionMaskState = false;

    /**
     * True while enable(true)'s overrides are in force, so a second enable(true) doesn't back up
     * the overridden values over the real ones.
     */
    private boolean enabled = false;

    public RfmicronReader(Reader reader) {
        Objects.requireNonNull(reader);
        this.reader = reader;
    }

    /**
     * Captures the settings enable(true) overrides, plus the selection mask the read methods
     * replace and the RSSI report state. Any value other than 1 for the three flags is saved as
     * false and later written back as 0.
     */
    private void backupSettings() {

        LogUtil.log(3, DEBUG, TAG, "backupSettings()");

        savedSelectionMask = reader.getSelectionMask();

        savedSession = reader.getSession();
        savedInventorySessionTarget = reader.getInventorySessionTarget();
        savedInventorySelectionTarget = reader.getInventorySelectionTarget();
        savedSelectionMaskState = reader.getSelectionMaskState() == 1 ? true : false;
        savedToggle = reader.getToggle() == 1 ? true : false;
        savedRssiReportState = reader.getInventoryRssiReportState() == 1 ? true : false;
    }

    private void restoreSettings() {

        LogUtil.log(3, DEBUG, TAG, "restoreSettings()");

        // A null or empty saved mask removes the mask rather than installing an empty one; the
        // setters' status codes are not checked.
        if ((savedSelectionMask == null) || (savedSelectionMask.size() == 0)) {
            reader.removeSelectionMask();
        } else {
            reader.setSelectionMask(savedSelectionMask);
        }

        reader.setSession(savedSession);
        reader.setInventorySessionTarget(savedInventorySessionTarget);
        reader.setInventorySelectionTarget(savedInventorySelectionTarget);

        reader.setSelectionMaskState(savedSelectionMaskState ? 1 : 0);
        reader.setToggle(savedToggle ? 1 : 0);
        reader.setInventoryRssiReportState(savedRssiReportState ? 1 : 0);
    }

    /**
     * Selects the tag matching epc among any tag with the generic prefix, then reads five words
     * from TID word 1. Returns the status of the last step reached, 0 on success; a null epc
     * throws NullPointerException at epc.length().
     */
    public int readSensorModelNumber(String epc) {

        LogUtil.log(3, DEBUG, TAG, "readSensorModelNumber() epc=" + epc);

        int ret;

        SelectionCriterias selectionCriterias = RfmicronTag.getTagSelect(RfmicronTag.Model.MODEL_ALL);

        // The EPC match starts at bit 0x10 of the EPC bank and spans four bits per hex character,
        // so a 24-character EPC gives a 96-bit pattern. The result is only logged and the method
        // goes on either way.
        ret = selectionCriterias.makeCriteria(4,
                1, // EPC memory bank
                epc,
                0x10,
                epc.length() * 4,
                0);

        LogUtil.log(3, DEBUG, TAG, "makeCriteria() result=" + ret);

        int retryCount = 0;

        retryCount = retryLimit;

        // Retry while the reader reports -4
        do {
            // The sleep precedes every attempt, including the first, so even a call that succeeds
            // at once costs 10 ms.
            SysUtil.sleep(10);
            ret = reader.setSelectionMask(selectionCriterias);
        } while ((ret == -4) && (--retryCount > 0));

        if (ret != 0) {
            LogUtil.log(3, DEBUG, TAG , "Failed to set selection mask! (" + ret + ")");
            return ret;

        }

        // Set only after the mask succeeds and not retried; any nonzero result ends the method
        // with that code.
        ret = reader.setInventorySelectionTarget(2);

        if (ret != 0) {
            LogUtil.log(3, DEBUG, TAG , "Failed to set invenotry selection target! (" + ret + ")");
            return ret;
        }

        // The counter is reset so the read gets its own full set of attempts.
        retryCount = retryLimit;

        do {
            SysUtil.sleep(10);
            ret = reader.read(2, // TID memory bank
                    1,
                    5,
                    reader.getAccessPassword(),
                    true);
        } while ((ret == -4) && (--retryCount > 0));


        if (ret != 0) {
            LogUtil.log(3, DEBUG, TAG , "Failed to read model number from TID memory! (" + ret + ")");
        }

        return ret;
    }

    /**
     * Same selection and retries as readSensorModelNumber, but matched against model's own prefix,
     * then reads one word whose bank and address depend on model. A null model throws
     * NullPointerException at model.name().
     */
    public int readSensorCode(String epc, RfmicronTag.Model model) {

        LogUtil.log(3, DEBUG, TAG, "readSensorCode() epc=" + epc + ", model=" + model.name());

        int ret;

        SelectionCriterias selectionCriterias = RfmicronTag.getTagSelect(model);

        ret = selectionCriterias.makeCriteria(4,
                1, // EPC memory bank
                epc,
                0x10,
                epc.length() * 4,
                0);

        LogUtil.log(3, DEBUG, TAG, "makeCriteria() result=" + ret);

        int retryCount = 0;

        retryCount = retryLimit;

        do {
            SysUtil.sleep(10);
            ret = reader.setSelectionMask(selectionCriterias);
        } while ((ret == -4) && (--retryCount > 0));

        if (ret != 0) {
            LogUtil.log(3, DEBUG, TAG , "Failed to set selection mask! (" + ret + ")");
            return ret;
        }

        ret = reader.setInventorySelectionTarget(2);

        if (ret != 0) {
            LogUtil.log(3, DEBUG, TAG , "Failed to set invenotry selection target! (" + ret + ")");
            return ret;
        }

        int memoryBank;
        int memoryAddress;

        // MODEL_ALL and MODEL_INVALID reach the else branch only after the mask and target have
        // been applied, so -3 comes back with the reader already reconfigured.
        if (model == RfmicronTag.Model.MODEL_401) {
            memoryBank = 3; // User memory bank
            memoryAddress = 0x0B;
        } else if (model == RfmicronTag.Model.MODEL_402) {
            memoryBank = 0; // Reserved memory bank
            memoryAddress = 0x0B;
        } else if (model == RfmicronTag.Model.MODEL_403) {
            memoryBank = 0; // Reserved memory bank
            memoryAddress = 0x0C;
        } else {
            LogUtil.log(3, DEBUG, TAG , "Unsupported model type!");
            return -3;
        }

        retryCount = retryLimit;

        do {
            SysUtil.sleep(10);
            ret = reader.read(
                    memoryBank,
                    memoryAddress,
                    1,
                    reader.getAccessPassword(),
                    true);
        } while ((ret == -4) && (--retryCount > 0));

        if (ret != 0) {
            LogUtil.log(3, DEBUG, TAG , "Failed to read sensor code! (" + ret + ")");
        }

        return ret;
    }

    /**
     * Installs the generic prefix select, with no EPC term, and target 2; both status codes are
     * discarded and neither call is retried.
     */
    public void selectSensor() {

        LogUtil.log(3, DEBUG, TAG, "selectSensor()");

        SelectionCriterias selectionCriterias = RfmicronTag.getTagSelect(RfmicronTag.Model.MODEL_ALL);

        reader.setSelectionMask(selectionCriterias);
        reader.setInventorySelectionTarget(2);

    }

    /**
     * Settings are backed up only on the transition from disabled to enabled, and restored only
     * on the transition back; a call that asks for the state already in force changes nothing.
     */
    public void enable(boolean enabled) {

        LogUtil.log(3, DEBUG, TAG, "enable() enabled=" + enabled);

        // Overrides session, session target and selection target to 0 and turns mask state and
        // toggle on; the read methods later set the selection target to 2 themselves.
        if (enabled && !this.enabled) {

            // Must run before the setters below, or the overridden values would be saved in place
            // of the real ones.
            backupSettings();

            reader.setSession(0);
            reader.setInventorySessionTarget(0);
            reader.setInventorySelectionTarget(0);

            reader.setSelectionMaskState(1);

            reader.setToggle(1);

            this.enabled = true;
        } else if (!enabled && this.enabled) {

            // Runs before the flag is cleared, so the saved values are written back once per
            // enable(true).
            restoreSettings();

            this.enabled = false;
        }

    }

    /**
     * Turns on the continuous carrier, selects the tag by prefix and EPC plus an RSSI-code match,
     * then reads one word. A carrier failure returns before the mask is touched; an unsupported
     * model returns -3 only after carrier, mask and target are all set.
     */
    public int readSensorRssiCode(String epc, RfmicronTag.Model model) {

        LogUtil.log(3, DEBUG, TAG, "readSensorRssiCode() epc=" + epc + ", model=" + model.name());

        int ret;
        int retryCount = 0;

        retryCount = retryLimit;

        do {
            SysUtil.sleep(10);
            ret = reader.Rfmicron_enableContinuousCarrier(true);
        } while ((ret == -4) && (--retryCount > 0));

        if (ret != 0) {
            LogUtil.log(3, DEBUG, TAG , "Failed to set set rfmicron energizing carrier! (" + ret + ")");
            return ret;
        }

        SelectionCriterias selectionCriterias = RfmicronTag.getTagSelect(model);

        ret = selectionCriterias.makeCriteria(4,
                1, // EPC memory bank
                epc,
                0x10,
                epc.length() * 4,
                0);

        LogUtil.log(3, DEBUG, TAG, "makeCriteria() result=" + ret);


        // With amplify true and code 0 this adds the 8-bit pattern 0x20 in user memory, at bit 208
        // for MODEL_403 and bit 160 otherwise.
        selectionCriterias.addAll(RfmicronTag.getTagRssiCodeSelect(model, true, 0));

        retryCount = retryLimit;

        do {
            SysUtil.sleep(10);
            ret = reader.setSelectionMask(selectionCriterias);
        } while ((ret == -4) && (--retryCount > 0));

        if (ret != 0) {
            LogUtil.log(3, DEBUG, TAG , "Failed to set selection mask! (" + ret + ")");
            return ret;
        }

        ret = reader.setInventorySelectionTarget(2);

        if (ret != 0) {
            LogUtil.log(3, DEBUG, TAG , "Failed to set invenotry selection target! (" + ret + ")");
            return ret;
        }

        int memoryAddress;
        int memoryBank;


        // MODEL_401 keeps the word in user memory at 0x09; 402 and 403 share reserved-bank word
        // 0x0D.
        if (model == RfmicronTag.Model.MODEL_401) {
            memoryBank = 3; // User memory bank
            memoryAddress = 0x09;
        } else if ((model == RfmicronTag.Model.MODEL_402) || (model == RfmicronTag.Model.MODEL_403)) {
            memoryBank = 0; // Reserved memory bank
            memoryAddress = 0x0D;
        } else {
            LogUtil.log(3, DEBUG, TAG , "Unsupported model type!");
            return -3;
        }

        retryCount = retryLimit;

        do {
            SysUtil.sleep(10);
            ret = reader.read(
                    memoryBank,
                    memoryAddress,
                    1,
                    reader.getAccessPassword(),
                    true);
        } while ((ret == -4) && (--retryCount > 0));

        if (ret != 0) {
            LogUtil.log(3, DEBUG, TAG , "Failed to read rssi code! (" + ret + ")");
        }

        return ret;
    }

    public int readSensorTemperatureCalibrationData(String epc, RfmicronTag.Model model) {

        LogUtil.log(3, DEBUG, TAG, "readSensorTemperatureCalibrationData() epc=" + epc +", model=" + model.name());

        int retryCount = 0;
        int ret;

        // Any model but MODEL_403 returns -3 before the reader is touched, so the mask and target
        // stay as they were.
        if (model != RfmicronTag.Model.MODEL_403) {
            return -3;
        }

        int memoryAddress;
        int memoryBank;

        SelectionCriterias selectionCriterias = RfmicronTag.getTagSelect(model);

        ret = selectionCriterias.makeCriteria(4,
                1, // EPC memory bank
                epc,
                0x10,
                epc.length() * 4,
                0);

        LogUtil.log(3, DEBUG, TAG, "makeCriteria() result=" + ret);

        retryCount = retryLimit;

        do {
            SysUtil.sleep(10);
            ret = reader.setSelectionMask(selectionCriterias);
        } while ((ret == -4) && (--retryCount > 0));

        if (ret != 0) {
            LogUtil.log(3, DEBUG, TAG , "Failed to set selection mask! (" + ret + ")");
            return ret;
        }

        ret = reader.setInventorySelectionTarget(2);

        if (ret != 0) {
            LogUtil.log(3, DEBUG, TAG , "Failed to set invenotry selection target! (" + ret + ")");
            return ret;
        }

        retryCount = retryLimit;

        memoryBank = 3; // User memory bank
        // Four words from user word 0x08 are read in one call.
        memoryAddress = 0x08;

        do {
            SysUtil.sleep(10);
            ret = reader.read(
                    memoryBank,
                    memoryAddress, // Start address
                    4, // Length
                    reader.getAccessPassword(),
                    true);
        } while ((ret == -4) && (--retryCount > 0));


        if (ret != 0) {
            LogUtil.log(3, DEBUG, TAG , "Failed to read temperature calibration code! (" + ret + ")");
        }

        return ret;
    }

    public int readSensorTemperatureCode(String epc, RfmicronTag.Model model) {

        LogUtil.log(3, DEBUG, TAG, "readSensorTemperatureCode() epc=" + epc +", model=" + model.name());

        int retryCount = 0;
        int ret;

        // Checked before the carrier is enabled, so a rejected model leaves the reader unchanged.
        if (model != RfmicronTag.Model.MODEL_403) {
            return -3;
        }

        retryCount = retryLimit;

        do {
            SysUtil.sleep(10);
            ret = reader.Rfmicron_enableContinuousCarrier(true);
        } while ((ret == -4) && (--retryCount > 0));

        if (ret != 0) {
            LogUtil.log(3, DEBUG, TAG , "Failed to set set rfmicron energizing carrier! (" + ret + ")");
            return ret;
        }


        SelectionCriterias selectionCriterias = RfmicronTag.getTagSelect(model);

        ret = selectionCriterias.makeCriteria(4,
                1, // EPC memory bank
                epc,
                0x10,
                epc.length() * 4,
                0);

        LogUtil.log(3, DEBUG, TAG, "makeCriteria() result=" + ret);

        // The model is MODEL_403 here, so the criterion added is non-null;
        // getTagTemperatureCodeSelect returns null for every other model.
        selectionCriterias.addAll(RfmicronTag.getTagTemperatureCodeSelect(model));

        retryCount = retryLimit;

        do {
            SysUtil.sleep(10);
            ret = reader.setSelectionMask(selectionCriterias);
        } while ((ret == -4) && (--retryCount > 0));

        if (ret != 0) {
            LogUtil.log(3, DEBUG, TAG , "Failed to set selection mask! (" + ret + ")");
            return ret;
        }

        ret = reader.setInventorySelectionTarget(2);

        if (ret != 0) {
            LogUtil.log(3, DEBUG, TAG , "Failed to set invenotry selection target! (" + ret + ")");
            return ret;
        }

        retryCount = retryLimit;

        do {
            SysUtil.sleep(10);
            // One word at reserved-bank word 14 (0x0E).
            ret = reader.read(
                    0, // Reserved memory bank
                    14, // Start address
                    1, // Length
                    reader.getAccessPassword(),
                    true);

        } while ((ret == -4) && (--retryCount > 0));

        if (ret != 0) {
            LogUtil.log(3, DEBUG, TAG , "Failed to read temperature code! (" + ret + ")");
        }

        return ret;
    }
}
