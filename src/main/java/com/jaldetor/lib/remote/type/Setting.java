/*
 * Wraps a named SharedPreferences file opened with MODE_MULTI_PROCESS. It exposes typed getters
 * and setters for the device name, the connectivity switches, the preferred connectivity, the
 * serial baud rate, and the loopback and packet-log flags. The constructor seeds every key with
 * its current value, or a default when absent, and commits once, so the first use writes defaults
 * and later uses keep stored values. Every setter writes through the one shared editor and commits
 * at once, while getters read straight from preferences.
 */
package com.jaldetor.lib.remote.type;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.jaldetor.lib.util.LogUtil;

import java.util.UUID;

public class Setting {

    /**
     * Baud rates on offer; the first entry, 115200, is the default the constructor stores.
     */
    public static final int[] BAUDRATES = new int[]{115200, 230400, 380400, 460800, 921600, 1500000, 2500000};

    private final String tag = Setting.class.getSimpleName();
    private final boolean debugEnabled = false;

    private Context context;
    /**
     * Both preferences and editor are created once in the constructor and reused by every getter
     * and setter, so a failed construction leaves nothing usable.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private final int defaultBaudrate = BAUDRATES[0];
    private final String prefsName = "demo_unified";

    private final String keyDeviceName = "device_name";
    private final String keyPreferredConnectivity = "connectivity_preferred";
    private final String keySerialEnabled = "connectivity_serial";
    private final String keyUsbEnabled = "connectivity_usb";
    private final String keyBleEnabled = "connectivity_ble";
    private final String keyBtSppEnabled = "connectivity_bt_spp";
    private final String keyWifiEnabled = "connectivity_wifi";
    private final String keyWifiP2pEnabled = "connectivity_wifi_direct";
    private final String keySerialBaudrate = "serial_baudrate";
    private final String keyBleConnectionMode = "";
    private final String keyRawLoopback = "enable_raw_loopback";
    private final String keyPacketLoopback = "enable_packet_loopback";
    private final String keyPacketLog = "show_packet";

    /**
     * Generated afresh on each construction but persisted only when no device name is stored yet.
     */
    private String defaultDeviceName;

    public Setting(Context context) {
        // A null context makes the first call throw; the catch rethrows a new NullPointerException
        // carrying only the original message.
        try {
            this.context = context;
            preferences = context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
            editor = preferences.edit();

            String uuid = UUID.randomUUID().toString();
            int strLen = uuid.length();

            // A UUID string has 36 characters, so substring(31, 35) takes four hex characters and
            // drops the last one, giving the model string, a dash and those four characters.
            defaultDeviceName = Build.MODEL + "-" + uuid.substring(strLen - 5, strLen - 1);

            // Reading each key with its default and writing it back leaves existing values
            // untouched and fills only the missing ones; the single commit below persists them
            // together.
            editor.putString(keyDeviceName, preferences.getString(keyDeviceName, defaultDeviceName));
            editor.putInt(keyPreferredConnectivity, preferences.getInt(keyPreferredConnectivity, 0));
            editor.putBoolean(keySerialEnabled, preferences.getBoolean(keySerialEnabled, true));
            editor.putBoolean(keyUsbEnabled, preferences.getBoolean(keyUsbEnabled, false));
            editor.putBoolean(keyBleEnabled, preferences.getBoolean(keyBleEnabled, true));
            editor.putBoolean(keyBtSppEnabled, preferences.getBoolean(keyBtSppEnabled, false));
            editor.putBoolean(keyWifiEnabled, preferences.getBoolean(keyWifiEnabled, true));
            editor.putBoolean(keyWifiP2pEnabled, preferences.getBoolean(keyWifiP2pEnabled, false));
            editor.putInt(keySerialBaudrate, preferences.getInt(keySerialBaudrate, defaultBaudrate));
            editor.putInt(keyBleConnectionMode, preferences.getInt(keyBleConnectionMode, 0));
            editor.putBoolean(keyRawLoopback, preferences.getBoolean(keyRawLoopback, false));
            editor.putBoolean(keyPacketLoopback, preferences.getBoolean(keyPacketLoopback, false));
            editor.putBoolean(keyPacketLog, preferences.getBoolean(keyPacketLog, false));
            // commit writes synchronously, so the seeded defaults are stored before the
            // constructor returns.
            editor.commit();
        } catch(NullPointerException e) {
            throw new NullPointerException(e.getMessage());
        }
    }

    public int getBleConnectionMode() {
        int mode = preferences.getInt(keyBleConnectionMode, 0);
        LogUtil.log(3, debugEnabled, tag, "getBleConnectionMode() mode=" + mode);

        return mode;
    }

    public boolean getBleEnabledState() {
        boolean state = preferences.getBoolean(keyBleEnabled, true);
        LogUtil.log(3, debugEnabled, tag, "getBleEnabledState() state=" + state);

        return state;
    }

    public boolean getBtSppEnabledState() {
        // The fallback true only applies if the key is missing, because the constructor already
        // stored false when none existed.
        boolean state = preferences.getBoolean(keyBtSppEnabled, true);
        LogUtil.log(3, debugEnabled, tag, "getBtSppEnabledState() state=" + state);

        return state;
    }

    public String getDeviceName() {
        // Falls back to this instance's generated name, which differs per construction, only when
        // the key is missing.
        String name = preferences.getString(keyDeviceName, defaultDeviceName);
        LogUtil.log(3, debugEnabled, tag, "getDeviceName() name=" + name);

        return name;
    }

    public boolean getPacketLogEnabledState() {
        boolean enabled = preferences.getBoolean(keyPacketLog, false);
        LogUtil.log(3, debugEnabled, tag, "getPacketLogEnabledState() enabled=" + enabled);

        return enabled;
    }

    public boolean getPacketLoopbackEnabledState() {
        boolean enabled = preferences.getBoolean(keyPacketLoopback, false);
        LogUtil.log(3, debugEnabled, tag, "getPacketLoopbackEnabledState() enabled=" + enabled);

        return enabled;
    }

    public int getPreferredConnectivity() {
        int connectivity = preferences.getInt(keyPreferredConnectivity, 0);
        LogUtil.log(3, debugEnabled, tag, "getPreferredConnectivity() connectivity=" + connectivity);

        return connectivity;
    }

    public boolean getRawLoopbackEnabledState() {
        boolean enabled = preferences.getBoolean(keyRawLoopback, false);
        LogUtil.log(3, debugEnabled, tag, "getRawLoopbackEnabledState() enabled=" + enabled);

        return enabled;
    }

    public int getSerialBaudrate() {
        // setSerialBaudrate accepts any int, so a value outside BAUDRATES is returned as stored.
        int baudrate = preferences.getInt(keySerialBaudrate, defaultBaudrate);
        LogUtil.log(3, debugEnabled, tag, "getSerialBaudrate() baudrate=" + baudrate);

        return baudrate;
    }

    public boolean getSerialEnabledState() {
        boolean state = preferences.getBoolean(keySerialEnabled, true);
        LogUtil.log(3, debugEnabled, tag, "getSerialEnabledState() state=" + state);

        return state;
    }

    public boolean getUsbEnabledState() {
        // As with BT SPP, this true fallback is used only for a missing key, since the constructor
        // seeded false.
        boolean state = preferences.getBoolean(keyUsbEnabled, true);
        LogUtil.log(3, debugEnabled, tag, "getUsbEnabledState() state=" + state);

        return state;
    }

    public boolean getWifiEnabledState() {
        boolean state = preferences.getBoolean(keyWifiEnabled, true);
        LogUtil.log(3, debugEnabled, tag, "getWifiEnabledState() state=" + state);

        return state;
    }

    public boolean getWifiP2pEnabledState() {
        // As with BT SPP, this true fallback is used only for a missing key, since the constructor
        // seeded false.
        boolean state = preferences.getBoolean(keyWifiP2pEnabled, true);
        LogUtil.log(3, debugEnabled, tag, "getWifiP2pEnabledState() state=" + state);

        return state;
    }

    /**
     * Commits immediately, so each setter call is one synchronous write of the whole preferences
     * file.
     */
    public void setBleConnectionMode(int mode) {
        LogUtil.log(3, debugEnabled, tag, "setBleConnectionMode() mode=" + mode);
        editor.putInt(keyBleConnectionMode, mode);
        editor.commit();
    }

    public void setBleEnabledState(boolean state) {
        LogUtil.log(3, debugEnabled, tag, "setBleEnabledState() state=" + state);
        editor.putBoolean(keyBleEnabled, state);
        editor.commit();
    }

    public void setBtSppEnabledState(boolean state) {
        LogUtil.log(3, debugEnabled, tag, "setBtSppEnabledState() state=" + state);
        editor.putBoolean(keyBtSppEnabled, state);
        editor.commit();
    }

    /**
     * The name is written without any length check or trimming.
     */
    public void setDeviceName(String name) {
        LogUtil.log(3, debugEnabled, tag, "setDeviceName() name=" + name);
        editor.putString(keyDeviceName, name);
        editor.commit();
    }

    public void setPacketLogEnabledState(boolean enabled) {
        LogUtil.log(3, debugEnabled, tag, "setPacketLogEnabledState() enabled=" + enabled);
        editor.putBoolean(keyPacketLog, enabled);
        editor.commit();
    }

    public void setPacketLoopbackEnabledState(boolean enabled) {
        LogUtil.log(3, debugEnabled, tag, "setPacketLoopbackEnabledState() enabled=" + enabled);
        editor.putBoolean(keyPacketLoopback, enabled);
        editor.commit();
    }

    /**
     * No range check: any int is stored and later returned by getPreferredConnectivity.
     */
    public void setPreferredConnectivity(int connectivity) {
        LogUtil.log(3, debugEnabled, tag, "setPreferredConnectivity() connectivity=" + connectivity);
        editor.putInt(keyPreferredConnectivity, connectivity);
        editor.commit();
    }

    public void setRawLoopbackEnabledState(boolean enabled) {
        LogUtil.log(3, debugEnabled, tag, "setRawLoopbackEnabledState() enabled=" + enabled);
        editor.putBoolean(keyRawLoopback, enabled);
        editor.commit();
    }

    /**
     * Not validated against BAUDRATES.
     */
    public void setSerialBaudrate(int baudrate) {
        LogUtil.log(3, debugEnabled, tag, "setSerialBaudrate() baudrate=" + baudrate);
        editor.putInt(keySerialBaudrate, baudrate);
        editor.commit();
    }

    public void setSerialEnabledState(boolean state) {
        LogUtil.log(3, debugEnabled, tag, "setSerialEnabledState() state=" + state);
        editor.putBoolean(keySerialEnabled, state);
        editor.commit();
    }

    public void setUsbEnabledState(boolean state) {
        LogUtil.log(3, debugEnabled, tag, "setUsbEnabledState() state=" + state);
        editor.putBoolean(keyUsbEnabled, state);
        editor.commit();
    }

    public void setWifiEnabledState(boolean state) {
        LogUtil.log(3, debugEnabled, tag, "setWifiEnabledState() state=" + state);
        editor.putBoolean(keyWifiEnabled, state);
        editor.commit();
    }

    public void setWifiP2pEnabledState(boolean state) {
        LogUtil.log(3, debugEnabled, tag, "setWifiP2pEnabledState() state=" + state);
        editor.putBoolean(keyWifiP2pEnabled, state);
        editor.commit();
    }
}
