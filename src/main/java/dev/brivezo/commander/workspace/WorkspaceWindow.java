package dev.brivezo.commander.workspace;

import java.awt.image.BufferedImage;

/**
 * Per-workspace content created by a WorkspaceSessionFactory.
 */
public interface WorkspaceWindow {

    /**
     * Called once after startup restore on the active workspace: license, consent, first run.
     */
    void start();

    /**
     * Applies external changes (workspace names and count) to the live window's title.
     */
    void refreshTitle();

    /**
     * Whether the workspace may be closed.
     * Default `true`.
     */
    default boolean canClose() {
        // An implementation returns false to keep the workspace open; by default closing is never
        // blocked.
        return true;
    }

    /**
     * Called when this workspace becomes the active workspace content.
     */
    void showWindow();

    /**
     * Brings an already shown workspace back to the front.
     */
    void bringToFront();

    /**
     * Hides the window and keeps its resources.
     */
    void hideWindow();

    /**
     * The picture of the workspace for the switcher, or null when there is none.
     */
    default BufferedImage captureSnapshot(int width) {
        // The default ignores width and offers no picture, so the switcher has to cope with a null
        // snapshot for any window that does not override this.
        return null;
    }

    /**
     * Releases all resources owned by this window; called once the workspace is closed.
     */
    void dispose();

    /**
     * Called when the list of workspaces changed.
     */
    void rebuildWorkspaceMenu();

    /**
     * Re-applies the theme to a workspace that is not on screen.
     */
    void restyle();

    /**
     * Called when the workspace's accent colour changed.
     */
    void refreshAccent();

    /**
     * Persists the workspace's window state and layout.
     */
    void persist(boolean synchronously);

    /**
     * Returns seed values representing this workspace's current state.
     */
    WorkspaceSeed createSeed();
}
