/*
 * Runs the ReaderFeatures tests through the Reader that Reader.getReader returns for the
 * application, with ReaderModuleRule supplying a module that holds the tags EPC and OTHER. It adds
 * two checks that only this driver reaches: a register round trip and a firmware upgrade. Each
 * test starts from connect() through the base class's @Before.
 */
package com.jaldetor.lib.rfid;

import static com.jaldetor.lib.rfid.Reader.READER_CALLBACK_EVENT_UPDATE_RF_FW_END;
import static com.jaldetor.lib.rfid.Reader.READER_CALLBACK_EVENT_UPDATE_RF_FW_START;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dornevik.handreader.ReaderModuleRule;
import com.jaldetor.lib.util.ConfigUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The features through the local driver (RO900MIReader) to the module stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalFeaturesTest extends ReaderFeatures {
    @Rule
    public ReaderModuleRule module = new ReaderModuleRule(EPC, OTHER);

    @Override
    Reader connect() {
        return Reader.getReader(RuntimeEnvironment.getApplication());
    }

    @After
    public void defaultBaudrate() {
        // Puts the serial baudrate override back to -1 after each test, since settingsReadBack
        // changes the baudrate through this driver.
        ConfigUtil.setRfidSerialPortBaudrateOverride(-1);
    }

    // The module's registers, which only the local driver reaches.
    @Test
    public void registerReadsBack() {
        assertEquals(0, reader.writeRegister(0, 0x0B00, 0x1234));
        assertEquals(0x1234, reader.readRegister(0, 0x0B00));
    }

    // FirmwareUpgrader's begin, data and end commands are not in the tree (README): the module is
    // never taken into upgrade mode, and the upgrade ends as failed.
    @Test
    public void firmwareUpgradeEndsAsFailed() throws Exception {
        // A missing image is refused at once with -13 and adds no event, as the exact event list
        // checked below shows.
        assertEquals(-13, reader.updateRFIDFirmware("/no/such/image.bin"));
        File image = File.createTempFile("rfid", ".bin");
        Files.write(image.toPath(), new byte[100]);
        // An existing image, here 100 zero bytes, is accepted with 0, and its outcome arrives
        // later as start and end events with result -1 and an empty message.
        assertEquals(0, reader.updateRFIDFirmware(image.getPath()));
        await(() -> events.stream().anyMatch(e -> e.startsWith(READER_CALLBACK_EVENT_UPDATE_RF_FW_END + " ")));
        assertEquals(List.of(READER_CALLBACK_EVENT_UPDATE_RF_FW_START + " -1 ", READER_CALLBACK_EVENT_UPDATE_RF_FW_END + " -1 "), events);
    }
}
