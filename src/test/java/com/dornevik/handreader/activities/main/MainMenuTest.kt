/*
 * Drives MainActivity's popup context menu and FileContentsActivity's options menu under
 * Robolectric, then checks what each entry leaves behind in dialogs, settings, the repository,
 * exported bytes and the server. Each test starts screens through launch, which records every
 * controller in screens so that destroy can tear them all down and idle the main looper. Helpers
 * tap menu entries, answer the latest AlertDialog and hand the document picker's answer back to
 * the activity. Work done in the background is waited for with rule.await, which polls a read
 * until a condition holds. Tag reads enter through RFIDHandler.listener, and the server test polls
 * the server's received queue for ReaderMessages.
 */
package com.dornevik.handreader.activities.main

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dornevik.handreader.AppRule
import com.dornevik.handreader.R
import com.dornevik.handreader.RFIDHandler
import com.dornevik.handreader.TSConn
import com.dornevik.handreader.activities.filecontents.FILE_INFO_KEY
import com.dornevik.handreader.activities.filecontents.FileContentsActivity
import com.dornevik.handreader.activities.files.FilesActivity
import com.dornevik.handreader.activities.settings.SettingsActivity
import com.dornevik.handreader.utils.NetworkUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import standin.TimingServerStandIn

/** The main screen's context menu and the file screen's menu, each entry doing its job. */
@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    /**
     * Gives the tests the app, its settings and repository, the seeded files and the await helper
     * that every wait here goes through.
     */
    @get:Rule
    val rule = AppRule()

    /**
     * Gives the export test a real directory, so the picked document has a file path; JUnit
     * deletes it after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Fed to onBibtagReceived and expected back as chipCodeRaw in exported and sent passings.
     */
    private val code = "E2801160600002054C9A3B21"
    /**
     * Every MainActivity controller a test has launched, so that destroy tears down each one.
     */
    private val screens = mutableListOf<ActivityController<MainActivity>>()

    /** The view model's onCleared unbinds UploadService, which then ends. */
    @After
    fun destroy() {
        screens.forEach { it.destroy() }
        screens.clear()
        // Runs the work that destruction posted to the main looper before the next test starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launch(): ActivityController<MainActivity> {
        // The package's launch intent starts MainActivity the way the launcher would.
        val intent = rule.app.packageManager.getLaunchIntentForPackage(rule.app.packageName)!!
        val screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        screens += screen
        // Setup alone doesn't put data on screen; waiting for "File 1" makes sure the seeded
        // active file is shown before any menu entry is used.
        rule.await(read = { screen.get().text(R.id.textview_fileinfo) }) { it == "File 1" }
        return screen
    }

    private fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** Opens the context menu and taps [entry]. */
    private fun MainActivity.menu(entry: String) {
        findViewById<View>(R.id.contextMenuIcon).performClick()
        // The context menu is a popup window, so its content view is searched for the ListView
        // that holds the entries.
        val list = shadowOf(rule.app).latestPopupWindow.contentView.findList()
        // Entries are matched by their text; first throws NoSuchElementException when no entry has
        // that text, and the test fails at that point.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == entry }
        // The child view, position and id are passed as a real tap would pass them, so the popup's
        // item listener runs.
        list.performItemClick(list.getChildAt(index), index, list.adapter.getItemId(index))
        // Runs what the click posted to the main looper, such as showing a dialog or a toast.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search: a ListView returns itself, and otherwise each child is searched in turn.
     * A child that is neither a ListView nor a ViewGroup throws ClassCastException, which
     * runCatching turns into null so the search moves on; if no child yields a list,
     * firstNotNullOf throws.
     */
    private fun View.findList(): ListView =
        this as? ListView ?: (this as android.view.ViewGroup).let { group ->
            (0 until group.childCount).firstNotNullOf { runCatching { group.getChildAt(it).findList() }.getOrNull() }
        }

    /**
     * The most recent dialog shown anywhere in the app; the cast fails when it is not an AppCompat
     * AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Takes a DialogInterface button constant, such as BUTTON_POSITIVE, and idles afterwards so
     * the work the button's listener posts gets to run.
     */
    private fun answer(button: Int) {
        dialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The alert shown after [shown], once background work has put it up. */
    private fun awaitAlert(shown: AlertDialog) = rule.await(read = ::dialog) { it !== shown && it.isShowing }

    /** A tag as the reader reports it through RFIDHandler, stored by RFIDWrapper's join. */
    private fun read(activity: MainActivity, passings: String) {
        // The await passes only once the counter shows the expected text, such as "1 passing"
        // after the first read, so the passing has been stored and counted.
        RFIDHandler.listener!!.onBibtagReceived(code, -60)
        rule.await(read = { activity.text(R.id.text_passings) }) { it == passings }
    }

    /** The app's requests to the document picker (the main screen also asks for location). */
    private fun documentRequests(activity: Activity) = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .filter { it.intent.action == Intent.ACTION_CREATE_DOCUMENT }.toList()

    /** The system's document picker: the app's request, answered with [uri]. */
    private fun pick(activity: Activity, title: String, uri: Uri) {
        // Requests are taken from the activity's queue of started activities, so each is seen only
        // once; single fails when there is no CREATE_DOCUMENT request or more than one.
        val request = documentRequests(activity).single()
        // The suggested file name comes back in EXTRA_TITLE.
        assertEquals(title, request.intent.getStringExtra(Intent.EXTRA_TITLE))
        // Answers as the picker does: RESULT_OK, with the chosen URI as the result's data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun exportBeforeTheDeviceIsVerifiedIsRefused() {
        val activity = launch().get()

        activity.menu("Export")
        answer(DialogInterface.BUTTON_POSITIVE)

        // canExport is left at its default here, and confirming Export brings up "Device not
        // verified" instead of the picker.
        assertEquals("Device not verified", dialog().title())
        assertEquals(emptyList<Any>(), documentRequests(activity))
    }

    @Test
    fun exportWritesFilesAndPassingsToThePickedDocument() {
        // Export is expected to reach the picker once canExport is true and external storage
        // reports itself mounted.
        rule.settings.canExport = true
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val activity = launch().get()
        read(activity, "1 passing")

        activity.menu("Export")
        // Kept so that awaitAlert can tell the later result alert apart from this confirmation.
        val confirm = dialog()
        answer(DialogInterface.BUTTON_POSITIVE)
        val file = File(folder.root, "export.bin")
        pick(activity, "export.bin", Uri.fromFile(file))

        // A file URI has a path, so the result message names it.
        assertEquals("Saved to ${file.path}", awaitAlert(confirm).message())
        // The file holds one serialized ReaderMessage: its files list holds only file 1 and its
        // passings list holds the one chip read.
        val exported = TSConn.ReaderMessage.parseFrom(file.readBytes())
        assertEquals(listOf(1L), exported.fileList.map { it.index })
        assertEquals(listOf(code), exported.passingsList.map { it.chipCodeRaw })
    }

    @Test
    fun fileScreenExportToADocumentWithoutPathSaysNotSaved() {
        rule.settings.canExport = true
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // FileContentsActivity gets file 1's id through FILE_INFO_KEY, so the seeded file must
        // exist first.
        rule.awaitSeededFiles()
        val activity = Robolectric.buildActivity(FileContentsActivity::class.java,
            Intent(rule.app, FileContentsActivity::class.java).putExtra(FILE_INFO_KEY, 1L)).setup().get()
        // A provider's document that names no file on the device.
        val uri = Uri.parse("content://com.example.documents/document/7")
        val written = ByteArrayOutputStream()
        // Whatever is written to the content URI lands in this in-memory stream, so the bytes can
        // be checked even though the URI names no file.
        shadowOf(rule.app.contentResolver).registerOutputStream(uri, written)

        shadowOf(activity).clickMenuItem(R.id.file_menu_export_readlite)
        val confirm = dialog()
        // The confirmation dialog is titled with the file's name.
        assertEquals("File 1", confirm.title())
        answer(DialogInterface.BUTTON_POSITIVE)
        // The picker suggests the file's name plus ".bin".
        pick(activity, "File 1.bin", uri)

        val alert = awaitAlert(confirm)
        assertEquals("Export failed" to "The file could not be saved.", alert.title() to alert.message())
        // Even with the failure alert, the stream holds a full message with file 1: the alert
        // comes from the URI giving no path, not from the write.
        assertEquals(listOf(1L), TSConn.ReaderMessage.parseFrom(written.toByteArray()).fileList.map { it.index })
    }

    @Test
    fun newFileBecomesActiveAndClearDeviceAsksFirst() {
        val activity = launch().get()
        read(activity, "1 passing")

        activity.menu("New file")
        assertEquals("New file created", ShadowToast.getTextOfLatestToast())
        // The new file is numbered 2, and once the screen shows it, settings hold it as the active
        // file.
        rule.await(read = { activity.text(R.id.textview_fileinfo) }) { it == "File 2" }
        assertEquals(2L, rule.settings.activeFile)

        // No leaves the device as it was.
        activity.menu("Clear device")
        assertEquals("All files and passings on this device will be deleted. Continue?", dialog().message())
        answer(DialogInterface.BUTTON_NEGATIVE)
        // Pairs of file id and passings count, newest first: file 2 is empty and file 1 still has
        // the earlier read.
        assertEquals(listOf(2L to 0L, 1L to 1L), rule.files().map { it.file.id to it.passingsCount })

        activity.menu("Clear device")
        answer(DialogInterface.BUTTON_POSITIVE)
        // After clearing, the screen falls back to a single "File 1" with no passings.
        rule.await(read = { activity.text(R.id.textview_fileinfo) to activity.text(R.id.text_passings) }) {
            it == ("File 1" to "0 passings")
        }
        assertEquals(listOf(1L), rule.files().map { it.file.id })
        // Dispatchers.IO keeps the repository call off the main thread, while runBlocking holds
        // the test until it returns.
        assertEquals(0, runBlocking(Dispatchers.IO) { rule.repository.getAllPassings() }.size)
        // The files screen shows the new file as empty.
        activity.menu("Files")
        // The Files entry started an activity; that intent is built into a real FilesActivity.
        val files = Robolectric.buildActivity(FilesActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val list = files.findViewById<RecyclerView>(R.id.files_recycler_view)
        // The recycler fills in the background, so the wait is for its single row.
        rule.await(read = { list.childCount }) { it == 1 }
        assertEquals("Empty", list.getChildAt(0).findViewById<TextView>(R.id.passings_count).text)
    }

    @Test
    fun withTheServerTheNameIsAnsweredNewFilesSentOnceAndClearSent() {
        // The server is given the set of MAC addresses it accepts; with this device's own address
        // in it, registration goes through.
        val server = TimingServerStandIn(setOf(NetworkUtil.getMacAddressWithoutColons()))
        val activity = launch().get()
        // Polls the received queue in 20 ms steps and drops messages until one matches, so a reply
        // that came earlier can't answer a later question.
        fun received(condition: (TSConn.ReaderMessage) -> Boolean) =
            rule.await(read = { server.received.poll(20, TimeUnit.MILLISECONDS) }) { it != null && condition(it) }!!
        try {
            // "T&S" is the connection state in which the server exchange below is answered.
            rule.await(read = { activity.text(R.id.textview_status_connect) }) { it == "T&S" }

            activity.menu("Settings")
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
            // Setting the text stores the name, which SEND_DEVICE_NAME then asks for.
            settings.get().findViewById<EditText>(R.id.edit_device_name).setText("Finish line")
            server.send("SEND_DEVICE_NAME")
            received { it.deviceName.deviceName == "Finish line" }

            // Each new file reaches the server once: file 2 is not sent again after file 3.
            activity.menu("New file")
            assertEquals(2L, received { it.fileCount > 0 }.fileList.single().index)
            activity.menu("New file")
            assertEquals(3L, received { it.fileCount > 0 }.fileList.single().index)
            server.send("SEND_CLOCK")
            // Either a file message or a clock ends this wait; if file 2 or 3 were sent again, it
            // would end the wait without a clock and the assertion would fail.
            assertTrue(received { it.fileCount > 0 || it.hasClock() }.hasClock())

            activity.menu("Clear device")
            answer(DialogInterface.BUTTON_POSITIVE)
            assertTrue(received { it.hasClear() }.clear.deviceHasCleared)
        } finally {
            // Inside finally, so the screens are destroyed and the server closed even when an
            // await times out.
            destroy()
            server.close()
        }
    }
}
