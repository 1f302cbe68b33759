/*
 * Stateless static wrapper that switches the barcode scanner and RFID hardware through native
 * calls in the system_control library. Each public method logs its request and forwards it to one
 * or more native methods, ordering the calls where power and scanner controls change together.
 */
package com.jaldetor.lib.control;

import com.jaldetor.lib.util.DeviceUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

//
// Control for H/W
//

public class HWControl {
    private static final String TAG = "HWControl";
    private static final boolean DEBUG = false;

    static {
        // The native library is loaded only on supported devices. On any other device, calling a
        // native method below throws UnsatisfiedLinkError, so callers must check support first.
        if (DeviceUtil.supported() == true) {
            System.loadLibrary("system_control");
        }
    }

    //
    // JNI - Native Methods
    //

    private static native void powerScan(boolean powerOn);
    private static native void powerRfid(boolean powerOn);

    private static native void resetRfid();

    private static native void enableScanTrigger(boolean enabled);
    private static native void enableScanAim(boolean enabled);

    //
    // Methods
    //

    /** RFID Power **/
    public static void enableRfidPower(boolean enabled) {
        LogUtil.log(3, DEBUG, TAG, "enableRfidPower: enable=" + enabled);

        // Reboot RFID
        if (enabled == true) {
            // Enabling power-cycles the module: power goes off, the thread waits 100 ms, then
            // power comes on. Disabling only switches it off.
            powerRfid(false);
            SysUtil.sleep(100);
        }

        powerRfid(enabled);
    }

    /** Barcode Power **/
    public static void enableBarcodePower(boolean enabled) {
        LogUtil.log(3, DEBUG, TAG, "enableBarcodePower: enable=" + enabled);

        // The order is mirrored: enabling turns trigger and aim on before power, and disabling
        // cuts power before turning them off. Within this method, power is never on while trigger
        // and aim are off.
        if (enabled == true) {
            enableScanTrigger(enabled);
            enableScanAim(enabled);

            powerScan(enabled);
        } else {
            powerScan(enabled);

            enableScanTrigger(enabled);
            enableScanAim(enabled);
        }
    }

    /** Barcode Trigger **/
    public static void enableBarcodeScanTrigger(boolean enabled) {
        LogUtil.log(3, DEBUG, TAG, "enableBarcodeScanTrigger: enable=" + enabled);

        enableScanTrigger(enabled);
    }

    /** Barcode Aim **/
    public static void enableBarcodeScanAim(boolean enabled) {
        LogUtil.log(3, DEBUG, TAG, "enableBarcodeScanAim: enable=" + enabled);

        enableScanAim(enabled);
    }
}
