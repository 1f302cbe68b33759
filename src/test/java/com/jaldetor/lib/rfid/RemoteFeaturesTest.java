package com.jaldetor.lib.rfid;

import static com.jaldetor.lib.rfid.Reader.READER_CALLBACK_EVENT_UPDATE_RF_FW;
import static com.jaldetor.lib.rfid.Reader.READER_CALLBACK_EVENT_UPDATE_RF_FW_END;
import static com.jaldetor.lib.rfid.Reader.READER_CALLBACK_EVENT_UPDATE_RF_FW_START;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.jaldetor.lib.remote.type.RemoteDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

import standin.RemoteReaderStandIn;

/** The features through the remote driver (ReaderRemoteDevice) to the remote reader stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteFeaturesTest extends ReaderFeatures {
    private final RemoteReaderStandIn standIn = new RemoteReaderStandIn(EPC, OTHER);

    @Override
    Reader connect() throws Exception {
        // listen is given 0 and returns the port it listens on; the device's Wi-Fi entry is that
        // port on the loopback address.
        int port = standIn.listen(0);
        RemoteDevice device = new RemoteDevice(RemoteDevice.TYPE_WIFI_DEVICE, "Reader-711", "127.0.0.1", null, null, null,
                new RemoteDevice.WifiDevice("127.0.0.1", port), null, null, RemoteDevice.STATUS_IDLE);
        return Reader.getReader(RuntimeEnvironment.getApplication(), device, 3000);
    }

    @After
    public void close() {
        reader.destroy();
        standIn.close();
    }

    // The image goes as its size, then 64-byte chunks (command 53); the reader reports each step.
    @Test
    public void firmwareGoesInChunks() throws Exception {
        byte[] bytes = new byte[150];
        // A fixed seed gives the same 150 bytes on every run; 150 bytes make three chunks of 64,
        // 64 and 22.
        new Random(7).nextBytes(bytes);
        File image = File.createTempFile("rfid", ".bin");
        Files.write(image.toPath(), bytes);
        CRC32 crc = new CRC32();
        crc.update(bytes);

        // a path that can't be read as a file fails, with nothing sent
        assertEquals(-1, reader.updateRFIDFirmware(image.getParent()));
        assertEquals(0, reader.updateRFIDFirmware(image.getPath()));
        // Five events are expected: start, three progress reports and the end.
        await(() -> events.size() == 5);
        // Progress is the share of bytes sent, truncated: 64 of 150 gives 42, 128 gives 85 and 150
        // gives 100. The end event carries the size and the CRC32 in lower-case hex without
        // leading zeros.
        assertEquals(List.of(READER_CALLBACK_EVENT_UPDATE_RF_FW_START + " 0 ", READER_CALLBACK_EVENT_UPDATE_RF_FW + " 42 ",
                READER_CALLBACK_EVENT_UPDATE_RF_FW + " 85 ", READER_CALLBACK_EVENT_UPDATE_RF_FW + " 100 ",
                READER_CALLBACK_EVENT_UPDATE_RF_FW_END + " 0 150 " + Long.toHexString(crc.getValue())), events);
    }
}
