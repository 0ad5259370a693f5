package dev.brivezo.commander.service;

/**
 * What the plugin feed offers for one installed bundle, keyed by one of its plugin ids.
 */
public record PluginUpdateAvailability(String pluginId, String pluginName, String currentVersion,
                                       String availableVersion, Status status, String message) {

    /** Where the bundle stands against the feed. */
    public enum Status { UPDATE_AVAILABLE, PENDING_RESTART, UP_TO_DATE, NOT_PUBLISHED }

    /**
     * UPDATE_AVAILABLE only, so a bundle already staged (PENDING_RESTART) is not offered again.
     */
    public boolean updateAvailable() {
        return status == Status.UPDATE_AVAILABLE;
    }

    public boolean pendingRestart() {
        return status == Status.PENDING_RESTART;
    }
}
