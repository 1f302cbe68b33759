/*
 * Holds a command with optional ccnet text and optional ts bytes, both defaulting to null.
 */
package com.dornevik.handreader.data.models

data class ServerCommand(val ccnet: String? = null, val ts: ByteArray ? = null)
