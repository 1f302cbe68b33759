/*
 * Checks Ro900MiProtocol's tag-report parsing and its abort handling without hardware. connect
 * replaces the protocol's serialPort with a Channel whose input is one end of a pipe, so bytes
 * written to module arrive as if the module sent them. The Channel's output answers every abort
 * frame with ABORT_REPLY while answerAbort holds. Messages the protocol posts to handler are
 * copied into messages when await idles the main looper, and disconnect stops the protocol after
 * each test.
 */
package com.jaldetor.lib.rfid.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jaldetor.lib.channel.Channel;
import com.jaldetor.lib.util.HexUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the protocol through its serial read thread: the module's side of the wire is a pipe
 * into the host's input stream, and the host's writes are answered in place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Ro900MiProtocolTest {
    /**
     * Written back into the pipe for any host write starting 0x40 0x03. Its bytes are used as they
     * stand.
     */
    private static final byte[] ABORT_REPLY = {0x40, 0x03, (byte) 0xBF, (byte) 0xFC, (byte) 0xBF, (byte) 0xFC, (byte) 0xBF, (byte) 0xFC};

    /**
     * A plain list is enough, because handleMessage runs only when await idles the main looper on
     * the test thread.
     */
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Copied because the looper recycles the original after dispatch.
            messages.add(Message.obtain(message));
        }
    };
    private final Ro900MiProtocol protocol = new Ro900MiProtocol(handler);
    private PipedOutputStream module;
    /**
     * Volatile because it is read inside hostOut.write, on whichever thread the protocol writes
     * from.
     */
    private volatile boolean answerAbort = true;

    @Before
    public void connect() throws Exception {
        // The pipe buffers 4096 bytes. More unread input than that would block the writer until
        // the read thread drains it.
        PipedInputStream hostIn = new PipedInputStream(4096);
        module = new PipedOutputStream(hostIn);
        OutputStream hostOut = new OutputStream() {
            // Single-byte writes are dropped and never answered.
            @Override
            public void write(int b) {
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Only frames beginning 0x40 0x03 get a reply, and it goes into the pipe on the
                // writer's own thread.
                if (answerAbort && b[off] == 0x40 && b[off + 1] == 0x03) {
                    module.write(ABORT_REPLY);
                }
            }
        };
        // Set by reflection before start2, so start2 reads from the pipe. Renaming the field
        // breaks this with NoSuchFieldException.
        Field port = Ro900MiProtocol.class.getDeclaredField("serialPort");
        port.setAccessible(true);
        port.set(protocol, new Channel() {
            public boolean connect() { return true; }
            public void disconnect() { }
            public boolean isAvailable() { return true; }
            public boolean isConnected() { return true; }
            public int getType() { return 0; }
            public InputStream getInputStream() { return hostIn; }
            public OutputStream getOutputStream() { return hostOut; }
        });
        assertTrue(protocol.start2(false, 115200));
        // the read thread drops all input until 500 ms pass with none
        Thread.sleep(1000);
    }

    @After
    public void disconnect() {
        protocol.stop2();
    }

    /** Type-5 report: 8-byte header, RSSI at 16-17, then PC+EPC, CRC, FastID TID and padding. */
    private static byte[] tagReport(int flags, String pcEpc, int rssi, int tidLength) {
        // For the plain report, 28 hex digits give 14 bytes and flags 0 add no padding. So len is
        // 14 + 2 = 16, the array is 36 bytes, and byte 4 is 3 + 16 / 4 = 7.
        byte[] body = HexUtil.hexStringToBytes(pcEpc);
        // Bits 6 and 7 of flags give the padding: 0x84 gives 2, so the FastID report has 12 + 2 +
        // 12 + 2 = 28 bytes after the header.
        int len = body.length + 2 + tidLength + ((flags >> 6) & 0x03);
        byte[] report = new byte[20 + len];
        report[0] = 1;
        report[1] = (byte) flags;
        report[2] = 5;
        report[4] = (byte) (3 + len / 4);
        // RSSI is stored low byte first, in tenths: -612 is posted as -61.2.
        report[16] = (byte) rssi;
        report[17] = (byte) (rssi >> 8);
        // Only PC+EPC is copied, so the CRC, TID and padding bytes stay zero.
        System.arraycopy(body, 0, report, 20, body.length);
        return report;
    }

    private List<Message> await(int count) throws InterruptedException {
        // At most 150 passes of 20 ms, about 3 s. The list is returned even when short, so the
        // size assertion reports the shortfall.
        for (int i = 0; i < 150 && messages.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return messages;
    }

    @Test
    public void tagReportsArePostedWithPcEpcAndRssi() throws Exception {
        assertEquals(0, protocol.startInventory(true, false));
        byte[] plain = tagReport(0x00, "3000E20000000000000000000001", -612, 0);
        byte[] fastIdPadded = tagReport(0x84, "2800E2000000000000000002", -500, 12);
        byte[] both = new byte[plain.length + fastIdPadded.length];
        System.arraycopy(plain, 0, both, 0, plain.length);
        System.arraycopy(fastIdPadded, 0, both, plain.length, fastIdPadded.length);
        // Both reports go in one write, so the read thread must split them by their own length
        // fields.
        module.write(both);

        List<Message> posted = await(2);
        assertEquals(2, posted.size());
        // what 1 with arg1 0 marks a tag report, and obj holds PC+EPC followed by the RSSI.
        assertEquals(1, posted.get(0).what);
        assertEquals(0, posted.get(0).arg1);
        assertEquals("3000E20000000000000000000001;rssi:-61.2", posted.get(0).obj);
        assertEquals("2800E2000000000000000002;rssi:-50.0", posted.get(1).obj);
    }

    @Test
    public void stopOperationAbortsAndReportsAMissingReply() throws Exception {
        protocol.startInventory(true, false);
        // When the abort is answered, the stop returns 0 and the status goes back to 0.
        assertEquals(0, protocol.stopOperation());
        assertEquals(0, protocol.getStatus());

        answerAbort = false;
        protocol.startInventory(true, false);
        // the reply wait runs on SystemClock, which moves only when advanced
        Thread clock = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                // Advances SystemClock by 500 ms for every 20 ms of real time, so the reply wait
                // runs out quickly.
                ShadowSystemClock.advanceBy(Duration.ofMillis(500));
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        clock.start();
        try {
            // -17 is the result stopOperation gives when no abort reply comes.
            assertEquals(-17, protocol.stopOperation());
        } finally {
            // Interrupted in finally, so the clock thread ends even if the assertion fails.
            clock.interrupt();
        }
    }
}
