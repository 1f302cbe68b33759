/*
 * Keeps the text of a text view on the time elapsed since a reference, rewritten once a second by
 * a runnable that reposts itself.
 */
package com.dornevik.handreader.activities.main.ui

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Shows how long ago the reference time was ("5 seconds ago"), refreshed every second while one
 * is set. A reference time of 0 means none and shows "-".
 */
class RelativeTimeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    private var referenceTime = 0L

    private val updater = object : Runnable {
        override fun run() {
            updateText()
            // It reposts only while a reference is set, so setting 0 renders "-" once and ends the
            // loop.
            if (referenceTime != 0L) postDelayed(this, DateUtils.SECOND_IN_MILLIS)
        }
    }

    fun setReferenceTime(referenceTime: Long) {
        this.referenceTime = referenceTime
        // Removing the pending run first keeps a single loop; without it, each call would add
        // another once-a-second chain.
        removeCallbacks(updater)
        updater.run()
    }

    private fun updateText() {
        text = if (referenceTime == 0L) "-" else DateUtils.getRelativeTimeSpanString(
            referenceTime,
            System.currentTimeMillis(),
            DateUtils.SECOND_IN_MILLIS
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        removeCallbacks(updater)
        // Restarts the loop on attach, since detaching removed it; the removal just before the
        // post keeps the loop single.
        post(updater)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(updater)
        super.onDetachedFromWindow()
    }
}
