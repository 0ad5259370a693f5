package dev.brivezo.commander.service;

import dev.brivezo.commander.common.Version;

import java.nio.file.Path;
import java.time.Instant;

import lombok.Value;

/**
 * A newer Commander release found by {@link UpdateService}: the staged, verified file when the
 * download succeeded, otherwise why it did not.
 */
@Value
public class AvailableUpdate {
    Version version;
    String downloadUrl;
    Path downloadedFile;
    String downloadError;
    Instant checkedAt;

    public boolean isDownloaded() {
        // Only the staged file decides this; downloadError is not consulted.
        return downloadedFile != null;
    }
}
