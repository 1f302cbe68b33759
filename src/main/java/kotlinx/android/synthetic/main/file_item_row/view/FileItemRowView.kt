// View accessors for layout file_item_row, as the retired kotlin-android-extensions plugin
// generated them for `import kotlinx.android.synthetic.main.file_item_row.view.*`.
package kotlinx.android.synthetic.main.file_item_row.view

import android.view.View
import android.widget.TextView
import com.dornevik.handreader.R

/**
 * Each accessor calls findViewById on its receiver at every read, searching only that view's
 * subtree, e.g. one row of the files list.
 */
val View.file_name: TextView
    get() = findViewById(R.id.file_name)

val View.file_date: TextView
    get() = findViewById(R.id.file_date)

/**
 * Resolves whichever view under the receiver carries text_passings, an id the main screen also
 * uses for its passings counter.
 */
val View.text_passings: TextView
    get() = findViewById(R.id.text_passings)

val View.passings_count: TextView
    get() = findViewById(R.id.passings_count)
