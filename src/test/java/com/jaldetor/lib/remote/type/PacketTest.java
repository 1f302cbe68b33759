/*
 * Checks that Packet frames built by the factory methods come back out of PacketHandler with the
 * same contents. The frames are joined into one byte stream, as if they were read in one go.
 * handlePacketWithCallback hands each parsed Packet straight to a callback. handlePacket instead
 * reports through the Handler on the main looper, which the test must idle before it reads the
 * copied messages.
 */
package com.jaldetor.lib.remote.type;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jaldetor.lib.core.handler.PacketHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketTest {
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // A copy is kept because the looper recycles the Message once handleMessage returns.
            messages.add(Message.obtain(message));
        }
    };
    private final PacketHandler packetHandler = new PacketHandler(handler);

    @After
    public void stopTimers() {
        packetHandler.stopBufferTimer();
        packetHandler.stopHeartBeatTimer();
    }

    /**
     * Concatenates the frames in order into one buffer.
     */
    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Test
    public void eachTypeIsBuiltAndParsedBack() {
        byte[] heartbeat = Packet.createHeartbeat().toBytes();
        // CRC-16/CCITT-FALSE over the two header bytes, little-endian
        assertArrayEquals(new byte[] {0x04, 0x00, (byte) 0xCB, (byte) 0xD1}, heartbeat);

        byte[] stream = join(heartbeat,
                Packet.createCommand(20, new byte[] {1, 2}).toBytes(),
                Packet.createData(new byte[] {9, 8, 7}).toBytes(),
                Packet.createResponse(Packet.TYPE_COMMAND, 20, 5, new byte[] {6}).toBytes(),
                Packet.createResponse(Packet.TYPE_DATA, 0, 1, null).toBytes());
        List<Packet> packets = new ArrayList<>();
        // The callback runs before this call returns, since the packets are checked with no looper
        // idle in between, and they arrive in stream order.
        packetHandler.handlePacketWithCallback(stream, stream.length, packets::add);

        assertEquals(5, packets.size());
        assertTrue(packets.get(0).isHeartbeat());
        assertEquals(20, packets.get(1).getCmd());
        assertArrayEquals(new byte[] {1, 2}, packets.get(1).getParams());
        assertArrayEquals(new byte[] {9, 8, 7}, packets.get(2).getData());
        Packet response = packets.get(3);
        assertEquals(Packet.TYPE_COMMAND, response.getPreviousType());
        assertEquals(20, response.getPreviousCmd());
        assertEquals(5, response.getResult());
        assertArrayEquals(new byte[] {6}, response.getData());
        // The fifth response was built with null data, so only the type it answers and its result
        // are checked.
        assertEquals(Packet.TYPE_DATA, packets.get(4).getPreviousType());
        assertEquals(1, packets.get(4).getResult());
    }

    @Test
    public void handlerSkipsAFrameWithBadCrcAndKeepsTheFramesAfterIt() {
        byte[] bad = Packet.createData(new byte[] {1, 2, 3}).toBytes();
        // Flipping one bit of the third byte makes this frame fail its CRC check.
        bad[2] ^= 0x01;
        byte[] stream = join(bad, Packet.createHeartbeat().toBytes(),
                Packet.createData(new byte[] {4, 5}).toBytes());

        // the second write completes a frame the first one left short
        int split = bad.length + 6;
        // split = bad.length + 6 puts three things in the first write: the whole bad frame, the
        // 4-byte heartbeat and the first 2 bytes of the last data frame.
        packetHandler.handlePacket(stream, split);
        packetHandler.handlePacket(Arrays.copyOfRange(stream, split, stream.length), stream.length - split);
        // Messages reach the Handler only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        // There are only two messages: the bad frame yields none, and the data frame that was
        // split across two writes yields one, with what 103 and its Packet as obj.
        assertEquals(2, messages.size());
        assertEquals(104, messages.get(0).what);
        assertEquals(103, messages.get(1).what);
        assertArrayEquals(new byte[] {4, 5}, ((Packet) messages.get(1).obj).getData());
    }
}
