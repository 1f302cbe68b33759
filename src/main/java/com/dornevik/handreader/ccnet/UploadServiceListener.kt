/*
 * Callbacks the upload service fires after file sync and after server commands.
 */
package com.dornevik.handreader.ccnet

interface UploadServiceListener {
    fun onFileCreated()
    fun onCommandReceived(command: Int)
}
