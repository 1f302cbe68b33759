package example;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jaldetor.lib.remote.service.UsbSerialRemoteService;
import com.jaldetor.lib.remote.type.RemoteDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.RemoteReaderStandIn;

/**
 * The library's remote reader over USB, -Dexample.transport=usb (default) or serial (USB-serial):
 * find a reader with UsbSerialRemoteService, then connect, inventory and stop as WifiExample does.
 * Robolectric is the Android host (UsbHost its USB); the far end is the remote reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {UsbHost.Manager.class, UsbHost.Connection.class})
public class UsbExample {

    @Test
    public void findConnectInventory() throws Exception {
        boolean serial = "serial".equals(System.getProperty("example.transport"));
        RemoteReaderStandIn standIn = new RemoteReaderStandIn(WifiExample.EPCS);
        Context context = RuntimeEnvironment.getApplication();
        UsbHost.attach(context, standIn, serial);

        // Find: the service asks for permission, then reports 2 (serial) or 12 (USB) with the
        // device found, then 4 or 14 with its details.
        RemoteDevice.UsbDevice[] found = new RemoteDevice.UsbDevice[1];
        RemoteDevice.Detail[] detail = new RemoteDevice.Detail[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2 || msg.what == 12) found[0] = (RemoteDevice.UsbDevice) msg.obj;
                if (msg.what == 4 || msg.what == 14) detail[0] = (RemoteDevice.Detail) msg.obj;
            }
        };
        UsbSerialRemoteService service = Robolectric.setupService(UsbSerialRemoteService.class);
        ((UsbSerialRemoteService.LocalBinder) service.onBind(new Intent())).getService(handler);
        service.startRemoteDeviceScan(20000);
        WifiExample.await(() -> detail[0] != null);
        service.stopRemoteDeviceScan();
        System.out.println("found " + found[0].mName + " at " + detail[0].mAddress + (serial ? " (USB-serial)" : " (USB)"));
        System.out.println("details: " + detail[0]);

        RemoteDevice device = serial ? RemoteDevice.makeSerialDevice(found[0]) : RemoteDevice.makeUsbDevice(found[0]);
        device.setSerialSpeed(115200);
        device.setDetail(detail[0]);

        WifiExample.inventory(context, device);
        standIn.close();
    }
}
