package dev.brivezo.commander.ui.main;

import dev.brivezo.commander.plugin.PluginWrapper;
import dev.brivezo.commander.workspace.WorkspaceEntryProtocol;
import dev.brivezo.commander.workspace.WorkspaceLayout;

/**
 * The layout entry a fullscreen screen is saved under, with the plugin wrapper that shows it.
 * A session made from a saved entry becomes live once its restore has been applied.
 */
final class FullscreenSession {

    /** The wrapper of the plugin showing the entry; null until one is bound. */
    PluginWrapper wrapper;
    /** The entry the screen's state is kept in. */
    final WorkspaceLayout.Entry entry;
    /** Whether the plugin pushed its state, so a save need not ask it. */
    boolean captured;
    /**
     * New sessions are live at once; saved ones become live only after markRestored.
     */
    private boolean live;
    /** Bumped whenever another wrapper is bound, so a late restore reply can be recognised. */
    private long epoch;

    private FullscreenSession(WorkspaceLayout.Entry entry) {
        this.entry = entry;
    }

    /** A new, live session for a screen opened in {@code wrapper}. */
    static FullscreenSession of(PluginWrapper wrapper) {
        final FullscreenSession session =
                new FullscreenSession(new WorkspaceLayout.Entry(WorkspaceLayout.randomId(), wrapper.getId()));
        // Binding the first wrapper sets the epoch to 1.
        session.epochFor(wrapper);
        session.live = true;
        return session;
    }

    /** A session for a saved entry, live only after {@link #markRestored()}. */
    static FullscreenSession fromEntry(WorkspaceLayout.Entry entry) {
        return new FullscreenSession(entry);
    }

    boolean isLive() {
        // Live also needs a bound wrapper.
        return live && wrapper != null;
    }

    String entryId() {
        return entry.getEntryId();
    }

    String pluginId() {
        return entry.getPluginId();
    }

    /** Whether {@code id} names this session's plugin, by plugin id or by the wrapper's uuid. */
    boolean matchesPlugin(String id) {
        // id must not be null.
        return id.equals(pluginId()) || wrapper != null && id.equals(wrapper.getUuid());
    }

    void markRestored() {
        live = true;
    }

    /** Binds {@code boundWrapper} and returns the epoch a restore through it must still match. */
    long epochFor(PluginWrapper boundWrapper) {
        wrapper = boundWrapper;
        // Pre-increment: every binding, even of the same wrapper again, gives a new epoch, so
        // replies made under an older one no longer match.
        return ++epoch;
    }

    boolean isCurrent(long expectedEpoch, PluginWrapper expectedWrapper) {
        // Both the epoch and the identical wrapper must match for a restore reply to apply.
        return epoch == expectedEpoch && wrapper == expectedWrapper;
    }

    /** Keeps a captured state in the entry; any other reply leaves the previous state. */
    void applyCapture(WorkspaceEntryProtocol.CaptureReply reply) {
        // A failed or declined capture keeps the state already in the entry.
        if (reply.outcome() != WorkspaceEntryProtocol.CaptureOutcome.CAPTURED) {
            return;
        }
        entry.setPluginState(reply.state());
        entry.setPluginStateVersion(reply.stateVersion());
        // The plugin version is recorded only when the wrapper's metadata is known.
        if (wrapper != null && wrapper.getMetadata() != null) {
            entry.setPluginVersion(wrapper.getMetadata().version());
        }
    }
}
