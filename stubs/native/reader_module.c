/*
 * Stands in for the handheld's built-in UHF reader module on its serial line, as
 * com.jaldetor.lib.rfid.protocol.Ro900MiProtocol talks to it. It opens a pseudo-terminal and makes
 * the slave appear at the path the library opens (/dev/ttyS2 unless -p names another) as a link,
 * made only where nothing exists or a link to a pseudo-terminal is left; while another stand-in's
 * link there is live, it waits. It ends with its parent or on a signal, removing its link.
 *
 * The host sends 8-byte frames: register write 01 00 aL aH v0..v3 (no reply), register read
 * 00 00 aL aH 0.. (reply 00 00 aL aH v0..v3), control 40 cmd 0.. Writing 0xF000 runs a command:
 * 3 reads the OEM register named in 0x0500, 2 writes 0x0501 to it, 0x0F starts an inventory that
 * reports every tag once a round (rounds repeat while 0x0700 is 0xFFFF) until abort (40 03, reply
 * 40 03 BF FC BF FC BF FC) or cancel (40 01). Soft reset 40 02 restores the MAC registers; the OEM
 * ones are kept. The selection (0x0801..0x080C) and channel (0x0C02, 0x0C03) registers are per index
 * (0x0800, 0x0C01).
 *
 * Tag access: a command on 0xF000 (16 read, 17 write, 18 lock, 19 kill, 30 block erase, 31 block
 * write, 46 block permalock, 47 Fujitsu command named in 0x0A1A, 50 LED select) acts on the first
 * tag in the field, with bank 0x0A02, word pointer 0x0A03, word count 0x0A04, kill password
 * 0x0A07 and data from 0x0A09. Each tag has its own memory: reserved (kill, access password), EPC
 * (CRC, PC, EPC), TID and user words; a write to the EPC changes what inventory reports. A kill
 * needs the tag's non-zero kill password and takes the tag out of the field. The reply is a
 * command begin, the tag's access report (type 6, with the words read) when it answers, and a
 * command end.
 *
 * Tags: EPC[:RSSI] as arguments or one a line on stdin, EPC in hex, RSSI in dBm (default -60).
 * Usage: reader-module [-p PATH] [EPC[:RSSI] ...]. Prints "ready <pty>" once the path is in place.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

#define MAX_REGS 512
#define MAX_TAGS 256
#define ROUND_MS 100

struct reg { unsigned key; unsigned value; };
#define WORDS 320
struct tag { unsigned short mem[4][WORDS]; int rssi; int killed; };

static struct reg regs[MAX_REGS], oem[MAX_REGS];
static int nregs, noem;
static struct tag tags[MAX_TAGS];
static int ntags;
static int master = -1;
static int inventory, rounds_left, round_no;
static unsigned block_locks[16];
static volatile sig_atomic_t stopping;

static unsigned *slot(struct reg *table, int *n, unsigned key) {
    for (int i = 0; i < *n; i++)
        if (table[i].key == key) return &table[i].value;
    if (*n == MAX_REGS) return NULL;
    table[*n].key = key;
    table[*n].value = 0;
    return &table[(*n)++].value;
}

static unsigned get(struct reg *table, int *n, unsigned key) {
    unsigned *v = slot(table, n, key);
    return v ? *v : 0;
}

static void put(struct reg *table, int *n, unsigned key, unsigned value) {
    unsigned *v = slot(table, n, key);
    if (v) *v = value;
}

/* The per-channel registers 0x0C02 (enabled) and 0x0C03 (PLL value) follow the index in 0x0C01,
 * the selection registers 0x0801..0x080C the one in 0x0800. */
static unsigned key_of(unsigned addr) {
    if (addr == 0x0C02 || addr == 0x0C03) return addr | (get(regs, &nregs, 0x0C01) << 16);
    if (addr >= 0x0801 && addr <= 0x080C) return addr | (get(regs, &nregs, 0x0800) << 16);
    return addr;
}

/* A module as shipped: a version word, band 1 in OEM 0xAC and its four channels, all enabled. */
static void defaults(void) {
    nregs = 0;
    put(regs, &nregs, 0x0000, 0x00010203);
    if (noem == 0) put(oem, &noem, 0xAC, 1);
    for (unsigned i = 0; i < 4; i++) {
        put(regs, &nregs, 0x0C03 | (i << 16), 8657 + 6 * i);
        put(regs, &nregs, 0x0C02 | (i << 16), 1);
    }
}

static void le32(unsigned char *p, unsigned v) {
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static void send_bytes(const unsigned char *p, int n) {
    /* The line is non-blocking: with no host reading, bytes are lost as on a real UART. */
    if (write(master, p, n) < 0 && errno != EAGAIN)
        perror("reader-module: write");
}

/* A 16-byte packet header: version 1, flags, type, length in words after the 8-byte header. */
static void header(unsigned char *p, int flags, int type, int words) {
    p[0] = 1; p[1] = flags; p[2] = type; p[3] = type >> 8; p[4] = words; p[5] = words >> 8;
}

/* OEM replies: command begin, the OEM address and value (bytes 24..31), command end with status. */
static void oem_reply(unsigned addr, unsigned value, int with_value) {
    unsigned char p[48] = {0};
    int n = 0;
    header(p, 0, 0x0000, 2); le32(p + 8, with_value ? 3 : 2); n = 16;
    if (with_value) {
        header(p + 16, 0, 0, 2);
        le32(p + 24, addr);
        le32(p + 28, value);
        n = 32;
    }
    header(p + n, 0, 0x0001, 2);
    n += 16;
    send_bytes(p, n);
}

static unsigned crc16(const unsigned char *p, int n) {
    unsigned crc = 0xFFFF;
    for (int i = 0; i < n; i++) {
        crc ^= p[i] << 8;
        for (int b = 0; b < 8; b++) crc = (crc & 0x8000) ? ((crc << 1) ^ 0x1021) : (crc << 1);
    }
    return ~crc & 0xFFFF;
}

/* Tag report (type 5): RSSI in tenths of dBm at 16..17, channel at 19, then PC, EPC, CRC, pad. */
static void send_tag(const struct tag *t, int channel) {
    unsigned char p[20 + 2 + 62 + 2 + 3] = {0};
    int len = (t->mem[1][1] >> 11) * 2;
    int body = 2 + len + 2, pad = (4 - body % 4) % 4, total = 20 + body + pad;
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    header(p, pad << 6, 0x0005, (total - 8) / 4);
    le32(p + 8, (unsigned) (now.tv_sec * 1000 + now.tv_nsec / 1000000));
    p[16] = t->rssi; p[17] = t->rssi >> 8;
    p[19] = channel;
    for (int i = 0; i < len / 2 + 1; i++) {
        p[20 + 2 * i] = t->mem[1][1 + i] >> 8; p[21 + 2 * i] = t->mem[1][1 + i];
    }
    unsigned crc = crc16(p + 20, 2 + len);
    p[22 + len] = crc >> 8; p[23 + len] = crc;
    send_bytes(p, total);
}

/* Command begin (type 0) or end (type 1). */
static void cmd_packet(int type, unsigned code) {
    unsigned char p[16] = {0};
    header(p, 0, type, 2);
    le32(p + 8, code);
    send_bytes(p, 16);
}

/* Access report (type 6): the tag's command at 12, a tag error code at 13 (with flag 0x02), then
 * the words, padded to whole 32-bit words. */
static void send_access(int cmd, int error, const unsigned short *words, int n) {
    unsigned char p[20 + 2 * WORDS + 2] = {0};
    int pad = (n % 2) * 2, total = 20 + 2 * n + pad;
    header(p, pad << 6 | (error ? 0x02 : 0), 0x0006, (total - 8) / 4);
    p[12] = cmd;
    p[13] = error;
    for (int i = 0; i < n; i++) { p[20 + 2 * i] = words[i] >> 8; p[21 + 2 * i] = words[i]; }
    send_bytes(p, total);
}

static unsigned reg(unsigned addr) {
    return get(regs, &nregs, addr);
}

/* A tag access (see the top) on the first tag in the field. */
static void tag_access(unsigned code) {
    struct tag *t = NULL;
    for (int i = 0; i < ntags && !t; i++) if (!tags[i].killed) t = &tags[i];
    unsigned bank = reg(0x0A02) & 3, ptr = reg(0x0A03), count = reg(0x0A04);
    unsigned op = code == 47 ? reg(0x0A1A) : code;
    int fill = code == 31 || op == 0xE005, erase = code == 30 || op == 0xE006;
    int cmd = code == 16 || op == 0xE003 ? 0xC2 : code == 17 ? 0xC3 : code == 19 ? 0xC4 : code == 18 ? 0xC5
            : code == 31 ? 0xC7 : code == 30 ? 0xC8 : code == 46 ? 0xC9 : 0xE0;
    unsigned short lock[2] = {block_locks[ptr & 15] >> 16, block_locks[ptr & 15]};
    cmd_packet(0, code);
    if (code == 50) {
        fprintf(stderr, "reader-module: LED select, period %u\n", count);
    } else if (t && code == 19) {
        /* Only the tag's own non-zero kill password kills it; to any other it does not answer. */
        unsigned kill = (unsigned) t->mem[0][0] << 16 | t->mem[0][1];
        if (kill != 0 && reg(0x0A07) == kill) {
            t->killed = 1;
            send_access(cmd, 0, NULL, 0);
        }
    } else if (t && (code == 16 || code == 17 || fill || erase) && ptr + count > WORDS) {
        send_access(cmd, 0x03, NULL, 0);  /* memory overrun */
    } else if (t) {
        unsigned short *mem = t->mem[bank];
        for (unsigned i = 0; code == 17 && i < count; i++) {
            unsigned v = reg(0x0A09 + i);  /* word offset << 16 | word */
            if ((v >> 16) < count) mem[ptr + (v >> 16)] = v;
        }
        for (unsigned i = 0; (fill || erase) && i < count; i++)
            mem[ptr + i] = erase ? 0 : reg(0x0A09 + i / 2) >> (i % 2 ? 0 : 16);
        if (op == 0xE002) block_locks[ptr & 15] = reg(0x0A09);
        if (code == 16) send_access(cmd, 0, mem + ptr, count);
        else send_access(cmd, 0, op == 0xE003 ? lock : NULL, op == 0xE003 ? 2 : 0);
    }
    cmd_packet(1, code);
}

static void command(unsigned code) {
    unsigned addr = get(regs, &nregs, 0x0500);
    switch (code) {
        case 0x03:
            oem_reply(addr, get(oem, &noem, addr), 1);
            break;
        case 0x02:
            put(oem, &noem, addr, get(regs, &nregs, 0x0501));
            oem_reply(addr, 0, 0);
            break;
        case 0x0F: {
            unsigned count = get(regs, &nregs, 0x0700);
            inventory = 1;
            rounds_left = (count == 0xFFFF) ? -1 : (count ? (int) count : 1);
            round_no = 0;
            fprintf(stderr, "reader-module: inventory start (%d tags)\n", ntags);
            break;
        }
        case 16: case 17: case 18: case 19: case 30: case 31: case 46: case 47: case 50:
            tag_access(code);
            break;
        default:
            fprintf(stderr, "reader-module: command 0x%X not served\n", code);
    }
}

static void frame(const unsigned char *f) {
    unsigned addr = f[2] | (f[3] << 8);
    if (f[0] == 0x01 && f[1] == 0x00) {
        unsigned value = f[4] | (f[5] << 8) | (f[6] << 16) | ((unsigned) f[7] << 24);
        put(regs, &nregs, key_of(addr), value);
        if (addr == 0xF000) command(value);
    } else if (f[0] == 0x00 && f[1] == 0x00) {
        unsigned char r[8] = {0, 0, f[2], f[3]};
        le32(r + 4, get(regs, &nregs, key_of(addr)));
        send_bytes(r, 8);
    } else if (f[0] == 0x40 && (f[1] == 0x01 || f[1] == 0x03)) {
        inventory = 0;
        fprintf(stderr, "reader-module: %s\n", f[1] == 0x03 ? "abort" : "cancel");
        if (f[1] == 0x03) {
            static const unsigned char r[8] = {0x40, 0x03, 0xBF, 0xFC, 0xBF, 0xFC, 0xBF, 0xFC};
            send_bytes(r, 8);
        }
    } else if (f[0] == 0x40 && f[1] == 0x02) {
        static const unsigned char r[8] = {0x40, 0x02, 0xBF, 0xFD, 0xBF, 0xFD, 0xBF, 0xFD};
        inventory = 0;
        defaults();
        send_bytes(r, 8);
    } else {
        fprintf(stderr, "reader-module: frame %02X %02X not served\n", f[0], f[1]);
    }
}

static int add_tag(const char *s) {
    const char *colon = strchr(s, ':');
    int hex = colon ? (int) (colon - s) : (int) strcspn(s, " \t\r\n");
    if (hex == 0 || hex % 4 != 0 || hex > 124 || ntags == MAX_TAGS) return -1;
    struct tag *t = &tags[ntags];
    t->mem[1][1] = (hex / 4) << 11;
    for (int i = 0; i < hex / 4; i++)
        if (sscanf(s + 4 * i, "%4hx", &t->mem[1][2 + i]) != 1) return -1;
    t->rssi = (int) (colon ? atof(colon + 1) * 10 : -600);
    ntags++;
    return 0;
}

static long now_ms(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return now.tv_sec * 1000 + now.tv_nsec / 1000000;
}

static void on_signal(int sig) {
    stopping = 1;
}

int main(int argc, char **argv) {
    const char *path = "/dev/ttyS2";
    int argi = 1;
    if (argc > 2 && strcmp(argv[1], "-p") == 0) {
        path = argv[2];
        argi = 3;
    }
    for (; argi < argc; argi++)
        if (add_tag(argv[argi]) != 0) {
            fprintf(stderr, "reader-module: not a tag: %s (EPC in hex, whole words[:RSSI])\n", argv[argi]);
            return 2;
        }

    master = posix_openpt(O_RDWR | O_NOCTTY | O_NONBLOCK);
    if (master < 0 || grantpt(master) != 0 || unlockpt(master) != 0) {
        perror("reader-module: pty");
        return 1;
    }
    const char *slave = ptsname(master);
    /* Held open here, so the line stays up while the host closes and opens it again. */
    int held = open(slave, O_RDWR | O_NOCTTY);
    struct termios cfg;
    if (held < 0 || tcgetattr(held, &cfg) != 0) {
        perror("reader-module: pty slave");
        return 1;
    }
    cfmakeraw(&cfg);
    tcsetattr(held, TCSANOW, &cfg);

    /* A link to a live pseudo-terminal is another stand-in's line: wait for it to end (up to 2 min). */
    struct stat st;
    char old[64];
    for (int waited = 0; lstat(path, &st) == 0; waited++) {
        memset(old, 0, sizeof old);
        if (!S_ISLNK(st.st_mode) || readlink(path, old, sizeof old - 1) < 0 || strncmp(old, "/dev/pts/", 9) != 0) {
            fprintf(stderr, "reader-module: %s exists and is not a link to a pseudo-terminal; not replaced\n", path);
            return 1;
        }
        if (access(old, F_OK) != 0 || waited == 1200) {
            unlink(path);
            break;
        }
        usleep(100000);
    }
    if (symlink(slave, path) != 0) {
        perror(path);
        return 1;
    }

    signal(SIGINT, on_signal);
    signal(SIGTERM, on_signal);
    signal(SIGHUP, on_signal);
    signal(SIGPIPE, SIG_IGN);
    signal(SIGTTIN, SIG_IGN);
    defaults();
    printf("ready %s\n", slave);
    fflush(stdout);

    unsigned char in[4096];
    int have = 0;
    char line[512];
    int line_len = 0;
    long next_round = 0;
    struct pollfd fds[2] = {{master, POLLIN, 0}, {0, POLLIN, 0}};
    int nfds = 2;

    /* Ends with its parent (a test's JVM, a shell), checked once a second. */
    pid_t parent = getppid();
    while (!stopping && getppid() == parent) {
        int timeout = 1000;
        if (inventory) {
            long wait = next_round - now_ms();
            timeout = wait < 0 ? 0 : (wait < timeout ? (int) wait : timeout);
        }
        if (poll(fds, nfds, timeout) < 0 && errno != EINTR) break;

        if (fds[0].revents & POLLIN) {
            int n = read(master, in + have, sizeof in - have);
            if (n > 0) have += n;
            int used = 0;
            for (; have - used >= 8; used += 8) frame(in + used);
            memmove(in, in + used, have - used);
            have -= used;
        }
        if (nfds == 2 && (fds[1].revents & (POLLIN | POLLHUP))) {
            int n = read(0, line + line_len, sizeof line - 1 - line_len);
            if (n <= 0) {
                nfds = 1;
            } else {
                line_len += n;
                char *nl;
                while ((nl = memchr(line, '\n', line_len)) != NULL) {
                    *nl = 0;
                    if (line[0] && add_tag(line) != 0) fprintf(stderr, "reader-module: not a tag: %s\n", line);
                    line_len -= (int) (nl + 1 - line);
                    memmove(line, nl + 1, line_len);
                }
                if (line_len == sizeof line - 1) line_len = 0;
            }
        }
        if (inventory && now_ms() >= next_round) {
            for (int i = 0; i < ntags; i++) if (!tags[i].killed) send_tag(&tags[i], round_no % 4);
            round_no++;
            next_round = now_ms() + ROUND_MS;
            if (rounds_left > 0 && --rounds_left == 0) inventory = 0;
        }
    }

    char now[64] = {0};
    if (readlink(path, now, sizeof now - 1) > 0 && strcmp(now, slave) == 0) unlink(path);
    return 0;
}
