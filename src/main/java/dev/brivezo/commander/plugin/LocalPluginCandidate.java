package dev.brivezo.commander.plugin;

import java.nio.file.Path;
import java.util.List;

/**
 * A local plugin zip that was inspected and awaits the user's approval; {@code replaces} is the
 * installed bundle it would replace, or null.
 */
public record LocalPluginCandidate(Path source, String fileName, long sizeBytes, String sha256,
                                   List<PluginMetadata> declarations, LocalPluginRecord replaces) {

    /** The SHA-256 in groups of eight hex digits. */
    public String displayDigest() {
        // Puts a space after every eight characters except the last group. For example, 64 hex
        // digits become eight groups with seven spaces.
        return sha256.replaceAll("(.{8})(?!$)", "$1 ");
    }

    public boolean isReplacement() {
        return replaces != null;
    }
}
