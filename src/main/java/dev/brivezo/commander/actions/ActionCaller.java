package dev.brivezo.commander.actions;

/**
 * Who asks for an action to run.
 *
 * @param kind      whether an agent or the user asks
 * @param sessionId the agent's MCP session, {@code null} for the user
 * @param label     the name shown to the user and written to the log
 * @param mode      the agent session's access mode
 */
public record ActionCaller(CallerKind kind, String sessionId, String label, AccessMode mode) {

    /** The kinds of caller. */
    public enum CallerKind {
        AGENT,
        USER
    }

    /**
     * True only for AGENT. ActionPolicy allows every non-agent call whatever the mode.
     */
    public boolean isAgent() {
        return kind == CallerKind.AGENT;
    }
}
