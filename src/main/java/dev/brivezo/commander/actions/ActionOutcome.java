package dev.brivezo.commander.actions;

import java.util.Map;

/**
 * How one action call ended: its status, a message for the caller, and on success the result.
 */
public record ActionOutcome(Status status, String message, Map<String, Object> result) {

    /** The ways a call can end. */
    public enum Status {
        OK,
        ERROR,
        DENIED,
        CANCELLED
    }

    /**
     * message is null on OK, and result is null for every other status.
     */
    public static ActionOutcome ok(Map<String, Object> result) {
        return new ActionOutcome(Status.OK, null, result);
    }

    public static ActionOutcome error(String message) {
        return new ActionOutcome(Status.ERROR, message, null);
    }

    public static ActionOutcome denied(String message) {
        return new ActionOutcome(Status.DENIED, message, null);
    }

    public static ActionOutcome cancelled(String message) {
        return new ActionOutcome(Status.CANCELLED, message, null);
    }
}
