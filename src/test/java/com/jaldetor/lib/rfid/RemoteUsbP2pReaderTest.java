/*
 * Finds the RemoteReaderStandIn through each discovery service in turn: UsbSerialRemoteService for
 * plain USB and USB-serial, and WifiP2pRemoteService for Wi-Fi Direct, with the host side played
 * by the UsbHost and WifiDirectHost shadows. Each service reports to handler, whose messages are
 * copied into messages, and awaitMessage picks a report out by its what code. Its obj becomes the
 * RemoteDevice that connect opens on readerThread. readEpcsAndStop then runs one inventory, checks
 * that both EPCs arrive, stops, destroys the reader and waits for the transport's threads to end.
 * tearDown closes whatever a failed test left open.
 */
package com.jaldetor.lib.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.event.ReaderEventListener;
import com.jaldetor.lib.remote.service.UsbSerialRemoteService;
import com.jaldetor.lib.remote.service.WifiP2pRemoteService;
import com.jaldetor.lib.remote.type.RemoteDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import example.UsbHost;
import example.WifiDirectHost;
import standin.RemoteReaderStandIn;

/** The remote reader over USB, USB-serial and Wi-Fi Direct: found by its service, read through Reader. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = {UsbHost.Manager.class, UsbHost.Connection.class, WifiDirectHost.Manager.class})
public class RemoteUsbP2pReaderTest {
    private static final String[] EPCS = {"E2000017221101441890A1B1", "300833B2DDD9014000000002"};
    private final RemoteReaderStandIn standIn = new RemoteReaderStandIn(EPCS);
    private final Context context = RuntimeEnvironment.getApplication();
    // A concurrent list, since handleMessage fills it while await's condition reads it.
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The Message is copied because the looper recycles the original once handleMessage
            // returns, which would reset its what and obj.
            messages.add(Message.obtain(msg));
        }
    };
    private final HandlerThread readerThread = new HandlerThread("reader");
    // Volatile because connect assigns it on readerThread while the test thread polls it.
    private volatile Reader reader;

    @After
    public void tearDown() {
        // It is null when readEpcsAndStop has already destroyed it, so a reader is never destroyed
        // twice.
        if (reader != null) reader.destroy();
        // On a thread that was never started, as in a test that fails before connect, quitSafely
        // returns false and does nothing.
        readerThread.quitSafely();
        standIn.close();
    }

    @Test
    public void usbReader() throws Exception {
        // The last argument is false here and true in usbSerialReader. The two tests then expect
        // different addresses and message codes.
        UsbHost.attach(context, standIn, false);
        UsbSerialRemoteService service = Robolectric.setupService(UsbSerialRemoteService.class);
        ((UsbSerialRemoteService.LocalBinder) service.onBind(new Intent())).getService(handler);
        service.startRemoteDeviceScan(20000);
        // The first scan's report is awaited only so that the second scan runs after it. what 14
        // carries a RemoteDevice.Detail.
        awaitMessage(14);
        service.stopRemoteDeviceScan();
        // Found again by a later scan, with permission already asked, it is reported the same way.
        messages.clear();
        service.startRemoteDeviceScan(20000);
        RemoteDevice.Detail detail = (RemoteDevice.Detail) awaitMessage(14);
        service.stopRemoteDeviceScan();
        assertEquals("0x18D1:0x0001", detail.mAddress);
        assertEquals("RR-711", detail.mModel);

        // This is taken from the second scan's messages, because the list was cleared before that
        // scan. what 12 carries the RemoteDevice.UsbDevice that the connection is made from.
        connect(RemoteDevice.makeUsbDevice((RemoteDevice.UsbDevice) awaitMessage(12)));
        readEpcsAndStop();
    }

    @Test
    public void usbSerialReader() throws Exception {
        UsbHost.attach(context, standIn, true);
        UsbSerialRemoteService service = Robolectric.setupService(UsbSerialRemoteService.class);
        ((UsbSerialRemoteService.LocalBinder) service.onBind(new Intent())).getService(handler);
        service.startRemoteDeviceScan(20000);
        // The USB-serial path reports its detail under what 4 and its device under what 2, not
        // under 14 and 12.
        RemoteDevice.Detail detail = (RemoteDevice.Detail) awaitMessage(4);
        service.stopRemoteDeviceScan();
        assertEquals("0x18D1:0x0002", detail.mAddress);
        assertEquals("IDRO900MI", detail.mRfidModule);

        RemoteDevice device = RemoteDevice.makeSerialDevice((RemoteDevice.UsbDevice) awaitMessage(2));
        device.setSerialSpeed(115200);
        connect(device);
        readEpcsAndStop();
    }

    @Test
    public void wifiDirectReader() throws Exception {
        // makeWifiP2pDevice gets no port from the test, so the listener takes a fixed port here
        // instead of listen(0)'s free one.
        standIn.listen(7777);
        // Announces one peer with this name and MAC. The detail under what 54 must carry the same
        // MAC back.
        WifiDirectHost.peer(context, "Reader-811", "02:11:22:aa:bb:cc");
        WifiP2pRemoteService service = Robolectric.setupService(WifiP2pRemoteService.class);
        ((WifiP2pRemoteService.LocalBinder) service.onBind(new Intent())).getService(handler);
        service.startRemoteDeviceScan(20000);
        RemoteDevice.Detail detail = (RemoteDevice.Detail) awaitMessage(54);
        service.stopRemoteDeviceScan();
        assertEquals("02:11:22:aa:bb:cc", detail.mMacAddress);
        assertEquals("Stand-in", detail.mVendor);

        // what 52 carries the platform's WifiP2pDevice, from which the RemoteDevice is built.
        connect(RemoteDevice.makeWifiP2pDevice((WifiP2pDevice) awaitMessage(52)));
        readEpcsAndStop();
    }

    // Waits up to 10 s for a message with this what and returns the obj of the earliest one, so an
    // older report wins over a repeat. get() cannot fail, because the list only grows between the
    // two calls.
    private Object awaitMessage(int what) throws InterruptedException {
        await(() -> messages.stream().anyMatch(m -> m.what == what));
        return messages.stream().filter(m -> m.what == what).findFirst().get().obj;
    }

    /** Connects on a thread with its own looper, as Wi-Fi Direct needs the main thread meanwhile. */
    private void connect(RemoteDevice device) throws InterruptedException {
        // A HandlerThread can start only once, and JUnit makes a new instance of this class for
        // each test, so each connect gets a fresh thread.
        readerThread.start();
        // 8000 is the timeout passed to getReader. The result reaches the test thread through the
        // volatile field.
        new Handler(readerThread.getLooper()).post(() -> reader = Reader.getReader(context, device, 8000));
        await(() -> reader != null);
    }

    private void readEpcsAndStop() throws InterruptedException {
        List<String> tags = new CopyOnWriteArrayList<>();
        // Only inventory events are kept, and their messages are compared with EPCS as plain
        // strings.
        reader.setEventListener(new ReaderEventListener() {
            @Override
            public void onReaderEvent(int event, int id, String message) {
                if (event == Reader.READER_CALLBACK_EVENT_INVENTORY) tags.add(message);
            }

            @Override
            public void onReaderDeviceStateChanged(DeviceEvent deviceEvent) {
            }
        });
        assertTrue(reader.start());
        // 0 is the success result asserted for both startInventory and stopOperation.
        assertEquals(0, reader.startInventory(false, false, false));
        // More than two reports may arrive before the stop, so only the first two are compared, in
        // EPCS order.
        await(() -> tags.size() >= EPCS.length);
        assertEquals(Arrays.asList(EPCS), tags.subList(0, EPCS.length));
        assertEquals(0, reader.stopOperation());
        reader.destroy();
        // Cleared so that tearDown does not destroy it again.
        reader = null;
        // Every thread of the transport ends.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith("com.jaldetor.lib.ble.client.")));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Every wait in this class allows 10 s.
        ReaderFeatures.await(10000, condition);
    }
}
