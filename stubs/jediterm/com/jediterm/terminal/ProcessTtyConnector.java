/*
 * Stand-in for JediTerm's com.jediterm.terminal.ProcessTtyConnector (JediTerm is not served by any reachable registry).
 * Not a copy of JediTerm: written from its caller in Brivezo Commander (ui/LocalPtyConnector).
 */
package com.jediterm.terminal;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

/**
 * A {@link TtyConnector} over a local {@link Process}: reads its standard output and writes to its standard input.
 * Subclasses name the connector and pass size changes on to the process.
 */
public abstract class ProcessTtyConnector implements TtyConnector {

    private final Process process;
    private final Charset charset;
    private final InputStreamReader reader;
    private final OutputStream output;

    /**
     * The command line is ignored here; JediTerm keeps a copy and returns it from getCommandLine.
     */
    public ProcessTtyConnector(Process process, Charset charset, List<String> commandLine) {
        this.process = process;
        this.charset = charset;
        this.reader = new InputStreamReader(process.getInputStream(), charset);
        this.output = process.getOutputStream();
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        return reader.read(buffer, offset, length);
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        output.write(bytes);
        output.flush();
    }

    @Override
    public void write(String string) throws IOException {
        write(string.getBytes(charset));
    }

    @Override
    public boolean ready() throws IOException {
        return reader.ready();
    }

    @Override
    public boolean isConnected() {
        return process.isAlive();
    }

    @Override
    public int waitFor() throws InterruptedException {
        return process.waitFor();
    }

    /** Ends the process and closes its streams, which hangs up a pty so that its shell ends too. */
    @Override
    public void close() {
        process.destroy();
        try {
            output.close();
            reader.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
