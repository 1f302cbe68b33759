package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dornevik.handreader.R;
import com.jaldetor.lib.control.HWControl;
import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.event.ReaderEventListener;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.rfid.Reader;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;
import com.jaldetor.lib.rfid.vendor.tag.sensor.SensorReader;
import com.jaldetor.lib.rfid.vendor.tag.sensor.SensorVendor;
import com.jaldetor.lib.rfid.vendor.tag.sensor.farsense.FarsenseTag;
import com.jaldetor.lib.rfid.vendor.tag.sensor.rfmicron.RfmicronTag;
import com.jaldetor.lib.rfid.vendor.tag.special.longjing.LongjingReader;
import com.jaldetor.lib.util.FilePicker;
import com.jaldetor.lib.util.SoundUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.IntSupplier;

import standin.RemoteReaderStandIn;

/**
 * What the reader library offers besides inventory, run through each driver against its stand-in
 * (local: RO900MIReader on the reader module stand-in; remote: ReaderRemoteDevice on the remote
 * reader stand-in over TCP), then the handheld's barcode lines, beep and file picker. Prints what
 * each call returns and the events that end them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeaturesExample {
    static final String EPC = "E28011606000020A4F6A1C01";
    static final String OTHER = "300833B2DDD9014000000003";
    static final String PASSWORD = "00000000";

    final Context context = RuntimeEnvironment.getApplication();
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    String name;

    @Test
    public void local() throws Exception {
        ShadowBuild.setModel("HR711");  // the handheld the local driver runs on
        File dir = new File(System.getProperty("java.library.path").split(File.pathSeparator)[0]);
        Process module = new ProcessBuilder(new File(dir, "reader-module").getPath(), EPC, OTHER)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        System.out.println("module stand-in: " + new BufferedReader(new InputStreamReader(module.getInputStream())).readLine());
        try {
            features("local", Reader.getReader(context));
        } finally {
            module.destroy();
        }
    }

    @Test
    public void remote() throws Exception {
        RemoteReaderStandIn standIn = new RemoteReaderStandIn(EPC, OTHER);
        RemoteDevice device = new RemoteDevice(RemoteDevice.TYPE_WIFI_DEVICE, "Reader-711", "127.0.0.1", null, null, null,
                new RemoteDevice.WifiDevice("127.0.0.1", standIn.listen(0)), null, null, RemoteDevice.STATUS_IDLE);
        try {
            features("remote", Reader.getReader(context, device, 3000));
        } finally {
            standIn.close();
        }
    }

    @Test
    public void handheld() throws Exception {
        ShadowBuild.setModel("HR711");
        // each line the scanner gets shows as "system_control: ..." (stderr)
        HWControl.enableBarcodePower(true);
        HWControl.enableBarcodeScanAim(false);
        HWControl.enableBarcodeScanTrigger(false);
        HWControl.enableBarcodePower(false);

        SoundUtil.setVolume(context, 6);
        SoundUtil sound = new SoundUtil(context);
        sound.createSoundPool(R.raw.beep, R.raw.beep);
        System.out.println("beep volume " + SoundUtil.getVolume(context) + " of " + SoundUtil.getMaxVolume(context));
        sound.playSound(R.raw.beep);
        sound.deleteSoundPool();
    }

    void features(String driver, Reader reader) throws Exception {
        name = driver;
        reader.setEventListener(new ReaderEventListener() {
            @Override
            public void onReaderEvent(int event, int result, String message) {
                events.add("event " + event + ", result " + result + (message == null || message.isEmpty() ? "" : ", " + message));
            }

            @Override
            public void onReaderDeviceStateChanged(DeviceEvent event) {
                print("device " + event);
            }
        });
        print("started " + reader.start() + ", module " + reader.getReaderType() + ", region " + reader.getRegion());

        // settings: each set, then read back
        print("radio power 25: " + reader.setRadioPower(25) + ", reads " + reader.getRadioPower());
        print("session 1: " + reader.setSession(1) + ", reads " + reader.getSession());
        print("singulation 4 (2..9): " + reader.setSingulation(4, 2, 9) + ", reads " + reader.getSingulation()
                + " (" + reader.getMinSingulation() + ".." + reader.getMaxSingulation() + ")");
        print("RSSI report on: " + reader.setInventoryRssiReportState(1) + ", reads " + reader.getInventoryRssiReportState());
        print("access password 11223344: " + reader.setAccessPassword("11223344") + ", reads " + reader.getAccessPassword());
        LbtConfiguration lbt = new LbtConfiguration();
        lbt.mMode = 1;
        lbt.mRssiThreshold = 60;
        print("LBT mode 1: " + reader.setLbtConfiguration(lbt) + ", reads mode " + reader.getLbtConfiguration().mMode);
        print("channels: " + reader.getChannelInfo().length + ", first at " + reader.getChannelInfo()[0].mFrequency + " kHz");
        print("EPC match: " + reader.setEpcMatch(new EpcMatch(true, EpcMatch.Type.MATCH, 16, 32, "E280"))
                + ", reads " + reader.getEpcMatch().toInfoString());
        print("TX on 400 ms: " + reader.setTxOnTime(400) + ", scheduler TX on " + reader.getProtocolSchedulerConfiguration().mTxOnTime);

        // tag access on the first tag in the field
        reader.setAccessPassword(PASSWORD);
        tag("write user word 4", () -> reader.write(3, 4, "CAFE0001", PASSWORD, false));
        tag("read user word 4", () -> reader.read(3, 4, 2, PASSWORD, false));
        tag("write kill password", () -> reader.writeKillPassword("12345678", PASSWORD, false));
        tag("lock", () -> reader.lock("0003", "0002", PASSWORD, false));
        tag("Fujitsu block lock", () -> reader.Fujitsu_changeBlockLock(1, "00FF", "0000", PASSWORD, false));
        tag("Fujitsu read block lock", () -> reader.Fujitsu_readBlockLock(1, false));

        // sensor tags: the sensor's code is put where the tag leaves it, then read the sensor's way
        SensorReader sensors = new SensorReader(reader);
        sensors.enable(true);
        sensors.setSensorVendor(SensorVendor.RFMICRON);
        tag("temperature code into reserved word 14", () -> reader.write(0, 14, "0A5F", PASSWORD, false));
        tag("Rfmicron temperature code", () -> sensors.readRfmicronSensorTemperatureCode(EPC, RfmicronTag.Model.MODEL_403));
        sensors.setSensorVendor(SensorVendor.FARSENSE);
        tag("Farsense PTL indicator", () -> sensors.triggerFarsenseSensorPtlLedIndicator(EPC, FarsenseTag.Model.MODEL_STELLA_R));
        sensors.finalizeSensorAccess();
        sensors.enable(false);
        print("Longjing LED for 5: " + new LongjingReader(reader).triggerLed(EPC, 5));

        tag("kill", () -> reader.kill("12345678", PASSWORD, false));

        // firmware: the image is picked as a user would, with FilePicker
        File image = new File(Environment.getExternalStorageDirectory(), "rfid-" + driver + ".bin");
        Files.write(image.toPath(), new byte[200]);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new FilePicker(activity, ".bin").setFileListener(file -> print("firmware " + file.getName() + ": "
                + reader.updateRFIDFirmware(file.getPath()))).showDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView files = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < files.getCount(); i++) {
            if (image.getName().equals(files.getItemAtPosition(i))) files.performItemClick(null, i, 0);
        }
        String event;
        do {
            event = next();
            print("firmware " + event);
        } while (!event.startsWith("event " + Reader.READER_CALLBACK_EVENT_UPDATE_RF_FW_END + ","));
        reader.destroy();
    }

    /** Runs a tag command (again while the reader is busy) and prints the event that ends it. */
    void tag(String what, IntSupplier command) throws Exception {
        int result;
        while ((result = command.getAsInt()) == -4) {
            Thread.sleep(10);
        }
        print(what + ": " + result + (result == 0 ? ", " + next() : ""));
    }

    /** The next event, running the main looper (where the Reader reports) while none is there. */
    String next() throws Exception {
        for (int i = 0; i < 500; i++) {
            String event = events.poll();
            if (event != null) return event;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return "no event";
    }

    void print(String line) {
        System.out.println(name + ": " + line);
    }
}
