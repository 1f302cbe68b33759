package example;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.jaldetor.lib.remote.service.WifiP2pRemoteService;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.rfid.Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.RemoteReaderStandIn;

/**
 * The library's remote reader over Wi-Fi Direct: find a reader with WifiP2pRemoteService, then
 * connect, inventory and stop as WifiExample does. Robolectric is the Android host (WifiDirectHost
 * its Wi-Fi Direct); the far end is the remote reader stand-in on 127.0.0.1:7777.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = WifiDirectHost.Manager.class)
public class WifiDirectExample {

    @Test
    public void findConnectInventory() throws Exception {
        RemoteReaderStandIn standIn = new RemoteReaderStandIn(WifiExample.EPCS);
        standIn.listen(7777);
        Context context = RuntimeEnvironment.getApplication();
        WifiDirectHost.peer(context, "Reader-811", "02:11:22:aa:bb:cc");

        // Find: the service reports 52 with the peer found, then 54 with its details.
        WifiP2pDevice[] found = new WifiP2pDevice[1];
        RemoteDevice.Detail[] detail = new RemoteDevice.Detail[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 52) found[0] = (WifiP2pDevice) msg.obj;
                if (msg.what == 54) detail[0] = (RemoteDevice.Detail) msg.obj;
            }
        };
        WifiP2pRemoteService service = Robolectric.setupService(WifiP2pRemoteService.class);
        ((WifiP2pRemoteService.LocalBinder) service.onBind(new Intent())).getService(handler);
        service.startRemoteDeviceScan(20000);
        WifiExample.await(() -> detail[0] != null);
        service.stopRemoteDeviceScan();
        System.out.println("found " + found[0].deviceName + " (" + found[0].deviceAddress + ") at " + detail[0].mAddress);
        System.out.println("details: " + detail[0]);

        RemoteDevice device = RemoteDevice.makeWifiP2pDevice(found[0]);
        device.setDetail(detail[0]);

        // getReader waits for the link, which over Wi-Fi Direct needs the main thread meanwhile
        // (service binding, broadcasts): connect on a thread with its own looper, where the reader
        // then reports; inventory's getReader returns this reader.
        HandlerThread readerThread = new HandlerThread("reader");
        readerThread.start();
        boolean[] connected = new boolean[1];
        new Handler(readerThread.getLooper()).post(() -> connected[0] = Reader.getReader(context, device, 40000) != null);
        WifiExample.await(() -> connected[0]);
        WifiExample.inventory(context, device);
        readerThread.quitSafely();
        standIn.close();
    }
}
