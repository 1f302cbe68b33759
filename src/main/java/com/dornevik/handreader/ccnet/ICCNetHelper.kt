/*
 * Declares the framing helpers for server traffic: finding and parsing text commands, splitting a
 * buffer into text and length-prefixed binary frames, building outgoing frames and logging reader
 * messages.
 */
package com.dornevik.handreader.ccnet

import com.dornevik.handreader.TSConn
import com.dornevik.handreader.data.models.ServerCommand

interface ICCNetHelper {
    fun indexInByteArray(data: ByteArray, symbol: Byte, startIndex: Int): Int
    fun parseCCNetMessage(data: ByteArray, pos: Int): String?
    fun parseServerCommands(data: ByteArray): List<ServerCommand>
    fun makeServerMessage(data: ByteArray): ByteArray
    fun parseTSMessage(data: ByteArray, pos: Int): ByteArray?
    fun printReaderMessage(msg: TSConn.ReaderMessage.Builder)
    fun parseCommand(cmd: String): String?
}
