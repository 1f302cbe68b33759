/*
 * Binds each passing to a row showing its index, chip code and time stamp, with alternating row
 * colours. ListAdapter diffs each submitted list on a background thread using FileDiffCallback.
 * onBindViewHolder then hands the item at the bound position to the view holder.
 */
package com.dornevik.handreader.activities.filecontents

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dornevik.handreader.MainApplication
import com.dornevik.handreader.R
import com.dornevik.handreader.data.PassingMinimal
import com.dornevik.handreader.utils.DateTimeUtils

class FileContentsRecyclerViewAdapter :
    ListAdapter<PassingMinimal, FileContentsRecyclerViewAdapter.FileContentsViewHolder>(FileDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileContentsViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.passing_item_row, parent, false)
        return FileContentsViewHolder(view)
    }

    override fun onBindViewHolder(holder: FileContentsViewHolder, position: Int) {
        val passingItemCurrent = getItem(position)
        holder.updateViewFromPassing(passingItemCurrent, position)
    }

    /**
     * Row views are recycled, so every field, including the background, is set on each bind to
     * clear values left over from a previous item.
     */
    class FileContentsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun updateViewFromPassing(passing: PassingMinimal, position: Int) {
            itemView.findViewById<TextView>(R.id.item_num).text =
                itemView.context.getString(R.string.passing_num, passing.index)
            itemView.findViewById<TextView>(R.id.item_text).text = passing.chipCode
            itemView.findViewById<TextView>(R.id.item_timestamp).text =
                DateTimeUtils.epochToLocalTimeStampStr(passing.timestampUtc)

            // Striping follows the bound position: positions 0 and 2 are white, while 1 and 3 get
            // colorTableLightGray.
            val background = if (position % 2 != 0) {
                ContextCompat.getColor(
                    MainApplication.app.baseContext,
                    R.color.colorTableLightGray
                )
            } else {
                Color.WHITE
            }

            itemView.setBackgroundColor(background)
        }
    }
}
