package dev.brivezo.commander.service;

/**
 * The outcome of installing one missing core plugin bundle ({@code family}) from the plugin feed.
 */
public record CorePluginProvisioningResult(String family, String name, String version, Outcome outcome) {

    /** What became of it. */
    public enum Outcome {
        /** Downloaded, verified and staged for the next start. */
        INSTALLED,
        /** The download failed; it is tried again at the next check. */
        DEFERRED,
        /** The plugin blacklist could not be read, so nothing new is installed. */
        BLACKLIST_UNAVAILABLE,
        /** The bundle is not signed by the Brivezo key or not what the feed promised. */
        IDENTITY_REJECTED,
        /** The bundle needs another version of the plugin API. */
        INCOMPATIBLE
    }

    /**
     * Only INSTALLED counts as staged; every other outcome leaves nothing staged for this family,
     * so it can be tried again.
     */
    public boolean staged() {
        return outcome == Outcome.INSTALLED;
    }
}
