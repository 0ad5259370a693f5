package dev.brivezo.commander.workspace;

import java.awt.image.BufferedImage;

/**
 * Per-workspace content created by a WorkspaceSessionFactory.
 */
public interface WorkspaceSession2 {

    /**
     * Called when this session becomes the active workspace content.
     */
    void activate();

    /**
     * Called when this session is no longer the active workspace content.
     */
    void deactivate();

    /**
     * Applies external changes to the live session without recreating it.
     */
    void refresh();

    /**
     * Releases session-owned resources and prepares it to be reloaded.
     */
    void close();

    /**
     * Recreates a session that was previously released with close().
     */
    void reload();

    /**
     * Whether the workspace may be closed.
     * Default `true`.
     */
    default boolean canClose() {
        return true;
    }

    /**
     * Called when this workspace becomes visible on screen.
     */
    void onShown();

    /**
     * Called when this workspace stops being visible on screen.
     */
    void onHidden();

    /**
     * Called once when the workspace is closed and this session is discarded.
     */
    void onClosed();

    /**
     * Returns seed values representing this workspace's current state.
     */
    WorkspaceSeed captureSeed();

    /**
     * Releases all resources owned by this session.
     */
    void dispose();

    /**
     * Tells the session whether it is the visible workspace.
     */
    void setActive(boolean active);

    /**
     * The tab thumbnail for the given tab index, or null when there is none.
     */
    default BufferedImage getThumbnail(int tabIndex) {
        return null;
    }
}
