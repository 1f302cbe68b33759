/*
 * Exercises the Wi-Fi path end to end against a RemoteReaderStandIn on the loopback address. It
 * covers discovery through WifiRemoteService, with announce playing the network-discovery side on
 * Robolectric's NsdManager, and then a connected Reader for settings, inventory and link loss.
 * connect is the shared setup: it opens the listener on a free port, builds the Wi-Fi RemoteDevice
 * and gets the Reader. It records every event as "event id message" and every device state by name
 * in events, which the tests poll through await. tearDown destroys the reader only if a test made
 * one.
 */
package com.jaldetor.lib.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import com.jaldetor.lib.rfid.type.ReaderModuleType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.RemoteReaderStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteWifiReaderTest {
    /**
     * announce looks up discovery listeners registered for exactly this type, trailing dot
     * included. If it differs from the type the service discovers, nothing is found and the wait
     * for what 44 runs out.
     */
    private static final String SERVICE_TYPE = "_wifiserial._tcp.";
    /**
     * These are the two EPCs the inventory test expects, in this order.
     */
    private final RemoteReaderStandIn standIn = new RemoteReaderStandIn("E2000017221101441890A1B1", "300833B2DDD9014000000002");
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Written by the listener's callbacks and read by await's condition, hence a copy-on-write
     * list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Reader reader;

    @After
    public void tearDown() {
        if (reader != null) reader.destroy();
        standIn.close();
    }

    @Test
    public void discoveryReportsReaderWithItsDetails() throws Exception {
        // The port goes into announce, so the resolved services point at this listener.
        int port = standIn.listen(0);
        List<Message> messages = new CopyOnWriteArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        WifiRemoteService service = Robolectric.setupService(WifiRemoteService.class);
        ((WifiRemoteService.LocalBinder) service.onBind(new Intent())).getService(handler);
        service.startRemoteDeviceScan(10000);

        // Two services found before either is resolved are both resolved (on one host, so one
        // reader).
        announce(port, "Reader-811", "Reader-812");
        // what 44 carries the reader's detail, which needs a resolved service. what 42 carries a
        // found service.
        await(() -> messages.stream().anyMatch(m -> m.what == 44));

        // The first found service is Reader-811 because announce reports the names in the order
        // given.
        NsdServiceInfo found = (NsdServiceInfo) messages.stream().filter(m -> m.what == 42).findFirst().get().obj;
        assertEquals("Reader-811", found.getServiceName());
        RemoteDevice.Detail detail = (RemoteDevice.Detail) messages.stream().filter(m -> m.what == 44).findFirst().get().obj;
        assertEquals("127.0.0.1", detail.mAddress);
        assertEquals("Stand-in", detail.mVendor);
        assertEquals("RR-711", detail.mModel);
        assertEquals("IDRO900MI", detail.mRfidModule);
        assertEquals("1.0", detail.mLibraryVersion);
        assertEquals(1, detail.mRfidStatus);
        service.stopRemoteDeviceScan();
    }

    @Test
    public void inventoryThroughReader() throws Exception {
        connect(40000);
        assertTrue(reader.start());
        assertEquals(ReaderModuleType.IDRO900MI, reader.getReaderType());
        // The power is set and then read back from the reader, so the command is checked in both
        // directions.
        assertEquals(0, reader.setRadioPower(25));
        assertEquals(25, reader.getRadioPower());
        // A command the reader rejects (result 30) fails at once instead of waiting out the timeout.
        long before = System.currentTimeMillis();
        assertNull(reader.getRFIDVersion());
        // The limit is 5000 ms, while this reader was made with a 40 s timeout, so a command left
        // to time out would fail here.
        assertTrue(System.currentTimeMillis() - before < 5000);

        assertEquals(0, reader.startInventory(false, false, false));
        // Each entry reads "event id message": event 1, id 0 and the EPC for each tag, in the
        // order the RemoteReaderStandIn was given them.
        await(() -> events.size() == 2);
        assertEquals("1 0 E2000017221101441890A1B1", events.get(0));
        assertEquals("1 0 300833B2DDD9014000000002", events.get(1));

        assertEquals(0, reader.stopOperation());
        // Event 2 with id 0 and a null message follows the stop.
        await(() -> events.contains("2 0 null"));
        // The count the reader answers to stop is reported too.
        await(() -> events.contains(Reader.READER_CALLBACK_EVENT_REMOTE_INVENTORY_DATA_NOTIFY + " 0 2"));
    }

    @Test
    public void readerThatGoesAwayIsReportedDisconnected() throws Exception {
        // A 3 s timeout, so the 4 s sleep below outlasts it.
        connect(3000);
        assertTrue(reader.start());
        // Heartbeats keep the link past its timeout; once they stop, the link is reported down.
        Thread.sleep(4000);
        // Runs whatever the main looper has queued, so a DISCONNECTED posted during the sleep
        // would be seen here.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("DISCONNECTED"));

        // Closing the RemoteReaderStandIn takes the reader away in the middle of the session.
        standIn.close();
        await(() -> events.contains("DISCONNECTED"));
        assertFalse(reader.isConnected());
    }

    private void connect(int timeout) throws Exception {
        // Each connect opens its own free port.
        int port = standIn.listen(0);
        RemoteDevice device = new RemoteDevice(RemoteDevice.TYPE_WIFI_DEVICE, "Reader-711", "127.0.0.1", null, null, null,
                new RemoteDevice.WifiDevice("127.0.0.1", port), null, null, RemoteDevice.STATUS_IDLE);
        reader = Reader.getReader(context, device, timeout);
        reader.setEventListener(new ReaderEventListener() {
            @Override
            public void onReaderEvent(int event, int id, String message) {
                // A null message prints as "null", which the stop check in inventoryThroughReader
                // relies on.
                events.add(event + " " + id + " " + message);
            }

            @Override
            public void onReaderDeviceStateChanged(DeviceEvent deviceEvent) {
                // Device states are recorded by name, such as DISCONNECTED.
                events.add(deviceEvent.name());
            }
        });
    }

    /** The host's part of discovery: the network announces a service, then resolves it. */
    private void announce(int port, String... names) {
        NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        List<NsdServiceInfo> infos = new ArrayList<>();
        // Every service is found before any is resolved, which is the order the discovery test
        // needs.
        for (String name : names) {
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(name);
            info.setServiceType(SERVICE_TYPE);
            // Only listeners registered for SERVICE_TYPE hear of the service. With none
            // registered, the service sees nothing.
            for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners(SERVICE_TYPE)) {
                listener.onServiceFound(info);
            }
            infos.add(info);
        }
        for (NsdServiceInfo info : infos) {
            // Host and port are filled in only at resolve time. The loopback host is what
            // detail.mAddress reports as 127.0.0.1.
            info.setHost(InetAddress.getLoopbackAddress());
            info.setPort(port);
            // Only resolve requests made for this very info are answered, so a service nobody
            // asked to resolve stays unresolved.
            for (NsdManager.ResolveListener listener : shadowOf(nsd).getResolveListeners(info)) {
                listener.onServiceResolved(info);
            }
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        ReaderFeatures.await(10000, condition);
    }
}
