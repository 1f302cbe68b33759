/*
 * Runs one set of Reader feature tests against whichever driver a subclass's connect returns, so
 * the same assertions cover each driver. Before each test, start connects, registers a listener
 * that records each callback as the text "event result message", and starts the reader. Settings
 * are checked by setting a value and reading it back through the matching getter, compared by
 * their text form. Tag commands go through access, which retries a busy reader and then waits for
 * the event that ends the command by running the main looper. Within tagAccess the order matters:
 * later reads and password uses depend on what the earlier commands wrote.
 */
package com.jaldetor.lib.rfid;

import static com.jaldetor.lib.rfid.Reader.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.event.ReaderEventListener;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;
import com.jaldetor.lib.rfid.vendor.tag.sensor.SensorReader;
import com.jaldetor.lib.rfid.vendor.tag.sensor.SensorVendor;
import com.jaldetor.lib.rfid.vendor.tag.sensor.farsense.FarsenseTag;
import com.jaldetor.lib.rfid.vendor.tag.sensor.rfmicron.RfmicronTag;
import com.jaldetor.lib.rfid.vendor.tag.special.longjing.LongjingReader;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * What Reader offers besides inventory, through one driver to its stand-in: the settings it gets
 * and sets, tag access (Gen2 and Fujitsu), sensor and Longjing tags. LocalFeaturesTest and
 * RemoteFeaturesTest give the driver, a field with the tags EPC and OTHER.
 */
public abstract class ReaderFeatures {
    /**
     * The tag that tagAccess writes, locks and at last kills, and that the sensor and Longjing
     * tests address; OTHER stays in the field so the final inventory still finds a tag.
     */
    static final String EPC = "E20000172211014418901234";
    static final String OTHER = "E2000017221101441890ABCD";
    /**
     * Access password passed to tag commands until tagAccess writes 11112222 as the new one; from
     * then on its commands pass that instead.
     */
    static final String PASSWORD = "00000000";

    /**
     * A null message is kept as an empty string, so "event 0 " is a success without text.
     * CopyOnWriteArrayList lets the test stream over it while callbacks add to it, each stream
     * working on a snapshot.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    Reader reader;

    /** A Reader for the driver, not started yet. */
    abstract Reader connect() throws Exception;

    @Before
    public void start() throws Exception {
        reader = connect();
        // The listener is set before start so that events raised while starting are recorded too.
        reader.setEventListener(new ReaderEventListener() {
            @Override
            public void onReaderEvent(int event, int result, String message) {
                events.add(event + " " + result + " " + (message == null ? "" : message));
            }

            @Override
            public void onReaderDeviceStateChanged(DeviceEvent event) {
            }
        });
        assertTrue(reader.start());
    }

    @Test
    public void settingsReadBack() throws Exception {
        assertEquals(0, reader.setRegion(3));
        // The list must hold exactly the entry for REGION_CHANGE_END with result 0 and no message;
        // only then is the region read back.
        await(() -> events.contains(READER_CALLBACK_EVENT_REGION_CHANGE_END + " 0 "));
        assertEquals(3, reader.getRegion());
        // first the two that reset the module (local driver)
        readsBack(1, reader::setRfMode, reader::getRfMode);
        readsBack(230400, reader::setBaudrate, reader::getBaudrate);
        flips(reader::setDrmModeState, reader::getDrmModeState);
        readsBack(22, reader::setRadioPower, reader::getRadioPower);
        readsBack(300, reader::setDwellTime, reader::getDwellTime);
        readsBack(2, reader::setSession, reader::getSession);
        flips(reader::setToggle, reader::getToggle);
        readsBack(3, reader::setInventoryCount, reader::getInventoryCount);
        flips(reader::setHoppingState, reader::getHoppingState);
        readsBack(2, reader::setHoppingChannel, reader::getHoppingChannel);
        readsBack(900, reader::setAccessTimeout, reader::getAccessTimeout);
        readsBack(70, reader::setAccessRetryInterval, reader::getAccessRetryInterval);
        flips(reader::setInventoryRssiReportState, reader::getInventoryRssiReportState);
        flips(reader::setInventoryPhaseReportState, reader::getInventoryPhaseReportState);
        flips(reader::setInventoryFastIdReportState, reader::getInventoryFastIdReportState);
        flips(reader::setInventoryChannelReportState, reader::getInventoryChannelReportState);
        flips(reader::setInventoryEpcFilterState, reader::getInventoryEpcFilterState);
        readsBack(2, reader::setInventorySelectionTarget, reader::getInventorySelectionTarget);
        flips(reader::setInventorySessionTarget, reader::getInventorySessionTarget);
        flips(reader::setSelectionMaskState, reader::getSelectionMaskState);
        readsBack("11223344", reader::setAccessPassword, reader::getAccessPassword);
        readsBack("55667788", reader::setKillPassword, reader::getKillPassword);
        // Singulation is set by one call with three values and read back through three getters:
        // start 4, min 2 and max 9 give "4 2 9".
        assertEquals(0, reader.setSingulation(4, 2, 9));
        assertEquals("4 2 9", reader.getSingulation() + " " + reader.getMinSingulation() + " " + reader.getMaxSingulation());

        // The current channel list is read first and only entry 1's enabled flag is flipped, so
        // the value set differs from the module's in exactly one place.
        ChannelInfo[] channels = reader.getChannelInfo();
        channels[1].mEnabled = !channels[1].mEnabled;
        readsBack(channels, reader::setChannelInfo, reader::getChannelInfo, ReaderFeatures::text);
        LbtConfiguration lbt = new LbtConfiguration();
        lbt.mMode = 1;
        lbt.mChanns = 2;
        lbt.mGain = 0;
        lbt.mRssiThreshold = 60;
        readsBack(lbt, reader::setLbtConfiguration, reader::getLbtConfiguration,
                l -> l.mMode + " " + l.mChanns + " " + l.mGain + " " + l.mRssiThreshold);
        SelectionCriterias mask = new SelectionCriterias();
        mask.makeCriteria(4, 1, "3000E200", 16, 32, 0);
        readsBack(mask, reader::setSelectionMask, reader::getSelectionMask, SelectionCriterias::toString);

        // Impinj: the EPC match, also one built without pattern data, and the protocol scheduler's
        // view of the times set here
        readsBack(new EpcMatch(true, EpcMatch.Type.MATCH, 16, 32), reader::setEpcMatch, reader::getEpcMatch, EpcMatch::toString);
        readsBack(new EpcMatch(true, EpcMatch.Type.NOT_MATCH, 32, 16, "E2801160"), reader::setEpcMatch,
                reader::getEpcMatch, m -> m.getEnabled() + " " + m.toInfoString());
        readsBack(40, reader::setLbtFallbackTime, reader::getLbtFallbackTime);
        readsBack(14, reader::setTxOnTime, reader::getTxOnTime);
        readsBack(12, reader::setTxOffTime, reader::getTxOffTime);
        readsBack(13, reader::setTxOnOverheadTime, reader::getTxOnOverheadTime);
        readsBack(11, reader::setTxOffOverheadTime, reader::getTxOffOverheadTime);
        readsBack(5, reader::setAdjustCarrierTime, reader::getAdjustCarrierTime);
        // The six times set one by one above must come back together, in the order they were set,
        // from one scheduler configuration.
        ProtocolScheduler scheduler = reader.getProtocolSchedulerConfiguration();
        assertEquals("40 14 12 13 11 5", scheduler.mFallbackTime + " " + scheduler.mTxOnTime + " " + scheduler.mTxOffTime
                + " " + scheduler.mTxOnOverheadTime + " " + scheduler.mTxOffOverheadTime + " " + scheduler.mAdjustCarrierConfiguration);
    }

    @Test
    public void tagAccess() throws Exception {
        // Words 4-5, 6-7 and 8-9 of bank 3 are written by three different commands, so reading 6
        // words from word 4 gives their data in a row: 1234ABCD, 01020304, AAAABBBB.
        access(READER_CALLBACK_EVENT_WRITE, "", () -> reader.write(3, 4, "1234ABCD", PASSWORD, false));
        access(READER_CALLBACK_EVENT_BLOCK_WRITE, "", () -> reader.blockWrite(3, 6, "01020304", PASSWORD, false));
        access(READER_CALLBACK_EVENT_FUJITSU_BURST_WRITE, "", () -> reader.Fujitsu_burstWrite(3, 8, "AAAABBBB", false));
        access(READER_CALLBACK_EVENT_READ, "1234ABCD01020304AAAABBBB", () -> reader.read(3, 4, 6, PASSWORD, false));
        // Erasing 2 words at word 4 and 2 words at word 8 zeroes the first and last parts, leaving
        // only the block write's 01020304 in the middle of the next read.
        access(READER_CALLBACK_EVENT_BLOCK_ERASE, "", () -> reader.blockErase(3, 4, 2, PASSWORD, false));
        access(READER_CALLBACK_EVENT_FUJITSU_BURST_ERASE, "", () -> reader.Fujitsu_burstErase(3, 8, 2, false));
        access(READER_CALLBACK_EVENT_READ, "000000000102030400000000", () -> reader.read(3, 4, 6, PASSWORD, false));
        // Once the access password is 11112222, every later command must pass it; the kill
        // password is written with it.
        access(READER_CALLBACK_EVENT_WRITE_ACCESS_PASSWORD, "", () -> reader.writeAccessPassword("11112222", PASSWORD, false));
        access(READER_CALLBACK_EVENT_WRITE_KILL_PASSWORD, "", () -> reader.writeKillPassword("33334444", "11112222", false));
        // Reading 4 words from word 0 of bank 0 returns the kill password and then the access
        // password: 33334444, then 11112222.
        access(READER_CALLBACK_EVENT_READ, "3333444411112222", () -> reader.read(0, 0, 4, "11112222", false));
        access(READER_CALLBACK_EVENT_LOCK, "", () -> reader.lock("0003", "0002", "11112222", false));
        access(READER_CALLBACK_EVENT_BLOCK_PERMALOCK, "", () -> reader.blockPermalock(3, 0, 1, 0, "FFFF", "11112222", false));
        access(READER_CALLBACK_EVENT_FUJITSU_CHANGE_WORD_LOCK, "", () -> reader.Fujitsu_changeWordLock(0, "1", "11112222", false));
        access(READER_CALLBACK_EVENT_FUJITSU_CHANGE_BLOCK_LOCK, "",
                () -> reader.Fujitsu_changeBlockLock(2, "00FF", "0001", "11112222", false));
        // The block lock read returns the two values given to Fujitsu_changeBlockLock for the same
        // first argument 2, joined: 00FF then 0001.
        access(READER_CALLBACK_EVENT_FUJITSU_READ_BLOCK_LOCK, "00FF0001", () -> reader.Fujitsu_readBlockLock(2, false));
        // The new area password, 55556666, is the one the area locks that follow must pass.
        access(READER_CALLBACK_EVENT_FUJITSU_CHANGE_AREA_OR_BLOCK_GROUP_PASSWROD, "",
                () -> reader.Fujitsu_changeAreaOrBlockGroupPassword(1, "11112222", "55556666", false));
        access(READER_CALLBACK_EVENT_FUJITSU_AREA_READ_LOCK, "", () -> reader.Fujitsu_areaReadLock(1, "000F", "0001", "55556666", false));
        access(READER_CALLBACK_EVENT_FUJITSU_AREA_WRITE_LOCK, "", () -> reader.Fujitsu_areaWriteLock(1, "000F", "0001", "55556666", false));
        access(READER_CALLBACK_EVENT_FUJITSU_AREA_WRITE_LOCK_WO_PASSWORD, "",
                () -> reader.Fujitsu_areaWriteLockWithoutPassword(1, "0001", false));
        // Kill passes the kill password 33334444 along with the current access password.
        access(READER_CALLBACK_EVENT_KILL, "", () -> reader.kill("33334444", "11112222", false));

        // killed, the tag has left the field: an inventory finds only the other one
        assertEquals(0, reader.startInventory(true, false, false));
        // Events are awaited only until OTHER shows up; none recorded by then may name EPC.
        await(() -> events.stream().anyMatch(e -> e.contains(OTHER)));
        reader.stopOperation();
        assertTrue(events.stream().noneMatch(e -> e.contains(EPC)));
    }

    @Test
    public void sensorAndLongjingTags() throws Exception {
        // Session 2 is the setting the sensor reader should find on enable and give back on
        // disable.
        assertEquals(0, reader.setSession(2));
        SensorReader sensors = new SensorReader(reader);
        // turned off before it was on, or on twice, it keeps the settings it found
        sensors.enable(false);
        assertEquals(2, reader.getSession());
        sensors.enable(true);
        sensors.enable(true);
        assertEquals(0, reader.getSession());
        // each sensor code is put where the tag's sensor leaves it, then read the sensor's way
        sensors.setSensorVendor(SensorVendor.RFMICRON);
        // Bank 0 word 14 is written directly; the RFMicron temperature read for MODEL_403 must
        // then return that same code.
        access(READER_CALLBACK_EVENT_WRITE, "", () -> reader.write(0, 14, "0A5F", PASSWORD, false));
        access(READER_CALLBACK_EVENT_READ, "0A5F", () -> sensors.readRfmicronSensorTemperatureCode(EPC, RfmicronTag.Model.MODEL_403));
        sensors.setSensorVendor(SensorVendor.FARSENSE);
        // Likewise, the Farsense data read for MODEL_X5_R must return what was put at bank 3 word
        // 0x92.
        access(READER_CALLBACK_EVENT_WRITE, "", () -> reader.write(3, 0x92, "1234", PASSWORD, false));
        access(READER_CALLBACK_EVENT_READ, "1234", () -> sensors.readFarsenseSensorData(EPC, FarsenseTag.Model.MODEL_X5_R));
        access(READER_CALLBACK_EVENT_WRITE, "",
                () -> sensors.triggerFarsenseSensorPtlLedIndicator(EPC, FarsenseTag.Model.MODEL_STELLA_R));
        // The LED trigger is checked by reading back bank 3 word 0x91, where it must have written
        // AAAA.
        access(READER_CALLBACK_EVENT_READ, "AAAA", () -> reader.read(3, 0x91, 1, PASSWORD, false));
        assertEquals(0, sensors.finalizeSensorAccess());
        sensors.enable(false);
        // Enabling set session 0; getting 2 back here, not 0, shows that the second enable did not
        // overwrite the settings saved by the first.
        assertEquals(2, reader.getSession());

        // the LED select goes to the tag through a selection mask, which is taken off again
        assertEquals(0, new LongjingReader(reader).triggerLed(EPC, 5));
        assertEquals(0, reader.getSelectionMask().size());
    }

    /** Runs a tag command (again while the reader is busy) and checks the event that ends it. */
    void access(int event, String text, IntSupplier command) throws Exception {
        // Cleared first so the event awaited can only come from this command, not from an earlier
        // one with the same event code.
        events.clear();
        int result;
        // A result of -4 means the reader is still busy; the command is retried every 10 ms until
        // it returns anything else, which must be 0.
        while ((result = command.getAsInt()) == -4) {
            Thread.sleep(10);
        }
        assertEquals(0, result);
        await(() -> events.stream().anyMatch(e -> e.startsWith(event + " ")));
        // Only the first event with this code counts, and it must carry result 0 and exactly the
        // expected text; commands that return no data give "event 0 ".
        assertEquals(event + " 0 " + text, events.stream().filter(e -> e.startsWith(event + " ")).findFirst().get());
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Default limit of 15 seconds.
        await(15000, condition);
    }

    /** Runs the main looper, where the Reader reports, until the condition holds. */
    static void await(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Each pass advances the main looper's clock by 20 ms, running whatever is due, then
        // sleeps 20 ms of real time so driver threads can deliver; once the deadline passes with
        // the condition still false, the assertion fails with "timed out".
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** An on/off setting turned to the other state. */
    private static void flips(Function<Integer, Integer> set, Supplier<Integer> get) {
        // Relies on a 0/1 getter: 0 is set to 1 and 1 to 0, so the value set always differs from
        // the current one.
        readsBack(1 - get.get(), set, get);
    }

    private static <T> void readsBack(T value, Function<T, Integer> set, Supplier<T> get) {
        readsBack(value, set, get, String::valueOf);
    }

    private static <T> void readsBack(T value, Function<T, Integer> set, Supplier<T> get, Function<T, String> text) {
        // The setter must return 0; the value's text is the failure message, so a failing
        // assertion names the setting's value.
        assertEquals(text.apply(value), 0, (int) set.apply(value));
        // Values compare by their text form, so arrays, which would otherwise compare by
        // reference, and other objects are checked by what they hold; plain values use
        // String.valueOf, such as 230400 giving "230400".
        assertEquals(text.apply(value), text.apply(get.get()));
    }

    private static String text(ChannelInfo[] channels) {
        // Each channel as entry:enabled:frequency, separated by spaces, so the flipped enabled
        // flag of one entry shows in the text.
        return Arrays.stream(channels).map(c -> c.mEntryNumber + ":" + c.mEnabled + ":" + c.mFrequency)
                .collect(Collectors.joining(" "));
    }
}
