/*
 * Frames the byte stream exchanged with the server, which mixes two kinds of frame: text commands
 * that start with '~' and end with "\r\n", and binary frames made of a marker byte, a 4-byte
 * big-endian length and a payload. parseServerCommands walks a received buffer and picks the frame
 * type by its first byte. It then advances past what parseCCNetMessage or parseTSMessage returns.
 * makeServerMessage builds the frames that parseTSMessage reads.
 */
package com.dornevik.handreader.ccnet

import com.dornevik.handreader.MainApplication
import com.dornevik.handreader.TSConn
import com.dornevik.handreader.activities.settings.AppSettings
import com.dornevik.handreader.data.models.ServerCommand
import com.dornevik.handreader.utils.NetworkUtil
import java.nio.ByteBuffer
import timber.log.Timber

class CCNet {

    companion object CCNetHelpers : ICCNetHelper {

        private const val CCNET_START_SYM: Byte = '~'.code.toByte() // ~
        private const val PROTOBUF_START_SYM = 18

        const val MSG_PING = "~PING\r\n"
        const val MSG_PING_OK = "~OK~PING"
        const val MSG_GET_ITEM_HEADERS = "~GET_ITEM_HEADERS\r\n"
        const val MSG_DONE_UPLOAD = "~DONE_UPLOAD~\r\n"
        const val MSG_DISCONNECT = "~DISCONNECT"

        const val MSG_CONNECT_ONLINE = "~CONNECT~ONLINE"
        const val MSG_CONNECT_OFFLINE = "~CONNECT~OFFLINE"
        const val MSG_ONLINE_OK = "~OK~ONLINE"
        const val MSG_UNREGISTERED_DEVICE = "~ERR~ONLINE~UNLISTED_DEVICE"

        const val MSG_GET_DEVICES = "~GUI~DB~GET_DEVICES\r\n"
        const val MSG_UPLOAD_DEVICE = "~UPLOAD_DEVICE~003056A00CBA~NameOfDevice\r\n"
        const val MSG_DELETE_DEVICE = "~DELETE_DEVICE~003056A00CBA\r\n"
        const val MSG_SHOW_ONLINE_LIST = "~SHOW_ONLINE_LIST~DR\r\n"

        /**
         * Built on each access, so it uses the current MAC address and device name.
         */
        val MSG_LOGIN: String
            get() = "~LOGIN~" + NetworkUtil.getMacAddressWithoutColons() + "~" + AppSettings.getInstance(
                MainApplication.app
            ).deviceName + "\r\n"

        val MSG_CONNECT: String
            get() = "~CONNECT~" + NetworkUtil.getMacAddressWithoutColons() + "~" + AppSettings.getInstance(
                MainApplication.app
            ).deviceName + "\r\n"

        val MSG_ONLINE: String
            get() = "~ONLINE~" + NetworkUtil.getMacAddressWithoutColons() + "~Handreader~029\r\n"

        /**
         * A reply starting with "~OK~CONNECT" becomes MSG_CONNECT_ONLINE if it contains "~ONLINE",
         * else MSG_CONNECT_OFFLINE if it contains "~OFFLINE"; anything else, including text under
         * 11 characters, is returned unchanged.
         */
        override fun parseCommand(cmd: String): String {
            if (cmd.length >= 11) {
                val sub = cmd.substring(0, 11)
                if (sub == "~OK~CONNECT") {
                    return if (cmd.contains("~ONLINE")) {
                        MSG_CONNECT_ONLINE
                    } else if (cmd.contains("~OFFLINE")) {
                        MSG_CONNECT_OFFLINE
                    } else {
                        cmd
                    }
                }
            }
            return cmd
        }

        /**
         * Takes the text from pos up to the next '\r', or to the end of data when there is none.
         * For "~PING\r\n" the '\r' is at 5, posEnd becomes 4 and "~PING" is returned; text of
         * three bytes or fewer gives null.
         */
        override fun parseCCNetMessage(data: ByteArray, pos: Int): String? {
            var posEnd = this.indexInByteArray(data, '\r'.code.toByte(), pos)
            if (posEnd == -1)
                posEnd = data.size
            posEnd -= 1

            if (posEnd - pos > 2) {
                val cmd = data.sliceArray(pos..posEnd)
                return String(cmd, Charsets.UTF_8)
            }
            return null
        }

        /**
         * pos is the marker byte, the length comes from the next four bytes, and the payload
         * starts at pos + 5. A negative length, or one that runs past the end of data, gives null.
         */
        override fun parseTSMessage(data: ByteArray, pos: Int): ByteArray? {
            val posEnd = pos + 0x05
            val len = ByteBuffer.wrap(data.sliceArray(pos + 1..posEnd)).int

            if (len >= 0 && len <= data.size - posEnd) {
                val posToFinish = posEnd + len
                return data.sliceArray(posEnd until posToFinish)
            }
            return null
        }

        /**
         * A null from either parser, or a first byte that is neither marker, stops the walk and
         * keeps the commands found so far.
         */
        override fun parseServerCommands(data: ByteArray): List<ServerCommand> {
            val commands = ArrayList<ServerCommand>()
            Timber.d("parseServerCommands: data size = ${data.size}")
            var pos = 0
            while (pos < data.size) {
                var len: Int
                if (data[pos] == CCNET_START_SYM) {
                    val cmd = parseCCNetMessage(data, pos) ?: break
                    commands.add(ServerCommand(cmd))
                    len = cmd.length + 2
                } else if (data[pos].toInt() == PROTOBUF_START_SYM && pos < data.size - 0x05) {
                    val msgTS = parseTSMessage(data, pos) ?: break
                    Timber.d("Protobuf command found: len=${msgTS.size}")
                    commands.add(ServerCommand(ts = msgTS))
                    len = msgTS.size + 0x05
                } else {
                    break
                }
                pos += len
            }
            return commands
        }

        /**
         * A 3-byte payload yields 8 bytes: 18, then 0 0 0 3, then the payload.
         */
        override fun makeServerMessage(data: ByteArray): ByteArray {
            val length: Int = data.size
            val buffer: ByteBuffer = ByteBuffer.allocate(length + 5)
            buffer.put(PROTOBUF_START_SYM.toByte())
            buffer.putInt(length)
            buffer.put(data)
            return buffer.array()
        }

        override fun printReaderMessage(msg: TSConn.ReaderMessage.Builder) {
            Timber.d("ReaderMessage: $msg")
            msg.fileList.forEach {
                Timber.d("File: $it")
            }
            msg.passingsList.forEach {
                Timber.d("Passing: $it")
            }

        }

        /**
         * Returns the index of the first symbol at or after startIndex, or -1. A startIndex equal
         * to data.size reads past the end, and the catch turns that into -1.
         */
        override fun indexInByteArray(data: ByteArray, symbol: Byte, startIndex: Int): Int {
            try {
                val len = data.size
                if (startIndex > len)
                    return -1
                var i = startIndex
                while (data[i++] != symbol) {
                    if (i == len)
                        return -1
                }
                return i - 1
            } catch (e: IndexOutOfBoundsException) {
                Timber.e("Crashed parsing CCNET message")
                Timber.e(e)
            } catch (e: Exception) {
                val msg = data.sliceArray(startIndex..data.size)
                Timber.e("Crashed parsing CCNET message: ${String(msg, Charsets.UTF_8)}")
                Timber.e(e)
            }
            return -1
        }

    }
}
