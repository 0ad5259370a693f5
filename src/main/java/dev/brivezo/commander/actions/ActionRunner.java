/*
 * Checks a request for one action and, if it passes, runs it once on the plugin that provides it,
 * returning a single outcome. run strips the reserved "_caller" argument, finds the descriptor,
 * and hands over to authorize. authorize checks, in order: that the action is known, that it is
 * offered to agents, the argument schema, masked secrets, and the access policy, which may prompt
 * the user. invokePlugin then calls the plugin and waits for it through an ActionCallback, which
 * holds the result or error reported from the plugin side. Every path, including thrown
 * exceptions, ends in one ActionOutcome, and for agent callers one log entry.
 */
package dev.brivezo.commander.actions;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import lombok.extern.slf4j.Slf4j;

/**
 * Authorizes an action request and runs it once on the plugin that provides it.
 */
@Slf4j
@Singleton
public class ActionRunner {

    private final ActionRegistry registry;
    private final ActionHost host;
    private final ApprovalPrompt approvalPrompt;
    private final AgentActionLog actionLog;

    @Inject
    public ActionRunner(ActionRegistry registry,
                        ActionHost host,
                        ApprovalPrompt approvalPrompt,
                        AgentActionLog actionLog) {
        this.registry = registry;
        this.host = host;
        this.approvalPrompt = approvalPrompt;
        this.actionLog = actionLog;
    }

    public ActionOutcome run(ActionCaller caller, String actionId, Map<String, Object> arguments,
                             BooleanSupplier cancelSignal) {
        var startNanos = System.nanoTime();
        var args = arguments == null ? Map.<String, Object>of() : arguments;
        // The incoming map may be immutable, such as Map.of(), and it belongs to the caller. So
        // removal happens on a LinkedHashMap copy, which also keeps the argument order.
        if (args.containsKey("_caller")) {
            // Reserved for Commander: whatever a caller sent under this name must
            // not reach the plugin as an ordinary argument.
            args = new LinkedHashMap<>(args);
            args.remove("_caller");
        }
        // A one-element array lets authorize report its decision back to run even when it returns
        // early. It stays "none" when the request fails before the policy is consulted, for
        // example on an unknown action or invalid arguments.
        var decision = new String[] {"none"};
        var descriptor = registry.find(actionId).orElse(null);

        ActionOutcome outcome;
        try {
            outcome = authorize(caller, actionId, descriptor, args, cancelSignal, decision);
        } catch (RuntimeException | LinkageError ex) {
            // Any failure becomes this one action's failed result instead of
            // propagating to the caller.
            log.error("Action {} failed in Commander: {}", actionId, ex.toString(), ex);
            // The decision recorded so far is kept, so the log entry below still shows how far
            // authorization got before the failure.
            outcome = ActionOutcome.error(actionId + " failed: " + ex);
        }

        if (caller.isAgent()) {   // only agent calls are recorded
            actionLog.record(caller, actionId,
                    descriptor == null ? null : descriptor.pluginId(),
                    args, decision[0], outcome,
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos));
        }
        return outcome;
    }

    private ActionOutcome authorize(ActionCaller caller,
                                    String actionId,
                                    ActionDescriptor descriptor,
                                    Map<String, Object> arguments,
                                    BooleanSupplier cancelSignal,
                                    String[] decision) {
        if (descriptor == null) {
            return ActionOutcome.error("Unknown action '" + actionId + "'. It may belong to a plugin that is disabled or not installed.");
        }
        // Only agent callers are limited by exposure. A user caller reaches schema validation even
        // for actions not offered to "agent".
        if (caller.isAgent() && !descriptor.exposedTo("agent")) {
            return ActionOutcome.denied(actionId + " is not offered to AI agents.");
        }

        var problems = SchemaValidator.validate(arguments, descriptor.input());
        if (!problems.isEmpty()) {
            return ActionOutcome.error("Invalid arguments for " + actionId + ": "
                    + String.join("; ", problems) + ".");
        }

        // A value the agent only ever saw masked, written back, would replace
        // the real secret with the literal text "[hidden by Commander]". Refuse
        // before anything happens.
        if (caller.isAgent() && descriptor.actionClass() != ActionClass.READ
                && SecretMasker.containsMask(arguments)) {
            return ActionOutcome.error("Refused: the arguments contain \"[hidden by Commander]\", a value"
                    + " you only saw masked. Writing it back would replace the real secret. Change the"
                    + " file with a targeted edit (for example net.exec with sed) or move it whole with net.copy instead.");
        }

        // The policy may depend on the arguments as well as the action class and caller.
        var policy = ActionPolicy.decide(descriptor.actionClass(), caller, arguments);
        // For example, ASK is logged as "ask" unless the prompt below overwrites it with
        // "approved", "declined" or "cancelled".
        decision[0] = policy.name().toLowerCase(Locale.ROOT);
        switch (policy) {
            case DENY -> {
                return ActionOutcome.denied(actionId + " can change things, and this session is read-only.");
            }
            case ASK -> {
                // The prompt returns false both when the user declines and when cancelSignal
                // fires, so the signal is read again below to tell the two apart.
                var approved = approvalPrompt.decideUnlessCancelled(
                        buildApprovalRequest(descriptor.title() + "?", caller, descriptor, arguments, null, null),
                        cancelSignal);
                if (!approved) {
                    if (cancelSignal.getAsBoolean()) {
                        // The caller went away while waiting; that is not a decline.
                        decision[0] = "cancelled";
                        return ActionOutcome.cancelled(
                                "Cancelled while waiting for approval; nothing was run.");
                    }
                    decision[0] = "declined";
                    return ActionOutcome.denied("The user did not approve " + actionId + "; nothing was run.");
                }
                decision[0] = "approved";
            }
            default -> {
                // ActionPolicy has already decided; nothing to ask.
            }
        }

        // Reaching this point means the request passed every check, but the plugin lookup can
        // still return null. The decision recorded above is kept.
        var plugin = host.pluginFor(descriptor.pluginId());
        if (plugin == null) {
            return ActionOutcome.error("The plugin that runs " + actionId + " is not available.");
        }
        return invokePlugin(plugin, caller, descriptor, arguments, cancelSignal);
    }

    private ActionOutcome invokePlugin(FilePanelBrivezoPlugin plugin,
                                       ActionCaller caller,
                                       ActionDescriptor descriptor,
                                       Map<String, Object> arguments,
                                       BooleanSupplier cancelSignal) {
        // The callback keeps the arguments without "_caller", so confirmation prompts raised by
        // the plugin show the same arguments as the action prompt.
        var callback = new ActionCallback(caller, descriptor, arguments, cancelSignal);
        try {
            // A copy is needed because arguments may be immutable or shared with run's log entry.
            // Adding "_caller" here must not reach either.
            var pluginArgs = new HashMap<String, Object>(arguments);
            if (caller.isAgent() && caller.sessionId() != null) {
                // Tells the plugin which agent session is calling.
                pluginArgs.put("_caller", Map.of(
                        "kind", "agent",
                        "sessionId", caller.sessionId(),
                        "label", caller.label() == null ? "" : caller.label()));
            }
            // If the caller has already left, don't start the plugin at all.
            if (cancelSignal.getAsBoolean()) {
                return ActionOutcome.cancelled(
                        "Cancelled before " + descriptor.id() + " started; nothing was run.");
            }
            // Whether act reports synchronously or later from another thread, awaitCompletion
            // handles both cases, because it returns at once when the callback has already
            // finished.
            plugin.act(null, descriptor.id(), List.of(), null, pluginArgs, callback);
        } catch (RuntimeException | LinkageError ex) {
            // Only exceptions thrown out of act itself land here. Failures the plugin reports
            // through onError are handled after the wait.
            log.warn("Action {} threw: {}", descriptor.id(), ex.toString(), ex);
            return ActionOutcome.error(descriptor.id() + " failed: " + ex);
        }

        // Returns when the plugin finishes, a result arrives, the two-hour limit passes, 30
        // seconds pass after cancellation, or the thread is interrupted. The checks below handle
        // each of these ends.
        callback.awaitCompletion();

        // Error is checked before result, so a reported error wins even if a result was also
        // delivered.
        if (callback.error != null) {
            // The plugin reports its own failures through onError; whether the
            // caller asked to stop decides between cancelled and failed.
            return cancelSignal.getAsBoolean()
                    ? ActionOutcome.cancelled(callback.error) : ActionOutcome.error(callback.error);
        }
        if (callback.result == null) {
            // No result means no success may be implied.
            return cancelSignal.getAsBoolean()
                    ? ActionOutcome.cancelled(descriptor.id() + " was cancelled.")
                    : ActionOutcome.error(descriptor.id() + " ended without reporting a result.");
        }

        var result = callback.result;
        // Output validation runs on the unmasked result, before masking below.
        if (descriptor.output() != null) {
            var problems = SchemaValidator.validate(result, descriptor.output());
            if (!problems.isEmpty()) {
                // Only logged, not turned into a failure.
                log.warn("Action {} returned a result that does not match its output schema: {}",
                        descriptor.id(), problems);
            }
        }
        if (caller.isAgent()) {
            // maskValue returns a new LinkedHashMap for a map input, so the cast holds. Only
            // agents get masked values; user callers receive the result as the plugin sent it.
            result = (Map<String, Object>) SecretMasker.maskValue(result);
        }
        return ActionOutcome.ok(result);
    }

    /**
     * Builds the prompt for both the action itself (detail and hint null) and plugin
     * confirmations. Keys starting with "_" are left out of the shown arguments. "_purpose" and
     * "_risk" are passed as separate fields only when they are non-blank strings. The session id
     * is attached only for agent callers.
     */
    private static ApprovalPrompt.Request buildApprovalRequest(String title,
                                                               ActionCaller caller,
                                                               ActionDescriptor descriptor,
                                                               Map<String, Object> arguments,
                                                               String detail,
                                                               String hint) {
        var shown = new LinkedHashMap<String, Object>();
        arguments.forEach((key, value) -> {
            if (!key.startsWith("_")) {
                shown.put(key, value);
            }
        });
        return new ApprovalPrompt.Request(
                title, caller.label(), descriptor, shown,
                nonBlankString(arguments.get("_purpose")),
                nonBlankString(arguments.get("_risk")),
                detail, hint,
                caller.isAgent() ? caller.sessionId() : null);
    }

    /** Blank strings (including whitespace-only) are treated as "no text". */
    private static String nonBlankString(Object value) {
        return value instanceof String text && !text.isBlank() ? text : null;
    }

    /**
     * Collects what the plugin reports for one run. result and error are volatile, so the thread
     * waiting in awaitCompletion sees values set by whichever thread calls the callback.
     */
    private final class ActionCallback implements BrivezoPluginCallback {

        private final ActionCaller caller;
        private final ActionDescriptor descriptor;
        private final Map<String, Object> arguments;
        private final BooleanSupplier cancelSignal;
        /**
         * Counted down once, by onComplete or onError. onResult does not touch it.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Lets awaitCompletion skip waiting when the plugin finished before act returned.
         */
        private final AtomicBoolean finished = new AtomicBoolean();
        private volatile Map<String, Object> result;
        private volatile String error;

        ActionCallback(ActionCaller caller,
                       ActionDescriptor descriptor,
                       Map<String, Object> arguments,
                       BooleanSupplier cancelSignal) {
            this.caller = caller;
            this.descriptor = descriptor;
            this.arguments = arguments;
            this.cancelSignal = cancelSignal;
        }

        @Override
        public void onStart(String message) {
            log.debug("Action {}: {}", descriptor.id(), message);
        }

        @Override
        public void onProgress(long current, long total) {
            // Progress is not forwarded.
        }

        @Override
        public void onComplete() {
            finished.set(true);
            done.countDown();
        }

        @Override
        public void onError(String message, Exception exception) {
            // A blank or null message still yields a non-null error, so invokePlugin treats the
            // run as failed rather than as finished without a result.
            error = (message == null || message.isBlank())
                    ? descriptor.id() + " failed." : message;
            finished.set(true);
            done.countDown();
        }

        /**
         * Plugins can poll this to stop early; it reads the caller's live signal on each call.
         */
        @Override
        public boolean isCancelled() {
            return cancelSignal.getAsBoolean();
        }

        @Override
        public void onResult(Map<String, Object> value) {
            // A result ends the wait within one 200 ms poll even if onComplete never comes,
            // because awaitCompletion checks result on each tick.
            result = value;
        }

        @Override
        public void onOutput(String text) {
            // Output is not forwarded.
        }

        /**
         * Returning false tells the plugin not to go ahead. That happens when the user declines or
         * when the caller cancels during the prompt.
         */
        @Override
        public boolean confirm(String title, String detail, String hint) {
            // A full-access session approves plugin confirmations without asking.
            if (ActionPolicy.isFullAccess(caller)) {
                log.info("Action {}: '{}' approved without asking (full-access session {})",
                        descriptor.id(), title, caller.sessionId());
                return true;
            }
            // Otherwise the user is asked, as for the action itself.
            return approvalPrompt.decideUnlessCancelled(
                    ActionRunner.buildApprovalRequest(title, caller, descriptor, arguments, detail, hint),
                    cancelSignal);
        }

        /**
         * Polls instead of awaiting the latch in one call, so that cancellation and a result that
         * arrives without onComplete are both noticed.
         */
        void awaitCompletion() {
            if (finished.get() || result != null) {
                return;   // already reported
            }
            // Waits for the plugin to finish: at most two hours in all, and at
            // most 30 seconds once the caller has cancelled.
            var deadline = System.nanoTime() + TimeUnit.HOURS.toNanos(2);
            // Long.MAX_VALUE marks that cancellation has not yet been seen.
            var cancelDeadline = Long.MAX_VALUE;
            try {
                while (!done.await(200, TimeUnit.MILLISECONDS)) {
                    if (result != null || System.nanoTime() > deadline) {
                        return;   // a result has arrived, or the deadline has passed
                    }
                    if (cancelSignal.getAsBoolean()) {
                        if (cancelDeadline == Long.MAX_VALUE) {
                            // For example, if the cancel is first seen on a tick at time T, the
                            // wait ends on the first tick after T plus 30 s, roughly 30.2 s later
                            // at most.
                            cancelDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
                        } else if (System.nanoTime() > cancelDeadline) {
                            return;
                        }
                    }
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt flag for the caller. invokePlugin then reports the
                // missing result as cancelled or as an error.
                Thread.currentThread().interrupt();
            }
        }
    }
}
