/*
 * Holds shared configuration constants, here a remote connection timeout in milliseconds.
 */
package com.jaldetor.lib.remote.type;

public class ConfigValues {
    /**
     * 40000 ms is 40 seconds.
     */
    public static final int DEFAULT_REMOTE_CONNECTION_TIMEOUT_IN_MS = 40000;
}
