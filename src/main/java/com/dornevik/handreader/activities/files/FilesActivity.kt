/*
 * Loads the list of files with their passing counts and shows it as a titled list whose rows open
 * the file's contents. The repository query runs in a coroutine on GlobalScope. The UI is then
 * built on the main thread: the title, the adapter, and a click handler that starts
 * FileContentsActivity.
 */
package com.dornevik.handreader.activities.files

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.dornevik.handreader.R
import com.dornevik.handreader.activities.filecontents.FileContentsActivity
import com.dornevik.handreader.data.FileWithPassingCount
import com.dornevik.handreader.utils.InjectorUtils
import kotlinx.android.synthetic.main.activity_files.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FilesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_files)

        fetchFileList()
    }

    private fun fetchFileList() {

        val repository = InjectorUtils.provideDataRepository(this)

        // The query runs on GlobalScope's default dispatcher, off the main thread, and the result
        // is switched back to Dispatchers.Main because views may only be touched there.
        GlobalScope.launch {
            val files = repository.getFilesWithCount()
            withContext(Dispatchers.Main) {
                updateUI(files)
            }
        }
    }

    fun updateUI(fileList: List<FileWithPassingCount>) {
        // The size is passed twice: once to pick the plural form and once as the format argument,
        // so 3 files gives the plural text filled with 3.
        title = resources.getQuantityString(R.plurals.files_header, fileList.size, fileList.size)

        val filesActivityRecyclerViewAdapter = FilesActivityRecyclerViewAdapter(this, fileList)

        files_recycler_view.adapter = filesActivityRecyclerViewAdapter
        files_recycler_view.layoutManager = LinearLayoutManager(applicationContext)

        // Only the file id is sent, under the "FILE_INFO" key, so FileContentsActivity must look
        // the file up again by that id.
        filesActivityRecyclerViewAdapter.onItemClick = { fileInfoModel ->

            val intent = Intent(this@FilesActivity, FileContentsActivity::class.java)
            intent.putExtra("FILE_INFO", fileInfoModel.file.id)
            startActivity(intent)

        }
    }

}
