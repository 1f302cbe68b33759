@file:JvmName("MainViewModelKt")

package com.dornevik.handreader.activities.main

// Permission request code
private const val PERMISSION_FOR_EXPORT = 1
