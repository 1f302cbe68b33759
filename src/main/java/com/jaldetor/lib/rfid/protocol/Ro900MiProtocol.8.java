package com.jaldetor.lib.rfid.protocol;

import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import com.jaldetor.lib.channel.Channel;
import com.jaldetor.lib.rfid.firmware.MacCommand;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.type.StreamBuffer;
import com.jaldetor.lib.util.ByteUtil;
import com.jaldetor.lib.util.ConvertUtil;
import com.jaldetor.lib.util.LogUtil;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class Ro900MiProtocol {

    private Channel serialPort;

    private InputStream inputStream;

    private OutputStream outputStream;

    private String resultString;

    private SelectionCriterias selectionCriterias;

    private int currentState = 0;

    private Operations operations;

    private MacCommand commandBuilder;

    public class ReadThread extends Thread {
        private static final String TAG = "SerialReadThread";

        private static final boolean DEBUG = false;

        private static final int RESULT_INVALID_PACKET = -4;
        private static final int RESULT_SUCCESS = 0;
        private static final int PACKET_TYPE_COMMAND = 5;
        private static final int PACKET_TYPE_RESPONSE = 6;
        private static final int PACKET_TYPE_NOTIFICATION = 7;
        private static final int PACKET_TYPE_RF_DATA = 4;
        private static final int BUFFER_SIZE = 4096;

        private static final int REGION_GET_PACKET_SIZE      = 48;
        private static final int REGION_SET_PACKET_SIZE      = 32;
        private static final int UPDATE_FW_BEGIN_PACKET_SIZE = 64;
        private static final int UPDATE_FW_PACKET_SIZE       = 16;
        private static final int UPDATE_FW_END_PACKET_SIZE   = 16;
        private static final int POWER_SET_PACKET_SIZE       = 8;

        private static final int RESULT_ERROR = -1;
        private static final int RESULT_ABORT = -2;
        private static final int RESULT_NOT_ENOUGH_DATA = -3;

        private byte[] readBuffer;

        private TimerTask discardTask;
        private Timer discardTimer;

        private boolean running;

        private CopyOnWriteArrayList<byte[]> pendingChunks;

        private PacketAnalyzerThread analyzer;

        private Ro900MiProtocol protocol;

        private boolean discarding;
        private boolean flushing;
        private TimerTask flushTask;
        private Timer flushTimer;
        private int timerDelay;
        private boolean userBuild;

        /**
         * Creates a new serial port reading thread object.
         * <p/>
         *
         * @param protocol an instance of Ro900MiProtocol class.
         * @param handler  a handler; not used by this thread.
         */
        public ReadThread(Ro900MiProtocol protocol, Handler handler) {

            if (protocol == null) {
                LogUtil.log(0, DEBUG, TAG, "protocol is null");
            }

            this.protocol = protocol;

            timerDelay = initTimeout();
            discarding = false;
            flushing = false;

            pendingChunks = new CopyOnWriteArrayList<byte[]>();

            analyzer = new PacketAnalyzerThread();
            analyzer.setName("PacketAnalyzerThread");
            analyzer.setPriority(10);

            clearCollections();

            readBuffer = new byte[BUFFER_SIZE];
        }

        private boolean isStartPacket(byte[] b, int i) {
            return (b[i] == 1) && (b[i + 1] == 18);
        }

        private class PacketAnalyzerThread extends Thread {
            private static final int HEADER_LENGTH = 8;
            private static final int TAIL_LENGTH = 8;
            private static final int CHECK_LENGTH = 8;
            private boolean ignoreAbort;
            private StreamBuffer rfBuffer = new StreamBuffer(2048);
            private CopyOnWriteArrayList<byte[]> rfChunks;
            private CopyOnWriteArrayList<Packet> packetQueue;
            private boolean running;

            private class Packet {
                public int type;
                public byte[] data;
            }

            public PacketAnalyzerThread() {
                this.rfChunks = new CopyOnWriteArrayList<>();
                this.packetQueue = new CopyOnWriteArrayList<>();
                this.running = false;

                setIgnoreAbort(false);
            }

            public void cancel() {
                running = false;
            }

            /**
             * The bytes are copied, so the caller may reuse its array after enqueue returns.
             */
            public synchronized void enqueue(int type, byte[] data) {
                Packet packet = new Packet();
                packet.type = type;
                packet.data = new byte[data.length];
                System.arraycopy(data, 0, packet.data, 0, data.length);
                this.packetQueue.add(packet);
            }

            public void clearQueues() {
                if (rfChunks != null) {
                    rfChunks.clear();
                }
                if (packetQueue != null) {
                    packetQueue.clear();
                }
            }

            public void resetIgnoreAbort() {
                LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread resetIgnoreAbort");
                ignoreAbort = false;
            }

            private synchronized void setIgnoreAbort(boolean value) {
                ignoreAbort = value;
            }

            private synchronized boolean isIgnoreAbort() {
                return ignoreAbort;
            }

            /**
             * Each run drains the queue once and then ends. The read loop restarts it with run()
             * on the reading thread once it has TERMINATED.
             */
            @Override
            public void run() {
                running = true;

                LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread: enter");

                if (packetQueue == null) {
                    LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread: exit due to mPacketQueue == null");
                    return;
                }

                if (packetQueue.size() <= 0) {
                    LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread: exit due to mPacketQueue.size() <= 0");
                    return;
                }

                LogUtil.log(3, DEBUG, TAG, "packet size = " + this.packetQueue.size());
                PacketAnalyzerThread.Packet packet;

                // A CopyOnWriteArrayList iterator works on a snapshot, so removing the current
                // packet while iterating does not disturb the loop. Packets added meanwhile wait
                // for the next run.
                Iterator<Packet> localIterator = this.packetQueue.iterator();
                while (running && localIterator.hasNext()) {
                    packet = localIterator.next();
                    switch (packet.type) {

                        case PACKET_TYPE_RF_DATA:
                            getDataForRf(packet.data);
                            break;

                        default:
                            break;
                    }

                    // Packets of any type are removed once visited, including types that are
                    // ignored.
                    this.packetQueue.remove(packet);
                }

                LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread: exit");
            }

            private void getDataForRf(byte[] data) {

                int nRFReceive = data.length;
                String str;

                // For statuses 1024 and 2048, chunks are collected until their total reaches the
                // expected response size. Only after that are they joined and handed on whole.
                if (protocol.getStatus() == 1024
                        || protocol.getStatus() == 2048) {
                    byte[] bArray = new byte[nRFReceive];
                    System.arraycopy(data, 0, bArray, 0, nRFReceive);
                    rfChunks.add(bArray);

                    int remainRFDataLength = 0;
                    for (int i = 0; i < rfChunks.size(); i++) {
                        remainRFDataLength += rfChunks.get(i).length;
                    }

                    if (protocol.getStatus() == 1024) {
                        if (remainRFDataLength < REGION_GET_PACKET_SIZE) {
                            str = "GetDataForRF: length < REGION_GET_PACKET_SIZE";
                            LogUtil.log(0, DEBUG, TAG, str);
                            return;
                        }
                        // The newest chunk is removed again because data itself is appended after
                        // the stored chunks below. Keeping it in the list would copy it twice.
                        rfChunks.remove(rfChunks.size() - 1);
                    } else if (protocol.getStatus() == 2048) {
                        if (remainRFDataLength < REGION_SET_PACKET_SIZE) {
                            str = "GetDataForRF: length < REGION_SET_PACKET_SIZE";
                            LogUtil.log(0, DEBUG, TAG, str);
                            return;
                        }
                        rfChunks.remove(rfChunks.size() - 1);
                    }
                }


                // Statuses 256 and 512 follow the same pattern as above, with an 8-byte threshold.
                if (protocol.getStatus() == 256
                        || protocol.getStatus() == 512) {
                    byte[] bArray = new byte[nRFReceive];
                    System.arraycopy(data, 0, bArray, 0, nRFReceive);
                    rfChunks.add(bArray);

                    int remainRFDataLength = 0;
                    for (int i = 0; i < rfChunks.size(); i++) {
                        remainRFDataLength += rfChunks.get(i).length;
                    }

                    if (remainRFDataLength < POWER_SET_PACKET_SIZE) {
                        str = "GetDataForRF: length < POWER_SET_PACKET_SIZE";
                        LogUtil.log(0, DEBUG, TAG, str);
                        return;
                    }

                    rfChunks.remove(rfChunks.size() - 1);
                }

                // Statuses 4096, 8192 and 16384 each have their own minimum size before the
                // collected bytes are released.
                if (protocol.getStatus() == 4096
                        || protocol.getStatus() == 8192
                        || protocol.getStatus() == 16384) {

                    byte[] bArray = new byte[nRFReceive];
                    System.arraycopy(data, 0, bArray, 0, nRFReceive);
                    rfChunks.add(bArray);

                    int remainRFDataLength = 0;
                    for (int i = 0; i < rfChunks.size(); i++) {
                        remainRFDataLength += rfChunks.get(i).length;
                    }

                    if (protocol.getStatus() == 4096) {
                        if (remainRFDataLength < UPDATE_FW_BEGIN_PACKET_SIZE) {
                            str = "GetDataForRF: length < UPDATE_FW_BEGIN_PACKET_SIZE";
                            LogUtil.log(0, DEBUG, TAG, str);
                            return;
                        }
                        rfChunks.remove(rfChunks.size() - 1);
                    } else if (protocol.getStatus() == 8192) {
                        if (remainRFDataLength < UPDATE_FW_PACKET_SIZE) {
                            str = "GetDataForRF: length < UPDATE_FW_PACKET_SIZE";
                            LogUtil.log(0, DEBUG, TAG, str);
                            return;
                        }
                        rfChunks.remove(rfChunks.size() - 1);
                    } else if (protocol.getStatus() == 16384) {
                        if (remainRFDataLength < UPDATE_FW_END_PACKET_SIZE) {
                            str = "GetDataForRF: length < UPDATE_FW_END_PACKET_SIZE";
                            LogUtil.log(0, DEBUG, TAG, str);
                            return;
                        }
                        rfChunks.remove(rfChunks.size() - 1);
                    }
                }

                // From here on, rfChunks holds only earlier bytes, and data is placed after them.
                // Example: stored chunks of 5 and 3 bytes plus 10 new bytes give an 18-byte buffer
                // with the new bytes at offset 8.
                int remainRFDataLength = 0;
                if (rfChunks.size() > 0) {
                    for (byte[] remData : rfChunks) {
                        remainRFDataLength += remData.length;
                    }
                    nRFReceive += remainRFDataLength;
                }

                LogUtil.log(3, DEBUG, TAG, "GetDataForRF: b.length=" + data.length + ", nRFReceive=" + nRFReceive + ", remainRFDataLength=" + remainRFDataLength);
                byte[] b = new byte[nRFReceive];

                if (remainRFDataLength > 0) {
                    int i = 0;
                    for (byte[] remData : rfChunks) {
                        System.arraycopy(remData, 0, b, i, remData.length);
                        i += remData.length;
                    }
                    System.arraycopy(data, 0, b, remainRFDataLength, nRFReceive - remainRFDataLength);
                    // The chunks are cleared only after copying, because b now owns those bytes.
                    rfChunks.clear();
                } else {
                    System.arraycopy(data, 0, b, 0, nRFReceive);
                }

                int status = protocol.getStatus();
                // In these statuses the joined buffer goes out in one piece, without splitting by
                // the length field.
                if (status == 256 ||
                        status == 512 ||
                        status == 1024 ||
                        status == 2048 ||
                        status == 4096 ||
                        status == 8192 ||
                        status == 16384) {
                    sendToDevice(b);
                    return;
                }

                // Data of five bytes or fewer is never parsed here. It is kept whole in rfChunks
                // and joined to the front of the next chunk, so a header split across reads can
                // still be completed.
                if (nRFReceive > 5) { // More than 5 bytes....

                    LogUtil.log(3, DEBUG, TAG, "GetDataForRF: check for normal packet.");
                    int pointer = 0;
                    int packetLength = 0;
                    // Each pass takes one length-prefixed packet starting at pointer. The loop
                    // stops when a packet runs past the data received so far; the leftover bytes
                    // are saved after the loop.
                    while (pointer < (nRFReceive - 5)) {
                        // the length field at offset 5 counts 4-byte words; 8 bytes are added to it
                        packetLength = ConvertUtil.toInt(b, pointer + 5) * 4 + 8;
                        LogUtil.log(3, DEBUG, TAG, "GetDataForRF: packetLength=" + packetLength);
                        // A computed length over 4096 cannot be a normal packet. An 8-byte fixed
                        // pattern may sit at pointer instead, so both patterns are checked. If
                        // neither matches, the whole buffer is dropped and nothing is kept in
                        // rfChunks.
                        if (packetLength > (4096)) {
                            LogUtil.log(1, DEBUG, TAG, "GetDataForRF: invalid packet length. skip");
                            if ((nRFReceive - pointer) >= (TAIL_LENGTH)) { // at least 8 bytes?
                                LogUtil.log(3, DEBUG, TAG, "GetDataForRF: check for impinj packet.");
                                // On a pattern match the loop is left with pointer unchanged, so
                                // the check after the loop consumes those 8 bytes.
                                if (isImpinjPacket(b, pointer)) {
                                    break;
                                }
                                if (isFirmwarePacket(b, pointer)) {
                                    break;
                                }
                            }
                            return;
                        }
                        int nextPointer = pointer + packetLength;
                        // A partial packet is not sent. Its bytes stay from pointer on and are
                        // stored in rfChunks below, to be joined to the next read.
                        if (nRFReceive < nextPointer) {
                            LogUtil.log(3, DEBUG, TAG, "GetDataForRF: not enough data. nRFReceive < (pointer + packetLength)");
                            break;
                        }
                        byte[] packet = new byte[packetLength];
                        System.arraycopy(b, pointer, packet, 0, packetLength);
                        sendToDevice(packet);
                        pointer = nextPointer;
                    }
                    if ((nRFReceive - pointer) >= 8) {
                        LogUtil.log(3, DEBUG, TAG, "GetDataForRF: check for impinj packet.");
                        if (isImpinjPacket(b, pointer)) {
                            // When ignoreAbort is set, one matching 8-byte pattern is consumed
                            // without being passed on, and the flag is then cleared. Only that
                            // single occurrence is suppressed.
                            if (isIgnoreAbort()) {
                                setIgnoreAbort(false);
                            } else {
                                byte[] packet = new byte[TAIL_LENGTH];
                                System.arraycopy(b, pointer, packet, 0, TAIL_LENGTH);
                                sendToDevice(packet);
                            }
                            pointer += TAIL_LENGTH;
                        } else if (isFirmwarePacket(b, pointer)) {
                            pointer += 8;
                        }
                    }
                    // Unconsumed bytes are kept so the next call to getDataForRF prepends them.
                    // Example: with 30 bytes and one 20-byte packet sent, the last 10 bytes wait
                    // in rfChunks.
                    if (pointer < nRFReceive) {
                        int len = nRFReceive - pointer;
                        LogUtil.log(3, DEBUG, TAG, "GetDataForRF: store not processed packet data. len=" + len);
                        byte[] bArray = new byte[len];
                        System.arraycopy(b, pointer, bArray, 0, len);
                        rfChunks.add(bArray);
                    }
                    return;
                }
                // This path is reached only for five bytes or fewer. The whole joined buffer is
                // stored for later.
                rfChunks.add(b);
            }

            private boolean isImpinjPacket(byte[] b, int i) {
                if (b[i] != 64
                        || b[i + 1] != 3
                        || b[i + 2] != -65
                        || b[i + 3] != -4
                        || b[i + 4] != -65
                        || b[i + 5] != -4
                        || (b[i + 6] != -65 && b[i + 6] != -66)
                        || b[i + 7] != -4) {
                    return false;
                }
                return true;
            }

            private boolean isFirmwarePacket(byte[] b, int i) {
                if (b[i] != 0
                        || b[i + 1] != 0
                        || b[i + 2] != 9
                        || b[i + 3] != 0
                        || b[i + 4] != 0
                        || b[i + 5] != 0
                        || b[i + 6] != 0
                        || b[i + 7] != 0) {
                    return false;
                }
                return true;
            }

            private void sendToDevice(byte[] data) {
                // The lock is on the data array itself, which each caller passes in fresh, so it
                // does not serialize separate calls.
                synchronized (data) {
                    int status = protocol.getStatus();
                    if (status == 256 ||
                            status == 512 ||
                            status == 1024 ||
                            status == 2048 ||
                            status == 4096 ||
                            status == 8192 ||
                            status == 16384) {
                        protocol.analyzePacket(data);
                    } else {
                        protocol.analyzeOtherPacket(data);
                    }

                }
            }

            /**
             * Control responses are consumed from rfBuffer until the handler returns zero or less.
             * Each positive return is taken as a byte count to discard from the front.
             */
            private void parseResponse(byte[] b) {
                if (b == null) {
                    return;
                }
                if (b.length == 0) {
                    return;
                }

                rfBuffer.write(b);

                int pointer = 0;
                do {
                    pointer = Ro900MiProtocol.this.handleControlResponse(rfBuffer);
                    if (pointer > 0) {
                        rfBuffer.discard(pointer);
                    }
                } while (pointer > 0);

                int status = protocol.getStatus();
                if (status == 256
                        || status == 512) {
                    Ro900MiProtocol.this.handleRegisterResponse(rfBuffer);
                }
            }
        }

        /**
         * Stored pendingChunks are placed before the new bytes, and the list is cleared once they
         * are copied. This always returns 0, so the discard branch in run is not entered from
         * here.
         */
        private int makePacket(byte[] buffer, int length) {
            int remainDataLength = 0;

            cancelDiscardTimer();

            int nRead = length;
            if (pendingChunks.size() > 0) {
                for (byte[] remData : pendingChunks) {
                    remainDataLength += remData.length;
                }
                nRead += remainDataLength;
            }

            byte[] readData = new byte[nRead];

            if (remainDataLength > 0) {
                int i = 0;
                for (byte[] remData : pendingChunks) {
                    System.arraycopy(remData, 0, readData, i, remData.length);
                    i += remData.length;
                }
                System.arraycopy(buffer, 0, readData, remainDataLength, nRead - remainDataLength);

                pendingChunks.clear();
            } else {
                System.arraycopy(buffer, 0, readData, 0, nRead);
            }

            LogUtil.log(3, DEBUG, TAG, "makePacket: length=" + length +
                    ", nReceive=" + nRead +
                    ", remainDataLength=" + remainDataLength);

            analyzer.enqueue(PACKET_TYPE_RF_DATA, readData);

            return 0;
        }

        private void resetDiscard() {
            discarding = false;
            pendingChunks.clear();
        }

        private void resetFlush() {
            flushing = false;
            pendingChunks.clear();
        }

        /**
         * The delay is 60 ms when the build fingerprint contains "user", and 500 ms otherwise. It
         * is used by both the flush timer and the discard timer.
         */
        private final int initTimeout() {
            userBuild = false;
            if (Build.FINGERPRINT.contains("user")) {
                userBuild = true;
            }
            int delay = 500;
            if (userBuild) {
                delay = 60;
            }

            return delay;
        }

        /**
         * Any earlier timer is cancelled first, so each new byte pushes the reset out by a full
         * timerDelay.
         */
        private void scheduleDiscard() {
            cancelDiscardTimer();
            discardTask = new TimerTask() {
                @Override
                public void run() {
                    resetDiscard();
                }
            };
            discardTimer = new Timer();
            discardTimer.schedule(discardTask, timerDelay);
        }

        private void scheduleFlush() {
            cancelFlushTimer();
            flushTask = new TimerTask() {
                @Override
                public void run() {
                    resetFlush();
                }
            };
            flushTimer = new Timer();
            flushTimer.schedule(flushTask, timerDelay);
        }


        private void cancelDiscardTimer() {
            if (discardTimer != null) {
                discardTimer.cancel();
                discardTimer = null;
            }
        }

        private void cancelFlushTimer() {
            if (flushTimer != null) {
                flushTimer.cancel();
                flushTimer = null;
            }
        }

        /**
         * Cancel the thread.
         */
        public void cancel() {
            LogUtil.log(3, DEBUG, TAG, "cance(): Cancel loop.");

            running = false;

            if (analyzer != null) {
                try {
                    analyzer.cancel();
                    if (analyzer.isAlive()) {
                        analyzer.join();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                analyzer = null;
            }
        }

        public void clearCollections() {
            LogUtil.log(3, DEBUG, TAG, "clearCollections");
            if (pendingChunks != null) {
                pendingChunks.clear();
            }
            if (analyzer != null) {
                analyzer.clearQueues();
            }
        }

        public void resetAnalyzer() {
            if (analyzer != null) {
                analyzer.resetIgnoreAbort();
            }
        }

        @Override
        public void run() {
            int nRead = 0;

            if (protocol == null) {
                LogUtil.log(0, DEBUG, TAG, "mProtocol is null");
                return;
            }

            // Input that arrives before the loop starts is read and thrown away. flushing turns
            // false only after timerDelay passes with no new bytes.
            LogUtil.log(3, DEBUG, TAG, "read buffer flush");
            flushing = true;
            scheduleFlush();

            // drop stale input until nothing arrives within the timer delay
            do {
                if (protocol.readPacket(readBuffer) > 0) {
                    scheduleFlush();
                }
            } while (flushing);

            // Collections are cleared before the analyzer starts, so nothing read during the flush
            // reaches it.
            clearCollections();

            LogUtil.log(3, DEBUG, TAG, "Enter SerialReadThread loop");

            // The analyzer is started once here. Later drains reuse its run method directly,
            // because a Thread cannot be started twice.
            if (analyzer != null) {
                running = true;
                analyzer.start();
            } else {
                LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread is null. Cancel loop.");
                running = false;
            }

            byte[] b = new byte[BUFFER_SIZE];
            while (running) {
                nRead = protocol.readPacket(readBuffer);
                if (nRead > 0) {
                    // The read is copied into b before ByteUtil.process, so readBuffer can be
                    // filled again by the next read.
                    System.arraycopy(readBuffer, 0, b, 0, nRead);
                    ByteUtil.process(b, nRead);
                    if (makePacket(b, nRead) < 0) {
                        discarding = true;
                        scheduleDiscard();
                        // Reading continues and the data is discarded until timerDelay passes with
                        // no input, or the thread is cancelled.
                        do {
                            nRead = protocol.readPacket(readBuffer);
                            if (nRead > 0) {
                                scheduleDiscard();
                            }
                        } while (discarding && running);
                        continue;
                    }

                    // The analyzer is run synchronously here, so the next read waits until the
                    // queue has been drained.
                    if (analyzer.getState() == Thread.State.TERMINATED) {
                        analyzer.run();
                    }
                }
            }

            clearCollections();

            LogUtil.log(3, DEBUG, TAG, "Escape SerialReadThread loop");
        }
    }

    public class IndyResponseThread extends Thread {

        private static final String TAG = "IndyResponseThread";

        private static final boolean DEBUG = false;

        private Ro900MiProtocol protocol;

        protected static final long DEFAULT_TIMEOUT = 200L;

        private boolean looping;

        private long timeout;

        /**
         * Creates a new IndyResponseThread object.
         *
         * @param protocol an instance of Ro900MiProtocol class.
         * @param timeout  timeout of the thread in msec; 0 selects the default.
         */

        public IndyResponseThread(Ro900MiProtocol protocol, long timeout) {
            LogUtil.log(3, DEBUG, TAG, "IndyResponseThread");
            if (protocol == null) {
                LogUtil.log(0, DEBUG, TAG, "protocol is null");
            }

            this.protocol = protocol;

            // A timeout of 0 means the 200 ms default. Negative values are kept as given and end
            // the loop on the first check.
            if (timeout == 0) {
                timeout = DEFAULT_TIMEOUT;
            }

            this.timeout = timeout;
        }

        public void cancel() {
            LogUtil.log(3, DEBUG, TAG, "cancel(): Cancel loop.");
            looping = false;
        }

        public void setTimeout(long timeout) {
            LogUtil.log(3, DEBUG, TAG, "setTimeout");
            if (timeout == 0) {
                timeout = DEFAULT_TIMEOUT;
            }
            this.timeout = timeout;
        }

        public void setTimeoutDefault() {
            LogUtil.log(3, DEBUG, TAG, "setTimeoutDefault");
            timeout = DEFAULT_TIMEOUT;
        }

        @Override
        public void run() {
            LogUtil.log(3, DEBUG, TAG, "IndyResponseThread::run...");
            if (protocol == null) {
                LogUtil.log(0, DEBUG, TAG, "mProtocol is null");
                return;
            }
            boolean convert = true;

            looping = true;

            long startTime = SystemClock.elapsedRealtime();

            LogUtil.log(3, DEBUG, TAG, "Enter IndyResponseThread loop");
            // This busy-waits without sleeping. It leaves when cancelled, when the status becomes
            // 0, or when more than timeout ms have passed since run started.
            while (true) {
                if (!looping) {
                    convert = false;
                    break;
                }

                if (protocol.getStatus() == 0) {
                    LogUtil.log(3, DEBUG, TAG, "Reader state is RS_NONE. Cancel loop.");
                    looping = false;
                    convert = false;
                    break;
                }

                long nElapsed = SystemClock.elapsedRealtime() - startTime;
                if (nElapsed > timeout) {
                    // On timeout the result string is set to "-32", and convert stays true so the
                    // state is reset after the loop.
                    protocol.setResultString(Integer.toString(-32));
                    looping = false;
                    LogUtil.log(3, DEBUG, TAG, "Thread timeout(nElapsed > mTimeout). Cancel loop.");
                    break;
                }
            }

            // only a timeout resets the reader state here
            if (convert) {
                protocol.setState(0, protocol.getStatus());
            }

            LogUtil.log(3, DEBUG, TAG, "Escape IndyResponseThread loop");
        }

    }

    public class Operations {

        private static final String TAG = "Operations";

        private static final boolean DEBUG = false;

        private static final int DEFAULT_VALUE = 0;

        private int totalReadCount;

        private int tagErrorCode;

        private int proErrorCode;

        private int successfulAccessPackets;

        private int backScatteredError;

        private long watchStart;

        /**
         * Creates a new Operations object.
         */
        public Operations() {
            LogUtil.log(3, DEBUG, TAG, "Operations");
            reset();
        }

        public void setBackScatteredError(int error) {
            LogUtil.log(3, DEBUG, TAG, "setBackScatteredError");
            backScatteredError = error;
        }

        /**
         * This is true only while all four counters are still 0. totalReadCount is not part of the
         * check.
         */
        public boolean isIdle() {
            LogUtil.log(3, DEBUG, TAG, "NothingHappened");
            return (successfulAccessPackets == DEFAULT_VALUE)
                    && (tagErrorCode == DEFAULT_VALUE)
                    && (proErrorCode == DEFAULT_VALUE)
                    && (backScatteredError == DEFAULT_VALUE);
        }

        /**
         * A timeout of 0 or less never counts as exceeded. The any parameter is not used.
         */
        public boolean isTimeoutExceeded(int timeout, boolean any) {
            LogUtil.log(3, DEBUG, TAG, "WatchElapsed");
            return (timeout > DEFAULT_VALUE) && (getWatchElapsed() > timeout);
        }

        public long getWatchElapsed() {
            LogUtil.log(3, DEBUG, TAG, "WatchElapsed");
            return SystemClock.elapsedRealtime() - watchStart;
        }

        public void setProErrorCode(int code) {
            LogUtil.log(3, DEBUG, TAG, "setProErrorCode");
            proErrorCode = code;
        }

        public void startWatch() {
            LogUtil.log(3, DEBUG, TAG, "WatchStart");
            watchStart = SystemClock.elapsedRealtime();
        }

        public void setSuccessfulAccessPackets(int packets) {
            LogUtil.log(3, DEBUG, TAG, "setSuccesfulAccessPackets");
            successfulAccessPackets = packets;
        }

        public int getBackScatteredError() {
            LogUtil.log(3, DEBUG, TAG, "getBackScatteredError");
            return backScatteredError;
        }

        public void setTagErrorCode(int code) {
            LogUtil.log(3, DEBUG, TAG, "setTagErrorCode");
            tagErrorCode = code;
        }

        public int getProErrorCode() {
            LogUtil.log(3, DEBUG, TAG, "getProErrorCode");
            return proErrorCode;
        }

        public void setTotalReadCount(int count) {
            LogUtil.log(3, DEBUG, TAG, "setTotalReadCount");
            totalReadCount = count;
        }

        public int getSuccessfulAccessPackets() {
            LogUtil.log(3, DEBUG, TAG, "getSuccesfulAccessPackets");
            return successfulAccessPackets;
        }

        public int getTagErrorCode() {
            LogUtil.log(3, DEBUG, TAG, "getTagErrorCode");
            return tagErrorCode;
        }

        public int getTotalReadCount() {
            LogUtil.log(3, DEBUG, TAG, "getTotalReadCount");
            return totalReadCount;
        }

        public void incSuccessfulAccessPackets() {
            LogUtil.log(3, DEBUG, TAG, "incSuccesfulAccessPackets");
            successfulAccessPackets += 1;
        }

        public void incTotalReadCount() {
            LogUtil.log(3, DEBUG, TAG, "incTotalReadCount");
            totalReadCount += 1;
        }

        /**
         * Reset the Operations value to default values and restart the watch.
         */
        public void reset() {
            LogUtil.log(3, DEBUG, TAG, "Default");

            totalReadCount = DEFAULT_VALUE;
            tagErrorCode = DEFAULT_VALUE;
            proErrorCode = DEFAULT_VALUE;
            successfulAccessPackets = DEFAULT_VALUE;
            backScatteredError = DEFAULT_VALUE;
            startWatch();
        }

    }
}
