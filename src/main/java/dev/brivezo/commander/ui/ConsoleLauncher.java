package dev.brivezo.commander.ui;

import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.ui.JediTermWidget;
import com.pty4j.PtyProcess;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.ui.filePanel.FilePanel;

/**
 * Utility class for launching terminal processes directly from the file panel.
 *
 * <p>Allows executing a process with its own PTY (pseudo-terminal)
 * and integrating it inside {@link FilePanel}.</p>
 *
 * @see FilePanel
 */
@Slf4j
public final class ConsoleLauncher {

    private ConsoleLauncher() {}

    /**
     * Checks whether the provided path represents an executable file
     * suitable for launching in a terminal.
     *
     * <p>The check is platform-dependent:</p>
     *
     * <ul>
     *     <li><b>Windows</b> — file extension must be
     *     {@code .exe}, {@code .bat}, {@code .cmd} or {@code .com}</li>
     *
     *     <li><b>Unix-like systems</b> — file must have
     *     executable permission</li>
     * </ul>
     *
     * @param path file to check
     *
     * @return {@code true} if the file can be executed,
     *         {@code false} otherwise
     */
    public static boolean isRunnable(Path path) {
        // Null paths, directories and missing files are rejected before any platform check.
        if (path == null || !Files.isRegularFile(path)) return false;
        if (isWindows()) {
            // On Windows only the extension counts, compared in lower case with the root locale,
            // so "RUN.EXE" matches whatever the default locale is.
            String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
            return name.endsWith(".exe") || name.endsWith(".bat")
                    || name.endsWith(".cmd") || name.endsWith(".com");
        }
        return Files.isExecutable(path);
    }

    /**
     * Launches an executable and opens a terminal panel inside
     * {@link FilePanel}.
     *
     * <p>The method performs the following actions:</p>
     *
     * <ol>
     *     <li>Creates a {@link JediTermWidget} terminal emulator</li>
     *     <li>Starts the executable using a pseudo-terminal (PTY)</li>
     *     <li>Attaches the terminal to the running process</li>
     *     <li>Displays the terminal inside the file panel</li>
     * </ol>
     *
     * <p>After the process exits, the terminal automatically closes
     * and is removed from the file panel.</p>
     *
     * @param executable executable file
     * @param filePanel panel where the terminal will be displayed
     */
    public static void openConsole(Path executable, FilePanel filePanel) {
        Path abs = executable.toAbsolutePath().normalize();
        // The parent is null only for a root path; the path itself is then used as the working
        // directory.
        Path dir = abs.getParent() != null ? abs.getParent() : abs;
        String[] command = buildShellCommand(abs);

        JediTermWidget widget = new JediTermWidget(100, 30, TerminalStyle.settingsProvider());
        widget.setBackground(TerminalStyle.backgroundColor());

        PtyProcess process;
        try {
            // Copies the inherited environment so it can be changed. TERM is only added when
            // missing, so an inherited value wins.
            Map<String, String> env = new HashMap<>(System.getenv());
            env.putIfAbsent("TERM", "xterm-256color");
            process = PtyProcess.exec(command, env, dir.toAbsolutePath().toString());
        } catch (Exception e) {
            // When the start fails, the widget is closed without being shown and the caller gets
            // no error.
            log.warn("Failed to start console for {}: {}", abs, e.getMessage(), e);
            widget.close();
            return;
        }

        TtyConnector connector = new LocalPtyConnector(process, StandardCharsets.UTF_8);
        widget.setTtyConnector(connector);
        widget.start();

        filePanel.showTerminal(widget);

        // Waiting for exit on a virtual thread keeps the event thread free. Closing and removal go
        // back through invokeLater because the widget and panel are Swing components.
        Thread.ofVirtual().name("run-console").start(() -> {
            try {
                process.waitFor();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            SwingUtilities.invokeLater(() -> {
                widget.close();
                filePanel.removeTerminal(widget);
            });
        });
    }

    /**
     * Builds the argument vector that runs the program and then waits for a key press.
     */
    private static String[] buildShellCommand(Path abs) {
        String quoted = "\"" + abs.toString() + "\"";
        // Keep the console open after the program exits until a key is pressed.
        if (isWindows()) {
            // cmd /c runs the quoted path so spaces survive, prints a blank line, then waits with
            // pause.
            return new String[]{"cmd.exe", "/c", quoted + " & echo. & pause"};
        }
        // Single quotes are stripped because the prompt sits inside a single-quoted bash string.
        // The extra "bash" argument fills $0, so the path arrives as $1.
        String prompt = Messages.getMessage("console.press.any.key").replace("'", "");
        // The path is passed as a positional argument so the shell does not interpret it.
        return new String[]{"/bin/bash", "-c",
                "\"$1\"; echo; read -n 1 -s -r -p '" + prompt + "'", "bash", abs.toString()};
    }

    private static boolean isWindows() {
        // A missing os.name reads as "", which counts as not Windows.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }
}
