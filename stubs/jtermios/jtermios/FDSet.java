/*
 * Stand-in for purejavacomm's jtermios.FDSet (see JTermios.java): a set of file descriptors for select.
 */
package jtermios;

import java.util.BitSet;

/**
 * File descriptors waited on by {@link JTermios#select}.
 */
public class FDSet {
    final BitSet fds = new BitSet();
}
