/*
 * Shows PassingMinimal rows through data binding, with PassingDiffCallback deciding which rows
 * changed. Each bind gives a zebra background. A row at a position past the highest one animated
 * so far fades from green to that color over 2 seconds. resetAnimation clears that record so rows
 * animate again on their next bind.
 */
package com.dornevik.handreader.activities.main

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dornevik.handreader.R
import com.dornevik.handreader.data.PassingMinimal
import com.dornevik.handreader.databinding.PassingItemRowBinding

class MainRecyclerViewAdapter :
    ListAdapter<PassingMinimal, MainRecyclerViewAdapter.ViewHolder>(PassingDiffCallback()) {

    /**
     * This is the highest position animated so far; -1 means none, so position 0 still passes the
     * check.
     */
    private var lastAnimatedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = PassingItemRowBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
        
        // Set the final background color (zebra pattern)
        val finalBackgroundColor = if (position % 2 != 0)
            ContextCompat.getColor(holder.itemView.context, R.color.colorTableLightGray)
        else
            Color.WHITE
        // A recycled holder may still be running the fade from its earlier position, and
        // cancelling it stops that fade from overwriting this row's color.
        holder.animator?.cancel()
        holder.itemView.setBackgroundColor(finalBackgroundColor)

        // After positions 0 to 5 have been bound, going back to 3 only sets the color, while
        // binding 6 animates and moves the mark to 6.
        if (position > lastAnimatedPosition) {

            // Then, animate from green to final color
            val colorFrom = holder.itemView.context.getColor(R.color.green)
            val colorTo = finalBackgroundColor
            
            // This drives the view's backgroundColor property by name. ArgbEvaluator blends each
            // colour channel separately, which a plain int blend would not.
            holder.animator = ObjectAnimator.ofObject(
                holder.itemView,
                "backgroundColor",
                ArgbEvaluator(),
                colorFrom,
                colorTo
            ).apply {
                duration = 2000
                start()
            }

            lastAnimatedPosition = position
        }
    }

    fun resetAnimation() {
        lastAnimatedPosition = -1
    }

    inner class ViewHolder(
        private val binding: PassingItemRowBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * The animator is kept per holder so a later bind can cancel it.
         */
        var animator: ObjectAnimator? = null
        fun bind(item: PassingMinimal) {
            binding.item = item
            // This applies the binding now, so the row shows the item before onBindViewHolder
            // returns instead of on the next frame.
            binding.executePendingBindings()
        }
    }
}
