package dev.brivezo.commander.service;

/**
 * The outcome of updating one plugin bundle.
 */
public record PluginUpdateResult(String pluginId, String pluginName, String availableVersion,
                                 UpdateStatus status, String message) {

    /** What became of the update. */
    public enum UpdateStatus { UPDATED, UP_TO_DATE, NOT_PUBLISHED, FAILED }

    /** True when a new version was staged and takes effect at the next start. */
    public boolean updated() {
        // Also true when this version was already staged earlier in this run.
        return status == UpdateStatus.UPDATED;
    }
}
