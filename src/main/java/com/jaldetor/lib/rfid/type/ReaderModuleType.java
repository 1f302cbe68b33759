/*
 * Lists reader module kinds, each with a numeric code and a display label that toString returns,
 * and resolves a code back to its constant.
 */
package com.jaldetor.lib.rfid.type;

public enum ReaderModuleType {
    NONE(0, "NONE"),
    IDRO900MI(1, "IDRO900MI"),
    REMOTE(50, "REMOTE"),
    ;

    private int code;
    private String label;

    ReaderModuleType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * Searches values() in order. Any unmatched code, such as 2, returns NONE, the same as code 0,
     * so the two cases cannot be told apart.
     */
    public static ReaderModuleType valueOf(int code) {
        for (ReaderModuleType type : ReaderModuleType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }

        return NONE;
    }

    public int getCode() {
        return this.code;
    }

    public String toString() {
        return this.label;
    }
}
