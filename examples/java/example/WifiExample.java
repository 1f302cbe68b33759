/*
 * Runs the remote reader flow end to end inside one Robolectric test. First a local reader server
 * is started. WifiRemoteService then scans while announce plays the network's part in discovery
 * and resolution, and the handler collects the found service and its details. The device built
 * from them goes to inventory, which connects, waits for the expected tags and then waits for the
 * end-of-inventory event. Every wait goes through await, which runs the main looper, because the
 * library posts its reports there.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.event.ReaderEventListener;
import com.jaldetor.lib.remote.service.WifiRemoteService;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.rfid.Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.RemoteReaderStandIn;

/**
 * The library's remote reader over Wi-Fi: find a reader with WifiRemoteService, connect through
 * Reader.getReader, run an inventory and print what arrives. Robolectric is the Android host; the
 * far end is the remote reader stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiExample {
    /**
     * Also the count that inventory waits for: it moves on once this many distinct tag reports
     * have arrived.
     */
    static final String[] EPCS = {"E28011606000020A4F6A1C01", "E28011606000020A4F6A1C02", "300833B2DDD9014000000003"};

    @Test
    public void findConnectInventory() throws Exception {
        RemoteReaderStandIn standIn = new RemoteReaderStandIn(EPCS);
        // listen is given 0, and the port it returns goes to announce, so the resolved service
        // points at this server.
        int port = standIn.listen(0);
        Context context = RuntimeEnvironment.getApplication();

        // Find: the service reports 42 with the NsdServiceInfo found, then 44 with its details.
        NsdServiceInfo[] found = new NsdServiceInfo[1];
        // One-element arrays let the handler, an anonymous class, store results that the test body
        // reads after await.
        RemoteDevice.Detail[] detail = new RemoteDevice.Detail[1];
        // Built on the main looper, so messages reach it only while await idles that looper.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 42) found[0] = (NsdServiceInfo) msg.obj;
                if (msg.what == 44) detail[0] = (RemoteDevice.Detail) msg.obj;
            }
        };
        WifiRemoteService service = Robolectric.setupService(WifiRemoteService.class);
        ((WifiRemoteService.LocalBinder) service.onBind(new Intent())).getService(handler);
        // Scanning must start before announce, because announce only calls the discovery and
        // resolve listeners already registered with the shadow NsdManager; a service announced
        // earlier would never be found.
        service.startRemoteDeviceScan(10000);
        announce(context, "Reader-711", port);
        // Waits for the details, which come after the found service, so both slots are filled when
        // it returns.
        await(() -> detail[0] != null);
        service.stopRemoteDeviceScan();
        // The address comes from the details and the port from the resolved service info.
        System.out.println("found " + found[0].getServiceName() + " at " + detail[0].mAddress + ":" + found[0].getPort());
        System.out.println("details: " + detail[0]);

        RemoteDevice device = RemoteDevice.makeWifiDevice(found[0]);
        device.setDetail(detail[0]);
        inventory(context, device);
        // The server is closed only after inventory returns, and by then the reader has already
        // been destroyed.
        standIn.close();
    }

    /** Connect (the last argument is the heartbeat and reply timeout in ms), inventory, stop, close. */
    static void inventory(Context context, RemoteDevice device) throws InterruptedException {
        Reader reader = Reader.getReader(context, device, 40000);
        // A set, so a tag reported more than once counts once toward the expected total; it keeps
        // tags in arrival order.
        Set<String> tags = new LinkedHashSet<>();
        boolean[] counted = new boolean[1];
        reader.setEventListener(new ReaderEventListener() {
            @Override
            public void onReaderEvent(int event, int id, String message) {
                if (event == Reader.READER_CALLBACK_EVENT_INVENTORY) {
                    tags.add(message);
                    System.out.println("tag " + message);
                } else {
                    // Once the remote inventory data notice arrives, the flag stays true whatever
                    // events follow.
                    counted[0] |= event == Reader.READER_CALLBACK_EVENT_REMOTE_INVENTORY_DATA_NOTIFY;
                    System.out.println("event " + event + " result " + id + (message != null ? " " + message : ""));
                }
            }

            @Override
            public void onReaderDeviceStateChanged(DeviceEvent state) {
                System.out.println("device " + state);
            }
        });
        System.out.println("started: " + reader.start() + ", module type " + reader.getReaderType());
        reader.startInventory(false, false, false);
        await(() -> tags.size() == EPCS.length);
        System.out.println("stopped, " + reader.stopOperation());
        // The remote inventory data notice is awaited after stopping and before destroy, so the
        // reader is not torn down ahead of it.
        await(() -> counted[0]);
        reader.destroy();
    }

    /** The host's part: the network announces the reader and resolves it to the stand-in's port. */
    static void announce(Context context, String name, int port) {
        NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_wifiserial._tcp.");
        // Listeners are looked up by service type, and each hears of the service before it has a
        // host or port, as in discovery.
        for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners(info.getServiceType())) {
            listener.onServiceFound(info);
        }
        // Host and port are set only now, so the resolve step hands back the loopback address and
        // the server's port.
        info.setHost(InetAddress.getLoopbackAddress());
        info.setPort(port);
        for (NsdManager.ResolveListener listener : shadowOf(nsd).getResolveListeners(info)) {
            listener.onServiceResolved(info);
        }
    }

    /** Runs the main looper, where the library posts its reports, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock limit of 10 seconds; when it passes, an AssertionError fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // idleFor advances the looper clock by 20 ms and runs whatever is due; the sleep gives
            // the server and network threads real time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
