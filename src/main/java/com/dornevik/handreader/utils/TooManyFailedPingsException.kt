package com.dornevik.handreader.utils

/**
 * Ends UploadService's sync job after too many pings in a row have failed; the job is then
 * restarted.
 */
class TooManyFailedPingsException : Exception("Too many failed pings")
