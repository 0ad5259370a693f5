package dev.brivezo.commander.service;

import java.util.List;

/**
 * The outcome of a plugin update check: the state of each installed bundle, or why the check failed.
 */
public record PluginUpdateCheckResult(boolean failed, String error, List<PluginUpdateAvailability> plugins) {

    public static PluginUpdateCheckResult failure(String error) {
        // A failure carries an empty list, so available() and availableCount() give nothing rather
        // than throw.
        return new PluginUpdateCheckResult(true, error, List.of());
    }

    /** The bundles with an update on offer. */
    public List<PluginUpdateAvailability> available() {
        return plugins.stream().filter(PluginUpdateAvailability::updateAvailable).toList();
    }

    public long availableCount() {
        return available().size();
    }
}
