/*
 * Start, stop and cancel contract that TimerBase implements.
 */
package com.jaldetor.lib.rfid.timer;

public interface TimerListener {

    public void start(int interval);

    public void stop();

    public void cancel();
}
