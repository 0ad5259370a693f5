package dev.brivezo.commander.ui;

import com.pty4j.PtyProcess;
import com.pty4j.WinSize;

import dev.brivezo.platform.plugin.BrivezoTerminalSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * A shell on this computer in its own pseudo-terminal, as a {@link BrivezoTerminalSession}.
 *
 * <p>At each prompt the shell writes its working directory into a file of its own, so the
 * directory it ended in is known after it exits.</p>
 */
@Slf4j
public final class LocalTerminalSession implements BrivezoTerminalSession {

    private final PtyProcess process;
    private final Path directoryFile;

    private LocalTerminalSession(PtyProcess process, Path directoryFile) {
        this.process = process;
        this.directoryFile = directoryFile;
    }

    /** Starts the user's shell in {@code directory}. */
    public static LocalTerminalSession start(Path directory) throws IOException {
        Path directoryFile = Files.createTempFile("brivezo-shell", ".cwd");
        directoryFile.toFile().deleteOnExit();
        Map<String, String> environment = new HashMap<>(System.getenv());
        environment.putIfAbsent("TERM", "xterm-256color");
        PanelShellLauncher.configurePrompt(environment);
        if (environment.containsKey("PROMPT_COMMAND")) {
            environment.put("BRIVEZO_SHELL_CWD", directoryFile.toString());
            environment.put("PROMPT_COMMAND",
                    environment.get("PROMPT_COMMAND") + "; pwd > \"$BRIVEZO_SHELL_CWD\"");
        }
        PtyProcess process = PtyProcess.exec(PanelShellLauncher.shellCommand(), environment,
                directory.toAbsolutePath().toString());
        return new LocalTerminalSession(process, directoryFile);
    }

    @Override
    public InputStream output() {
        return process.getInputStream();
    }

    @Override
    public OutputStream input() {
        return process.getOutputStream();
    }

    @Override
    public boolean isAlive() {
        return process.isAlive();
    }

    @Override
    public int waitFor() throws InterruptedException {
        return process.waitFor();
    }

    @Override
    public void resize(int columns, int rows) {
        if (process.isAlive()) {
            process.setWinSize(new WinSize(columns, rows));
        }
    }

    @Override
    public String name() {
        return "Local";
    }

    @Override
    public String finalWorkingDirectory() {
        try {
            String directory = Files.readString(directoryFile).trim();
            return directory.isEmpty() ? null : directory;
        } catch (IOException e) {
            log.debug("The shell left no working directory: {}", e.getMessage());
            return null;
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
