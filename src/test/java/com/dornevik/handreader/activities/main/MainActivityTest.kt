/*
 * Robolectric tests of the main screen after a first start: its counter texts, its context menu
 * entries, and the path from that menu to the files list and one file's passings. Screens start
 * through AppRule.launch. The next screen is built from the intent the current one started, as the
 * host would build it. A tag is stored by calling RFIDHandler's listener directly, so no reader is
 * involved.
 */
package com.dornevik.handreader.activities.main

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dornevik.handreader.AppRule
import com.dornevik.handreader.R
import com.dornevik.handreader.RFIDHandler
import com.dornevik.handreader.activities.filecontents.FileContentsActivity
import com.dornevik.handreader.activities.files.FilesActivity
import com.dornevik.handreader.utils.BibTagDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = AppRule()

    private fun launch(): MainActivity {
        // Takes the package manager's launcher intent, so the test also checks that the manifest's
        // launcher activity is MainActivity.
        val intent = rule.app.packageManager.getLaunchIntentForPackage(rule.app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return rule.launch(MainActivity::class.java, intent)
    }

    /** The host's part of startActivity: builds the activity the app asked for. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // Consumes one intent from the shadow's queue of started activities; if none was started,
        // the !! below fails.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return rule.launch(type, intent)
    }

    /**
     * Reads a TextView's text as a String so it compares equal to plain strings.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Waits until the adapter reports at least one row and returns that count. A missing adapter
     * counts as 0 and keeps the wait going.
     */
    private fun RecyclerView.rows() = rule.await(read = { adapter?.itemCount ?: 0 }) { it > 0 }

    @Test
    fun mainScreenShowsFileCountersStatusesAndEmptyList() {
        val activity = launch()

        // Waits for the seeded file's name; the counters after it are read once, all showing the
        // empty file.
        rule.await(read = { activity.text(R.id.textview_fileinfo) }) { it == "File 1" }
        assertEquals("0 passings", activity.text(R.id.text_passings))
        assertEquals("0 unique", activity.text(R.id.textview_uniquepassings))
        assertEquals("0 in queue", activity.text(R.id.textview_status_queue))
        // Connection and time sync follow the network and the clock; their texts are bound.
        assertTrue(activity.text(R.id.textview_status_connect).isNotEmpty())
        assertTrue(activity.text(R.id.textview_status_gps).isNotEmpty())
        // The new file has no passings, so the list has no rows.
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.passings_recycler_view).adapter!!.itemCount)
    }

    @Test
    fun contextMenuShowsItsEntries() {
        val activity = launch()

        // The click opens a popup window; its list is then searched inside the latest popup's
        // content view.
        activity.findViewById<View>(R.id.contextMenuIcon).performClick()

        val list = shadowOf(rule.app).latestPopupWindow.contentView.findList()
        // Compared in adapter order, so the menu's order is part of what is checked.
        assertEquals(listOf("Files", "New file", "Export", "Clear device", "Settings"),
            (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
    }

    @Test
    fun filesEntryOpensFilesAndRowOpensItsPassings() {
        val activity = launch()
        rule.await(read = { activity.text(R.id.textview_fileinfo) }) { it == "File 1" }
        // The listener call after this line stores one passing for code at strength -60. Its !!
        // fails if MainActivity has not set RFIDHandler's listener.
        val code = "E2801160600002054C9A3B21"
        // A tag as the reader reports it through RFIDHandler, stored by RFIDWrapper's join.
        RFIDHandler.listener!!.onBibtagReceived(code, -60)
        // Waits for the singular counter text, which shows the store has finished and the screen
        // has updated.
        rule.await(read = { activity.text(R.id.text_passings) }) { it == "1 passing" }

        activity.findViewById<View>(R.id.contextMenuIcon).performClick()
        val list = shadowOf(rule.app).latestPopupWindow.contentView.findList()
        // The position is found by the entry's text, so a reordered menu still opens Files.
        val files = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == "Files" }
        // performItemClick takes the row view, position and id, the arguments a tap passes.
        list.performItemClick(list.getChildAt(files), files, list.adapter.getItemId(files))

        val filesActivity = next(activity, FilesActivity::class.java)
        val filesList = filesActivity.findViewById<RecyclerView>(R.id.files_recycler_view)
        assertEquals(1, filesList.rows())
        // The title counts files, singular for one.
        assertEquals("1 file", filesActivity.title)
        val row = filesList.getChildAt(0)
        assertEquals("File 1", row.findViewById<TextView>(R.id.file_name).text)
        // The count column shows the one passing stored above.
        assertEquals("1", row.findViewById<TextView>(R.id.passings_count).text)
        // Clicking the row starts FileContentsActivity, which next picks up.
        row.performClick()

        val contents = next(filesActivity, FileContentsActivity::class.java)
        assertEquals("File 1", contents.title)
        // FileContentsActivity's list uses the same view id as FilesActivity's.
        val passings = contents.findViewById<RecyclerView>(R.id.files_recycler_view)
        assertEquals(1, passings.rows())
        // The row shows the decoded code rather than the raw one.
        assertEquals(BibTagDecoder().decodeFromString(code),
            passings.getChildAt(0).findViewById<TextView>(R.id.item_text).text)
    }

    /**
     * Depth-first search: a ListView returns itself, and any other view must be a ViewGroup whose
     * children are searched in order. runCatching turns a child's failure, such as a leaf view or
     * an empty group, into null. firstNotNullOf throws when no child yields a list.
     */
    private fun View.findList(): ListView =
        this as? ListView ?: (this as android.view.ViewGroup).let { group ->
            (0 until group.childCount).firstNotNullOf { runCatching { group.getChildAt(it).findList() }.getOrNull() }
        }
}
