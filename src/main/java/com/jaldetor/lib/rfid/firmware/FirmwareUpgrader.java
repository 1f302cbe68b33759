/*
 * Streams a firmware image file to the reader in chunks of at most 44 bytes, each framed by a
 * 20-byte header carrying a word count, a little-endian load address starting at 0x104000, a
 * CRC-32 and a tail-length field. The constructor stores the protocol object. Every public method
 * first checks it through isProtocolReady and returns false when it is absent. beginUpgrade and
 * endUpgrade each send one frame through a different transceive variant. upgradeFirmware sends the
 * data frames one by one and reports progress through the protocol's sendMessage. Each step
 * succeeds only when every protocol call it makes returns 0.
 */
package com.jaldetor.lib.rfid.firmware;

import android.util.Log;

import com.jaldetor.lib.rfid.protocol.Ro900MiProtocol;
import com.jaldetor.lib.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FirmwareUpgrader {
    private static final String TAG = "FWUpgrader";

    private static final boolean DEBUG = false;

    private static final int PAYLOAD_SIZE = 44;
    private static final int HEADER_LENGTH = 20;
    /**
     * Size of every full frame, 20 + 44 = 64 bytes; only the final frame of an image whose length
     * is not a multiple of 44 is shorter.
     */
    private static final int BUFFER_SIZE = HEADER_LENGTH + PAYLOAD_SIZE + 0;
    /**
     * Load address of the first chunk; each later chunk's address is 44 higher, e.g. the second is
     * 0x10402C.
     */
    private static final long START_ADDRESS = 0x104000L;

    private Ro900MiProtocol protocol;

    private long[] CRC_TABLE = new long[256];
    byte[] PADDING = new byte[]{0, 0, 0, 0};

    // The table of calculateFastCrc322: the CRC of each byte value with the polynomial of
    // calculateCrc32 below (0x04C11DB7, MSB first).
    {
        for (int i = 0; i < 256; i++) {
            // The byte starts in the top 8 bits of the 32-bit register, so the eight shifts below
            // push all of it through the division.
            long crc = (long) i << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x80000000L) != 0 ? (crc << 1) ^ 0x04C11DB7L : crc << 1) & 0xFFFFFFFFL;
            }
            CRC_TABLE[i] = crc;
        }
    }

    public FirmwareUpgrader(Ro900MiProtocol protocol) {
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "FWUpgradeUtils");

        // A null protocol leaves the field null, so isProtocolReady fails and every public method
        // returns false instead of throwing.
        if (protocol == null) {
            LogUtil.log(0, DEBUG, TAG, "No protocol available!");
            return;
        }

        this.protocol = protocol;
    }

    // Table-driven CRC-32
    private long calculateFastCrc322(long crc, byte[] buffer, int offset, long length) {
        length &= 0xFFFFFFFFL;
        crc &= 0xFFFFFFFFL;

        while (length-- > 0) {
            // The index is the top register byte XOR the next input byte; the table entry then
            // accounts for the eight bits shifted out.
            long tableIndex = (crc >> 24 ^ (buffer[offset++] & 0xFFL)) & 0XFFFFFFFFL;
            crc = (CRC_TABLE[(int) tableIndex] ^ (crc << 8)) & 0xFFFFFFFFL;
        }

        LogUtil.log(Log.DEBUG, DEBUG, TAG, "calculateFastCrc32(): " + "crc=" + String.format("", crc));
        return crc;
    }

    private boolean isProtocolReady() {
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "checkSerial");

        return (protocol != null);
    }

    // Bitwise CRC-32 (polynomial 0x04C11DB7), data shifted in MSB first
    long calculateCrc32(long crc_in, byte[] buffer, int offset, long length) {
        // Each input bit enters at bit 0 while the bit leaving bit 31 decides whether the
        // polynomial is XORed in, so the last 32 input bits are only fully divided once four more
        // zero bytes are fed, which upgradeFirmware does with PADDING.
        long crc = crc_in;
        while (length-- > 0) {
            // Sign extension of the byte does no harm, because only bit 7 is tested and higher
            // bits never shift down into it.
            long data = buffer[offset++];
            for (int i = 0; i < 8; i++) {
                // The register is never masked here; bits above 31 come only from left shifts and
                // never flow back down, so callers mask the result once.
                long bit = (crc << 1);
                if ((data & 0x80) != 0) {
                    bit |= 0x00000001L;
                }
                if ((crc & 0x80000000L) != 0) {
                    crc = 0x04C11DB7L ^ bit;
                } else {
                    crc = bit;
                }
                data <<= 1;
            }
        }

        return crc;
    }

    public boolean beginUpgrade() {
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "upgradeFWBegin");

        if (!isProtocolReady()) {
            return false;
        }

        // Sends the header array through transceiveAltFlag; any nonzero result is reported as
        // failure.
        byte[] cmdFuj = new byte[]{};
        int nRet = protocol.transceiveAltFlag(cmdFuj);
        if (nRet != 0) {
            return false;
        }

        return true;
    }

    public boolean upgradeFirmware(String nfeName) {
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "upgradeFW");

        if (!isProtocolReady()) {
            return false;
        }

        byte[] imageData;
        int fileLength = 0;

        try {
            File file = new File(nfeName);
            if (!file.exists()) {
                return false;
            }

            fileLength = (int) file.length();
            imageData = new byte[fileLength];
            InputStream stream = new FileInputStream(file);
            stream.read(imageData);
            stream.close();
        } catch (Exception e) {
            LogUtil.log(0, DEBUG, TAG, "Exception = " + e.toString());
            return false;
        }

        // An empty file gives no chunks, so it is refused before any frame is sent.
        if (fileLength <= 0) {
            return false;
        }

        long address = START_ADDRESS;

        int progress = 0;
        byte[] cmdFuj = new byte[]{};

        byte[] sendDataTemp = new byte[BUFFER_SIZE];
        System.arraycopy(cmdFuj, 0, sendDataTemp, 0, 12);

        int payloadSize;
        int dataOffset = 0;
        int count = 0;

        // Chunk count is the ceiling of length / 44, e.g. 100 bytes gives 2 full chunks plus one
        // of 12, so 3; it is used only to scale progress.
        int totalLoopCount = fileLength / PAYLOAD_SIZE;
        if (fileLength % PAYLOAD_SIZE > 0) {
            totalLoopCount = totalLoopCount + 1;
        }
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "fileLength=" + fileLength + ", totalLoopCount=" + totalLoopCount);

        // From here fileLength counts the bytes still unsent and dataOffset marks where the next
        // chunk starts in imageData.
        while (fileLength > 0) {
            if (fileLength < PAYLOAD_SIZE) {
                payloadSize = fileLength;
                fileLength = fileLength - payloadSize;
                // The short final chunk gets its own array, so the frame sent is exactly 20 +
                // payloadSize bytes, e.g. 32 bytes for a 12-byte tail.
                sendDataTemp = new byte[HEADER_LENGTH + payloadSize];
                System.arraycopy(cmdFuj, 0, sendDataTemp, 0, 12);
            } else {
                payloadSize = PAYLOAD_SIZE;
                fileLength = fileLength - PAYLOAD_SIZE;
                // writing a packet wipes it, so the header goes in again for each chunk
                System.arraycopy(cmdFuj, 0, sendDataTemp, 0, 12);
            }
            LogUtil.log(Log.DEBUG, DEBUG, TAG, "remainDataSize=" + fileLength + ", payloadSize=" + payloadSize);

            // Byte 4 is (payloadSize + 12) / 4 with integer division: a full chunk of 44 gives 14,
            // a 10-byte tail gives 5.
            sendDataTemp[4] = ((byte) ((payloadSize + 12) / 4 & 0xFF));

            // The address goes into bytes 8-11 low byte first, e.g. 0x104000 becomes 00 40 10 00.
            address &= 0xFFFFFFFFL;
            sendDataTemp[8] = ((byte) (address & 0xFFL));
            sendDataTemp[9] = ((byte) (address >> 8 & 0xFFL));
            sendDataTemp[10] = ((byte) (address >> 16 & 0xFFL));
            sendDataTemp[11] = ((byte) (address >> 24 & 0xFFL));

            // Byte 16 is the count of bytes past a multiple of 4, doubled: 0 for full 44-byte
            // chunks, (10 % 4) << 1 = 4 for a 10-byte tail.
            sendDataTemp[16] = ((byte) (payloadSize % 4 << 1));

            System.arraycopy(imageData, dataOffset, sendDataTemp, 20, payloadSize);

            long crc32 = 0;
            // The CRC covers bytes 0-11 and 16 to the end, skipping the field 12-15 it is written
            // into, then the four PADDING zeros; the running value is carried between calls and
            // masked to 32 bits afterwards.
            crc32 = calculateCrc32(0, sendDataTemp, 0, 12);
            crc32 = calculateCrc32(crc32, sendDataTemp, 16, 4 + payloadSize);
            crc32 = calculateCrc32(crc32, PADDING, 0, 4);
            crc32 = (crc32 & 0xFFFFFFFFL);

            // The CRC is stored low byte first in bytes 12-15.
            sendDataTemp[12] = ((byte) (crc32 & 0xFFL));
            sendDataTemp[13] = ((byte) (crc32 >> 8 & 0xFFFFFFFF & 0xFFL));
            sendDataTemp[14] = ((byte) (crc32 >> 16 & 0xFFFFFFFF & 0xFFL));
            sendDataTemp[15] = ((byte) (crc32 >> 24 & 0xFFFFFFFF & 0xFFL));

            // A nonzero result stops the upload at once and returns false; chunks already sent are
            // not repeated.
            int nRet = protocol.transceive(sendDataTemp);
            if (nRet != 0) {
                return false;
            }

            // Address and offset advance by 44 even after the short final chunk, which has no
            // effect because the loop ends there.
            address += PAYLOAD_SIZE;
            address &= 0xFFFFFFFFL;
            dataOffset += PAYLOAD_SIZE;

            count++;
            progress = (int) (count * 100 / totalLoopCount);

            // Progress is the integer percentage of chunks sent; e.g. 1000 bytes is 23 chunks, so
            // messages go out at chunk 12 (52%) and chunk 23 (100%).
            if ((count % 12) == 0 || progress == 100) {
                protocol.sendMessage(15, progress, null);
            }
        }

        return true;
    }

    public boolean endUpgrade() {
        LogUtil.log(Log.DEBUG, DEBUG, TAG, "upgradeFWEnd");

        if (!isProtocolReady()) {
            return false;
        }

        // Same shape as beginUpgrade but sent through transceiveNoDelay.
        byte[] cmdFuj = new byte[]{};
        int nRet = protocol.transceiveNoDelay(cmdFuj);
        if (nRet != 0) {
            return false;
        }

        return true;
    }
}
