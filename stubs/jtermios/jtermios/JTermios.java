/*
 * Stand-in for purejavacomm's jtermios.JTermios, which pty4j (the embedded terminals' pseudo-terminals) calls
 * on Unix. purejavacomm is not served by Maven Central, so pty4j cannot open a pty without this. Written from
 * pty4j's calls only (open, pipe, read, write, close, poll, select, tcgetattr/tcsetattr/tcdrain, errno and the
 * termios constants), as direct libc calls through JNA; the constants are Linux's.
 */
package jtermios;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * POSIX terminal and file calls for pty4j.
 */
public final class JTermios {

    public static final int O_RDWR = 2;
    public static final int O_NOCTTY = 0400;
    public static final int EINTR = 4;
    public static final int EAGAIN = 11;
    public static final short POLLIN = 1;
    public static final int TCSANOW = 0;
    public static final int BRKINT = 0000002;
    public static final int ICRNL = 0000400;
    public static final int IXON = 0002000;
    public static final int IXANY = 0004000;
    public static final int OPOST = 0000001;
    public static final int CS8 = 0000060;
    public static final int CREAD = 0000200;
    public static final int B38400 = 0000017;
    public static final int ISIG = 0000001;
    public static final int ICANON = 0000002;
    public static final int ECHO = 0000010;
    public static final int ECHOE = 0000020;
    public static final int IEXTEN = 0100000;
    public static final int VEOF = 4;
    public static final int VSTART = 8;
    public static final int VSTOP = 9;

    /** glibc's struct termios: four flag words, c_line, 32 control characters, two speeds. */
    private static final int TERMIOS_SIZE = 60;
    private static final int SPEEDS_OFFSET = 52;

    private interface C extends Library {
        C LIB = Native.load("c", C.class);

        int open(String path, int flags);

        int pipe(int[] fds);

        long read(int fd, byte[] buffer, long count);

        long write(int fd, byte[] buffer, long count);

        int close(int fd);

        /** {@code fds} holds struct pollfd pairs: the fd, then events in the low and revents in the high half. */
        int poll(int[] fds, long count, int timeout);

        int tcgetattr(int fd, byte[] termios);

        int tcsetattr(int fd, int action, byte[] termios);

        int tcdrain(int fd);
    }

    private JTermios() {
    }

    public static int errno() {
        return Native.getLastError();
    }

    public static int open(String path, int flags) {
        return C.LIB.open(path, flags);
    }

    public static int pipe(int[] fds) {
        return C.LIB.pipe(fds);
    }

    public static int read(int fd, byte[] buffer, int length) {
        return (int) C.LIB.read(fd, buffer, length);
    }

    public static int write(int fd, byte[] buffer, int length) {
        return (int) C.LIB.write(fd, buffer, length);
    }

    public static int close(int fd) {
        return C.LIB.close(fd);
    }

    /** Polls {@code count} (fd, events) pairs; each pair's revents come back in the high 16 bits of its events. */
    public static int poll(int[] fds, int count, int timeout) {
        return C.LIB.poll(fds, count, timeout);
    }

    public static FDSet newFDSet() {
        return new FDSet();
    }

    public static void FD_SET(int fd, FDSet set) {
        set.fds.set(fd);
    }

    public static boolean FD_ISSET(int fd, FDSet set) {
        return set.fds.get(fd);
    }

    /** Waits until a descriptor of {@code read} can be read (only read sets are supported); keeps the ready ones. */
    public static int select(int count, FDSet read, FDSet write, FDSet except, TimeVal timeout) {
        int[] fds = read.fds.stream().flatMap(fd -> java.util.stream.IntStream.of(fd, POLLIN)).toArray();
        int millis = timeout == null ? -1 : (int) (timeout.tv_sec * 1000 + timeout.tv_usec / 1000);
        int ready = poll(fds, fds.length / 2, millis);
        read.fds.clear();
        for (int i = 0; ready > 0 && i < fds.length; i += 2) {
            if ((fds[i + 1] >> 16 & POLLIN) != 0) {
                read.fds.set(fds[i]);
            }
        }
        return ready;
    }

    public static int tcgetattr(int fd, Termios termios) {
        byte[] raw = new byte[TERMIOS_SIZE];
        int result = C.LIB.tcgetattr(fd, raw);
        ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.nativeOrder());
        termios.c_iflag = buffer.getInt(0);
        termios.c_oflag = buffer.getInt(4);
        termios.c_cflag = buffer.getInt(8);
        termios.c_lflag = buffer.getInt(12);
        buffer.get(17, termios.c_cc);
        termios.c_ispeed = buffer.getInt(SPEEDS_OFFSET);
        termios.c_ospeed = buffer.getInt(SPEEDS_OFFSET + 4);
        return result;
    }

    public static int tcsetattr(int fd, int action, Termios termios) {
        ByteBuffer buffer = ByteBuffer.allocate(TERMIOS_SIZE).order(ByteOrder.nativeOrder());
        buffer.putInt(0, termios.c_iflag).putInt(4, termios.c_oflag).putInt(8, termios.c_cflag)
                .putInt(12, termios.c_lflag).put(17, termios.c_cc)
                .putInt(SPEEDS_OFFSET, termios.c_ispeed).putInt(SPEEDS_OFFSET + 4, termios.c_ospeed);
        return C.LIB.tcsetattr(fd, action, buffer.array());
    }

    public static int tcdrain(int fd) {
        return C.LIB.tcdrain(fd);
    }
}
