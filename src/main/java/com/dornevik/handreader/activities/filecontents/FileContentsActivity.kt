/*
 * Shows the passings recorded for one file as a scrolling list and lets the user export that file.
 * The file id comes from the launching intent under FILE_INFO_KEY and is handed to the view model,
 * whose passings LiveData feeds the list adapter whenever it changes. The export menu item opens
 * the view model's confirmation dialog. The permission result and the chosen destination URI come
 * back through this activity: the first is forwarded to the view model, and the second is passed
 * to ExportHelper to finish writing.
 */
package com.dornevik.handreader.activities.filecontents

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dornevik.handreader.R
import com.dornevik.handreader.utils.ExportHelper
import kotlinx.coroutines.launch
import timber.log.Timber

class FileContentsActivity : AppCompatActivity() {

    /**
     * Null only until onCreate reads the intent; the export menu handler relies on it being set by
     * then.
     */
    private var fileID: Long? = null
    private lateinit var viewModel: FileContentsActivityViewModel

    private val adapter = FileContentsRecyclerViewAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_file_contents)

        fileID = intent?.extras?.getLong(FILE_INFO_KEY)
        viewModel = FileContentsActivityViewModel(this, fileID!!)

        title = "File $fileID"

        findViewById<RecyclerView>(R.id.files_recycler_view).adapter = adapter
        findViewById<RecyclerView>(R.id.files_recycler_view).layoutManager = LinearLayoutManager(applicationContext)

        // The activity is the lifecycle owner, so updates stop once it is destroyed; the adapter
        // diffs each new list against the old one.
        viewModel.passings.observe(this, Observer { passings ->
            adapter.submitList(passings)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.file_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.file_menu_export_readlite -> {
                Timber.d("Export readlite clicked")
                viewModel.showExportDialog(this@FileContentsActivity, fileID!!)
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than OK, such as a cancelled picker, is ignored.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            // Export destination chosen by the user
            ExportHelper.NEW_FILE_REQUEST_CODE -> {
                data?.data?.let {
                    // The export finishes in a coroutine tied to this activity's lifecycle, so it
                    // is cancelled if the activity is destroyed.
                    lifecycleScope.launch {
                        ExportHelper.finishExport(this@FileContentsActivity, it)
                    }
                }
            }
            else -> {
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        viewModel.onRequestPermissionsResult(this@FileContentsActivity, requestCode, permissions, grantResults)
    }
}
