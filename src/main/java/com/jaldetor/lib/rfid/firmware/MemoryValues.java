/*
 * Holds one register access's address, value and status plus an RF command code, with -1 marking
 * address, value and status as unset. The constructor and resetToDefaults put the object into that
 * state, with the command code at 0. The setters store their arguments unchanged. The command
 * getter and setter pass the code through describeCommand only to build log text; callers always
 * get back the stored integer.
 */
package com.jaldetor.lib.rfid.firmware;

import android.util.Log;

import com.jaldetor.lib.util.LogUtil;

public class MemoryValues {
    private static final String TAG = "MemValues";

    private static final boolean DEBUG = false;

    /**
     * Sentinel for unset fields; a field explicitly set to -1 reads the same as an unset one.
     */
    private static final int NOT_SET = -1;

    private int address;
    private int value;
    private int status;
    /**
     * Command code; it is 0 after a reset, a code describeCommand has no name for.
     */
    private int rfCommand;

    public MemoryValues() {
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "MemValues");

        resetToDefaults();
    }

    /**
     * Maps a command code to a name for log messages; codes with no case, such as 0, 12-14 or
     * 54-99, return null, which the string concatenation in the callers prints as null.
     */
    private String describeCommand(int rfCommand_in) {
        String command = null;

        // Cases exist for 1-11, 15-53, 100, 200-208 and 300; anything else leaves command null.
        switch (rfCommand_in) {
            case 1:
                command = "INVENTORY";
                break;
            case 2:
                command = "STOP_INVENTORY";
                break;
            case 3:
                command = "READ";
                break;
            case 4:
                command = "WRITE";
                break;
            case 5:
                command = "KILL";
                break;
            case 6:
                command = "LOCK";
                break;
            case 7:
                command = "BLOCK_WRITE";
                break;
            case 8:
                command = "BLOCK_ERASE";
                break;
            case 9:
                command = "BLOCK_PERMALOCK";
                break;
            case 10:
                command = "WRITE_ACCESS_PASSWORD";
                break;
            case 11:
                command = "WRITE_KILL_PASSWORD";
                break;
            case 15:
                command = "POWER";
                break;
            case 16:
                command = "TAGMSK_BANK";
                break;
            case 17:
                command = "TAGMSK_PTR";
                break;
            case 18:
                command = "TAGMSK_CFG";
                break;
            case 19:
                command = "TAGMSK_LEN";
                break;
            case 20:
                command = "DWELL_TIME";
                break;
            case 21:
                command = "MAC_VERSION";
                break;
            case 22:
                command = "SINGULATION";
                break;
            case 23:
                command = "MIN_SINGULATION";
                break;
            case 24:
                command = "MAX_SINGULATION";
                break;
            case 25:
                command = "GET_SELECTION";
                break;
            case 26:
                command = "SELECTION";
                break;
            case 27:
                command = "REMOVE_SELECTION";
                break;
            case 28:
                command = "REBOOT";
                break;
            case 29:
                command = "TOGGLE";
                break;
            case 30:
                command = "HOPPING";
                break;
            case 31:
                command = "HOPPINGCHANNEL";
                break;
            case 32:
                command = "TAGMSK_MASK_0_3";
                break;
            case 33:
                command = "TAGMSK_MASK_4_7";
                break;
            case 34:
                command = "TAGMSK_MASK_8_11";
                break;
            case 35:
                command = "TAGMSK_MASK_12_15";
                break;
            case 36:
                command = "TAGMSK_MASK_16_19";
                break;
            case 37:
                command = "TAGMSK_MASK_20_23";
                break;
            case 38:
                command = "TAGMSK_MASK_24_27";
                break;
            case 39:
                command = "TAGMSK_MASK_28_31";
                break;
            case 40:
                command = "RFMODE";
                break;
            case 41:
                command = "REGION";
                break;
            case 42:
                command = "BAUD_RATE";
                break;
            case 43:
                command = "REGULATORY";
                break;
            case 44:
                command = "";
                break;
            case 45:
                command = "ACCESS_PWD";
                break;
            case 46:
                command = "";
                break;
            case 47:
                command = "RSSI";
                break;
            case 48:
                command = "INV_SELECTION_TARGET";
                break;
            case 49:
                command = "INV_SESSION_TARGET";
                break;
            case 50:
                command = "SESSION";
                break;
            case 51:
                command = "ACCESS_TIMEOUT";
                break;
            case 52:
                command = "ACCESS_RETRY_INTERVAL";
                break;
            case 53:
            // 53 and 100 fall through to the same name.
            case 100:
                command = "SELECTION_STATE";
                break;
            case 200:
                command = "";
                break;
            case 201:
                command = "";
                break;
            case 202:
                command = "FUJITSU_READ_BLOCK_LOCK";
                break;
            case 203:
                command = "";
                break;
            case 204:
                command = "";
                break;
            case 205:
                command = "";
                break;
            case 206:
                command = "FUJITSU_AREA_READ_LOCK";
                break;
            case 207:
                command = "FUJITSU_AREA_WRITE_LOCK";
                break;
            case 208:
                command = "";
                break;
            case 300:
                command = "LONGJING_LED_TAG_SELECT";
                break;
        }

        return command;
    }

    public int getAddress() {
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "getAddress");
        return this.address;
    }

    public void setAddress(int address) {
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "setAddress");
        this.address = address;
    }

    /**
     * Sets the three register fields together but leaves rfCommand as it was.
     */
    public void setAllValues(int address, int value, int status) {
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "setAllValues");

        this.address = address;
        this.value = value;
        this.status = status;
    }

    public int getRfCommand() {
        // describeCommand runs on every call whatever the DEBUG flag, because the message string
        // is built before the log call.
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "getRFCommand: " + describeCommand(this.rfCommand));
        return this.rfCommand;
    }

    public void setRfCommand(int rfCommand) {
        // Any int is accepted; an unknown code is still stored and only shows as null in the log
        // text.
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "setRFCommand: " + describeCommand(rfCommand));
        this.rfCommand = rfCommand;
    }

    public int getStatus() {
        // Returns -1 until a status is stored by setStatus or setAllValues.
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "getStatus");
        return this.status;
    }

    public void setStatus(int status) {
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "setStatus");
        this.status = status;
    }

    public int getValue() {
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "getValue");
        return this.value;
    }

    public void setValue(int value) {
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "setValue");
        this.value = value;
    }

    /**
     * Also called by the constructor, so a new object and a reset one hold identical values.
     */
    public void resetToDefaults() {
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "Default");

        address = NOT_SET;
        value = NOT_SET;
        status = NOT_SET;
        // rfCommand uses 0 rather than NOT_SET, so a reset command code reads 0, not -1.
        rfCommand = 0;
    }
}
