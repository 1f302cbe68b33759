/*
 * Sets the 1024-byte buffer size used for socket reads.
 */
package com.dornevik.handreader.ccnet

const val BUFFER_SIZE = 1024
