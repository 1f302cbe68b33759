/*
 * Opens a serial device file through native calls and exposes it as a Channel whose streams wrap
 * the resulting file descriptor. When the device file is not both readable and writable, connect
 * and isAvailable each start a superuser shell, run chmod 666 on the file and check access again.
 * connect keeps the descriptor in a field until disconnect closes and clears it. isAvailable opens
 * its own temporary descriptor and closes it after a short pause, leaving the connection field
 * untouched.
 */
package com.jaldetor.lib.io.serial;

import com.jaldetor.lib.channel.Channel;
import com.jaldetor.lib.util.DeviceUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort implements Channel {
    private static final boolean DEBUG = false;
    private static final String TAG = "SerialPort";

    private final String path;
    private final int baudRate;

    private FileDescriptor fileDescriptor;

    static {
        // The native library is loaded only on supported devices; elsewhere the native open and
        // close methods stay unlinked and calling them fails.
        if (DeviceUtil.supported()) {
            System.loadLibrary("serial_port");
        }
    }

    public SerialPort(String path, int baudRate) {
        this.path = path;
        this.baudRate = baudRate;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public boolean connect() {
        File file = new File(path);

        LogUtil.log(2, DEBUG, TAG, "connect SerialPort ('" + path + "', " + baudRate + ")");

        // Permission is requested only when the process cannot both read and write the device
        // file.
        if (!file.canRead() || !file.canWrite()) {
            try {
                Process process = Runtime.getRuntime().exec("/system/bin/su");

                // The chmod command is followed by exit on the shell's standard input so the shell
                // terminates and waitFor can return.
                String cmd = "chmod 666 " + file.getAbsolutePath() + "\n" + "exit\n";

                process.getOutputStream().write(cmd.getBytes());
                process.getOutputStream().flush();

                int exitValue = process.waitFor();

                // Success needs a zero exit code and also access re-checked on the file itself,
                // since the shell exiting cleanly does not prove chmod worked.
                if ((exitValue != 0) || !file.canRead() || !file.canWrite()) {
                    LogUtil.log(0, DEBUG, TAG, "failed to obtain permission for serial port ('" + path + "', " + baudRate + ")");
                    return false;
                }
            } catch (Exception e) {
                LogUtil.log(0, DEBUG, TAG, "failed to obtain permission for serial port ('" + path + "', " + baudRate + ")");
                return false;
            }
        }

        try {
            // Callers treat a null descriptor and any thrown exception the same way, as a failed
            // open that makes connect return false.
            fileDescriptor = openSerialPort(file.getAbsolutePath(), baudRate);

            if (fileDescriptor == null) {
                LogUtil.log(0, DEBUG, TAG, "failed to open serial port ('" + path + "', " + baudRate + ")");
                return false;
            }
        } catch (Exception e) {
            LogUtil.log(0, DEBUG, TAG, "failed to open serial port ('" + path + "', " + baudRate + ")");
            return false;
        }

        return true;
    }

    @Override
    public void disconnect() {
        if (fileDescriptor == null) {
            return;
        }

        closeSerialPort(fileDescriptor);

        // Clearing the field makes isConnected return false and turns a repeated disconnect into a
        // no-op.
        fileDescriptor = null;
    }

    @Override
    public boolean isConnected() {
        return (fileDescriptor != null);
    }

    @Override
    public InputStream getInputStream() {
        // Each call wraps the same descriptor in a new stream, so it should follow a successful
        // connect; with a null descriptor the FileInputStream constructor throws
        // NullPointerException.
        return new FileInputStream(fileDescriptor);
    }

    @Override
    public OutputStream getOutputStream() {
        return new FileOutputStream(fileDescriptor);
    }

    /***
     * 디바이스 사용 가능 여부를 반환한다.
     * @return 디바이스 사용 가능 여부
     */
    @Override
    public boolean isAvailable() {
        // A null path or zero baud rate is rejected before any file access or shell call.
        if ((path == null) || (baudRate == 0)) {
            LogUtil.log(0, DEBUG, TAG, "isAvailable() - failed to invalid arguments [["
                    + (path == null ? "null" : path) + "], " + baudRate + "]");

            return false;
        }

        File file = new File(path);

        if (!file.canRead() || !file.canWrite()) {
            try {
                // Unlike connect, this runs su by name; the command is flushed before waiting.
                Process process = Runtime.getRuntime().exec("su");

                String cmd = "chmod 666 " + file.getAbsolutePath() + "\n" + "exit\n";

                process.getOutputStream().write(cmd.getBytes());
                process.getOutputStream().flush();

                int exitValue = process.waitFor();

                if ((exitValue != 0) || !file.canRead() || !file.canWrite()) {
                    LogUtil.log(0, DEBUG, TAG, "isAvailable() - failed to obtain permission for serial port ["
                            + "[" + (path == null ? "null" : path) + "], " + baudRate + "]");
                    return false;
                }
            } catch (Exception e) {
                LogUtil.log(0, DEBUG, TAG, "isAvailable() - failed to obtain permission for serial port ["
                        + "[" + (path == null ? "null" : path) + "], " + baudRate + "]");
                return false;
            }
        }

        FileDescriptor fd;

        try {
            fd = openSerialPort(file.getAbsolutePath(), baudRate);

            if (fd == null) {
                LogUtil.log(0, DEBUG, TAG, "isAvailable() - failed to open serial port ["
                        + "[" + (path == null ? "null" : path) + "], " + baudRate + "]");
                return false;
            }
        } catch (Exception e) {
            LogUtil.log(0, DEBUG, TAG, "isAvailable() - failed to open serial port ["
                    + "[" + (path == null ? "null" : path) + "], " + baudRate + "]");
            return false;
        }

        if (fd != null) {
            // The probe descriptor is held for 50 ms and then closed, so availability means the
            // port could be opened and released with these settings.
            SysUtil.sleep(50L);

            closeSerialPort(fd);
        }

        return true;
    }

    /**
     * Returns a descriptor for the device configured at the given baud rate; callers treat null as
     * failure.
     */
    private static native FileDescriptor openSerialPort(String device, int baudrate);

    /**
     * Closes a descriptor obtained from openSerialPort; both connect's descriptor and
     * isAvailable's probe are released here.
     */
    private static native void closeSerialPort(FileDescriptor device);
}
