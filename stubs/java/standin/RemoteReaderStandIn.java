// Stands in for a remote RFID reader, the far end of the library's remote reader path
// (Reader.getReader(context, RemoteDevice, timeout) over RemoteController and its clients).
// Written from the library's client side only: frames [H0][H1][body][CRC lo][CRC hi] with
// H0 = type << 6 | len & 0x3F, H1 = len >> 6, len counting the whole frame, CRC-16/CCITT-FALSE over
// all bytes before it. Its own framing on purpose, so a fault in the library's Packet can't hide.
// The protocol part is serve(in, out), for any transport that gives a pair of streams; listen(port)
// is the TCP transport (Wi-Fi), and main starts that from a command line.
// Tag access commands act on the first tag in the field, which has its own memory (reserved: kill
// and access password, EPC: CRC, PC, EPC, TID, user); each is answered at once and its outcome
// follows as the event the reader reports for it. A kill needs the tag's non-zero kill password
// and takes the tag out of the field; a tag that does not answer gives result -32. Firmware
// (command 53) is taken as its size, then 64-byte chunks; events 14, 15 (percent) and 16 (size and
// CRC-32 of the image) report it.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

public class RemoteReaderStandIn {
    // Below a second: the USB client ends its link when a bulk read waits 1000 ms for nothing.
    public static final int HEARTBEAT_MS = 500;

    private static final int HEARTBEAT = 0;
    private static final int COMMAND = 1;
    private static final int DATA = 2;
    private static final int RESPONSE = 3;
    private static final int REJECTED = 30;
    private static final int RFID = 1;

    // Getters answered with a 4-byte little-endian value from the kept values; the setter of each
    // is the next code and carries the value as 1 or 4 bytes.
    private static final int[] INT_GETTERS = {24, 26, 28, 30, 32, 33, 34, 37, 38, 40, 42, 44, 50, 54, 56,
            67, 71, 73, 82, 84, 86, 88, 90, 92, 94, 98, 113, 115, 117, 119, 124};

    // Setters whose bytes their getter answers: selection mask, channel table, access and kill
    // password, LBT configuration, EPC match.
    private static final Map<Integer, Integer> BYTES_SETTERS = Map.of(46, 48, 70, 69, 78, 77, 80, 79, 97, 96, 101, 100);
    // The protocol scheduler's fields (command 81): region, LBT, fallback, TX on and off, carrier
    // adjust, TX on and off overhead times, LBT RSSI, from the values of these getters (0: none).
    private static final int[] SCHEDULER = {37, 0, 94, 82, 84, 90, 86, 88, 0};
    // Event of each tag access command from 58 (block write) to 66 (write kill password); the
    // Fujitsu commands 104..112 report as 100..108.
    private static final int[] ACCESS_EVENTS = {7, 8, 9, 11, 10, 3, 4, 5, 6};

    // vendor, model, hardware, software, barcode module, RFID module, library version
    public static final String[] DEVICE_INFO = {"Stand-in", "RR-711", "HW1.0", "SW1.0", "none", "IDRO900MI", "1.0"};

    private final List<String> epcs;
    private final Map<Integer, Integer> values = new HashMap<>();
    private final Map<Integer, byte[]> kept = new HashMap<>(Map.of(77, new byte[4], 79, new byte[4]));
    private final Map<String, int[][]> memories = new HashMap<>();
    private final int[] blockLocks = new int[16];
    private ByteArrayOutputStream image;
    private int imageSize;
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private volatile boolean closed = false;

    public RemoteReaderStandIn(String... epcs) {
        this.epcs = new CopyOnWriteArrayList<>(epcs);
        // as shipped: four channels, enabled ([entry][enabled][frequency in kHz, little-endian])
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        for (int i = 0; i < 4; i++) {
            table.write(i);
            table.write(1);
            table.write(le(865700 + 600 * i), 0, 4);
        }
        kept.put(69, table.toByteArray());
    }

    // ---- TCP transport ----

    /** Accepts connections on 127.0.0.1:port (0 picks a free port), each served on its own thread. */
    public int listen(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        open.add(server);
        Thread accept = new Thread(() -> {
            while (!closed) {
                try {
                    final Socket socket = server.accept();
                    open.add(socket);
                    thread(() -> serve(socket.getInputStream(), socket.getOutputStream()));
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in accept");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    /** The reader goes away: every listener and connection closes and heartbeats stop. */
    public void close() {
        closed = true;
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public static void main(String[] args) throws Exception {
        RemoteReaderStandIn reader = new RemoteReaderStandIn(Arrays.copyOfRange(args, 1, args.length));
        System.out.println("remote reader stand-in on 127.0.0.1:" + reader.listen(Integer.parseInt(args[0])));
        Thread.currentThread().join();
    }

    // ---- protocol ----

    private interface Task {
        void run() throws IOException;
    }

    private static void thread(Task task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                // the link or the session ended
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private class Session {
        final OutputStream out;
        volatile boolean inventory = false;
        volatile boolean alive = true;
        int count = 0;

        Session(OutputStream out) {
            this.out = out;
        }

        void send(int type, byte[] body) throws IOException {
            int len = body.length + 4;
            byte[] frame = new byte[len];
            frame[0] = (byte) ((type << 6) | (len & 0x3F));
            frame[1] = (byte) ((len >> 6) & 0xFF);
            System.arraycopy(body, 0, frame, 2, body.length);
            int crc = crc(frame, len - 2);
            frame[len - 2] = (byte) crc;
            frame[len - 1] = (byte) (crc >> 8);
            synchronized (out) {
                out.write(frame);
                out.flush();
            }
        }

        void respond(int cmd, int result, byte[] data) throws IOException {
            byte[] body = new byte[data.length + 2];
            body[0] = (byte) ((COMMAND << 6) | result);
            body[1] = (byte) cmd;
            System.arraycopy(data, 0, body, 2, data.length);
            send(RESPONSE, body);
        }

        // Layout 1 of a module event: [header][id][result int32 LE][text]
        void event(int id, int result, String text) throws IOException {
            byte[] t = text.getBytes(StandardCharsets.US_ASCII);
            byte[] body = new byte[6 + t.length];
            body[0] = (byte) (0x80 | (RFID << 4) | 1);
            body[1] = (byte) id;
            System.arraycopy(le(result), 0, body, 2, 4);
            System.arraycopy(t, 0, body, 6, t.length);
            send(DATA, body);
        }

        void runInventory(boolean continuous) throws IOException {
            do {
                for (String epc : epcs) {
                    if (!inventory) return;
                    event(1, 0, epc.toUpperCase());
                    synchronized (this) {
                        count++;
                    }
                }
                sleep(300);
            } while (continuous && inventory);
        }
    }

    /** Serves one link until its input ends or the stand-in closes. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        open.add(in);
        open.add(out);
        Session s = new Session(out);
        thread(() -> {
            while (s.alive && !closed) {
                s.send(HEARTBEAT, new byte[0]);
                sleep(HEARTBEAT_MS);
            }
        });
        DataInputStream input = new DataInputStream(in);
        try {
            while (!closed) {
                byte[] frame = new byte[2];
                input.readFully(frame);
                int len = ((frame[1] & 0xFF) << 6) | (frame[0] & 0x3F);
                if (len < 4) continue;
                frame = Arrays.copyOf(frame, len);
                input.readFully(frame, 2, len - 2);
                int crc = (frame[len - 2] & 0xFF) | ((frame[len - 1] & 0xFF) << 8);
                // heartbeats from the client need no answer
                if (crc != crc(frame, len - 2) || ((frame[0] >> 6) & 3) != COMMAND) continue;
                command(s, frame[2] & 0xFF, Arrays.copyOfRange(frame, 3, len - 2));
            }
        } catch (IOException e) {
            // link ended
        } finally {
            s.alive = false;
            s.inventory = false;
        }
    }

    private void command(Session s, int cmd, byte[] params) throws IOException {
        int value = params.length >= 4 ? readLE(params) : params.length == 2 ? (params[0] & 0xFF) | (params[1] & 0xFF) << 8
                : params.length > 0 ? params[0] & 0xFF : 0;
        if (cmd == 0) {
            s.respond(cmd, 0, deviceInfo());
        } else if (cmd == 1) {
            s.respond(cmd, 0, new byte[]{1, 1});
        } else if ((cmd == 2 || cmd == 3) && params.length == 1) {
            s.respond(cmd, 0, new byte[]{params[0]});
        } else if (cmd == 20 || cmd == 102) {
            s.respond(cmd, 0, new byte[]{1});
        } else if (cmd == 23) {
            s.respond(cmd, 0, new byte[]{(byte) (s.inventory ? 1 : 0)});
        } else if (cmd == 21) {
            boolean continuous = (value & 4) != 0;
            s.inventory = true;
            s.respond(cmd, 0, new byte[0]);
            thread(() -> s.runInventory(continuous));
        } else if (cmd == 22) {
            s.inventory = false;
            int count;
            synchronized (s) {
                count = s.count;
                s.count = 0;
            }
            s.respond(cmd, 0, le(count));
            s.event(2, 0, "");
        } else if (cmd == 35 && params.length == 3) {
            for (int i = 0; i < 3; i++) values.put(32 + i, params[i] & 0xFF);
            s.respond(cmd, 0, new byte[0]);
        } else if (BYTES_SETTERS.containsKey(cmd)) {
            kept.put(BYTES_SETTERS.get(cmd), params);
            s.respond(cmd, 0, new byte[0]);
        } else if (BYTES_SETTERS.containsValue(cmd)) {
            s.respond(cmd, 0, kept.getOrDefault(cmd, new byte[0]));
        } else if (cmd == 47) {
            kept.remove(48);
            s.respond(cmd, 0, new byte[0]);
        } else if (cmd == 81) {
            byte[] data = new byte[4 * SCHEDULER.length];
            for (int i = 0; i < SCHEDULER.length; i++) {
                System.arraycopy(le(values.getOrDefault(SCHEDULER[i], 0)), 0, data, 4 * i, 4);
            }
            s.respond(cmd, 0, data);
        } else if (cmd == 53) {
            firmware(s, value, params);
        } else if ((cmd >= 58 && cmd <= 66) || (cmd >= 104 && cmd <= 112)) {
            access(s, cmd, params);
        } else if (cmd == 103 || cmd == 123) {
            // the sensor tags' carrier, a Longjing tag's LED: nothing to keep
            s.respond(cmd, 0, new byte[0]);
        } else if (isGetter(cmd)) {
            s.respond(cmd, 0, le(values.getOrDefault(cmd, 0)));
        } else if (isGetter(cmd - 1) && params.length > 0) {
            values.put(cmd - 1, value);
            s.respond(cmd, 0, new byte[0]);
            if (cmd == 39) {
                s.event(12, 0, "");
                s.event(13, 0, "");
            }
        } else {
            s.respond(cmd, REJECTED, new byte[0]);
        }
    }

    private void firmware(Session s, int size, byte[] chunk) throws IOException {
        s.respond(53, 0, new byte[0]);
        if (image == null) {
            image = new ByteArrayOutputStream();
            imageSize = size;
            s.event(14, 0, "");
            return;
        }
        image.write(chunk, 0, Math.min(chunk.length, imageSize - image.size()));
        s.event(15, image.size() * 100 / imageSize, "");
        if (image.size() == imageSize) {
            CRC32 crc = new CRC32();
            crc.update(image.toByteArray());
            s.event(16, 0, imageSize + " " + Long.toHexString(crc.getValue()));
            image = null;
        }
    }

    // Parameters: read [bank][word][count][password][selection], write and block write [bank][word]
    // [password][selection][hex], block erase [bank][word][count]..., kill [kill password]...,
    // passwords [new password]..., Fujitsu block lock [group][mask and action]..., burst write
    // [bank][word int][count][hex], burst erase [bank][word int][count].
    private void access(Session s, int cmd, byte[] p) throws IOException {
        int id = cmd >= 104 ? cmd - 4 : ACCESS_EVENTS[cmd - 58];
        s.respond(cmd, 0, cmd == 106 ? le(0) : new byte[0]);
        String epc = epcs.isEmpty() ? null : epcs.get(0);
        int[][] mem = epc == null ? null : memories.computeIfAbsent(epc, RemoteReaderStandIn::memory);
        int[] bank = mem == null ? null : mem[p[0] & 3];
        String text = "";
        if (mem == null || (cmd == 61 && (readLE(p) == 0 || readLE(p) != (mem[0][0] << 16 | mem[0][1])))) {
            s.event(id, -32, text);
            return;
        } else if (cmd == 63) {
            for (int i = 0; i < (p[2] & 0xFF); i++) text += String.format("%04X", bank[(p[1] & 0xFF) + i]);
        } else if (cmd == 58 || cmd == 64 || cmd == 108) {
            String hex = new String(p, cmd == 108 ? 6 : 7, p.length - (cmd == 108 ? 6 : 7), StandardCharsets.US_ASCII);
            int at = cmd == 108 ? readLE(Arrays.copyOfRange(p, 1, 5)) : p[1] & 0xFF;
            for (int i = 0; i < hex.length() / 4; i++) bank[at + i] = Integer.parseInt(hex.substring(4 * i, 4 * i + 4), 16);
        } else if (cmd == 60 || cmd == 109) {
            int at = cmd == 109 ? readLE(Arrays.copyOfRange(p, 1, 5)) : p[1] & 0xFF;
            Arrays.fill(bank, at, at + (p[cmd == 109 ? 5 : 2] & 0xFF), 0);
        } else if (cmd == 61) {
            epcs.remove(epc);
        } else if (cmd == 65 || cmd == 66) {
            mem[0][cmd == 65 ? 2 : 0] = readLE(p) >>> 16;
            mem[0][cmd == 65 ? 3 : 1] = readLE(p) & 0xFFFF;
        } else if (cmd == 105) {
            blockLocks[p[0] & 15] = readLE(Arrays.copyOfRange(p, 1, 5));
        } else if (cmd == 106) {
            text = String.format("%08X", blockLocks[p[0] & 15]);
        }
        s.event(id, 0, text);
    }

    // Words of the banks reserved, EPC (CRC, PC, EPC), TID and user.
    private static int[][] memory(String epc) {
        // Every bank holds 512 zero words besides the PC and EPC, so word 0 of the EPC bank and
        // the whole TID bank stay 0; a Gen2 tag keeps the CRC-16 of its PC and EPC in that word,
        // starts its TID with a class identifier, and answers a memory overrun past its far
        // smaller banks.
        int[][] mem = new int[4][512];
        mem[1][1] = (epc.length() / 4) << 11;
        for (int i = 0; i < epc.length() / 4; i++) mem[1][2 + i] = Integer.parseInt(epc.substring(4 * i, 4 * i + 4), 16);
        return mem;
    }

    private static boolean isGetter(int cmd) {
        for (int g : INT_GETTERS) {
            if (g == cmd) return true;
        }
        return false;
    }

    // [total length] then per field [n][n bytes], the last of which is a 0 the reader drops
    private static byte[] deviceInfo() {
        byte[] data = new byte[1];
        for (String field : DEVICE_INFO) {
            byte[] b = field.getBytes(StandardCharsets.US_ASCII);
            int at = data.length;
            data = Arrays.copyOf(data, at + b.length + 2);
            data[at] = (byte) (b.length + 1);
            System.arraycopy(b, 0, data, at + 1, b.length);
        }
        data[0] = (byte) data.length;
        return data;
    }

    static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static byte[] le(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static int readLE(byte[] b) {
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    private static void sleep(long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
