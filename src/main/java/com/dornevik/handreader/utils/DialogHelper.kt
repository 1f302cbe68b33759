/*
 * Builds and shows two AlertDialogs. One asks the user to approve an accessibility service, and
 * the other shows a message with a single OK button. Results reach the caller only through the
 * callbacks run by the button clicks.
 */
package com.dornevik.handreader.utils

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.dornevik.handreader.R
import com.dornevik.handreader.activities.settings.AppSettings

fun showAccessibilityServiceDialog(
    context: Context,
    onApproved: () -> Unit,
    onDenied: (() -> Unit)?,
) {

    val builder = AlertDialog.Builder(context)
    builder.setTitle(context.getString(R.string.accessibility_dialog_title))
    builder.setMessage(context.getString(R.string.accessibility_dialog_message))
    // Approving only runs onApproved and leaves the stored setting unchanged.
    builder.setPositiveButton(R.string.button_yes) { dialog, _ ->
        onApproved()
        dialog.dismiss()
    }
    builder.setNegativeButton(R.string.button_no) { dialog, _ ->
        AppSettings.getInstance(context).enableTriggerButtonService = false
        onDenied?.invoke()
        dialog.dismiss()
    }
    builder.create().show()
}

fun showAlert(context: Context, title: String, message: String, onDismiss: (() -> Unit)? = null) {
    val builder = AlertDialog.Builder(context)
    builder.setTitle(title)
    builder.setMessage(message)
    // onDismiss runs only when OK is tapped, after the dialog closes; dismissing the dialog
    // another way does not call it.
    builder.setPositiveButton(context.getString(R.string.button_ok), DialogInterface.OnClickListener { dialog, id ->
        dialog.dismiss()
        onDismiss?.invoke()
    })
    builder.create().show()
}
