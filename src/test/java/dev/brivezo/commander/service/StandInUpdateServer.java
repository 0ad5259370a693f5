package dev.brivezo.commander.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs stubs/update-server/UpdateServer.java in its own JVM on a free loopback port, for tests.
 */
final class StandInUpdateServer implements AutoCloseable {

    private final Process process;
    private final int port;

    StandInUpdateServer(String... options) throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/update-server/UpdateServer.java", "--port", String.valueOf(port)));
        command.addAll(List.of(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The server prints one line once it listens.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("Stand-in update server")) {
            process.destroy();
            throw new IOException("The stand-in update server did not start: " + line);
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
