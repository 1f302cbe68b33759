// View accessors for layout activity_files, as the retired kotlin-android-extensions plugin
// generated them for `import kotlinx.android.synthetic.main.activity_files.*`.
package kotlinx.android.synthetic.main.activity_files

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.dornevik.handreader.R

/**
 * Calls findViewById on every read with no caching, so any Activity whose current content holds
 * this id resolves it, e.g. FilesActivity or FileContentsActivity.
 */
val Activity.files_recycler_view: RecyclerView
    get() = findViewById(R.id.files_recycler_view)
