/*
 * Holds process-wide reader settings in static fields: device name, reader module, RFID serial
 * port and baud rate, supported baud rates, and an admin-unlock flag. While an override still
 * holds its sentinel ("None" or ReaderModuleType.NONE), its getter returns a built-in default. The
 * baud rate getter is the exception: it returns the override as is, which is -1 until
 * setRfidSerialPortBaudrateOverride is called. The default baud rate comes from
 * getRfidSerialPortBaudrateDefualt.
 */
package com.jaldetor.lib.util;

import android.os.Build;

import com.jaldetor.lib.rfid.type.ReaderModuleType;

public final class ConfigUtil {

    private static final String TAG = "ConfigUtil";
    private static final boolean DEBUG = false;

    private static final String DEFAULT_RFID_SERIAL_PORT = "/dev/ttyS2";
    private static final int DEFAULT_RFID_SERIAL_PORT_BAUDRATE = 921600; /* 115200, 230400, 460800, 921600 */
    private static final String DEFAULT_SCANNER_SERIAL_PORT = "/dev/ttyS3";

    /**********************************************************************************************/

    private static String mDeviceNameOverride = "None";
    private static ReaderModuleType mDeviceReaderModuleOverride = ReaderModuleType.NONE;
    private static String  mDeviceRfidSerialPortOverride = "None";
    private static int mDeviceRfidSerialPortBaudrateOverride = -1;

    private static String mAdminUnlockCode = "fwGpYBEkjBOMELQDavz8hA==\n";
    /**
     * Once a matching code sets this to true, it stays true for the life of the process; nothing
     * in this class clears it.
     */
    private static boolean mAdminCodeUnlocked = false;

    /**********************************************************************************************/

    private static int[] mSupportedBaudrateList = {115200, 230400, 460800, 921600};
    /**
     * Fixed text form of the baud rates. setRfidSerialPortSupportedBaudrateList replaces only the
     * int list, not this one.
     */
    private static String[] mSupportedBaudrateStringList = {
            "115200",
            "230400",
            "460800",
            "921600"
    };

    /**********************************************************************************************/

    public static ReaderModuleType getDeviceReaderModule() {
        if (ReaderModuleType.NONE.equals(mDeviceReaderModuleOverride)) {
            return ReaderModuleType.IDRO900MI;
        } else {
            return mDeviceReaderModuleOverride;
        }
    }

    public static void setDeviceName(String deviceName) {
        mDeviceNameOverride = deviceName;
    }

    public static void setRfidSerialPortSupportedBaudrateList(int[] supportedBaudrateList) {
        mSupportedBaudrateList = supportedBaudrateList;
    }

    /**********************************************************************************************/

    public static boolean checkAdminCodeUnlocked() {
        return mAdminCodeUnlocked;
    }

    public static String getDeviceName() {
        // Passing "None" to setDeviceName brings back Build.MODEL. A null name is returned as
        // null.
        if ("None".equals(mDeviceNameOverride)) {
            return Build.MODEL;
        } else {
            return mDeviceNameOverride;
        }
    }

    public static String getDeviceReaderModuleType(ReaderModuleType type) {
        String readerModuleType = "NONE";

        if (type == null) {
            return "NONE";
        }

        // Only IDRO900MI is turned into its name. Every other value, NONE included, yields "NONE".
        switch (type) {
            case IDRO900MI: {
                readerModuleType = type.toString();
                break;
            }
            default: {
                break;
            }
        }

        return readerModuleType;
    }

    public static String getRfidSerialPort() {
        if ("None".equals(mDeviceRfidSerialPortOverride)) {
            return DEFAULT_RFID_SERIAL_PORT;
        } else {
            return mDeviceRfidSerialPortOverride;
        }
    }

    public static int getRfidSerialPortBaudrate() {
        return mDeviceRfidSerialPortBaudrateOverride;
    }

    public static int getRfidSerialPortBaudrateDefualt() {
        return DEFAULT_RFID_SERIAL_PORT_BAUDRATE;
    }

    /**
     * Returns the shared array itself, so a caller's writes to it are seen by every later caller.
     */
    public static int[] getRfidSerialPortSupportedBaudrateList() {
        return mSupportedBaudrateList;
    }

    public static String[] getRfidSerialPortSupportedBaudrateStringList() {
        return mSupportedBaudrateStringList;
    }

    public static void setRfidSerialPortBaudrateOverride(int baudrate) {
        mDeviceRfidSerialPortBaudrateOverride = baudrate;
    }


    public static boolean verifyAdminUnlockCode(String code) {
        // Compares the stored encoded value with ByteUtil.encode of the input. A wrong code
        // returns false but does not undo an earlier unlock.
        boolean ret = mAdminUnlockCode.equals(ByteUtil.encode(code));

        if (!mAdminCodeUnlocked && ret) {
            mAdminCodeUnlocked = true;
        }

        return ret;
    }
}
