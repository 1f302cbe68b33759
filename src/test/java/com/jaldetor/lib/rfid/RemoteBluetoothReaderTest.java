/*
 * Finds a reader over Bluetooth, first with the classic SPP scan service and then with the BLE
 * one, and reads its two tags through a Reader made from the found device. The BluetoothHost
 * shadows let the BluetoothDevice built here answer as RemoteReaderStandIn, with the tags given to
 * it. The services report to handler, whose copied messages fill messages, and the reader's
 * listener fills events. await runs the main looper until one of these lists holds what the test
 * waits for.
 */
package com.jaldetor.lib.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.event.ReaderEventListener;
import com.jaldetor.lib.remote.service.BleRemoteService;
import com.jaldetor.lib.remote.service.BtSppRemoteService;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.rfid.type.ReaderModuleType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import example.BluetoothHost;
import standin.RemoteReaderStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {BluetoothHost.Device.class, BluetoothHost.Gatt.class})
public class RemoteBluetoothReaderTest {
    // readTagsAndStop expects these two tags in this order.
    private final RemoteReaderStandIn standIn = new RemoteReaderStandIn("E2000017221101441890A1B1", "300833B2DDD9014000000002");
    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothDevice device = BluetoothHost.reader("00:11:22:AA:BB:CC", "Reader-811", standIn);
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copied, because the looper recycles each Message after handleMessage.
            messages.add(Message.obtain(msg));
        }
    };
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Reader reader;

    @After
    public void tearDown() {
        // reader is still set here only when a test stopped before readTagsAndStop, which destroys
        // the reader itself.
        if (reader != null) reader.destroy();
        standIn.close();
    }

    @Test
    public void sppFindsReaderAndReadsTags() throws Exception {
        BtSppRemoteService service = Robolectric.setupService(BtSppRemoteService.class);
        ((BtSppRemoteService.LocalBinder) service.onBind(new Intent())).getService(handler);
        service.startRemoteDeviceScan(10000);
        // For SPP the device turns up through discovery after the scan starts; for BLE it is
        // advertised before the scan.
        BluetoothHost.discover(context, device);

        // The detail comes as message 44 and gives a model, RR-711, that differs from the device
        // name; the device itself comes as message 32.
        RemoteDevice.Detail detail = (RemoteDevice.Detail) awaitMessage(44);
        service.stopRemoteDeviceScan();
        assertEquals(device, awaitMessage(32));
        assertEquals("00:11:22:AA:BB:CC", detail.mAddress);
        assertEquals("RR-711", detail.mModel);
        assertEquals(1, detail.mRfidStatus);

        connect(RemoteDevice.makeBtSppDevice(device));
        readTagsAndStop();
    }

    @Test
    public void bleFindsReaderAndReadsTags() throws Exception {
        BluetoothHost.advertise(device);
        BleRemoteService service = Robolectric.setupService(BleRemoteService.class);
        ((BleRemoteService.LocalBinder) service.onBind(new Intent())).getService(handler);
        service.startRemoteDeviceScan(10000);

        // BLE uses its own message codes: 24 for the detail and 22 for the device.
        RemoteDevice.Detail detail = (RemoteDevice.Detail) awaitMessage(24);
        service.stopRemoteDeviceScan();
        assertEquals(device, awaitMessage(22));
        assertEquals("Reader-811", detail.mDeviceName);
        assertEquals("RR-711", detail.mModel);
        assertEquals(1, detail.mRfidStatus);

        connect(RemoteDevice.makeBleDevice(device));
        // A 28-byte command reaches the reader in writes of 20 bytes at most (the host refuses
        // longer ones) and is carried out.
        assertEquals(0, reader.blockWrite(3, 0, "0123456789ABCDEF", "00000000", false));
        // remove returns true only once the "7 0 null" event is there, and it takes that event
        // out, so readTagsAndStop does not count it.
        await(() -> events.remove("7 0 null"));
        readTagsAndStop();
        // After destroy, every GATT connection the device opened must be closed.
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            assertTrue(shadowOf(gatt).isClosed());
        }
    }

    private void connect(RemoteDevice remote) {
        reader = Reader.getReader(context, remote, 40000);
        reader.setEventListener(new ReaderEventListener() {
            @Override
            public void onReaderEvent(int event, int id, String message) {
                // Events read "event id message", with a null message showing as null.
                events.add(event + " " + id + " " + message);
            }

            @Override
            public void onReaderDeviceStateChanged(DeviceEvent deviceEvent) {
                // Device state changes go into the same list, by enum name.
                events.add(deviceEvent.name());
            }
        });
        assertTrue(reader.start());
        assertEquals(ReaderModuleType.IDRO900MI, reader.getReaderType());
    }

    private void readTagsAndStop() throws Exception {
        assertEquals(0, reader.startInventory(false, false, false));
        // Exactly two events are expected, one per tag, in the order RemoteReaderStandIn holds
        // them.
        await(() -> events.size() == 2);
        assertEquals("1 0 E2000017221101441890A1B1", events.get(0));
        assertEquals("1 0 300833B2DDD9014000000002", events.get(1));
        assertEquals(0, reader.stopOperation());
        await(() -> events.contains("2 0 null"));
        // The reader is destroyed and cleared here, so tearDown does not destroy it again.
        reader.destroy();
        reader = null;
    }

    private Object awaitMessage(int what) throws InterruptedException {
        await(() -> messages.stream().anyMatch(m -> m.what == what));
        // Returns the obj of the first message with this code.
        return messages.stream().filter(m -> m.what == what).findFirst().get().obj;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Uses a 10-second limit, shorter than the 15-second default in ReaderFeatures.
        ReaderFeatures.await(10000, condition);
    }
}
