/*
 * Keeps one TCP socket to the server and offers connect, a blocking text request that returns the
 * first reply read, raw writes and a 1 ms poll for bytes that have arrived. A plain busy flag
 * makes connect and sendCommand refuse to start while connect, sendBytes or sendCommand is
 * running; readBytes ignores the flag. Reads wait 15 s except inside readBytes.
 */
package com.dornevik.handreader.ccnet

import com.dornevik.handreader.CCNET_PORT
import com.dornevik.handreader.TSConn
import com.dornevik.handreader.activities.settings.ServerLocation
import java.io.InputStream
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.charset.Charset
import timber.log.Timber

class SocketConnection : ISocketConnection {

    override var connected = false
    /**
     * Set for the duration of connect, sendBytes and sendCommand, and cleared in their finally
     * blocks.
     */
    private var connectionBusy = false

    private var socket: Socket? = null

    /**
     * Returns false without touching the socket when busy. On failure the half-made socket is
     * closed and dropped, so later calls see no socket.
     */
    override fun connect(): Boolean {
        if (this.connectionBusy) {
            return false
        }
        this.connectionBusy = true
        this.connected = false
        try {
            val addr = ServerLocation.World.url
            Timber.d("Connecting $addr:$CCNET_PORT...")
            this.socket = Socket(addr, CCNET_PORT)

            // Reads in sendCommand wait up to 15 s for a reply; a timeout throws, and sendCommand
            // turns that into null.
            this.socket?.soTimeout = 15000
            Timber.d("Connected")
            this.connected = true
        } catch (e: Exception) {
            Timber.d("Connection error: $e")
            Timber.e(e)
            this.socket?.close()
            this.socket = null
            return false
        } finally {
            this.connectionBusy = false
        }
        return true
    }

    override fun disconnect() {
        Timber.d("Disconnect")
        this.socket?.close()
        this.socket = null
        this.connected = false
    }

    override fun reconnect() {
        this.disconnect()
        this.connect()
    }

    /**
     * A missing socket counts as not connected.
     */
    override fun updateConnectionStatus() {
        this.connected = this.socket?.isConnected ?: false
    }

    /**
     * Writes the array as given, with no framing of its own; callers pass bytes already framed by
     * makeServerMessage.
     */
    override fun sendBytes(b: ByteArray): Boolean {
        this.connectionBusy = true
        try {
            Timber.d("send: ${b.size} bytes")
            this.socket?.getOutputStream()?.write(b)

        } catch (e: Exception) {
            Timber.e(e)
            return false
        } finally {
            this.connectionBusy = false
        }
        return true
    }

    /**
     * Returns the reply, null when nothing was read or the exchange threw, and "error" when busy
     * or without a socket. Only one read is made, of up to BUFFER_SIZE bytes.
     */
    override fun sendCommand(cmd: String): String? {
        this.socket?.let {
            return if (!this.connectionBusy) {
                this.connectionBusy = true
                try {
                    val inputStream: InputStream? = it.getInputStream()
                    val outputStream = this.socket?.getOutputStream()
                    val res = ByteArray(BUFFER_SIZE)
                    Timber.d("sendCommand send: $cmd")
                    outputStream?.write(cmd.toByteArray(charset(Charsets.ISO_8859_1.name())))
                    val bytesRead = inputStream?.read(res) ?: 0
                    if (bytesRead > 0) {
                        // Decoding one byte per character makes bytesRead an exact character
                        // count. trim drops the trailing "\r\n", so "~OK~ONLINE\r\n" becomes
                        // "~OK~ONLINE".
                        val str = String(res, Charset.forName(Charsets.ISO_8859_1.name())).substring(0, bytesRead).trim()
                        Timber.d("sendCommand read: $str ($bytesRead bytes)")
                        str
                    } else {
                        Timber.d("sendCommand read: 0 bytes")
                        null
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                    null
                } finally {
                    this.connectionBusy = false
                }
            } else "error"
        }
        return "error"
    }

    /**
     * Waits at most 1 ms: it returns null when nothing has arrived. All that has arrived is read
     * at once, so a message is not cut at the end of the buffer. End of stream and a read error
     * are turned into the disconnect text so the caller sees them as a command.
     */
    override fun readBytes(): ByteArray? {
        try {
            val inStream = this.socket?.getInputStream()
            val res = ByteArray(maxOf(BUFFER_SIZE, inStream?.available() ?: 0))
            // available() is 0 at end of stream too, so a short read tells the two apart.
            this.socket?.soTimeout = 1
            val bytesRead = try {
                inStream?.read(res) ?: 0
            } catch (e: SocketTimeoutException) {
                return null
            } finally {
                // Restored in finally, so later reads in sendCommand get their 15 s wait back even
                // after the timeout return.
                this.socket?.soTimeout = 15000
            }
            Timber.d("readBytes: received $bytesRead bytes")
            // The disconnect text has no "\r\n", so parseCCNetMessage takes it to the end of the
            // array and yields "~DISCONNECT". UploadService treats that as a server disconnect.
            return when {
                bytesRead == -1 -> CCNet.MSG_DISCONNECT.toByteArray()
                bytesRead > 0 -> res.sliceArray(0 until bytesRead)
                else -> null
            }
        } catch (e: Exception) {
            Timber.e(e)
            return CCNet.MSG_DISCONNECT.toByteArray()
        }
    }

    /**
     * Logs the bytes as signed decimals, so 0xFF shows as -1, then logs each parsed command. Any
     * parse error is logged and never reaches the caller.
     */
    override fun traceBytes(bytes: ByteArray?) {
        if (bytes != null && bytes.isNotEmpty()) {
            try {
                var str = ""
                bytes.forEach {
                    str += it.toInt().toString() + " "
                }
                Timber.d("traceBytes str: $str")

                val commands = CCNet.CCNetHelpers.parseServerCommands(bytes)

                commands.forEach {
                    if (it.ccnet != null) {
                        Timber.d("traceBytes ccnet: ${it.ccnet}")
                    }
                    if (it.ts != null) {
                        val msgTS = TSConn.ServerMessage.parseFrom(it.ts)
                        Timber.d("traceBytes protobuf: ${msgTS.command.commandsCount} commands, msg: $msgTS")
                    }
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        } else
            Timber.d("traceBytes str: null")
    }

}
