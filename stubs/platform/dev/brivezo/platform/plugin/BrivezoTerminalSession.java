/*
 * Stand-in for the Brivezo plugin API (dev.brivezo.platform), which is not published anywhere.
 * Written from the calls that Brivezo Commander makes; compiled into the program so that
 * plugins loaded at run time link against it.
 */
package dev.brivezo.platform.plugin;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A running shell: its output, its input, and the folder it ended in.
 */
public interface BrivezoTerminalSession extends AutoCloseable {

    InputStream output();

    OutputStream input();

    boolean isAlive();

    int waitFor() throws InterruptedException;

    void resize(int columns, int rows);

    String name();

    /** The working directory the shell was in when it exited, or null when unknown. */
    String finalWorkingDirectory();

    @Override
    void close();
}
