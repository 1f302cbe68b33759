// Replacement for PickiT (com.hbisoft.pickit), which no registry here serves: resolves a picked
// document's file: or content: uri to a file path and reports it through PickiTCallbacks.
package com.hbisoft.pickit;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

public class PickiT {
    private static final String TAG = "PickiT";

    private final Context context;

    private final PickiTCallbacks listener;

    public PickiT(Context context, PickiTCallbacks listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Reports the path, or null with the reason when the uri names no file on this device.
     */
    public void getPath(Uri uri, int apiLevel) {
        String path = null;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            path = getContentPath(uri);
        }
        boolean found = path != null;
        // apiLevel is ignored and wasDriveFile is always false; PickiT instead copies a file of
        // Drive or an unknown provider into app storage, calling the start and progress callbacks,
        // where this reports a null path.
        listener.PickiTonCompleteListener(path, false, !found, found,
                found ? null : "No file path for " + uri);
    }

    private String getContentPath(Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String id = DocumentsContract.getDocumentId(uri);
            // Downloads and other providers hand out "raw:" ids holding the path itself.
            if (id.startsWith("raw:")) {
                return id.substring("raw:".length());
            }
            // External storage documents are "<volume>:<path below the volume>".
            String[] parts = id.split(":", 2);
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())
                    && parts.length == 2 && "primary".equalsIgnoreCase(parts[0])) {
                return Environment.getExternalStorageDirectory() + "/" + parts[1];
            }
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not query " + uri, e);
        }
        return null;
    }
}
