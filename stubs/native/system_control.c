/*
 * Stands in for the handheld's JNI library system_control, which com.jaldetor.lib.control.HWControl
 * loads: the power lines of the RFID module and the barcode scanner, the RFID reset line and the
 * scanner's trigger and aim. There is no such hardware here; each call is logged and its state kept.
 */
#include <jni.h>
#include <stdio.h>

static int scan_power, rfid_power, scan_trigger, scan_aim, rfid_resets;

static void set(const char *name, int *state, jboolean on) {
    *state = on ? 1 : 0;
    fprintf(stderr, "system_control: %s %s\n", name, on ? "on" : "off");
}

JNIEXPORT void JNICALL Java_com_jaldetor_lib_control_HWControl_powerScan(JNIEnv *env, jclass cls, jboolean on) {
    set("scanner power", &scan_power, on);
}

JNIEXPORT void JNICALL Java_com_jaldetor_lib_control_HWControl_powerRfid(JNIEnv *env, jclass cls, jboolean on) {
    set("rfid power", &rfid_power, on);
}

JNIEXPORT void JNICALL Java_com_jaldetor_lib_control_HWControl_resetRfid(JNIEnv *env, jclass cls) {
    rfid_resets++;
    fprintf(stderr, "system_control: rfid reset (%d)\n", rfid_resets);
}

JNIEXPORT void JNICALL Java_com_jaldetor_lib_control_HWControl_enableScanTrigger(JNIEnv *env, jclass cls, jboolean on) {
    set("scanner trigger", &scan_trigger, on);
}

JNIEXPORT void JNICALL Java_com_jaldetor_lib_control_HWControl_enableScanAim(JNIEnv *env, jclass cls, jboolean on) {
    set("scanner aim", &scan_aim, on);
}
