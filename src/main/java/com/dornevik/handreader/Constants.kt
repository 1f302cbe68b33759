/*
 * Top-level constants for send and reconnect timeouts, a network port, record upload states, file
 * sync flags, and the database file, table and trigger names along with the schema version.
 */
package com.dornevik.handreader

const val SEND_TIMEOUT_MS = 15000

const val CCNET_PORT = 49505

const val RECORD_NEW = 0

const val RECORD_UPLOADED = 0x10

/**
 * 0x18 has the RECORD_UPLOADED bit 0x10 set, plus bit 0x08.
 */
const val RECORD_NEW_UPLOAD_REQUESTED = 0x18

// Reconnect after 2.5 seconds
const val RECONNECT_TIMEOUT_MS = 2500L

//////////////////////
// Database constants
//////////////////////
const val DATABASE_NAME = "DataStorageV1.db"

const val DATABASE_UNIQUE_CHIPCODE_TABLE_NAME = "passings_unique"

const val DATABASE_UNIQUE_CHIPCODE_TRIGGER_NAME = "trg_onInsert_into_passing"

const val FILE_SHOULD_BE_SYNCED = 0

const val FILE_IS_SYNCED = 1

const val DATABASE_FILES_TABLE_NAME = "files"

const val DATABASE_VERSION_ROOM = 5
