package example;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jaldetor.lib.remote.service.BleRemoteService;
import com.jaldetor.lib.remote.service.BtSppRemoteService;
import com.jaldetor.lib.remote.type.RemoteDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.RemoteReaderStandIn;

/**
 * The library's remote reader over Bluetooth, -Dexample.transport=spp (default) or ble: find a reader
 * with BtSppRemoteService or BleRemoteService, then connect, inventory and stop as WifiExample does.
 * Robolectric is the Android host (BluetoothHost its Bluetooth); the far end is the remote reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {BluetoothHost.Device.class, BluetoothHost.Gatt.class})
public class BluetoothExample {

    @Test
    public void findConnectInventory() throws Exception {
        boolean ble = "ble".equals(System.getProperty("example.transport"));
        RemoteReaderStandIn standIn = new RemoteReaderStandIn(WifiExample.EPCS);
        Context context = RuntimeEnvironment.getApplication();
        BluetoothDevice reader = BluetoothHost.reader("00:11:22:AA:BB:CC", "Reader-711", standIn);

        // Find: SPP reports 32 with the device found, then 44 with its details; BLE reports 22, then 24.
        BluetoothDevice[] found = new BluetoothDevice[1];
        RemoteDevice.Detail[] detail = new RemoteDevice.Detail[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 32 || msg.what == 22) found[0] = (BluetoothDevice) msg.obj;
                if (msg.what == 44 || msg.what == 24) detail[0] = (RemoteDevice.Detail) msg.obj;
            }
        };
        RemoteDevice device;
        if (ble) {
            BluetoothHost.advertise(reader);
            BleRemoteService service = Robolectric.setupService(BleRemoteService.class);
            ((BleRemoteService.LocalBinder) service.onBind(new Intent())).getService(handler);
            service.startRemoteDeviceScan(10000);
            WifiExample.await(() -> detail[0] != null);
            service.stopRemoteDeviceScan();
            device = RemoteDevice.makeBleDevice(found[0]);
        } else {
            BtSppRemoteService service = Robolectric.setupService(BtSppRemoteService.class);
            ((BtSppRemoteService.LocalBinder) service.onBind(new Intent())).getService(handler);
            service.startRemoteDeviceScan(10000);
            BluetoothHost.discover(context, reader);
            WifiExample.await(() -> detail[0] != null);
            service.stopRemoteDeviceScan();
            device = RemoteDevice.makeBtSppDevice(found[0]);
        }
        System.out.println("found " + found[0].getName() + " at " + found[0].getAddress() + (ble ? " (BLE)" : " (SPP)"));
        System.out.println("details: " + detail[0]);
        device.setDetail(detail[0]);

        WifiExample.inventory(context, device);
        standIn.close();
    }
}
