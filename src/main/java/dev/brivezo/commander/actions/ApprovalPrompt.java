package dev.brivezo.commander.actions;

import com.google.inject.ImplementedBy;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The questions Brivezo Commander asks before an agent is allowed to write. The action layer knows
 * nothing about dialogs or docks; implementations decide how a question reaches a human.
 */
@ImplementedBy(dev.brivezo.commander.ui.ApprovalDialogPrompt.class)
public interface ApprovalPrompt {

    /**
     * What should be asked. Strings are shown verbatim and must already be rendered.
     *
     * @param heading     the line that identifies the requester, e.g. "Agent 'default' wants to create a file"
     * @param caller      who is asking — {@code "agent 'name'"}, {@code "plugin 'id'"}, …
     * @param action      the action being approved, when the request is an action call
     * @param arguments   the arguments the action will receive, already prepared for the screen
     * @param purpose     the agent's stated reason, when it supplied one
     * @param risk        the agent's self-assessed risk, when it supplied one
     * @param details     descriptive text worth showing in full, e.g. a web form's fields
     * @param diff        a change preview worth showing in full, e.g. a pending edit to an open file
     * @param sessionId   the open agent session the approval belongs to; {@code null} for requests
     *                    not tied to one, which are never announced to plugins
     */
    record Request(
            String heading,
            String caller,
            ActionDescriptor action,
            Map<String, Object> arguments,
            String purpose,
            String risk,
            String details,
            String diff,
            String sessionId
    ) {
        /** A request with no agent session. */
        public Request(String heading, String caller, ActionDescriptor action,
                       Map<String, Object> arguments, String purpose, String risk, String details, String diff) {
            // sessionId is left null, so requests built this way are never announced to plugins.
            this(heading, caller, action, arguments, purpose, risk, details, diff, null);
        }
    }

    /**
     * Asks once and returns whether the request was approved.
     */
    boolean decide(Request request);

    /**
     * Asks once, unless the probe says the run is over — checked immediately before presenting and
     * again before honouring an acceptance.
     */
    default boolean decideUnlessCancelled(Request request, BooleanSupplier cancelled) {
        // Order matters. If cancelled beforehand, decide is never called. An approval that comes
        // back after cancellation is reported as refused.
        return !cancelled.getAsBoolean() && decide(request) && !cancelled.getAsBoolean();
    }
}
