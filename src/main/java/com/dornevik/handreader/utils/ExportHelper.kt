/*
 * Exports the stored files and passings as one protobuf ReaderMessage written to a document the
 * user picks. tryStartExport checks the export flag and storage, then opens the system
 * create-document picker. finishExport takes the chosen Uri, builds and writes the message on the
 * IO dispatcher, and then returns to the main thread. On success, onCompleted resolves the Uri to
 * a path with PickiT and shows it. The pickiT field holds the PickiT instance made by the latest
 * onCompleted call.
 */
package com.dornevik.handreader.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import androidx.appcompat.app.AppCompatActivity
import com.hbisoft.pickit.PickiT
import com.hbisoft.pickit.PickiTCallbacks
import com.dornevik.handreader.R
import com.dornevik.handreader.TSConn
import com.dornevik.handreader.activities.settings.AppSettings
import com.dornevik.handreader.data.converters.toTSFile
import com.dornevik.handreader.data.converters.toTSPassing
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

object ExportHelper {

    /**
     * This field is replaced on each onCompleted call and stays referenced after that call
     * returns.
     */
    var pickiT: PickiT? = null
    /**
     * This code tags the create-document request, so the activity can recognise its result.
     */
    const val NEW_FILE_REQUEST_CODE = 1564

    private fun createFile(activity: Activity, fileName: String, extension: String) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // The MIME type is a wildcard; the suggested name carries the extension instead.
            type = "*/*"
            putExtra(Intent.EXTRA_TITLE, "$fileName.$extension")
            // This suggests the app-specific Downloads directory as the picker's starting
            // location.
            putExtra(DocumentsContract.EXTRA_INITIAL_URI, activity.getExternalFilesDir(
                Environment.DIRECTORY_DOWNLOADS))
        }
        activity.startActivityForResult(intent, NEW_FILE_REQUEST_CODE)
    }

    fun tryStartExport(activity: AppCompatActivity, fileName: String?) {

        // An unverified device only gets an alert, and the picker is not opened.
        if (!AppSettings.getInstance(activity).canExport) {
            showAlert(activity, "Device not verified","Please connect to CCNET at least once to verify this device.")
            return;
        }

        if(isExternalStorageWritable()) {
            // A null fileName gives the suggested name export.bin.
            createFile(activity, fileName ?: "export", "bin")
        } else {
            showAlert(activity,
                activity.getString(R.string.file_export_err),
                activity.getString(R.string.sd_error)
            )
        }
    }

    suspend fun finishExport(activity: AppCompatActivity, uri: Uri) {
        try {
            // The work runs in GlobalScope, so this function returns as soon as the coroutine is
            // launched. The surrounding catch sees only errors raised while launching, not errors
            // raised inside the coroutine.
            GlobalScope.launch(Dispatchers.IO) {
                val repository = InjectorUtils.provideDataRepository(activity)

                 // Both repository lists are loaded fully and converted before one message is
                 // built and serialised to bytes.
                 val msg = TSConn.ReaderMessage.newBuilder()
                    .addAllFile(repository.getFilesWithCount().map{ it.toTSFile()})
                    .addAllPassings(repository.getAllPassings().map{it.toTSPassing()})
                    .build()
                 val bytes = msg.toByteArray()

                // use closes the stream even when writing fails; a write IOException is logged
                // and reported to the user instead of running onCompleted.
                val written = activity.contentResolver.openOutputStream(uri).use {
                    try {
                        it!!.write(bytes)
                        true
                    } catch (e: IOException) {
                        Timber.e(e)
                        false
                    }

                }

                // The alert and PickiT work need the main thread, so the result is handled after
                // switching back to it.
                withContext(Dispatchers.Main) {

                    if (written) {
                        onCompleted(activity, uri)
                    } else {
                        showAlert(activity, activity.getString(R.string.file_export_err), activity.getString(R.string.activity_file_notsaved))
                    }
                }
            }
    }catch (e: Exception){
        Timber.d(  "Error saving file: $e")
    }
    }

    fun onCompleted(activity: AppCompatActivity, uri: Uri?) {
        // PickiT is created and its callbacks handled on the main dispatcher.
        GlobalScope.launch(Dispatchers.Main) {
            ExportHelper.pickiT = PickiT(activity, object : PickiTCallbacks {
                override fun PickiTonStartListener() {}
                override fun PickiTonProgressUpdate(progress: Int) {
                    Timber.d("pickIt progress %s", progress)
                }

                override fun PickiTonCompleteListener(
                    path: String?,
                    wasDriveFile: Boolean,
                    wasUnknownProvider: Boolean,
                    wasSuccessful: Boolean,
                    reason: String?
                ) {
                    // A resolved path is formatted into the saved-file message; a null path shows
                    // the not-saved error instead.
                    if (path != null) {
                        showAlert(activity, activity.getString(R.string.file_export), activity.getString(R.string.activity_file_saved, path))
                    } else {
                        showAlert(activity, activity.getString(R.string.file_export_err), activity.getString(R.string.activity_file_notsaved))
                    }
                }
            })
            if (uri != null) {
                // The result arrives later through PickiTonCompleteListener. A null uri still
                // creates the instance but resolves nothing, so no alert appears.
                pickiT?.getPath(uri, Build.VERSION.SDK_INT)
            }
        }
    }
}
