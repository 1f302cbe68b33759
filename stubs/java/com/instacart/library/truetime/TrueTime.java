// Replacement for TrueTime (com.instacart.library.truetime), an SNTP client that no registry here
// serves: the SNTP exchange is handed to commons-net's NTPUDPClient, and the clock offset it finds
// is kept for now().
package com.instacart.library.truetime;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

public class TrueTime {
    private static final TrueTime INSTANCE = new TrueTime();

    /**
     * Shorter than the 15 s TimeManager waits, so an exchange without answer has ended by the
     * time it reports Error.
     */
    private static final int TIMEOUT_MS = 10_000;

    private static volatile boolean initialized = false;

    /**
     * NTP time minus the device clock, in milliseconds.
     */
    private static volatile long offsetMs = 0;

    private String ntpHost;

    public static TrueTime build() {
        return INSTANCE;
    }

    public synchronized TrueTime withNtpHost(String ntpHost) {
        this.ntpHost = ntpHost;
        return this;
    }

    /**
     * Blocks for one SNTP exchange with the host; throws when it gives no answer.
     */
    public void initialize() throws IOException {
        String host;
        synchronized (this) {
            host = ntpHost;
        }
        if (host == null) {
            throw new IllegalStateException("No NTP host set");
        }
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(TIMEOUT_MS);
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(host));
            info.computeDetails();
            Long offset = info.getOffset();
            if (offset == null) {
                throw new IOException("No clock offset in the answer of " + host);
            }
            offsetMs = offset;
            initialized = true;
        } finally {
            client.close();
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static Date now() {
        if (!initialized) {
            throw new IllegalStateException("TrueTime was not initialized successfully yet");
        }
        // Adds the offset to the wall clock, so a device clock change after initialize shifts the
        // result; TrueTime instead counts from the SNTP time with the time elapsed since boot.
        return new Date(System.currentTimeMillis() + offsetMs);
    }
}
