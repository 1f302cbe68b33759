/*
 * Reassembles packets from incoming byte chunks and routes them, while two timers watch the link.
 * Each chunk is appended to one shared StreamBuffer and parsed in a loop: data packets are posted
 * to an Android Handler, and heart-beat packets rearm the heart-beat timer. The buffer timer
 * clears the whole buffer if parsing stalls, and the heart-beat timer posts a timeout message if
 * no heart beat arrives. Both timer tasks run on their Timer threads, so they reach the buffer and
 * handler outside the caller's thread.
 */
package com.jaldetor.lib.core.handler;

import android.os.Handler;
import android.os.Message;

import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.StreamBuffer;
import com.jaldetor.lib.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

//
// Packet Handler
//

public class PacketHandler {
    private static final String TAG = "PacketHandler";
    private static final boolean DEBUG = false;

    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;

    public interface PacketCallback {
        public void onPacket(Packet packet);
    }

    /**
     * Used only as extra slack on the buffer timer. With the default heart-beat timeout, the
     * buffer is cleared after 40000 + 5000 = 45000 ms with no new parse attempt.
     */
    private final int defaultTimeout = 5 * 1000; // ms
    /**
     * Defaults to 2 * 20000 = 40000 ms. Because the buffer timer delay is computed from this
     * value, changing it also changes that delay at the buffer timer's next start.
     */
    private int heartBeatTimeout = 2 * (5 * 4000); // ms
    private StreamBuffer buffer;
    private Handler handler;
    private Timer bufferTimer;
    private Timer heartBeatTimer;

    public PacketHandler(int bufferSize, Handler handler) {
        this.buffer = new StreamBuffer(bufferSize);
        this.handler = handler;
    }

    public PacketHandler(Handler handler) {
        this.buffer = new StreamBuffer(327680);
        this.handler = handler;
    }

    private void startBufferTimer() {
        cancelBufferTimer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                LogUtil.log(1, DEBUG, TAG, "Buffering timeout!");
                buffer.discardAll();
            }
        };

        bufferTimer = new Timer();
        bufferTimer.schedule(timerTask, (this.heartBeatTimeout + this.defaultTimeout));
    }

    private void cancelBufferTimer() {
        if (bufferTimer != null) {
            // purge and cancel drop the queued task and end the timer thread. Nulling the field
            // lets the next start build a new Timer, because a cancelled Timer cannot schedule
            // again.
            bufferTimer.purge();
            bufferTimer.cancel();
            bufferTimer = null;
        }
    }

    /** Public API: Stops bufferTimer **/
    public void stopBufferTimer() {
        cancelBufferTimer();
    }

    private void startHeartBeatTimer() {
        cancelHeartBeatTimer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                LogUtil.log(1, DEBUG, TAG, "Heart beat timeout!");

                // The task cancels its own timer, so it fires once per arming; message 105 then
                // reaches the handler after heartBeatTimeout with no new arming.
                cancelHeartBeatTimer();

                Message message = handler.obtainMessage(105);
                message.sendToTarget();
            }
        };

        heartBeatTimer = new Timer();
        heartBeatTimer.schedule(timerTask, this.heartBeatTimeout);
    }

    /** Stops heartBeatTimer **/
    private void cancelHeartBeatTimer() {
        if (heartBeatTimer != null) {
            heartBeatTimer.purge();
            heartBeatTimer.cancel();
            heartBeatTimer = null;
        }
    }

    /** Public API: Stops heartBeatTimer **/
    public void stopHeartBeatTimer() {
        cancelHeartBeatTimer();
    }

    public void resetHeartBeatTimer() {
        startHeartBeatTimer();
    }

    /**
     * Also arms the heart-beat timer right away, even if it was stopped. For example, 10000 gives
     * a heart-beat timeout after 10 s and, at the next buffer timer start, buffer clearing after
     * 15 s.
     */
    public void setHeartBeatTimeout(int timeoutMs) {
        this.heartBeatTimeout = timeoutMs;
        startHeartBeatTimer(); // Restart with the new timeout
    }

    public void handlePacket(byte[] data, int size) {
        if ((data == null) || (data.length < 1)) {
            LogUtil.log(1, DEBUG, TAG, "handlePacket() stream has no data!");
            return;
        }

        this.buffer.write(data, size);

        // The loop exits only when parsing reports error 10 or 16. Every complete packet already
        // buffered is therefore handled in one call, and the remaining bytes wait for the next
        // chunk.
        while (true) {
            startBufferTimer();

            int count = this.buffer.getCount();
            Packet packet = Packet.parseStream(this.buffer);
            // Skip one byte at a time until a valid packet is found
            while (packet.isOk() == false) {
                int error = packet.getError();
                // These two errors stop parsing and leave what remains buffered for a later write,
                // or for the buffer timer to clear.
                if ((error == 10) || (error == 16)) {
                    return;
                }

                startBufferTimer();
                // On any other parse error parseStream has already dropped the failed frame; one
                // byte is dropped only when it dropped nothing, and parsing retried.
                if (this.buffer.getCount() == count) {
                    buffer.discard(1);
                }

                count = this.buffer.getCount();
                packet = Packet.parseStream(this.buffer);
            }

            LogUtil.log(3, DEBUG, TAG, "packet=" + packet.toString());

            String errorMessage;
            int type = packet.getType();
            // Types 2 and 3 are posted as message 103 carrying the packet, and the loop continues
            // without logging. Type 0 rearms the heart-beat timer and posts 104. Any other type is
            // dropped. Those non-data cases reach the log line and then parse the next packet.
            switch (type) {
                case 3:
                case 2:
                    if (handler != null) {
                        Message message = handler.obtainMessage(103, packet);
                        message.sendToTarget();

                        LogUtil.log(3, DEBUG, TAG, "Sent a packet to remote controller.");
                        continue;
                    }
                    errorMessage = "Null handler!";
                    break;

                case 0:
                    startHeartBeatTimer();
                    Message message = handler.obtainMessage(104);
                    message.sendToTarget();

                    errorMessage = "Received heart beat packet!";
                    break;

                default:
                    errorMessage = "Invalid or unsupported packet type!";
                    break;
            }

            LogUtil.log(1, DEBUG, TAG, errorMessage);
        }
    }

    /**
     * Unlike handlePacket, this stops at the first failed parse with no byte skipping, and it arms
     * the buffer timer once per call. Each good packet goes to the callback in order, on the
     * caller's thread.
     */
    public void handlePacketWithCallback(byte[] data, int size, PacketCallback callback) {
        if ((data == null) || (data.length < 1)) {
            LogUtil.log(1, DEBUG, TAG, "handlePacket() stream has no data!");
            return;
        }

        if (callback == null) {
            LogUtil.log(1, DEBUG, TAG, "Null packet callback!");
            return;
        }

        this.buffer.write(data, size);

        startBufferTimer();

        while (true) {
            Packet packet = Packet.parseStream(this.buffer);
            if (packet.isOk() == false) {
                return;
            }

            LogUtil.log(3, DEBUG, TAG, "packet=" + packet.toString());

            callback.onPacket(packet);
        }
    }
}
