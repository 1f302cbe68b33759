/*
 * Stands in for the handheld's JNI library system_control, which com.jaldetor.lib.control.HWControl
 * loads: the power lines of the RFID module and the barcode scanner, the RFID reset line and the
 * scanner's trigger and aim. There is no such hardware here; each call is logged (to stderr and,
 * one line each, to system_control.log beside this library) and its state kept.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int scan_power, rfid_power, scan_trigger, scan_aim, rfid_resets;

static void note(const char *line) {
    Dl_info self;
    char path[4096];
    fprintf(stderr, "system_control: %s\n", line);
    if (dladdr((void *) note, &self) && self.dli_fname && strlen(self.dli_fname) < sizeof path - 32) {
        strcpy(path, self.dli_fname);
        char *slash = strrchr(path, '/');
        strcpy(slash ? slash + 1 : path, "system_control.log");
        FILE *log = fopen(path, "a");
        if (log) {
            fprintf(log, "%s\n", line);
            fclose(log);
        }
    }
}

static void set(const char *name, int *state, jboolean on) {
    char line[64];
    *state = on ? 1 : 0;
    snprintf(line, sizeof line, "%s %s", name, on ? "on" : "off");
    note(line);
}

JNIEXPORT void JNICALL Java_com_jaldetor_lib_control_HWControl_powerScan(JNIEnv *env, jclass cls, jboolean on) {
    set("scanner power", &scan_power, on);
}

JNIEXPORT void JNICALL Java_com_jaldetor_lib_control_HWControl_powerRfid(JNIEnv *env, jclass cls, jboolean on) {
    set("rfid power", &rfid_power, on);
}

JNIEXPORT void JNICALL Java_com_jaldetor_lib_control_HWControl_resetRfid(JNIEnv *env, jclass cls) {
    char line[64];
    snprintf(line, sizeof line, "rfid reset (%d)", ++rfid_resets);
    note(line);
}

JNIEXPORT void JNICALL Java_com_jaldetor_lib_control_HWControl_enableScanTrigger(JNIEnv *env, jclass cls, jboolean on) {
    set("scanner trigger", &scan_trigger, on);
}

JNIEXPORT void JNICALL Java_com_jaldetor_lib_control_HWControl_enableScanAim(JNIEnv *env, jclass cls, jboolean on) {
    set("scanner aim", &scan_aim, on);
}
