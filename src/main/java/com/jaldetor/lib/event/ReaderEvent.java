/*
 * Event type codes for reader tag data and device state changes.
 */
package com.jaldetor.lib.event;

public class ReaderEvent {
    public static final int EVENT_TAG_DATA = 0x01;
    public static final int EVENT_DEVICE_STATE = 0x02;
}
