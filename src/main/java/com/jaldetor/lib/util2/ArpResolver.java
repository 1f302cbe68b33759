/*
 * Reads the kernel ARP table as text, skips the header, and splits each row on whitespace. It
 * returns the IP of the first row on the named interface that has the complete flag and a non-zero
 * MAC. A read or parse failure is logged and ends the search with null. The class holds no state,
 * so every call reads the table afresh.
 */
package com.jaldetor.lib.util2;

import com.jaldetor.lib.util.LogUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Looks up the kernel ARP table for the peer reached through one network interface, e.g. the
 * Wi-Fi P2P group interface, whose MAC is known there once it has talked to us.
 */
public class ArpResolver {
    private static final String TAG = "ArpResolver";

    private static final boolean DEBUG = false;

    private static final String ARP_TABLE = "/proc/net/arp";

    /**
     * Returns the IP address of the first complete entry (flag 0x2, non-zero MAC) on the given
     * interface, or null when there is none. Table columns: IP, HW type, flags, MAC, mask, device.
     */
    public String resolveIpAddress(String interfaceName) {
        // try-with-resources closes the file on every path, including the early return from inside
        // the loop.
        try (BufferedReader reader = new BufferedReader(new FileReader(ARP_TABLE))) {
            // The first line is the column header.
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                // Trimming first keeps leading blanks from producing an empty first field; rows
                // with fewer than six fields are skipped next.
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 6 || !fields[5].equals(interfaceName)) {
                    continue;
                }

                // Integer.decode reads the flags column's 0x prefix as hex, so 0x2 and 0x6 pass
                // while 0x0 fails. A flags value that decode rejects throws NumberFormatException,
                // which ends the whole search instead of skipping that row.
                if ((Integer.decode(fields[2]) & 0x2) != 0 && !fields[3].equals("00:00:00:00:00:00")) {
                    return fields[0];
                }
            }
        } catch (IOException | NumberFormatException e) {
            LogUtil.log(1, DEBUG, TAG, "Failed to read " + ARP_TABLE + ": " + e);
        }

        return null;
    }
}
