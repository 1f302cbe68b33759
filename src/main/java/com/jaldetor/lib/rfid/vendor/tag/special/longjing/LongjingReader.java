/*
 * Lights the LED of one tag chosen by EPC. It adds a selection criterion for that EPC to the
 * reader's mask, sets the inventory selection target, sends the LED command, then takes the
 * criterion back off. Each reader call that returns -4 is retried after a 10 ms sleep, up to
 * retryLimit attempts.
 */
package com.jaldetor.lib.rfid.vendor.tag.special.longjing;

import com.jaldetor.lib.rfid.Reader;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

import java.util.Objects;

public class LongjingReader {

    private static final String TAG = "LongjingReader";
    private static final boolean DEBUG = false;
    
    private Reader reader;
    
    /**
     * Caps each retry loop at 1000 attempts. With a 10 ms sleep before every attempt, one loop can
     * wait about 10 s.
     */
    private final int retryLimit = 1000;

    public LongjingReader(Reader reader) {
        Objects.requireNonNull(reader);

        this.reader = reader;
    }

    /**********************************************************************************************/

    public int triggerLed(String epc, int duration) {
        LogUtil.log(LogUtil.LV_D, DEBUG, TAG, "triggerTagLed() epc=" + epc + ", period=" + duration);

        // Durations outside 1..50 return -3 before the reader is touched.
        if ((duration < 1) || (duration > 50)) {
            return -3;
        }

        SelectionCriterias criterias = reader.getSelectionMask();
        // Uses four bits per EPC character, so 24 characters give 96. A null epc throws here.
        int length = epc.length() * 4;
        // This result is only logged; the mask is applied either way.
        int ret = criterias.makeCriteria(4, 1, epc, 32, length, 0);

        LogUtil.log(LogUtil.LV_D, DEBUG, TAG, "makeCriteria() result=" + ret);

        int count;
        count = retryLimit;
        do {
            SysUtil.sleep(10);
            ret = reader.setSelectionMask(criterias);
        } while ((ret == -4) && (--count > 0));

        // If the mask can't be set, that error is returned and no restore is attempted.
        if (ret != 0) {
            LogUtil.log(LogUtil.LV_D, DEBUG, TAG, "Failed to set selection mask! (" + ret + ")");
        } else {
            ret = reader.setInventorySelectionTarget(2);
            if (ret == 0) {
                count = retryLimit;
                do {
                    SysUtil.sleep(10);
                    ret = reader.Longjing_ledTagSelect(duration, true);
                } while ((ret == -4) && (--count > 0));

                if (ret != 0) {
                    LogUtil.log(LogUtil.LV_D, DEBUG, TAG, "Failed to trigger tag LED! (" + ret + ")");
                }
            } else {
                LogUtil.log(LogUtil.LV_D, DEBUG, TAG, "Failed to set invenotry selection target! (" + ret + ")");
            }
            // Keeps the target or LED outcome, because the restore loop reuses ret.
            int result = ret;

            count = retryLimit;
            // Drops the last criterion. If none remain, the whole mask is removed; otherwise the
            // rest is reapplied. This also runs when the LED step failed.
            criterias.remove(criterias.size() - 1);
            do {
                SysUtil.sleep(10);
                if (criterias.size() > 0) {
                    ret = reader.setSelectionMask(criterias);
                } else {
                    ret = reader.removeSelectionMask();
                }
            } while ((ret == -4) && (--count > 0));

            if (ret != 0) {
                LogUtil.log(LogUtil.LV_D, DEBUG, TAG, "Failed to restore selection mask! (" + ret + ")");
            }

            // An earlier failure is returned first; otherwise the result of the restore step.
            if (result != 0) {
                ret = result;
            }
        }

        return ret;
    }
}
