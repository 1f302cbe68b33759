package com.dornevik.handreader.utils

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.dornevik.handreader.R
import com.dornevik.handreader.activities.settings.AppSettings

/**
 * The Yes button runs onApproved and leaves settings untouched; onDenied may be null.
 */
fun showAccessibilityServiceDialog(
    context: Context,
    onApproved: () -> Unit,
    onDenied: (() -> Unit)?,
) {

    val b = AlertDialog.Builder(context)
    b?.setTitle(context.getString(R.string.accessibility_dialog_title))
    b?.setMessage(context.getString(R.string.accessibility_dialog_message))
    b?.setPositiveButton(R.string.button_yes) { dialog, _ ->
        onApproved()
        dialog.dismiss()
    }
    b?.setNegativeButton(R.string.button_no) { dialog, _ ->
        AppSettings.getInstance(context).enableTriggerButtonService = false
        onDenied?.invoke()
        dialog.dismiss()
    }
    b.create().show()
}

/**
 * The dialog is dismissed before onDismiss runs, so the callback sees it closed.
 */
fun showAlert(context: Context, title: String, message: String, onDismiss: (() -> Unit)? = null) {
    val b = AlertDialog.Builder(context)
    b?.setTitle(title)
    b?.setMessage(message)
    b?.setPositiveButton(context.getString(R.string.button_ok), DialogInterface.OnClickListener { dialog, id ->
        dialog.dismiss()
        onDismiss?.invoke()
    })
    b.create().show()
}
