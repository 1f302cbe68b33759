/*
 * Exercises CCNet's framing, where text commands such as "~PING" ending in CRLF and binary TS
 * frames built by makeServerMessage can share one buffer. parseServerCommands splits a buffer into
 * entries, whose ccnet holds a text command and whose ts holds a frame's payload. The tests cover
 * a mixed buffer, a frame cut short, an unknown first byte, frames back to back and how CONNECT
 * replies are folded.
 */
package com.dornevik.handreader.ccnet

import com.dornevik.handreader.TSConn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CCNetTest {

    /**
     * Builds a serialized ServerMessage holding a single command with the given type and
     * parameter.
     */
    private fun serverMessage(type: TSConn.Command.CommandType, parameter: Long) =
        TSConn.ServerMessage.newBuilder().apply {
            commandBuilder.addCommandsBuilder().setType(type).setParameter(parameter)
        }.build().toByteArray()

    @Test
    fun textCommandAndTsFrameInOneBufferRoundTrip() {
        val payload = serverMessage(TSConn.Command.CommandType.SEND_PASSINGS_FROM_INDEX, 42)
        val buffer = "~OK~PING\r\n".toByteArray() + CCNet.makeServerMessage(payload)

        val commands = CCNet.parseServerCommands(buffer)

        assertEquals(2, commands.size)
        // The text "~OK~PING" is reported as MSG_PING_OK.
        assertEquals(CCNet.MSG_PING_OK, commands[0].ccnet)
        assertArrayEquals(payload, commands[1].ts)
        val command = TSConn.ServerMessage.parseFrom(commands[1].ts).command.commandsList.single()
        assertEquals(TSConn.Command.CommandType.SEND_PASSINGS_FROM_INDEX, command.type)
        assertEquals(42L, command.parameter)
    }

    @Test
    fun incompleteFrameAndUnknownStartStopParsing() {
        // The payload is the bytes 0 to 9; cutting the frame to 12 bytes leaves a header whose
        // length points past the end of the buffer.
        val frame = CCNet.makeServerMessage(ByteArray(10) { it.toByte() })
        // A frame whose length runs past the buffer is dropped, and so is everything after it.
        assertEquals(listOf("~PING"),
            CCNet.parseServerCommands("~PING\r\n".toByteArray() + frame.copyOf(12)).map { it.ccnet })
        // A byte that starts neither kind of message ends the parse.
        assertEquals(0, CCNet.parseServerCommands("x~PING\r\n".toByteArray()).size)
        // parseCCNetMessage returns null for "~OK\r\n" read from offset 0.
        assertNull(CCNet.parseCCNetMessage("~OK\r\n".toByteArray(), 0))
    }

    @Test
    fun framesBackToBackInOneReadEachParse() {
        // STOP_PASSING with no parameter is an all-default Command: a frame of only its list entry.
        val first = serverMessage(TSConn.Command.CommandType.STOP_PASSING, 0)
        val second = serverMessage(TSConn.Command.CommandType.NEW_FILE, 0)
        val commands = CCNet.parseServerCommands(CCNet.makeServerMessage(first) + CCNet.makeServerMessage(second))
        // Compared as lists, since arrays compare by identity.
        assertEquals(listOf(first.toList(), second.toList()), commands.map { it.ts!!.toList() })
    }

    @Test
    fun connectReplyFoldsIntoOnlineOrOffline() {
        // Text after ~ONLINE, here "~x", doesn't change the result, and a CONNECT reply with
        // neither ONLINE nor OFFLINE comes back as its own text.
        assertEquals(CCNet.MSG_CONNECT_ONLINE, CCNet.parseCommand("~OK~CONNECT~ONLINE~x"))
        assertEquals(CCNet.MSG_CONNECT_OFFLINE, CCNet.parseCommand("~OK~CONNECT~OFFLINE"))
        assertEquals("~OK~CONNECT", CCNet.parseCommand("~OK~CONNECT"))
    }
}
