package dev.brivezo.commander.service;

import dev.brivezo.commander.common.Version;

/**
 * How far the download of an update has come; {@code total} is -1 when the server sent no
 * length. The idle value (no version) means no download is running.
 */
public record DownloadProgress(Version version, long received, long total) {

    public static DownloadProgress idle() {
        return new DownloadProgress(null, 0, -1);
    }

    /** Whether a download is running. */
    public boolean isActive() {
        return version != null;
    }

    public boolean hasPercent() {
        return total > 0;
    }

    public int percent() {
        // Long arithmetic, capped at 100 when more arrives than announced; e.g. 512 of 2048 bytes
        // gives 25.
        return hasPercent() ? (int) Math.min(100, received * 100 / total) : 0;
    }
}
