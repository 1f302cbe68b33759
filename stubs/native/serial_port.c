/*
 * Stands in for the handheld's JNI library serial_port, which com.jaldetor.lib.io.serial.SerialPort
 * loads: openSerialPort opens a device file as a raw serial line at the given baud rate and hands
 * back its FileDescriptor; closeSerialPort closes it.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate) {
    switch (baudrate) {
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        case 460800: return B460800;
        case 921600: return B921600;
        default: return 0;
    }
}

JNIEXPORT jobject JNICALL
Java_com_jaldetor_lib_io_serial_SerialPort_openSerialPort(JNIEnv *env, jclass cls, jstring path, jint baudrate) {
    speed_t speed = to_speed(baudrate);
    if (speed == 0) {
        fprintf(stderr, "serial_port: unsupported baud rate %d\n", (int) baudrate);
        return NULL;
    }

    const char *device = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(device, O_RDWR | O_NOCTTY);
    if (fd < 0) {
        perror(device);
        (*env)->ReleaseStringUTFChars(env, path, device);
        return NULL;
    }
    (*env)->ReleaseStringUTFChars(env, path, device);

    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }

    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject descriptor = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
    (*env)->SetIntField(env, descriptor, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
    return descriptor;
}

JNIEXPORT void JNICALL
Java_com_jaldetor_lib_io_serial_SerialPort_closeSerialPort(JNIEnv *env, jclass cls, jobject descriptor) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, descriptor), "fd", "I");
    int fd = (*env)->GetIntField(env, descriptor, field);
    if (fd >= 0) {
        close(fd);
        (*env)->SetIntField(env, descriptor, field, -1);
    }
}
