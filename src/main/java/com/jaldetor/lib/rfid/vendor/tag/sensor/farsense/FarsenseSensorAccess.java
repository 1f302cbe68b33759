/*
 * Runs single-tag operations on Farsense sensor tags through a Reader. Each operation switches the
 * continuous carrier on, installs a selection mask matching the tag's full EPC, sets the inventory
 * selection target to 2, then reads or writes the model's word range. Carrier, mask and
 * read-or-write calls repeat while the reader reports -4, up to retryLimit attempts. The carrier
 * and mask stay in place when a method returns; SensorReader's finalizeSensorAccess and
 * unselectSensor clear them.
 */
package com.jaldetor.lib.rfid.vendor.tag.sensor.farsense;

import com.jaldetor.lib.rfid.Reader;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

public class FarsenseSensorAccess {

    private static final String LOG_TAG = "FarsenseReader";
    private static final boolean DEBUG = false;

    private Reader reader = null;

    /**
     * The maximum number of attempts per busy-retry loop: with count pre-decremented, 50 means the
     * first call plus 49 repeats.
     */
    private int retryLimit = 50;

    public FarsenseSensorAccess(Reader reader) {
        if (reader == null) {
            throw new NullPointerException();
        }
        this.reader = reader;
    }

    public int readSensorCode(String epc, FarsenseTag.Model model) {
        LogUtil.log(1, false, LOG_TAG, "readSensorCode() epc=" + epc + ", model=" + model);
        // Rejects an unidentified model with -3 before any reader call, so the carrier and mask
        // stay untouched.
        if (model == FarsenseTag.Model.MODEL_UNKNOWN) {
            return -3;
        }

        int result;

        // retry while the reader reports busy (-4)
        int count = retryLimit;
        do {
            SysUtil.sleep(10);
            result = reader.Rfmicron_enableContinuousCarrier(true);
        } while (result == -4 && (--count > 0));
        if (result != 0) {
            LogUtil.log(1, false, LOG_TAG, "Failed to set set rfmicron energizing carrier! (" + result + ")");
            return result;
        }

        // The mask is the whole EPC as hex, and its bit length is four per digit: a 24-digit EPC
        // gives 96 bits.
        SelectionCriterias criterias = new SelectionCriterias();
        result = criterias.makeCriteria(
                4,
                0x01,
                epc,
                0x10,
                epc.length()*4,
                0
        );
        LogUtil.log(1, false, LOG_TAG, "makeCriteria() result=" + result);

        count = retryLimit;
        do {
            SysUtil.sleep(10);
            result = reader.setSelectionMask(criterias);
        } while (result == -4 && (--count > 0));
        if (result != 0) {
            LogUtil.log(3, false, LOG_TAG, "Failed to set selection mask! (" + result + ")");
            return result;
        }

        // Set only after the mask is in place; a failure returns the reader's code without a
        // retry.
        result = reader.setInventorySelectionTarget(2);
        if (result != 0) {
            LogUtil.log(3, false, LOG_TAG, "Failed to set invenotry selection target! (" + result + ")");
            return result;
        }

        // Reads the model's word count from its word pointer, for example 5 words at 0x100 for
        // Kineo-R; the result is 0 on success, otherwise the last reader code.
        count = retryLimit;
        do {
            SysUtil.sleep(10);
            result = reader.read(3,
                    model.getReadWordPointer(),
                    model.getReadWordCount(),
                    reader.getAccessPassword(),
                    true);
        } while (result == -4 && (--count > 0));
        if (result != 0) {
            LogUtil.log(1, false, LOG_TAG, "Failed to read sensor code! (" + result + ")");
        }

        return result;
    }

    /**
     * Select sensor.
     *
     * <br>Applies the tag selection criteria shared by all farsense sensor models.
     *
     */
    public void selectSensor() {
        LogUtil.log(1, false, LOG_TAG, "selectSensor()");
        // Uses MODEL_ALL's prefix-only mask, so every tag carrying the Farsense EPC prefix matches
        // rather than one EPC.
        SelectionCriterias criterias = FarsenseTag.getTagSelect(FarsenseTag.Model.MODEL_ALL);
        reader.setSelectionMask(criterias);
        reader.setInventorySelectionTarget(2);
    }

    public int triggerSensorPtlIndicator(String epc, FarsenseTag.Model model) {
        LogUtil.log(1, false, LOG_TAG, "triggerSensorPtlIndicator() epc=" + epc + ", model=" + model);
        // Only models with both a write pointer and write data pass; Stella-R, Kineo-RM and
        // Cyclon-RM write "AAAA" at word 0x91, and all others return -3 before the reader is
        // touched.
        if (!model.isWritable()) {
            return -3;
        }

        int result;

        int count = retryLimit;
        do {
            SysUtil.sleep(10);
            result = reader.Rfmicron_enableContinuousCarrier(true);
        } while (result == -4 && (--count > 0));
        if (result != 0) {
            LogUtil.log(1, false, LOG_TAG, "Failed to set set rfmicron energizing carrier! (" + result + ")");
            return result;
        }



        // Built the same way as in readSensorCode, so only the tag with this exact EPC is
        // addressed.
        SelectionCriterias criterias = new SelectionCriterias();
        result = criterias.makeCriteria(
                4,
                0x01,
                epc,
                0x10,
                epc.length()*4,
                0
        );
        LogUtil.log(1, false, LOG_TAG, "makeCriteria() result=" + result);

        count = retryLimit;
        do {
            SysUtil.sleep(10);
            result = reader.setSelectionMask(criterias);
        } while (result == -4 && (--count > 0));
        if (result != 0) {
            LogUtil.log(3, false, LOG_TAG, "Failed to set selection mask! (" + result + ")");
            return result;
        }

        result = reader.setInventorySelectionTarget(2);
        if (result != 0) {
            LogUtil.log(3, false, LOG_TAG, "Failed to set invenotry selection target! (" + result + ")");
            return result;
        }

        // Writes the model's data string at its write pointer with the same busy retry; returns 0
        // on success or the last reader code.
        count = retryLimit;
        do {
            SysUtil.sleep(10);
            result = reader.write(3,
                    model.getWriteWordPointer(),
                    model.getWriteData(),
                    reader.getAccessPassword(),
                    true);
        } while (result == -4 && (--count > 0));
        if (result != 0) {
            LogUtil.log(1, false, LOG_TAG, "Failed to read sensor code! (" + result + ")");
        }

        return result;
    }

}
