package dev.brivezo.commander.workspace;

/**
 * Creates the per-workspace session content for a workspace scope.
 */
public interface WorkspaceSessionFactory {

    /**
     * Creates the workspace session for an already-created workspace scope.
     */
    WorkspaceWindow createSession(WorkspaceScope scope, WorkspaceStore store);
}
