/*
 * Checks three handheld helpers under Robolectric. The barcode test calls HWControl with the model
 * set to HR711 and compares the lines appended to the system_control log with the expected
 * sequence. The beep test sets SoundUtil's volume, plays a loaded sound and reads the volume
 * Robolectric's SoundPool recorded. The picker test fills external storage, opens FilePicker's
 * dialog and clicks through its list.
 */
package com.jaldetor.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.media.SoundPool;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dornevik.handreader.R;
import com.jaldetor.lib.control.HWControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The handheld's barcode scanner lines (through the system_control stand-in), its beep and file picker. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HandheldUtilitiesTest {

    // Trigger and aim come up before the scanner's power and go down after it.
    @Test
    public void barcodeScannerLines() throws Exception {
        ShadowBuild.setModel("HR711");
        // The log sits in the first java.library.path directory. Lines already there are counted
        // first, so only this test's lines are compared, whatever earlier runs left.
        File log = new File(System.getProperty("java.library.path").split(File.pathSeparator)[0], "system_control.log");
        int before = log.exists() ? Files.readAllLines(log.toPath()).size() : 0;
        HWControl.enableBarcodePower(true);
        HWControl.enableBarcodeScanAim(false);
        HWControl.enableBarcodeScanTrigger(false);
        HWControl.enableBarcodePower(false);
        List<String> lines = Files.readAllLines(log.toPath());
        // Power on writes trigger on, aim on and power on. Aim off and trigger off write one line
        // each. Power off writes power off, then trigger off and aim off again.
        assertEquals(List.of("scanner trigger on", "scanner aim on", "scanner power on", "scanner aim off", "scanner trigger off",
                "scanner power off", "scanner trigger off", "scanner aim off"), lines.subList(before, lines.size()));
    }

    // The volume is a share of the music stream's maximum (15), kept for every SoundUtil.
    @Test
    public void beepAtTheSharedVolume() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 6 of the music stream's maximum of 15 is 0.4, the left volume checked at the end.
        SoundUtil.setVolume(context, 6);
        assertEquals(6, SoundUtil.getVolume(context));
        SoundUtil sound = new SoundUtil(context);
        sound.createSoundPool(R.raw.beep, R.raw.beep);
        // mSoundPool is private, so it is reached by reflection to drive its shadow.
        java.lang.reflect.Field field = SoundUtil.class.getDeclaredField("mSoundPool");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(sound);
        // Reports the load as done, which Robolectric's SoundPool does not do by itself.
        shadowOf(pool).notifyResourceLoaded(R.raw.beep, true);
        sound.playSound(R.raw.beep);
        // Polled for up to 5 s, because the play may happen after playSound returns.
        long end = System.currentTimeMillis() + 5000;
        while (!shadowOf(pool).wasResourcePlayed(R.raw.beep)) {
            assertTrue("not played", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        assertEquals(0.4f, shadowOf(pool).getResourcePlaybacks(R.raw.beep).get(0).leftVolume, 0.001f);
    }

    // Folders first, then the files with the extension; a folder opens, a file is picked.
    @Test
    public void filePicker() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // mkdirs must create the folder, so storage has to start without it.
        assertTrue(new File(root, "images").mkdirs());
        Files.write(new File(root, "reader.bin").toPath(), new byte[1]);
        // The .bin filter must leave notes.txt out of the list.
        Files.write(new File(root, "notes.txt").toPath(), new byte[1]);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<File> picked = new ArrayList<>();
        new FilePicker(activity, ".bin").setFileListener(picked::add).showDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The list is the first child of the dialog's content view.
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);

        // ".." comes first, then the folder, then the .bin file, and notes.txt is absent.
        assertEquals(List.of("..", "images", "reader.bin"), items(list));
        // Row 1 is images. Opening that empty folder leaves only "..", the way back up.
        list.performItemClick(null, 1, 0);
        assertEquals(List.of(".."), items(list));
        // ".." returns to the root, where row 2 is reader.bin. Picking it reports the file and
        // closes the dialog.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 0);
        assertEquals(List.of(new File(root, "reader.bin")), picked);
        assertFalse(dialog.isShowing());
    }

    /**
     * Reads the entries through the adapter, so rows that were never laid out count too.
     */
    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        return items;
    }
}
