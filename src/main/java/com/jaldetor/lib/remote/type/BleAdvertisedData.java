/*
 * Holds a list of service UUIDs and a name given at construction and hands back those same
 * references through two getters, with no validation or copying.
 */
package com.jaldetor.lib.remote.type;

import java.util.List;
import java.util.UUID;

public class BleAdvertisedData {

    private final String tag = "BleAdvertisedData";
    private final boolean valid = true;

    private List<UUID> serviceUuids;

    private String name;

    public BleAdvertisedData(List<UUID> serviceUuids, String name) {
        this.serviceUuids = serviceUuids;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<UUID> getServiceUuids() {
        return serviceUuids;
    }
}
