/*
 * Accessibility service that turns the right Shift key into an RFID reader trigger and keeps a
 * notification showing the repository's total count. Each start command activates the reader,
 * makes sure the notification channel exists and restarts the count subscription. That
 * subscription collects the count flow on the IO dispatcher and posts the notification under one
 * fixed ID on every emission. Unbinding, interruption and destruction all cancel the subscription
 * and remove the notification.
 */
package com.dornevik.handreader.services

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import androidx.core.app.NotificationCompat
import com.dornevik.handreader.R
import com.dornevik.handreader.activities.main.MainActivity
import com.dornevik.handreader.utils.InjectorUtils
import com.dornevik.handreader.utils.RFIDWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import timber.log.Timber

class TriggerButtonService : AccessibilityService() {
    /**
     * Stays null until the first start command; unsubscribing cancels the Job but leaves the
     * reference in place.
     */
    private var dbSubscription: Job? = null
    private val CHANNEL_ID = "ScanChannel"
    /**
     * Every notify and cancel uses this same ID, so each new count replaces the previous
     * notification instead of stacking a new one.
     */
    val NOTIFICATION_ID = 12

    override fun onServiceConnected() {
        Timber.v("Service connected")
    }

    /**
     * Each start command activates the reader and subscribes again; the previous Job is cancelled
     * first.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        RFIDWrapper.activate(this)
        createNotificationChannel()
        unsubscribeFromDb()
        subscribeToDb()
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        Timber.d(event.toString())
    }

    override fun onUnbind(intent: Intent?): Boolean {
        cancelNotification()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelNotification()
    }

    override fun onInterrupt() {
        Timber.w("TriggerButton service interrupted")
        cancelNotification()
    }

    /**
     * The subscription is stopped first, so a later count emission cannot post the notification
     * again after it has been removed.
     */
    private fun cancelNotification() {
        unsubscribeFromDb()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(
            NOTIFICATION_ID
        )
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // Key down maps to buttonDown and key up to buttonUp; other keys and actions pass through
        // untouched. The super result is returned, so this handler does not consume the event.
        if (event.keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT && event.action == KeyEvent.ACTION_DOWN) {
            RFIDWrapper.buttonDown(this)
        } else if (event.keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT && event.action == KeyEvent.ACTION_UP) {
           RFIDWrapper.buttonUp(this)
        }
        return super.onKeyEvent(event)
    }

    private fun subscribeToDb() {
        val repository = InjectorUtils.provideDataRepository(this)
        // GlobalScope does not tie the collector to the service lifecycle, so only
        // unsubscribeFromDb stops it.
        dbSubscription = GlobalScope.launch(Dispatchers.IO) {
            repository.flowTotalCount().collect {
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(
                    NOTIFICATION_ID, createNotification(it)
                )
            }
        }
    }

    private fun unsubscribeFromDb() {
        dbSubscription?.cancel()
    }

    /**
     * A count of 0 selects the ready-to-scan title and the instructions text; any other count, for
     * example 5, selects the scanning title and formats 5 into the count message.
     */
    fun createNotification(count: Int): Notification {
        // Create an explicit intent for an Activity in your app
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            0
        )

        // setOnlyAlertOnce stops repeated count updates under the same ID from alerting again
        // after the first post.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(
                if (count == 0) getString(R.string.notification_title_ready_to_scan) else getString(
                    R.string.notification_title_scanning
                )
            )
            .setContentText(
                if (count == 0) getString(R.string.notification_message_instructions) else
                    getString(R.string.notification_message_count, count)
            )
            .setContentIntent(openApp)
            .setOnlyAlertOnce(true)
            .setSmallIcon(R.drawable.app_icon)
            .setPriority(NotificationCompat.PRIORITY_MAX)
        return builder.build()
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.notification_channel_name)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            // Register the channel with the system
            val notificationManager: NotificationManager? =
                getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

}
