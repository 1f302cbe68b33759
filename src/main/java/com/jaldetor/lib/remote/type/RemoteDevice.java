/*
 * Describes a remote device found over one of six transports: USB serial, USB, BLE, Bluetooth SPP,
 * Wi-Fi service discovery or Wi-Fi P2P. The object can be written to and rebuilt from an Android
 * Parcel. The make* factories build one from the transport's own device object, filling type, name
 * and address. parseFrom turns a length-prefixed byte record into a Detail. setDetail attaches
 * that Detail and derives the overall busy or idle status from it. The nested UsbDevice,
 * WifiDevice and Detail classes are Parcelable as well, so the whole tree is serialized through
 * writeToParcel.
 */
package com.jaldetor.lib.remote.type;

import android.bluetooth.BluetoothDevice;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * The factories fill only the transport reference that fits the type and leave the others null;
 * serialSpeed is never set by a constructor and reads 0 until setSerialSpeed is called.
 */
public class RemoteDevice implements Parcelable {
    private static final String TAG = "RemoteDevice";
    private static final boolean DEBUG = false;

    /**
     * Factory-made devices start at STATUS_INVALID; only setDetail, a constructor argument or a
     * Parcel produce IDLE or BUSY.
     */
    public static final int STATUS_INVALID = -1;
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_BUSY = 1;

    public static final int TYPE_INVALID_DEVICE = -1;
    /**
     * Codes 0 to 5 each match exactly one make* factory below.
     */
    public static final int TYPE_USB_SERIAL_DEVICE = 0;
    public static final int TYPE_USB_DEVICE = 1;
    public static final int TYPE_BLE_DEVICE = 2;
    public static final int TYPE_BT_SPP_DEVICE = 3;
    public static final int TYPE_WIFI_DEVICE = 4;
    public static final int TYPE_WIFI_P2P_DEVICE = 5;

    /**
     * A USB endpoint identified by name plus vendor and product id; makeSerialDevice and
     * makeUsbDevice format the two ids into the device address.
     */
    public static class UsbDevice implements Parcelable {
        public String mName;
        public int mVendorId;
        public int mProductId;

        public UsbDevice(String name, int vendorId, int productId) {
            mName = name;
            mVendorId = vendorId;
            mProductId = productId;
        }

        /**
         * Reads string, int, int, the same order writeToParcel writes them, so both must change
         * together.
         */
        public UsbDevice(Parcel in) {
            mName = in.readString();
            mVendorId = in.readInt();
            mProductId = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mName);
            dest.writeInt(mVendorId);
            dest.writeInt(mProductId);
        }

        public static final Creator<UsbDevice> CREATOR = new Creator<UsbDevice>() {
            @Override
            public UsbDevice createFromParcel(Parcel in) {
                return new UsbDevice(in);
            }

            @Override
            public UsbDevice[] newArray(int size) {
                return new UsbDevice[size];
            }
        };
    }

    /**
     * A network endpoint as a host address string and port, filled by the nine-argument
     * RemoteDevice constructor from an NsdServiceInfo.
     */
    public static class WifiDevice implements Parcelable {
        public String mAddress;
        public int mPort;

        public WifiDevice(String address, int port) {
            mAddress = address;
            mPort = port;
        }

        public WifiDevice(Parcel in) {
            mAddress = in.readString();
            mPort = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mAddress);
            dest.writeInt(mPort);
        }

        public static final Creator<WifiDevice> CREATOR = new Creator<WifiDevice>() {
            @Override
            public WifiDevice createFromParcel(Parcel in) {
                return new WifiDevice(in);
            }

            @Override
            public WifiDevice[] newArray(int size) {
                return new WifiDevice[size];
            }
        };
    }

    /**
     * Device facts reported by the remote side; parseFrom fills the seven module and version
     * strings, while mAddress, mMacAddress and mDeviceName stay null and both statuses stay 0.
     */
    public static class Detail implements Parcelable {
        public String mAddress;
        public String mMacAddress;
        public String mDeviceName;
        public String mVendor;
        public String mModel;
        public String mHardware;
        public String mSoftware;
        public String mBarcodeModule;
        public String mRfidModule;
        public String mLibraryVersion;
        /**
         * Both default to 0, which equals STATUS_IDLE, so a Detail nobody has set a status on
         * makes setDetail report idle.
         */
        public int mBarcodeStatus = 0;
        public int mRfidStatus = 0;

        public Detail() {
        }

        /**
         * Ten strings then two ints, in exactly the order of writeToParcel; reordering one side
         * alone shifts every later field.
         */
        public Detail(Parcel in) {
            mAddress = in.readString();
            mMacAddress = in.readString();
            mDeviceName = in.readString();
            mVendor = in.readString();
            mModel = in.readString();
            mHardware = in.readString();
            mSoftware = in.readString();
            mBarcodeModule = in.readString();
            mRfidModule = in.readString();
            mLibraryVersion = in.readString();
            mBarcodeStatus = in.readInt();
            mRfidStatus = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            // Strings that are null print as "null" through StringBuilder.append.
            StringBuilder sb = new StringBuilder();
            sb.append("address: ").append(mAddress)
                    .append(" MAC address: ").append(mMacAddress)
                    .append(" name: + ").append(mDeviceName)
                    .append(" vendor: ").append(mVendor)
                    .append(" model: ").append(mModel)
                    .append(" h/w: ").append(mHardware)
                    .append(" s/w: ").append(mSoftware)
                    .append(" barcode: ").append(mBarcodeModule)
                    .append(" rfid: ").append(mRfidModule)
                    .append(" library: ").append(mLibraryVersion)
                    .append(" barcode status: ").append(mBarcodeStatus)
                    .append(" rfid status: ").append(mRfidStatus);
            return sb.toString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mAddress);
            dest.writeString(mMacAddress);
            dest.writeString(mDeviceName);
            dest.writeString(mVendor);
            dest.writeString(mModel);
            dest.writeString(mHardware);
            dest.writeString(mSoftware);
            dest.writeString(mBarcodeModule);
            dest.writeString(mRfidModule);
            dest.writeString(mLibraryVersion);
            dest.writeInt(mBarcodeStatus);
            dest.writeInt(mRfidStatus);
        }

        public static final Creator<Detail> CREATOR = new Creator<Detail>() {
            @Override
            public Detail createFromParcel(Parcel in) {
                return new Detail(in);
            }

            @Override
            public Detail[] newArray(int size) {
                return new Detail[size];
            }
        };
    }

    /**
     * Holds one of the TYPE_* codes and decides which transport reference below is meaningful.
     */
    private int type;
    private String name;
    private String address;
    private UsbDevice usbDevice;
    private int serialSpeed;
    /**
     * Shared by BLE and BT SPP devices; only type tells the two apart.
     */
    private BluetoothDevice btDevice;
    /**
     * For TYPE_WIFI_DEVICE the discovery record is kept here, and its host and port are copied
     * into wifiDevice by the nine-argument constructor.
     */
    private NsdServiceInfo wifiDeviceInfo;
    private WifiDevice wifiDevice;
    private WifiP2pDevice wifiP2pDevice;
    private int status;
    private Detail detail;

    /**
     * Creates an empty placeholder with invalid type and status and every reference null.
     */
    public RemoteDevice() {
        this(TYPE_INVALID_DEVICE, null, null, null, null, null, null, null, null, STATUS_INVALID);
    }

    /**
     * The nine-argument form, without a WifiDevice parameter, derives one from wifiDeviceInfo's
     * host address and port, or passes null when wifiDeviceInfo is null; makeWifiDevice relies on
     * this.
     */
    public RemoteDevice(int type,
                        String name,
                        String address,
                        UsbDevice usbDevice,
                        BluetoothDevice btDevice,
                        NsdServiceInfo wifiDeviceInfo,
                        WifiP2pDevice wifiP2pDevice,
                        Detail detail,
                        int status) {
        this(type, name, address, usbDevice, btDevice, wifiDeviceInfo,
                wifiDeviceInfo != null ? new WifiDevice(wifiDeviceInfo.getHost().getHostAddress(), wifiDeviceInfo.getPort()) : null,
                wifiP2pDevice, detail, status);
    }

    /**
     * Stores every argument as given; nothing checks that the references fit the type.
     */
    public RemoteDevice(int type,
                        String name,
                        String address,
                        UsbDevice usbDevice,
                        BluetoothDevice btDevice,
                        NsdServiceInfo wifiDeviceInfo,
                        WifiDevice wifiDevice,
                        WifiP2pDevice wifiP2pDevice,
                        Detail detail,
                        int status) {
        this.type = type;
        this.name = name;
        this.address = address;
        this.usbDevice = usbDevice;
        this.btDevice = btDevice;
        this.wifiDeviceInfo = wifiDeviceInfo;
        this.wifiDevice = wifiDevice;
        this.wifiP2pDevice = wifiP2pDevice;
        this.detail = detail;
        this.status = status;
    }

    /**
     * Reads fields in the same order writeToParcel writes them, including serialSpeed between
     * usbDevice and btDevice; each nested object is read with its own class loader and comes back
     * null if null was written.
     */
    public RemoteDevice(Parcel in) {
        type = in.readInt();
        name = in.readString();
        address = in.readString();
        usbDevice = in.readParcelable(UsbDevice.class.getClassLoader());
        serialSpeed = in.readInt();
        btDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        wifiDeviceInfo = in.readParcelable(NsdServiceInfo.class.getClassLoader());
        wifiDevice = in.readParcelable(WifiDevice.class.getClassLoader());
        wifiP2pDevice = in.readParcelable(WifiP2pDevice.class.getClassLoader());
        detail = in.readParcelable(Detail.class.getClassLoader());
        status = in.readInt();
    }

    public static RemoteDevice makeSerialDevice(UsbDevice device) {
        // Builds the address from the ids as two zero-padded hex words, e.g. vendor 4660 and
        // product 171 give "0x1234:0x00AB"; Locale.US keeps the formatting independent of the
        // device locale.
        String address = String.format(Locale.US, "0x%04X:0x%04X", device.mVendorId, device.mProductId);
        return new RemoteDevice(TYPE_USB_SERIAL_DEVICE, device.mName, address, device, null, null, null, null, null, STATUS_INVALID);
    }

    /**
     * Same address format as makeSerialDevice; only the type code differs.
     */
    public static RemoteDevice makeUsbDevice(UsbDevice device) {
        String address = String.format(Locale.US, "0x%04X:0x%04X", device.mVendorId, device.mProductId);
        return new RemoteDevice(TYPE_USB_DEVICE, device.mName, address, device, null, null, null, null, null, STATUS_INVALID);
    }

    /**
     * BLE and SPP devices are built identically apart from the type code, taking name and address
     * from the BluetoothDevice.
     */
    public static RemoteDevice makeBleDevice(BluetoothDevice device) {
        return new RemoteDevice(TYPE_BLE_DEVICE, device.getName(), device.getAddress(), null, device, null, null, null, STATUS_INVALID);
    }

    public static RemoteDevice makeBtSppDevice(BluetoothDevice device) {
        return new RemoteDevice(TYPE_BT_SPP_DEVICE, device.getName(), device.getAddress(), null, device, null, null, null, STATUS_INVALID);
    }

    /**
     * Takes the nine-argument constructor path, so wifiDevice is derived from the service's host
     * and port; the address is the host's textual IP.
     */
    public static RemoteDevice makeWifiDevice(NsdServiceInfo device) {
        return new RemoteDevice(TYPE_WIFI_DEVICE, device.getServiceName(), device.getHost().getHostAddress(), null, null, device, null, null, STATUS_INVALID);
    }

    public static RemoteDevice makeWifiP2pDevice(WifiP2pDevice device) {
        // Name and address come from the P2P device's public fields, and the device lands in the
        // wifiP2pDevice slot of the ten-argument constructor.
        return new RemoteDevice(TYPE_WIFI_P2P_DEVICE, device.deviceName, device.deviceAddress, null, null, null, null, device, null, STATUS_INVALID);
    }

    /**
     * The record is a total-length byte followed by seven length-prefixed fields in this order:
     * vendor, model, hardware, software, barcode module, RFID module and library version. Each
     * length counts one trailing byte that is dropped. For example [12, 2,'V',0, 2,'M',0,
     * 1,1,1,1,1] gives vendor "V", model "M" and empty strings for the other five. Any check that
     * fails returns null rather than a partial Detail.
     */
    public static Detail parseFrom(byte[] data) {
        // data[0] is a signed byte, so only records 1 to 127 bytes long can match their own length
        // byte.
        if (data == null || data.length == 0 || data.length != data[0])
            return null;

        Detail detail = new Detail();
        int offset = 1;
        // This check before each length byte stops a record that ends right after the previous
        // field; a one-byte record fails here.
        if (offset >= data.length)
            return null;
        // Length bytes are signed too, so a value above 127 reads as negative and is rejected by
        // isFieldInBounds.
        int len = data[offset++];
        if (!isFieldInBounds(data, offset, len))
            return null;
        // The copy ends one byte before offset + len, dropping the field's trailing byte, so len 1
        // yields an empty string; the bytes are decoded with the platform default charset.
        detail.mVendor = new String(Arrays.copyOfRange(data, offset, offset + len - 1));
        offset += len;

        if (offset >= data.length)
            return null;
        len = data[offset++];
        if (!isFieldInBounds(data, offset, len))
            return null;
        detail.mModel = new String(Arrays.copyOfRange(data, offset, offset + len - 1));
        offset += len;

        if (offset >= data.length)
            return null;
        len = data[offset++];
        if (!isFieldInBounds(data, offset, len))
            return null;
        detail.mHardware = new String(Arrays.copyOfRange(data, offset, offset + len - 1));
        offset += len;

        if (offset >= data.length)
            return null;
        len = data[offset++];
        if (!isFieldInBounds(data, offset, len))
            return null;
        detail.mSoftware = new String(Arrays.copyOfRange(data, offset, offset + len - 1));
        offset += len;

        if (offset >= data.length)
            return null;
        len = data[offset++];
        if (!isFieldInBounds(data, offset, len))
            return null;
        detail.mBarcodeModule = new String(Arrays.copyOfRange(data, offset, offset + len - 1));
        offset += len;

        if (offset >= data.length)
            return null;
        len = data[offset++];
        if (!isFieldInBounds(data, offset, len))
            return null;
        detail.mRfidModule = new String(Arrays.copyOfRange(data, offset, offset + len - 1));
        offset += len;

        if (offset >= data.length)
            return null;
        len = data[offset++];
        if (!isFieldInBounds(data, offset, len))
            return null;
        // offset is not advanced after the last field, and bytes left over after it are not
        // inspected.
        detail.mLibraryVersion = new String(Arrays.copyOfRange(data, offset, offset + len - 1));

        return detail;
    }

    /**
     * Requires at least the trailing byte (len >= 1) and keeps the copied range, which ends at
     * offset + len - 1, within the array; e.g. offset 11, len 1 on a 12-byte record passes with 11
     * <= 12.
     */
    private static boolean isFieldInBounds(byte[] data, int offset, int len) {
        return len >= 1 && offset + len - 1 <= data.length;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public void setUsbDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public BluetoothDevice getBtDevice() {
        return btDevice;
    }

    public void setBtDevice(BluetoothDevice btDevice) {
        this.btDevice = btDevice;
    }

    public NsdServiceInfo getWifiDeviceInfo() {
        return wifiDeviceInfo;
    }

    public void setWifiDeviceInfo(NsdServiceInfo wifiDeviceInfo) {
        this.wifiDeviceInfo = wifiDeviceInfo;
    }

    public WifiDevice getWifiDevice() {
        return wifiDevice;
    }

    public void setWifiDevice(WifiDevice wifiDevice) {
        this.wifiDevice = wifiDevice;
    }

    public WifiP2pDevice getWifiP2pDevice() {
        return wifiP2pDevice;
    }

    public void setWifiP2pDevice(WifiP2pDevice wifiP2pDevice) {
        this.wifiP2pDevice = wifiP2pDevice;
    }

    public int getStatus() {
        return status;
    }

    public int getSerialSpeed() {
        return serialSpeed;
    }

    public void setSerialSpeed(int serialSpeed) {
        this.serialSpeed = serialSpeed;
    }

    /**
     * After construction this is the only place status changes, so a factory-made device reports
     * STATUS_INVALID until a Detail is attached.
     */
    public void setDetail(Detail detail) {
        this.detail = detail;

        // The device is idle only when both the barcode and the RFID module report status 0.
        status = (detail.mBarcodeStatus == STATUS_IDLE && detail.mRfidStatus == STATUS_IDLE) ? STATUS_IDLE : STATUS_BUSY;
    }

    public Detail getDetail() {
        return detail;
    }

    /**
     * These convenience getters read through to the attached Detail and return null while none is
     * attached.
     */
    public String getVendor() {
        return detail != null ? detail.mVendor : null;
    }

    public String getModel() {
        return detail != null ? detail.mModel : null;
    }

    public String getHardware() {
        return detail != null ? detail.mHardware : null;
    }

    public String getSoftware() {
        return detail != null ? detail.mSoftware : null;
    }

    public String getBarcodeModule() {
        return detail != null ? detail.mBarcodeModule : null;
    }

    public String getRfidModule() {
        return detail != null ? detail.mRfidModule : null;
    }

    /**
     * Without a Detail this returns STATUS_IDLE, even though getStatus still returns
     * STATUS_INVALID at that point; getRfidStatus behaves the same way.
     */
    public int getBarcodeStatus() {
        return detail != null ? detail.mBarcodeStatus : STATUS_IDLE;
    }

    public int getRfidStatus() {
        return detail != null ? detail.mRfidStatus : STATUS_IDLE;
    }

    /**
     * Unlike getName, which comes from the transport at discovery, this reads the Detail's own
     * name, which parseFrom never fills.
     */
    public String getDeviceName() {
        return detail != null ? detail.mDeviceName : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeParcelable(usbDevice, 0);
        dest.writeInt(serialSpeed);
        dest.writeParcelable(btDevice, 0);
        dest.writeParcelable(wifiDeviceInfo, 0);
        dest.writeParcelable(wifiDevice, 0);
        dest.writeParcelable(wifiP2pDevice, 0);
        dest.writeParcelable(detail, 0);
        dest.writeInt(status);
    }

    /**
     * Rebuilds a RemoteDevice through the Parcel constructor.
     */
    public static final Creator<RemoteDevice> CREATOR = new Creator<RemoteDevice>() {
        @Override
        public RemoteDevice createFromParcel(Parcel in) {
            return new RemoteDevice(in);
        }

        @Override
        public RemoteDevice[] newArray(int size) {
            return new RemoteDevice[size];
        }
    };
}
