/*
 * Key under which the launching intent passes the file id.
 */
@file:JvmName("FileContentsActivityKt")

package com.dornevik.handreader.activities.filecontents

const val FILE_INFO_KEY = "FILE_INFO"
