/*
 * Adapts a pty4j process to JediTerm's terminal connector. The base class handles the process
 * streams, while this subclass answers liveness and resize requests straight from the process.
 */
package dev.brivezo.commander.ui;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.ProcessTtyConnector;
import com.pty4j.PtyProcess;
import com.pty4j.WinSize;

import java.nio.charset.Charset;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalPtyConnector extends ProcessTtyConnector {

    private final PtyProcess process;

    public LocalPtyConnector(@NotNull PtyProcess process, @NotNull Charset charset) {
        this(process, charset, null);
    }

    public LocalPtyConnector(@NotNull PtyProcess process, @NotNull Charset charset, @Nullable List<String> commandLine) {
        super(process, charset, commandLine);
        this.process = process;
    }

    @Override
    public void resize(@NotNull TermSize termSize) {
        // Resizing is skipped once the process has exited. WinSize takes columns first, then rows.
        if (isConnected()) {
            process.setWinSize(new WinSize(termSize.getColumns(), termSize.getRows()));
        }
    }

    @Override
    public boolean isConnected() {
        return process.isAlive();
    }

    @Override
    public String getName() {
        return "Local";
    }
}
