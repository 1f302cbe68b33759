/*
 * Holds whether a ping succeeded and which protocol it used.
 */
package com.dornevik.handreader.ccnet

data class PingResult(
    val succeed: Boolean,
    val dest: String
)
