/*
 * Contract for a connectable link that reports its availability, connection state and type, and
 * hands out input and output streams.
 */
package com.jaldetor.lib.channel;

import java.io.InputStream;
import java.io.OutputStream;

public interface Channel {

    boolean connect();

    void disconnect();

    boolean isAvailable();
    boolean isConnected();

    int getType();

    InputStream getInputStream();

    OutputStream getOutputStream();
}
