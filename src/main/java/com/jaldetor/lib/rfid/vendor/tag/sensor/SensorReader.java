/*
 * Coordinates sensor-tag access on a shared Reader. enable(true) saves the reader's session,
 * targets, toggle, selection mask and RSSI-report settings, then switches the first five to the
 * values sensor access runs with. enable(false) writes the saved settings back. setSensorVendor
 * must run before any select, read or trigger call, because it creates the vendor access object
 * those calls delegate to. The calls fit the order enable, setSensorVendor, selectSensor, vendor
 * reads, finalizeSensorAccess to drop the carrier, unselectSensor, then enable(false).
 */
package com.jaldetor.lib.rfid.vendor.tag.sensor;

import com.jaldetor.lib.rfid.Reader;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.vendor.tag.sensor.farsense.FarsenseSensorAccess;
import com.jaldetor.lib.rfid.vendor.tag.sensor.farsense.FarsenseTag;
import com.jaldetor.lib.rfid.vendor.tag.sensor.rfmicron.RfmicronSensorAccess;
import com.jaldetor.lib.rfid.vendor.tag.sensor.rfmicron.RfmicronTag;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

public class SensorReader {

    private static final String LOG_TAG = "FarsenseReader";
    private static final boolean DEBUG = false;

    private Reader reader = null;

    private RfmicronSensorAccess rfmicronAccess = null;
    private FarsenseSensorAccess farsenseAccess = null;

    /**
     * These fields are filled by backupSettings and read by restoreSettings, so their contents
     * only mean something after enable(true) has run once.
     */
    private SelectionCriterias savedSelectionMask = null;
    private int savedSession = 0;
    private int savedInventorySessionTarget = 0;
    private int savedInventorySelectionTarget = 0;
    private boolean savedToggle = false;
    private boolean savedInventoryRssiReportState = false;
    private boolean savedSelectionMaskState = false;

    /**
     * Bounds the busy-retry loop in finalizeSensorAccess to 50 attempts in total: the first call
     * plus up to 49 repeats, since count is pre-decremented before the test.
     */
    private final int MAX_RETRIES = 50;

    /**
     * Tracks whether a backup is live, so repeated enable calls neither overwrite the backup with
     * sensor-mode settings nor restore twice.
     */
    private boolean enabled = false;

    public SensorReader(Reader reader) {
        if (reader == null) {
            throw new NullPointerException();
        }
        this.reader = reader;
    }

    /**
     * Copies each setting that enable changes, plus the RSSI report state, from the reader into
     * the saved fields; integer flags are stored as booleans by comparing with 1, so any other
     * value is saved as off.
     */
    private void backupSettings() {
        LogUtil.log(3, false, LOG_TAG, "backupSettings()");

        savedSelectionMask = reader.getSelectionMask();
        savedSession = reader.getSession();
        savedInventorySessionTarget = reader.getInventorySessionTarget();
        savedInventorySelectionTarget = reader.getInventorySelectionTarget();
        savedSelectionMaskState = (reader.getSelectionMaskState() == 1);
        savedToggle = (reader.getToggle() == 1);
        savedInventoryRssiReportState = (reader.getInventoryRssiReportState() == 1);
    }

    private void restoreSettings() {
        LogUtil.log(3, false, LOG_TAG, "restoreSettings()");
        // An absent or empty saved mask is restored by removing the mask rather than installing an
        // empty criteria set.
        if (savedSelectionMask != null && savedSelectionMask.size() != 0) {
            reader.setSelectionMask(savedSelectionMask);
        } else {
            reader.removeSelectionMask();
        }
        reader.setSession(savedSession);
        reader.setInventorySessionTarget(savedInventorySessionTarget);
        reader.setInventorySelectionTarget(savedInventorySelectionTarget);
        // Booleans go back as 1 or 0; for example, a selection mask state of 2 was saved as false
        // and is restored as 0.
        reader.setSelectionMaskState(savedSelectionMaskState ? 1 : 0);
        reader.setToggle(savedToggle ? 1 : 0);
        reader.setInventoryRssiReportState(savedInventoryRssiReportState ? 1 : 0);
    }

    /**
     * Only the transition from disabled to enabled takes a backup, and only the transition back
     * restores it; a call that asks for the state already in force changes nothing.
     */
    public void enable(boolean enabled) {
        LogUtil.log(3, false, LOG_TAG, "enable() enabled=" + enabled);
        if (enabled && !this.enabled) {
            // The backup must come before the writes below, otherwise it would capture the
            // sensor-mode settings instead of the caller's.
            backupSettings();

            // Session 0, both targets 0, selection mask state 1 and toggle 1 hold while sensor
            // access is enabled; the RSSI report state is saved but left as it is.
            reader.setSession(0);
            reader.setInventorySessionTarget(0);
            reader.setInventorySelectionTarget(0);
            reader.setSelectionMaskState(1);
            reader.setToggle(1);

            this.enabled = true;
        } else if (!enabled && this.enabled) {
            restoreSettings();
            this.enabled = false;
        }
    }

    /**
     * Finalize non-standard tag access.
     *
     * <br>Disables the continuous carrier and resets the inventory selection target.
     *
     */
    public int finalizeSensorAccess() {
        LogUtil.log(3, false, LOG_TAG, "finalizeSensorAccess()");
        int result;

        // retry while the reader reports busy (-4)
        int count = MAX_RETRIES;
        // Up to 50 attempts, each after a short sleep, while the reader answers -4; any other
        // nonzero code, or -4 on the last attempt, is returned at once and the selection target is
        // left unchanged.
        do {
            SysUtil.sleep(10);
            result = reader.Rfmicron_enableContinuousCarrier(false);
        } while (result == -4 && (--count > 0));
        if (result != 0) {
            LogUtil.log(3, false, LOG_TAG, "Failed to set set rfmicron energizing carrier! (" + result + ")");
            return result;
        }

        // This runs once, without the busy retry; on success the method returns 0.
        result = reader.setInventorySelectionTarget(0);
        if (result != 0) {
            LogUtil.log(3, false, LOG_TAG, "Failed to reset invenotry selection target! (" + result + ")");
            return result;
        }

        return result;
    }

    /**
     * Delegates to the Farsense access object, so setSensorVendor(FARSENSE) must have been called
     * first; after setSensorVendor(RFMICRON), farsenseAccess is null.
     */
    public int readFarsenseSensorData(String epc, FarsenseTag.Model model) {
        LogUtil.log(3, false, LOG_TAG, "readFarsenseSensorData() epc=" + epc + ", model=" + model);
        return farsenseAccess.readSensorCode(epc, model);
    }

    /**
     * The same delegation to the Rfmicron access object, which setSensorVendor(RFMICRON) creates;
     * model must be non-null because its name() is logged before the call.
     */
    public int readRfmicronSensorCode(String epc, RfmicronTag.Model model) {
        LogUtil.log(3, false, LOG_TAG, "readRfmicronSensorCode() epc=" + epc + ", model=" + model.name());
        return rfmicronAccess.readSensorCode(epc, model);
    }

    /**
     * Read rfmicron sensor model number.
     */
    public int readRfmicronSensorModelNumber(String epc) {
        LogUtil.log(3, false, LOG_TAG, "readRfmicronSensorModelNumber() epc=" + epc);
        return rfmicronAccess.readSensorModelNumber(epc);
    }

    /**
     * Read rfmicron sensor RSSI code.
     */
    public int readRfmicronSensorRssiCode(String epc, RfmicronTag.Model model) {
        LogUtil.log(3, false, LOG_TAG, "readRfmicronSensorRssiCode() epc=" + epc + ", model=" + model.name());
        return rfmicronAccess.readSensorRssiCode(epc, model);
    }

    public int readRfmicronSensorTemperatureCalibrationData(String epc, RfmicronTag.Model model) {
        LogUtil.log(3, false, LOG_TAG, "readRfmicronSensorTemperatureCalibrationData() epc=" + epc + ", model=" + model.name());
        return rfmicronAccess.readSensorTemperatureCalibrationData(epc, model);
    }

    /**
     * Read rfmicron sensor temperature code.
     */
    public int readRfmicronSensorTemperatureCode(String epc, RfmicronTag.Model model) {
        LogUtil.log(3, false, LOG_TAG, "readRfmicronSensorTemperatureCode() epc=" + epc + ", model=" + model.name());
        return rfmicronAccess.readSensorTemperatureCode(epc, model);
    }

    /**
     * Execute appropriate sensor select routines of a sensor vendor.
     */
    public void selectSensor(SensorVendor vendor) {
        LogUtil.log(3, false, LOG_TAG, "selectSensor() vendor=" + vendor);
        // Only the access object of the chosen vendor is called, so it must match the vendor last
        // passed to setSensorVendor; a null vendor throws NullPointerException at the switch.
        switch (vendor) {
            case RFMICRON:
                rfmicronAccess.selectSensor();
                break;
            case FARSENSE:
                farsenseAccess.selectSensor();
                break;
            default:
                LogUtil.log(1, false, LOG_TAG, vendor + " is not supported!");
                break;
        }
    }

    /**
     * Once this has run, exactly one of the two access fields is non-null, and each call builds a
     * fresh access object; a null vendor throws NullPointerException at the switch.
     */
    public void setSensorVendor(SensorVendor vendor) {
        switch (vendor) {
            case RFMICRON:
                this.rfmicronAccess = new RfmicronSensorAccess(reader);
                this.farsenseAccess = null;
                break;
            case FARSENSE:
                this.rfmicronAccess = null;
                this.farsenseAccess = new FarsenseSensorAccess(reader);
                break;
            default:
                throw new NullPointerException();
        }
    }

    /**
     * Farsense only: writes the model's trigger data, with the same precondition as
     * readFarsenseSensorData.
     */
    public int triggerFarsenseSensorPtlLedIndicator(String epc, FarsenseTag.Model model) {
        LogUtil.log(3, false, LOG_TAG, "triggerFarsenseSensorPtlLedIndicator() epc=" + epc + ", model=" + model);
        return farsenseAccess.triggerSensorPtlIndicator(epc, model);
    }

    /**
     * Release sensor selection state.
     */
    public void unselectSensor() {
        LogUtil.log(3, false, LOG_TAG, "unselectSensor()");
        // Clears the selection target and mask but leaves the carrier and the enable backup alone;
        // those are handled by finalizeSensorAccess and enable(false).
        reader.setInventorySelectionTarget(0);
        reader.removeSelectionMask();
    }

}
