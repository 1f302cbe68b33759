/*
 * Supplies the model lookup and the selection criteria that RfmicronReader installs on the reader.
 * getModel maps a short hex code to a Model, getTagSelect matches a prefix in TID memory, and the
 * other two builders add user-memory matches used by the RSSI-code and temperature-code reads.
 */
package com.jaldetor.lib.rfid.vendor.tag.sensor.rfmicron;

import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.util.LogUtil;

public class RfmicronTag {

    private static final String TAG = "RfmicronTag";
    private static final boolean DEBUG = false;

    /**
     * getModel never returns MODEL_ALL; getTagSelect treats MODEL_ALL and MODEL_INVALID alike,
     * using the generic prefix.
     */
    public static enum Model {
        MODEL_INVALID,
        MODEL_401,
        MODEL_402,
        MODEL_403,
        MODEL_ALL,
    }

    enum Rfm2100Family {
        RFM2100,
        RFM2110,
        RFM2120,
    }

    enum Rfm3200Family {
        RFM3200,
        RFM3240,
        RFM3250,
        RFM3254,
        RFM3260,
    }

    /**
     * Matched from bit 0 of the TID bank; getTagSelect compares only the leading 28 bits (seven
     * hex digits) of a model prefix and 20 bits (five digits) of the generic one.
     */
    private static final String EPC_PREFIX_GENERIC = "E28240";
    private static final String EPC_PREFIX_401 = "E2824010";
    private static final String EPC_PREFIX_402 = "E2824020";
    private static final String EPC_PREFIX_403 = "E2824030";

    /**
     * Accepts only a four-character string and parses its first three characters as hex, e.g.
     * "4032" gives 0x403 and MODEL_403. Null or another length gives MODEL_INVALID, a non-hex
     * character among the three throws NumberFormatException, and the fourth character is ignored.
     */
    public static Model getModel(String epc) {
        Model model = Model.MODEL_INVALID;

        if ((epc != null) && (epc.length() == 4)) {
            String subStr = epc.substring(0, 3);
            int epcPrefix = Integer.valueOf(subStr, 16);

            switch (epcPrefix) {
                case 0x401:
                    model = Model.MODEL_401;
                    break;
                case 0x402:
                    model = Model.MODEL_402;
                    break;
                case 0x403:
                    model = Model.MODEL_403;
                    break;
                default:
                    LogUtil.log(3, DEBUG, TAG, "Invalid model code! (" + subStr + ")");
                    break;
            }
        }

        return model;
    }

    /**
     * Builds a single TID-bank criterion starting at bit 0. A null model takes the generic branch
     * but then throws NullPointerException at model.name() in the log call.
     */
    public static SelectionCriterias getTagSelect(Model model) {
        SelectionCriterias selectionCriterias = new SelectionCriterias();

        String patternHex = null;
        int patternLength = 20;

        if (model == Model.MODEL_401) {
            patternHex = EPC_PREFIX_401;
            patternLength = 28;
        } else if (model == Model.MODEL_402) {
            patternHex= EPC_PREFIX_402;
            patternLength = 28;
        } else if (model == Model.MODEL_403) {
            patternHex = EPC_PREFIX_403;
            patternLength = 28;
        } else {
            patternHex = EPC_PREFIX_GENERIC;
            patternLength = 20;
        }

        int patternBitOffset = 0x00;
        int mask = 2; // TID memory bank

        int result = selectionCriterias.makeCriteria(
                4,
                mask,
                patternHex,
                patternBitOffset,
                patternLength,
                0);

        LogUtil.log(3, DEBUG, TAG, "getTagSelect() model=" + model.name() + ", result=" + result);
        LogUtil.log(3, DEBUG, TAG, selectionCriterias.toString());

        return selectionCriterias;
    }



    /**
     * Codes above 31 are clamped to 31 and amplify ORs in 0x20, giving one byte: 40 with amplify
     * becomes 0x1F | 0x20 = 0x3F, written "3F". Negative codes aren't clamped, and %02X then
     * prints eight hex digits.
     */
    public static SelectionCriterias getTagRssiCodeSelect(Model model, boolean amplify, int rssiCode) {
        SelectionCriterias selectionCriterias = new SelectionCriterias();

        String patternHex = null;
        int patternLength = 0;

        // In 16-bit words, bit 160 is user word 10 and bit 208 is user word 13.
        int patternBitOffset = model == Model.MODEL_403 ? 208 : 160;
        patternLength = 8;

        int mask = 3; // User memory bank

        if(rssiCode > 31) {
            rssiCode = 31;
        }

        rssiCode = amplify ? rssiCode | 0x20 : rssiCode;
        patternHex = String.format("%02X", rssiCode);

        int result = selectionCriterias.makeCriteria(
                4,
                mask,
                patternHex,
                patternBitOffset,
                patternLength,
                0);

        LogUtil.log(3, DEBUG, TAG, "getTagSelect() model=" + model.name() + ", result=" + result);
        LogUtil.log(3, DEBUG, TAG, selectionCriterias.toString());

        return selectionCriterias;
    }

    /**
     * Returns null for any model but MODEL_403. For MODEL_403 it builds a user-bank criterion at
     * bit 224 (word 14) with a null pattern of zero length.
     */
    public static SelectionCriterias getTagTemperatureCodeSelect(Model model) {

        if (model != Model.MODEL_403) {
            return null;
        }

        SelectionCriterias selectionCriterias = new SelectionCriterias();
        int mask = 3; // User memory bank
        int patternBitOffset = 224;

        int result = selectionCriterias.makeCriteria(
                4,
                mask,
                null,
                patternBitOffset,
                0,
                0);

        LogUtil.log(3, DEBUG, TAG, "getTagSelect() model=" + model.name() + ", result=" + result);
        LogUtil.log(3, DEBUG, TAG, selectionCriterias.toString());

        return selectionCriterias;

    }
}
