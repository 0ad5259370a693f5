/*
 * Stand-in for JediTerm's com.jediterm.terminal.TtyConnector (JediTerm is not served by any reachable registry).
 * Not a copy of JediTerm: written from the callers in Brivezo Commander (ui/SessionTtyConnector, ui/PanelShellLauncher).
 */
package com.jediterm.terminal;

import com.jediterm.core.util.TermSize;

import java.io.IOException;

/**
 * The link between a terminal widget and the process (or remote session) behind it.
 */
public interface TtyConnector {

    /** Reads output of the process; returns -1 at its end. */
    int read(char[] buffer, int offset, int length) throws IOException;

    void write(byte[] bytes) throws IOException;

    void write(String string) throws IOException;

    boolean ready() throws IOException;

    void resize(TermSize termSize);

    boolean isConnected();

    int waitFor() throws InterruptedException;

    String getName();

    void close();
}
