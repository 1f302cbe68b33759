/*
 * Constants; TimeManager compares offsets against SYNC_NONE to mean no offset is known.
 */
@file:JvmName("TimeManagerKt")

package com.dornevik.handreader.timecorrection

const val GPS_ACCURACY_LIMIT = 40.0
const val SYNC_NONE= 777777
