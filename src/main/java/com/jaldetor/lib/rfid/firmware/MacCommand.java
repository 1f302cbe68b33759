/*
 * Builds fixed 8-byte frames for the radio MAC. Register reads start with 0x00, register writes
 * with 0x01, and control commands with 0x40 followed by a command code of 1, 2 or 3.
 */
package com.jaldetor.lib.rfid.firmware;

import android.util.Log;

import com.jaldetor.lib.util.LogUtil;

public class MacCommand {
    private static final String TAG = "MacCmd";

    private static final boolean DEBUG = false;

    private static final int MAX_DATA_LENGTH = 64;
    /**
     * Control codes placed in byte 1 by getControlData: cancel 1, reboot 2, abort 3, e.g. abort
     * yields 40 03 00 00 00 00 00 00.
     */
    private static final int CMD_CANCEL = 0x1;
    private static final int CMD_REBOOT = 0x2;
    private static final int CMD_ABORT = 0x3;
    private static final int COMMAND_CODE_4 = 0x4;
    private static final int COMMAND_CODE_5 = 0x5;
    private static final int COMMAND_CODE_6 = 0x6;
    private static final int COMMAND_CODE_7 = 0x7;

    public MacCommand() {
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "MacCmd");
    }

    public byte[] getRadioAbortOperationData() {
        LogUtil.log(Log.DEBUG, DEBUG, TAG,"getRadioAbortOperationData");
        return getControlData(CMD_ABORT);
    }

    public byte[] getMacReadRegisterData(int address) {
        LogUtil.log(Log.DEBUG, DEBUG, TAG,"getMacReadRegisterData");
        // Only the low 16 bits of address are sent, low byte first in bytes 2-3, e.g. 0x0F00 gives
        // 00 0F; the last four bytes stay zero.
        return new byte[] {0x00, 0x00, (byte)(address & 0xff), (byte)((address >> 8) & 0xff), 0x00, 0x00, 0x00, 0x00};
    }

    public byte[] getMacWriteRegisterData(int address, int value) {
        LogUtil.log(Log.DEBUG, DEBUG, TAG,"getMacWriteRegisterData");
        // All 32 bits of value fill bytes 4-7 low byte first, e.g. writing 1 to 0x0700 gives 01 00
        // 00 07 01 00 00 00.
        return new byte[] {0x01, 0x00, (byte)(address & 0xff), (byte)((address >> 8) & 0xff),
                (byte)(value & 0xff), (byte)((value >> 8) & 0xff), (byte)((value >> 16) & 0xff), (byte)((value >> 24) & 0xff)};
    }

    public byte[] getRadioCancelOperationData() {
        LogUtil.log(Log.DEBUG, DEBUG, TAG,"getRadioCancelOperationData");
        return getControlData(CMD_CANCEL);
    }

    public byte[] getRadioAbortOperationData2() {
        LogUtil.log(Log.DEBUG, DEBUG, TAG,"getRadioAbortOperationData");
        return new byte[] {};
    }

    public byte[] getRadioAbortOperationData3() {
        LogUtil.log(Log.DEBUG, DEBUG, TAG,"getRadioAbortOperationData");
        return new byte[] {};
    }

    public byte[] getRadioRebootData() {
        LogUtil.log(Log.DEBUG, DEBUG, TAG,"getRadioRebootData");
        return getControlData(CMD_REBOOT);
    }

    /**
     * Control frame: 0x40, the command, then six zero bytes.
     */
    private byte[] getControlData(int command) {
        // The command is cast to a byte, so only its low 8 bits survive; the codes passed in here
        // all fit.
        return new byte[] {0x40, (byte)command, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    }

    public byte[] getRadioAbortOperationData4() {
        LogUtil.log(Log.DEBUG, DEBUG, TAG,"getRadioAbortOperationData");
        return new byte[] {};
    }

    public byte[] getRadioAbortOperationData5() {
        LogUtil.log(Log.DEBUG, DEBUG, TAG,"getRadioAbortOperationData");
        return new byte[] {};
    }
}
