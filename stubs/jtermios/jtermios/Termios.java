/*
 * Stand-in for purejavacomm's jtermios.Termios (see JTermios.java): the termios settings pty4j reads and writes.
 */
package jtermios;

/**
 * A terminal's settings: the four flag words, the control characters and the speeds.
 */
public class Termios {
    public int c_iflag;
    public int c_oflag;
    public int c_cflag;
    public int c_lflag;
    public byte[] c_cc = new byte[32];
    public int c_ispeed;
    public int c_ospeed;
}
