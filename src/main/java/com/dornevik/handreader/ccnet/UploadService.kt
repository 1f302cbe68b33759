package com.dornevik.handreader.ccnet

/**
 * Number of failed pings allowed in a row.
 */
private const val FAILED_PINGS_LIMIT = 20
