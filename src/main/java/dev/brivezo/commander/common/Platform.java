package dev.brivezo.commander.common;

import java.util.Locale;

/**
 * The operating system the application runs on.
 */
public final class Platform {

    /**
     * Read once at class load. Without the property this is "", which counts as Linux.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private Platform() {
    }

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isMac() {
        return OS.contains("mac") || OS.contains("darwin");
    }

    /** Linux and the other Unix-like systems. */
    public static boolean isLinux() {
        // Whatever is neither Windows nor Mac, so exactly one of the three is true.
        return !isWindows() && !isMac();
    }
}
