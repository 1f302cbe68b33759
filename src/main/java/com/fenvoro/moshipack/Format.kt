package com.fenvoro.moshipack

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.MsgpackReader
import com.squareup.moshi.MsgpackWriter
import com.squareup.moshi.MsgpackWriterOptions
import okio.BufferedSink
import okio.BufferedSource

/**
 * Each subclass pairs a reader and writer for the same wire format, so data written by one
 * format's writer is read back with the same format's reader.
 */
sealed class Format {

  abstract fun reader(source: BufferedSource): JsonReader
  abstract fun writer(sink: BufferedSink): JsonWriter

  /**
   * Create a Msgpack JsonReader or JsonWriter
   * @param writerOptions options for the msgpack writer
   */
  class Msgpack(val writerOptions: MsgpackWriterOptions = MsgpackWriterOptions()) : Format() {
    override fun reader(source: BufferedSource) = MsgpackReader(source)
    override fun writer(sink: BufferedSink) = MsgpackWriter(sink).apply { options = writerOptions }
  }

  /**
   * Create a JsonReader with the option to be lenient
   */
  class Json : Format() {
    /**
     * The lenient reader accepts JSON that strict parsing would reject, such as unquoted names or
     * top-level non-object values.
     */
    override fun reader(source: BufferedSource) = JsonReader.of(source).apply {
      isLenient = true
    }
    override fun writer(sink: BufferedSink) = JsonWriter.of(sink)
  }
}
