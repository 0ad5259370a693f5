package dev.brivezo.commander.ui;

import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.ui.JediTermWidget;
import com.pty4j.PtyProcess;

import dev.brivezo.commander.ui.filePanel.FilePanel;
import dev.brivezo.platform.plugin.BrivezoTerminalSession;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embeds a real system shell inside a {@link FilePanel}, in place of the file
 * list, so the user can run CLI commands without leaving the commander shell.
 *
 * <p>The shell itself is a JediTerm terminal bridged onto either a local pty process
 * or a {@link BrivezoTerminalSession}.
 */
public final class PanelShellLauncher {

    private static final Logger LOG = LoggerFactory.getLogger(PanelShellLauncher.class);

    /**
     * A missing os.name reads as "", so an unknown platform falls through to bash.
     */
    private static final boolean IS_WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");

    private PanelShellLauncher() {
    }

    /**
     * Starts a shell rooted at {@code directory} and shows it inside {@code panel},
     * using a local pty shell.
     *
     * @param directory the directory the shell starts in
     * @param panel     the panel to embed the terminal into
     * @param onExit    invoked once the shell has exited and been removed
     * @return the running session handle, or {@code null} if the shell could not be started
     */
    public static ShellSession startShell(Path directory, FilePanel panel, Runnable onExit) {
        JediTermWidget widget = createWidget();
        PtyProcess process;
        try {
            // Copied into a HashMap because System.getenv() is unmodifiable; an inherited TERM is
            // kept, not overwritten.
            Map<String, String> environment = new HashMap<>(System.getenv());
            environment.putIfAbsent("TERM", "xterm-256color");
            configurePrompt(environment);
            process = PtyProcess.exec(shellCommand(), environment,
                    directory.toAbsolutePath().toString());
        } catch (Exception e) {
            // The widget was never attached to the panel, so closing it here is the only cleanup;
            // callers must handle null.
            LOG.warn("Failed to start shell in {}: {}", directory, e.getMessage(), e);
            widget.close();
            return null;
        }
        return attachShell(widget, new LocalPtyConnector(process, StandardCharsets.UTF_8),
                panel, () -> {
                    // A local shell reports its directory only through the title, and only an
                    // existing absolute directory is accepted.
                    Path current = pathFromTitle(widget);
                    return current == null ? null : current.toString();
                }, onExit);
    }

    /**
     * Starts a shell from an already-open terminal {@code session} and shows it inside
     * {@code panel}. Closing the shell closes the session.
     *
     * @param session the CLI transport
     * @param panel   the panel to embed the terminal into
     * @param onExit  invoked once the shell has exited and been removed
     * @return the running session handle
     */
    public static ShellSession startSession(BrivezoTerminalSession session, FilePanel panel, Runnable onExit) {
        JediTermWidget widget = createWidget();
        // Prefer the working directory the session reports; fall back to the window title.
        return attachShell(widget, new SessionTtyConnector(session, StandardCharsets.UTF_8),
                panel, () -> {
                    String fwd = session.finalWorkingDirectory();
                    return (fwd != null && !fwd.isBlank()) ? fwd.trim() : windowTitleOf(widget);
                }, onExit);
    }

    private static ShellSession attachShell(JediTermWidget widget, TtyConnector connector,
                                            FilePanel panel, Supplier<String> directorySupplier,
                                            Runnable onExit) {
        // The connector must be set before start(), which begins reading from it.
        widget.setTtyConnector(connector);
        widget.start();
        panel.showTerminal(widget);

        ShellSession session = new ShellSession(widget, connector, panel, directorySupplier, onExit);
        // waitFor() blocks until the shell ends, so it runs off the Swing thread.
        Thread.ofVirtual().name("panel-shell").start(() -> {
            try {
                connector.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // finish() runs on the EDT even after an interrupt, so the panel is always restored.
            SwingUtilities.invokeLater(session::finish);
        });
        return session;
    }

    private static JediTermWidget createWidget() {
        // Initial size of 100 columns by 30 rows; the panel's layout later sends the real size
        // through resize().
        JediTermWidget widget = new JediTermWidget(100, 30, TerminalStyle.settingsProvider());
        // Keep the widget's own backing color in sync with the palette (see TerminalStyle.backgroundColor()).
        widget.setBackground(TerminalStyle.backgroundColor());
        return widget;
    }

    /** The terminal's current window title, which tracks the shell's working directory. */
    private static String windowTitleOf(JediTermWidget widget) {
        try {
            String title = widget.getTerminalPanel().getWindowTitle();
            return title == null || title.isBlank() ? null : title.trim();
        } catch (RuntimeException e) {
            LOG.debug("Could not read the console window title: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Resolves the directory the shell most likely ended in, from the window title.
     *
     * <p>The title is only trusted when it is an existing absolute directory, so a shell
     * that never wrote a directory into it keeps the panel where it was.
     */
    private static Path pathFromTitle(JediTermWidget widget) {
        String title = windowTitleOf(widget);
        if (title == null) {
            return null;
        }
        try {
            Path candidate = Path.of(title);
            if (candidate.isAbsolute() && Files.isDirectory(candidate)) {
                return candidate;
            }
        } catch (InvalidPathException e) {
            LOG.debug("Console window title is not a path: {}", title);
        }
        return null;
    }

    private static String[] shellCommand() {
        // With -l bash reads the login profiles, and a profile that reassigns PROMPT_COMMAND
        // replaces the title update set in configurePrompt.
        return IS_WINDOWS ? new String[]{"cmd.exe"} : new String[]{"/bin/bash", "-l"};
    }

    /**
     * Makes the shell report its working directory in the window title, which the
     * terminal uses to keep the panel's tab title in sync.
     */
    private static void configurePrompt(Map<String, String> environment) {
        if (IS_WINDOWS) {
            // $e]0; sets the title (OSC 0), $P = current drive+path, $G = ">".
            environment.put("PROMPT", "$e]0;$P$e\\$P$G");
        } else {
            // bash runs this before every prompt, reporting the current directory.
            environment.put("PROMPT_COMMAND", "printf '\\033]0;%s\\007' \"$PWD\"");
        }
    }

    /**
     * Handle for a running panel shell.
     */
    public static final class ShellSession {

        private final JediTermWidget widget;
        private final TtyConnector connector;
        private final FilePanel panel;
        private final Runnable onExit;
        private final Supplier<String> directorySupplier;
        /**
         * Guards finish() so it runs once, whether it is reached from close() or from the watcher
         * thread.
         */
        private final AtomicBoolean finished = new AtomicBoolean();

        private ShellSession(JediTermWidget widget, TtyConnector connector, FilePanel panel,
                             Supplier<String> directorySupplier, Runnable onExit) {
            this.widget = widget;
            this.connector = connector;
            this.panel = panel;
            this.directorySupplier = directorySupplier;
            this.onExit = onExit;
        }

        /**
         * Terminates the shell and removes the terminal from the panel.
         */
        public void close() {
            // finish() runs at once instead of waiting for the watcher; when the watcher's own
            // finish() follows, it is a no-op.
            connector.close();
            finish();
        }

        private void finish() {
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            // Read the shell's last reported directory before tearing the terminal down.
            String directory = directorySupplier.get();
            widget.close();
            panel.removeTerminal(widget);
            // directory may be null when the shell never reported one.
            panel.onShellExited(directory);
            // onExit is optional.
            if (onExit != null) {
                onExit.run();
            }
        }
    }
}
