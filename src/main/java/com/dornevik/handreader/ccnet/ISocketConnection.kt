/*
 * Abstracts one server socket: connect, send raw bytes or a text command and get its reply, and
 * poll incoming bytes.
 */
package com.dornevik.handreader.ccnet

interface ISocketConnection {
    var connected: Boolean
    fun connect(): Boolean
    fun reconnect()
    fun disconnect()
    fun sendBytes(b: ByteArray): Boolean
    fun sendCommand(cmd: String): String?
    fun updateConnectionStatus()
    fun readBytes(): ByteArray?
    fun traceBytes(bytes: ByteArray?)
}
