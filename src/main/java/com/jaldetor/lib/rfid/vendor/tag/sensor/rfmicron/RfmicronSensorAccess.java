/*
 * Adds nothing to RfmicronReader; it only hands the given Reader to the superclass constructor, so
 * every operation is inherited.
 */
package com.jaldetor.lib.rfid.vendor.tag.sensor.rfmicron;

import com.jaldetor.lib.rfid.Reader;

/**
 * Rfmicron sensor-tag access for SensorReader; the operations are those of RfmicronReader.
 */
public class RfmicronSensorAccess extends RfmicronReader {

    public RfmicronSensorAccess(Reader reader) {
        super(reader);
    }
}
