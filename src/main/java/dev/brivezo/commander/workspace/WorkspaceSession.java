package dev.brivezo.commander.workspace;

import lombok.Data;

/** One workspace: its scope, its plugin state and, once opened, its window. */
@Data
public final class WorkspaceSession {

    private final WorkspaceScope scope;
    private final WorkspaceStore pluginState;
    /**
     * Null until the workspace is opened.
     */
    private WorkspaceWindow window;

    public String getId() {
        return scope.getId();
    }

    public String getName() {
        return scope.getName();
    }

    public String getAccent() {
        return scope.getAccentId();
    }

    /** Whether this workspace's window is a panels window. */
    public boolean isPanelsWindow() {
        // The scope's lock flag is what marks a panels window, and toDescriptor copies the same
        // flag, so the two always agree.
        return scope.isLocked();
    }

    /** The descriptor form of this workspace. */
    public WorkspaceDescriptor toDescriptor() {
        WorkspaceDescriptor descriptor = new WorkspaceDescriptor(scope.getId(), scope.getName(), scope.getAccentId());
        descriptor.setPanelsWindow(scope.isLocked());
        return descriptor;
    }
}
