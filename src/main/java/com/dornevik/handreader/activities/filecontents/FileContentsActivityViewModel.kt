/*
 * Loads the passings of one file through the data repository and drives the export flow for that
 * file. Export starts with a yes/no dialog. A yes either exports at once or, on API 28 and lower
 * without write-storage permission, asks for that permission first. The file name is kept in
 * exportFileName across the permission request, so that onRequestPermissionsResult, forwarded by
 * the activity, can resume the export once the permission is granted.
 */
package com.dornevik.handreader.activities.filecontents

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.dornevik.handreader.R
import com.dornevik.handreader.data.DataRepository
import com.dornevik.handreader.data.PassingMinimal
import com.dornevik.handreader.utils.ExportHelper
import com.dornevik.handreader.utils.InjectorUtils

/**
 * Request code passed when asking for the storage permission.
 */
private const val permissionForExport = 1

class FileContentsActivityViewModel(val activity: AppCompatActivity, fileId: Long) : ViewModel() {

    private var dataRepository: DataRepository = InjectorUtils.provideDataRepository(activity)
    val passings: LiveData<List<PassingMinimal>> = dataRepository.getMinimalPassingsForFile(fileId)

    /**
     * Holds the pending export name between requesting permission and receiving its result; it
     * stays empty until a request is made.
     */
    private var exportFileName = ""

    fun showExportDialog(activity: AppCompatActivity, fileID: Long) {
        // For id 42 the export name and dialog title are "File 42", matching the activity title.
        val fileName = "File $fileID"
        val confirmDialogListener = DialogInterface.OnClickListener { dialog, button ->
            when (button) {
                DialogInterface.BUTTON_POSITIVE -> {
                    exportFileCheckPermission(activity, fileName)
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    // Nothing to do
                }
            }
        }

        AlertDialog.Builder(activity)
            .setTitle(fileName)
            .setMessage(activity.getString(R.string.activity_files_export))
            .setPositiveButton(activity.getString(R.string.button_yes), confirmDialogListener)
            .setNegativeButton(activity.getString(R.string.button_no), confirmDialogListener)
            .create()
            .show()
    }

    fun onRequestPermissionsResult(
        activity: AppCompatActivity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty result array, which Android returns when the request is interrupted, exports
        // nothing. Only the first result is checked because a single permission was requested, and
        // a denial leaves the export undone.
        if (grantResults.isNotEmpty()) {
            when (grantResults[0]) {
                PackageManager.PERMISSION_GRANTED -> {
                    exportFile(activity, exportFileName)
                }
            }
        }
    }

    private fun exportFileCheckPermission(activity: AppCompatActivity, fileName: String) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            exportFileName = fileName
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                permissionForExport
            )
        } else {
            exportFile(activity, fileName)
        }
    }

    private fun exportFile(activity: AppCompatActivity, fileName: String) {
        ExportHelper.tryStartExport(activity, fileName)
    }
}
