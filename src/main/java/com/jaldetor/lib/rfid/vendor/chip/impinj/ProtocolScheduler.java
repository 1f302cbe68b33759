/*
 * Holds nine 32-bit scheduling fields and converts them to and from a fixed 36-byte record, one
 * field per four bytes at offsets 0 to 32 in declaration order. parseFrom reads each field with
 * ByteUtil.readIntLE, and toBytes writes each field with ByteUtil.writeInteger at the same
 * offsets.
 */
package com.jaldetor.lib.rfid.vendor.chip.impinj;

import com.jaldetor.lib.util2.ByteUtil;

public class ProtocolScheduler {

    public int mRegulatoryRegion = 0;
    public int mLbtConfiguartion = 0;
    public int mFallbackTime = 0;
    public int mTxOnTime = 0;
    public int mTxOffTime = 0;
    public int mAdjustCarrierConfiguration = 0;
    public int mTxOnOverheadTime = 0;
    public int mTxOffOverheadTime = 0;
    public int mLbtRssi = 0;

    public static ProtocolScheduler parseFrom(byte[] data) {
        // Needs 36 = 9 * 4 bytes; bytes past 36 are ignored, and a shorter or null array yields
        // null.
        if (data != null && data.length >= 36) {
            try {
                ProtocolScheduler ps = new ProtocolScheduler();
                ps.mRegulatoryRegion = ByteUtil.readIntLE(data, 0);
                ps.mLbtConfiguartion = ByteUtil.readIntLE(data, 4);
                ps.mFallbackTime = ByteUtil.readIntLE(data, 8);
                ps.mTxOnTime = ByteUtil.readIntLE(data, 12);
                ps.mTxOffTime = ByteUtil.readIntLE(data, 16);
                ps.mAdjustCarrierConfiguration = ByteUtil.readIntLE(data, 20);
                ps.mTxOnOverheadTime = ByteUtil.readIntLE(data, 24);
                ps.mTxOffOverheadTime = ByteUtil.readIntLE(data, 28);
                ps.mLbtRssi = ByteUtil.readIntLE(data, 32);

                return ps;
            } catch(Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public byte[] toBytes() {
        // The result is always 36 bytes, with each field at the offset parseFrom reads.
        byte[] data = new byte[36];
        try {
            ByteUtil.writeInteger(mRegulatoryRegion, data, 0);
            ByteUtil.writeInteger(mLbtConfiguartion, data, 4);
            ByteUtil.writeInteger(mFallbackTime, data, 8);
            ByteUtil.writeInteger(mTxOnTime, data, 12);
            ByteUtil.writeInteger(mTxOffTime, data, 16);
            ByteUtil.writeInteger(mAdjustCarrierConfiguration, data, 20);
            ByteUtil.writeInteger(mTxOnOverheadTime, data, 24);
            ByteUtil.writeInteger(mTxOffOverheadTime, data, 28);
            ByteUtil.writeInteger(mLbtRssi, data, 32);
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
