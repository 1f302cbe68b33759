/*
 * Tells the list adapter that two passings are the same row when their index matches, and that the
 * row is unchanged when the two are equal by equals.
 */
package com.dornevik.handreader.activities.filecontents

import androidx.recyclerview.widget.DiffUtil
import com.dornevik.handreader.data.PassingMinimal

class FileDiffCallback : DiffUtil.ItemCallback<PassingMinimal>() {

    override fun areItemsTheSame(oldItem: PassingMinimal, newItem: PassingMinimal): Boolean {
        return oldItem.index == newItem.index
    }

    override fun areContentsTheSame(oldItem: PassingMinimal, newItem: PassingMinimal): Boolean {
        return oldItem == newItem
    }
}
