/*
 * Stand-in for purejavacomm's jtermios.TimeVal (see JTermios.java): a select timeout.
 */
package jtermios;

/**
 * A timeout in seconds and microseconds.
 */
public class TimeVal {
    public long tv_sec;
    public long tv_usec;
}
