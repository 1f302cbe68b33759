/*
 * Compares the external storage state with mounted; a read-only mount or absent media gives false.
 */
package com.dornevik.handreader.utils

import android.os.Environment

/**
 * True when shared external storage is mounted for reading and writing.
 */
fun isExternalStorageWritable(): Boolean {
    return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
}
