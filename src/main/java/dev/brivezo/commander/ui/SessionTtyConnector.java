/*
 * Bridges JediTerm onto a terminal session by decoding the session's output stream into characters
 * for the terminal, and encoding typed text into the session's input stream. Liveness, resizing,
 * waiting, naming and closing all go straight to the session. The IOException-throwing methods use
 * SneakyThrows, so stream errors surface unchecked to JediTerm.
 */
package dev.brivezo.commander.ui;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;

import dev.brivezo.platform.plugin.BrivezoTerminalSession;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;

/**
 * JediTerm's {@link TtyConnector} bridged onto a {@link BrivezoTerminalSession}.
 *
 */
public final class SessionTtyConnector implements TtyConnector {

    private final BrivezoTerminalSession session;
    private final Charset charset;
    /**
     * Reads what the session prints. The field named output is the reverse: it writes into the
     * session's input.
     */
    private final InputStreamReader reader;
    private final OutputStream output;

    public SessionTtyConnector(@NotNull BrivezoTerminalSession session, @NotNull Charset charset) {
        this.session = session;
        this.charset = charset;
        // The charset is fixed here for decoding, and write(String) reuses it for encoding, so
        // both directions agree.
        this.reader = new InputStreamReader(session.output(), charset);
        this.output = session.input();
    }

    @Override
    @SneakyThrows
    public int read(char[] buffer, int offset, int length) {
        // Returns the number of chars decoded into the buffer, or -1 once the session's output
        // stream ends.
        return reader.read(buffer, offset, length);
    }

    @Override
    @SneakyThrows
    public void write(byte[] bytes) {
        output.write(bytes);
        // Flushes after every write so each keystroke reaches the session at once rather than
        // waiting in a buffer.
        output.flush();
    }

    @Override
    public void write(String string) {
        write(string.getBytes(charset));
    }

    @Override
    @SneakyThrows
    public boolean ready() {
        // True when decoded chars are buffered or the underlying stream reports bytes available.
        return reader.ready();
    }

    @Override
    public void resize(@NotNull TermSize termSize) {
        session.resize(termSize.getColumns(), termSize.getRows());
    }

    @Override
    public boolean isConnected() {
        return session.isAlive();
    }

    @Override
    @SneakyThrows
    public int waitFor() {
        // Blocks until the session ends. PanelShellLauncher calls this from a virtual thread so
        // the event thread never waits here.
        return session.waitFor();
    }

    @Override
    public String getName() {
        return session.name();
    }

    @Override
    public void close() {
        session.close();
    }
}
