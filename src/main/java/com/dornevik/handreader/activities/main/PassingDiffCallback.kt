/*
 * Two rows are the same item when their index matches. Their content counts as unchanged only when
 * equals() holds, and otherwise the row is rebound.
 */
package com.dornevik.handreader.activities.main

import androidx.recyclerview.widget.DiffUtil
import com.dornevik.handreader.data.PassingMinimal

class PassingDiffCallback : DiffUtil.ItemCallback<PassingMinimal>() {
    override fun areItemsTheSame(oldItem: PassingMinimal, newItem: PassingMinimal): Boolean {
        return oldItem.index == newItem.index
    }

    override fun areContentsTheSame(oldItem: PassingMinimal, newItem: PassingMinimal): Boolean {
        return oldItem == newItem
    }
}
