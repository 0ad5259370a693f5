package dev.brivezo.commander.actions;

import java.util.Map;

/**
 * Whether an action call runs, is refused or needs the user's approval, by the action's class and the
 * caller's {@link AccessMode}:
 * <ul>
 *   <li>reading, or a call by the user: allowed;</li>
 *   <li>{@link AccessMode#READ_ONLY}: refused;</li>
 *   <li>{@link AccessMode#ASK}: asked;</li>
 *   <li>{@link AccessMode#AUTO}: a write is allowed unless the agent rates it {@code _risk: high} or
 *       {@code _reversible: false}; an unrestricted action (a command) is asked;</li>
 *   <li>{@link AccessMode#FULL_ACCESS}: allowed.</li>
 * </ul>
 */
public enum ActionPolicy {
    ALLOW,
    ASK,
    DENY;

    public static ActionPolicy decide(ActionClass actionClass, ActionCaller caller, Map<String, Object> arguments) {
        // Returns before the switch, so a user caller's mode is never read. Reads are allowed even
        // in READ_ONLY.
        if (actionClass == ActionClass.READ || !caller.isAgent()) {
            return ALLOW;
        }
        return switch (caller.mode()) {
            case READ_ONLY -> DENY;
            case ASK -> ASK;
            // A write with _risk "high" or _reversible false is ASK. Only the exact string "high"
            // and Boolean.FALSE count, so the string "false" does not. Unrestricted calls are
            // always ASK.
            case AUTO -> actionClass == ActionClass.WRITE
                    && !"high".equals(arguments.get("_risk"))
                    && !Boolean.FALSE.equals(arguments.get("_reversible")) ? ALLOW : ASK;
            case FULL_ACCESS -> ALLOW;
        };
    }

    /** Whether the caller is an agent whose session may run everything without asking. */
    public static boolean isFullAccess(ActionCaller caller) {
        return caller.isAgent() && caller.mode() == AccessMode.FULL_ACCESS;
    }
}
