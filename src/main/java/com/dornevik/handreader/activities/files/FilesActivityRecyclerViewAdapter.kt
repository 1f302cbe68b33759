/*
 * Shows the list of files given at construction as file_item_row rows. Each row shows the file id,
 * a local date-time for its timestamp, its passing count or a placeholder, and a zebra background.
 * A tap passes the row's list entry to onItemClick.
 */
package com.dornevik.handreader.activities.files

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dornevik.handreader.R
import com.dornevik.handreader.data.FileWithPassingCount
import kotlinx.android.synthetic.main.file_item_row.view.*
import java.text.DateFormat

class FilesActivityRecyclerViewAdapter(val context: Context, val files: List<FileWithPassingCount>) :
    RecyclerView.Adapter<FilesActivityRecyclerViewAdapter.ViewHolder>() {

    /**
     * The owner sets this after construction; while it is null, taps do nothing.
     */
    var onItemClick: ((FileWithPassingCount) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilesActivityRecyclerViewAdapter.ViewHolder {

        val view: View = LayoutInflater.from(context).inflate(R.layout.file_item_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val fileInfoModel = files.get(position)
        holder.updateViewFromFile(fileInfoModel, position)

    }

    override fun getItemCount(): Int {
        return files.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        fun updateViewFromFile(file: FileWithPassingCount, position: Int) {

            // The holder itself is the click listener and is set again on every bind.
            itemView.setOnClickListener(this)
            itemView.file_name.text = "File ${file.file.id}"
            itemView.file_date.text = DateFormat.getDateTimeInstance().format(file.file.timestampUtc)
            // With zero passings the label is hidden and the count field shows the file_empty
            // string instead of 0.
            itemView.text_passings.visibility = if (file.passingsCount > 0) View.VISIBLE else View.GONE
            itemView.passings_count.text = if (file.passingsCount > 0) file.passingsCount.toString() else context.getString(R.string.file_empty)
            // Odd positions are light gray and even ones white, so rows 0, 2 are white and rows 1,
            // 3 are gray.
            val backgroundColor = if (position % 2 != 0) ContextCompat.getColor(context, R.color.colorTableLightGray) else Color.WHITE
            itemView.setBackgroundColor(backgroundColor)
        }

        override fun onClick(v: View) {
            // The item is looked up by adapterPosition when the tap happens, not by the position
            // the row was bound with.
            onItemClick?.invoke(files[adapterPosition])
        }
    }
}
