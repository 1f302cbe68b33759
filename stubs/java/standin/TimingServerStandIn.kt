// Stands in for the timing server that UploadService keeps a socket to (the CCNet relay with the
// timing and scoring software behind it), at ServerLocation's host name, port CCNET_PORT (49505).
// Written from the app's side of the protocol only (ccnet/CCNet.kt, UploadService, TSConn.proto):
// text lines "~...\r\n" and TS frames [18][4-byte big-endian length][payload], framed here on its
// own so a fault in CCNet's framing can't hide.
// - "~ONLINE~<mac>~..." registers a device: "~OK~ONLINE" for a MAC on the list it was given, else
//   "~ERR~ONLINE~UNLISTED_DEVICE". "~PING" gets "~OK~PING"; after a registered device's first ping
//   is answered, "~CONNECT~ONLINE" moves it to TS (a pause first, so the ping's reply is read alone).
// - send(line) sends one ServerMessage to the devices in TS: TSConn.Command.CommandType names, each
//   followed by its parameter where it takes one, e.g. "SEND_PASSINGS_FROM_INDEX 1 SEND_CLOCK";
//   sendFrame(payload) sends any payload in a TS frame.
// - Each ReaderMessage received is printed and kept in `received`.
// - close() tells the devices "~DISCONNECT" and stops listening; drop() ends their connections
//   without a word.
// main: the MACs of the listed devices as arguments; each line of standard input goes to send().
package standin

import com.dornevik.handreader.CCNET_PORT
import com.dornevik.handreader.TSConn
import com.google.protobuf.TextFormat
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

class TimingServerStandIn(private val devices: Collection<String>) : Closeable {
    val received = LinkedBlockingQueue<TSConn.ReaderMessage>()
    private val server = ServerSocket(CCNET_PORT, 50, InetAddress.getLoopbackAddress())
    private val sockets = CopyOnWriteArrayList<Socket>()
    private val inTs = CopyOnWriteArrayList<OutputStream>()

    init {
        println("timing server on ${server.localSocketAddress}, listed devices: $devices")
        thread(isDaemon = true, name = "timing-server") {
            while (true) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                sockets += socket
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream().buffered())
        val out = socket.getOutputStream()
        val device = "device ${socket.port}"
        var registered = false
        try {
            while (true) {
                when (val start = input.read()) {
                    -1 -> break
                    '~'.code -> {
                        val line = "~" + generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }
                            .map { it.toChar() }.joinToString("").trimEnd('\r')
                        println("$device < $line")
                        if (line.startsWith("~ONLINE~")) {
                            registered = line.split('~')[2] in devices
                            write(out, if (registered) "~OK~ONLINE\r\n" else "~ERR~ONLINE~UNLISTED_DEVICE\r\n")
                        } else if (line == "~PING") {
                            write(out, "~OK~PING\r\n")
                            if (registered && out !in inTs) {
                                Thread.sleep(300)
                                write(out, "~CONNECT~ONLINE\r\n")
                                inTs += out
                                println("$device: moved to TS")
                            }
                        }
                    }
                    18 -> {
                        val msg = TSConn.ReaderMessage.parseFrom(ByteArray(input.readInt()).also { input.readFully(it) })
                        println("$device < " + if (msg.serializedSize == 0) "empty ReaderMessage (heartbeat)" else TextFormat.shortDebugString(msg))
                        received += msg
                    }
                    else -> println("$device < unknown start byte $start")
                }
            }
        } catch (e: IOException) {
            println("$device: $e")
        } finally {
            inTs -= out
            socket.close()
            println("$device: disconnected")
        }
    }

    private fun write(out: OutputStream, text: String) = write(out, text.toByteArray())

    private fun write(out: OutputStream, bytes: ByteArray) = synchronized(out) { out.write(bytes); out.flush() }

    /** Returns the number of devices in TS the message went to. */
    fun send(line: String): Int {
        val commands = TSConn.CommandList.newBuilder()
        for (word in line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }) {
            val parameter = word.toLongOrNull()
            if (parameter != null && commands.commandsCount > 0) {
                commands.getCommandsBuilder(commands.commandsCount - 1).parameter = parameter
            } else {
                commands.addCommandsBuilder().type = TSConn.Command.CommandType.valueOf(word.uppercase())
            }
        }
        return sendFrame(TSConn.ServerMessage.newBuilder().setCommand(commands).build().toByteArray())
    }

    /** Sends one TS frame around the given payload, whatever it holds. */
    fun sendFrame(payload: ByteArray): Int {
        val frame = ByteBuffer.allocate(payload.size + 5).put(18).putInt(payload.size).put(payload).array()
        inTs.forEach { write(it, frame) }
        return inTs.size
    }

    /** Ends each device's connection without a word, as a server that goes down does. */
    fun drop() = sockets.forEach { it.close() }

    override fun close() {
        server.close()
        sockets.forEach { socket -> runCatching { write(socket.getOutputStream(), "~DISCONNECT\r\n"); socket.close() } }
    }
}

fun main(args: Array<String>) {
    val server = TimingServerStandIn(args.toList())
    Runtime.getRuntime().addShutdownHook(Thread(server::close))
    println("type TS commands, one message a line: ${TSConn.Command.CommandType.values().dropLast(1)} (a number after a command is its parameter)")
    generateSequence(::readLine).forEach { line ->
        try {
            println("> sent to ${server.send(line)} device(s) in TS")
        } catch (e: IllegalArgumentException) {
            println("> not sent: ${e.message}")
        }
    }
    // Standard input closed: go on serving.
    Thread.sleep(Long.MAX_VALUE)
}
