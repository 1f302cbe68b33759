/*
 * Maps Farsense sensor EPCs to models and builds selection masks for them. getModel and
 * getProductId accept an EPC only if it contains the fixed prefix, then slice hex digits at fixed
 * offsets that shift for 32-digit EPCs. getModel parses two of those digits into a model code and
 * looks it up in Model. Each Model carries the EPC mask that getTagSelect turns into selection
 * criteria, and the read and write word ranges that FarsenseSensorAccess uses.
 */
package com.jaldetor.lib.rfid.vendor.tag.sensor.farsense;

import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.util.LogUtil;

public class FarsenseTag {

    private static final String LOG_TAG = "RfmicronTag";
    private static final boolean DEBUG = false;

    /**
     * Eighteen hex digits; every single-model mask is this prefix followed by the model code as
     * two digits.
     */
    private static final String EPC_PREFIX = "000000A93C00000000";

    /**
     * Returns MODEL_UNKNOWN for a null or prefix-less EPC and for a code with no entry; a matching
     * EPC is at least 18 digits long, so the substring never runs past the end.
     */
    public static Model getModel(String epc) {
        Model model;
        if (epc == null || !epc.contains(EPC_PREFIX)) {
            model = Model.MODEL_UNKNOWN;
        } else {
            int start = 10;
            int end = 12;
            // For 32 digits the model code is read 8 digits later: an EPC made of the prefix
            // followed by "05" yields code 0x05, Spider-R.
            if (epc.length() == 32) {
                start = 10 + 8;
                end = 12 + 8;
            }

            String modelCodeStr = epc.substring(start, end);
            // Parsing in base 16 throws NumberFormatException if the two characters are not hex
            // digits; valid digits give 0 to 255, never the -1 of UNKNOWN or ALL.
            int modelCode = Integer.valueOf(modelCodeStr, 16);
            model = Model.fromModelCode(modelCode);
            if (model == Model.MODEL_UNKNOWN) {
                LogUtil.log(1, false, LOG_TAG, "Invalid model code! (" + modelCodeStr + ")");
            }

        }
        return model;
    }

    public static String getProductId(String epc) {
        if (epc == null || !epc.contains(EPC_PREFIX)) {
            return null;
        }
        int start = 10;
        // A 32-digit EPC yields ten digits (positions 10 to 19); any other length yields just two.
        int end = epc.length() == 32 ? 20 : 12;
        String id = epc.substring(start, end);
        LogUtil.log(1, false, LOG_TAG, "Product ID: " + id);
        return id;
    }

    /**
     * Get tag select criteria for the given farsense sensor model.
     * An unknown model falls back to the criteria of all models.
     *
     * @return selection criteria.
     */
    public static SelectionCriterias getTagSelect(Model model) {
        // MODEL_UNKNOWN has an empty mask, so it is swapped for MODEL_ALL to keep the criterion
        // non-empty.
        if (model == Model.MODEL_UNKNOWN) {
            LogUtil.log(1, false, LOG_TAG, "Unknown Farsense sensor tag model!");
            model = Model.MODEL_ALL;
        }

        int result;

        SelectionCriterias criterias = new SelectionCriterias();
        // A single-model mask is 20 hex digits, so 80 bits; MODEL_ALL's prefix alone is 18 digits,
        // so 72 bits.
        result = criterias.makeCriteria(
                4,
                0x01,
                model.getEpcMask(),
                0x20,   // bit pointer of the mask in the EPC bank
                model.getEpcMask().length() * 4,   // length is bit, but epc is hex string
                0
        );

        LogUtil.log(1, false, LOG_TAG, "getTagSelect() model=" + model.name() + ", result=" + result);
        LogUtil.log(1, false, LOG_TAG, criterias.toString());

        return criterias;
    }

    /**
     * Sensor tag models.
     */
    public enum Model {
        /**
         * The arguments are display name, model code, EPC mask, read word pointer, read word
         * count, write word pointer and write data; a write pointer of 0 with null data marks a
         * model that cannot be written.
         */
        MODEL_UNKNOWN("Unkown Farsense Tag", -1, "",
                0, 0, 0, null),
        MODEL_IC_R("Ic-R", 0x00, EPC_PREFIX + "00",
                0x100, 5, 0, null),
        /**
         * One of three writable models, all using pointer 0x91 and data "AAAA".
         */
        MODEL_STELLA_R("Stella-R", 0x01, EPC_PREFIX + "01",
                0x100, 1, 0x91, "AAAA"),
        MODEL_KINEO_RM("Kineo-RM", 0x02, EPC_PREFIX + "02",
                0x100, 5, 0x91, "AAAA"),
        MODEL_R_METER_RM("Rmeter-RM", 0x03, EPC_PREFIX + "03",
                0x100, 4, 0, null),
        MODEL_KINEO_R("Kineo-R", 0x04, EPC_PREFIX + "04",
                0x100, 5, 0, null),
        MODEL_SPIDER_R("Spider-R", 0x05, EPC_PREFIX + "05",
                0x100, 5, 0, null),
        MODEL_FENIX_VORTEX_RM("Fenix-Vortex-RM", 0x06, EPC_PREFIX + "06",
                0x100, 6, 0, null),
        MODEL_FENIX_RM("Fenix-RM", 0x07, EPC_PREFIX + "07",
                0x100, 4, 0, null),
        MODEL_HYGRO_FENIX_RM("Hygro-Fenix-RM", 0x08, EPC_PREFIX + "08",
                0x100, 6, 0, null),
        MODEL_X5_R("X5-R", 0x09, EPC_PREFIX + "09",
                0x92, 1, 0, null),
        MODEL_TITAN_R("Titan-R", 0x0A, EPC_PREFIX + "0A",
                0x92, 1, 0, null),
        MODEL_MEDUSA_RM("Medusa-RM", 0x0B, EPC_PREFIX + "0B",
                0x100, 5, 0, null),
        MODEL_METEO_RM("Meteo-RM", 0x0C, EPC_PREFIX + "0C",
                0x100, 5, 0, null),
        MODEL_MAGNETO_RM("Magneto-RM", 0x0D, EPC_PREFIX + "0D",
                0x100, 5, 0, null),
        MODEL_C_METER_RM("Cmeter-RM", 0x0E, EPC_PREFIX + "0E",
                0x100, 4, 0, null),
        MODEL_SPECTRE_RM("Spectre-RM", 0x0F, EPC_PREFIX + "0F",
                0x100, 5, 0, null),
        MODEL_CYCLON_RM("Cyclon-RM", 0x10, EPC_PREFIX + "10",
                0x100, 5, 0x91, "AAAA"),
        MODEL_ZYGOS_RM("Zygos-RM", 0x11, EPC_PREFIX + "11",
                0x100, 5, 0, null),
        MODEL_FENIX_RML("Fenix-RML", 0x12, EPC_PREFIX + "12",
                0x100, 5, 0, null),
        MODEL_HYGRO_FENIX_RML("Hygro-Fenix-RML", 0x13, EPC_PREFIX + "13",
                0x100, 5, 0, null),
        MDOEL_KINEO_RML("Kineo-RML", 0x14, EPC_PREFIX + "14",
                0x100, 5, 0, null),
        MODEL_R_METER_RML("Rmeter-RML", 0x15, EPC_PREFIX + "15",
                0x100, 5, 0, null),
        MODEL_FENIX_VORTEX_RML("Fenix-Vortex-RML", 0x16, EPC_PREFIX + "16",
                0x100, 5, 0, null),
        MODEL_MAGNETO_RML("Magneto-RML", 0x17, EPC_PREFIX + "17",
                0x100, 5, 0, null),
        MODEL_SPECTRE_RML("Spectre-RML", 0x18, EPC_PREFIX + "18",
                0x100, 5, 0, null),
        MODEL_CYCLON_RML("Cyclon-RML", 0x19, EPC_PREFIX + "19",
                0x100, 5, 0, null),
        /**
         * Code 0x1A has no entry, so an EPC carrying it resolves to MODEL_UNKNOWN.
         */
        MODEL_ROTOR_WT_RM("Roter-Wt-RM", 0x1B, EPC_PREFIX + "1B",
                0x100, 5, 0, null),
        MODEL_ROTOR_WC_RM("Roter-Wc-RM", 0x1C, EPC_PREFIX + "1C",
                0x100, 5, 0, null),
        MODEL_ROTOR_WV_RM("Roter-Wv-RM", 0x1D, EPC_PREFIX + "1D",
                0x100, 5, 0, null),
        MODEL_ELECTRA_CT_RM("Electra-Ct-RM", 0x1E, EPC_PREFIX + "1E",
                0x100, 5, 0, null),
        /**
         * Reads a single word from pointer 0x00, unlike the 0x100 or 0x92 used by the other
         * models.
         */
        MODEL_OWELL("Owell", 0x1F, EPC_PREFIX + "1F",
                0x00, 1, 0, null),
        /**
         * Shares code -1 with MODEL_UNKNOWN, so fromModelCode never returns it; it is reached only
         * by name, as in getTagSelect and FarsenseSensorAccess.selectSensor.
         */
        MODEL_ALL("All Farsense Tag", -1, EPC_PREFIX,
                0x100, 5, 0, null)
        ;

        private String mName;
        private int mModelCode;
        private String mEpcMask;
        private int mReadWordPointer;
        private int mReadWordCount;
        private int mWriteWordPointer;
        private String mWriteData;

        Model(String name, int model, String epcMask,
              int readWordPtr, int readWordCnt,
              int writeWordPtr, String writeData) {
            this.mName = name;
            this.mModelCode = model;
            this.mEpcMask = epcMask;
            this.mReadWordPointer = readWordPtr;
            this.mReadWordCount = readWordCnt;
            this.mWriteWordPointer = writeWordPtr;
            this.mWriteData = writeData;
        }

        public static Model fromModelCode(int modelCode) {
            // Scans in declaration order and returns the first match, which is why -1 resolves to
            // MODEL_UNKNOWN rather than MODEL_ALL.
            for (Model tag : Model.values()) {
                if (tag.mModelCode == modelCode) {
                    return tag;
                }
            }
            return MODEL_UNKNOWN;
        }

        public String getEpcMask() {
            return mEpcMask;
        }

        public int getModelCode() {
            return mModelCode;
        }

        public int getReadWordCount() {
            return mReadWordCount;
        }

        public int getReadWordPointer() {
            return mReadWordPointer;
        }

        public String getWriteData() {
            return mWriteData;
        }

        public int getWriteWordPointer() {
            return mWriteWordPointer;
        }

        /**
         * Indicate whether the sensor model has a write word pointer and write data,
         * as used to trigger its PTL LED indicator.
         *
         * @return boolean
         */
        public boolean isWritable() {
            // Both parts are needed: a pointer with null data, or data at pointer 0, counts as not
            // writable.
            return mWriteWordPointer != 0x00 && mWriteData != null;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

}
