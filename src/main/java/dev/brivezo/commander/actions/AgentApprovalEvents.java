package dev.brivezo.commander.actions;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import jakarta.annotation.PostConstruct;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * Announces agent approvals to listener plugins on the event bus and accepts an answer from the
 * plugin that opened the approval's session.
 *
 * <p><strong>Isolation.</strong> {@link #requestApproval} announces an approval only when its
 * session was registered through {@link #openSession}, and {@link #handleMessage} honours a reply
 * only from a plugin of that session's class loader, so no other plugin can answer it.
 */
@Slf4j
@Singleton
public class AgentApprovalEvents implements BrivezoEventListener {

    private final BrivezoEventBus eventBus;
    /**
     * Session id to the class-loader key of the plugin that opened it. Keys are compared by
     * identity, never by equals.
     */
    private final Map<String, Object> sessionLoaders = new ConcurrentHashMap<>();
    /**
     * Approval id to its pending answer. An entry lives from announcement until its closer runs,
     * and only listed ids can be answered.
     */
    private final Map<String, Open> openApprovals = new ConcurrentHashMap<>();

    public interface ApprovalCloser {
        void close(boolean approved);
    }

    /**
     * Returned for requests that were never announced, so callers can call close unconditionally.
     */
    private static final ApprovalCloser noOpCloser = approved -> {
    };

    /** Registered with the event bus by {@link #subscribe()}. */
    @Inject
    public AgentApprovalEvents(BrivezoEventBus eventBus) {
        this.eventBus = eventBus;
    }

    /** Joins the global bus once Guice has injected the dependency — never from the constructor. */
    @PostConstruct
    public void subscribe() {
        eventBus.subscribe(this);
    }

    /**
     * Opens the half of the agent surface that plugins may see. Without it approvals are never
     * announced to listeners.
     *
     * @param key an object from the calling plugin; its class loader identifies who may answer
     */
    public void openSession(String sessionId, Object key) {
        if (sessionId == null || key == null) {
            return;
        }
        // Reopening an existing session replaces its loader key, so the latest opener becomes the
        // only plugin that may answer.
        sessionLoaders.put(sessionId, loaderKeyOf(key));
    }

    public void closeSession(String sessionId) {
        if (sessionId != null) {
            sessionLoaders.remove(sessionId);
        }
    }

    /**
     * Announces an approval and returns a closer to call once it is decided. Every listener
     * receives the event; only the plugin that opened the request's session may answer.
     */
    public ApprovalCloser requestApproval(ApprovalPrompt.Request request, Consumer<Boolean> answered) {
        String sessionId = request.sessionId();
        // A request with no session, or with one never opened here, emits no event and gets the
        // no-op closer.
        if (sessionId == null || !sessionLoaders.containsKey(sessionId)) {
            return noOpCloser;
        }
        // A random id: listeners learn it only from the opened event.
        String approvalId = UUID.randomUUID().toString();
        // Registered before the event is emitted, so an answer that arrives during emission still
        // finds it.
        openApprovals.put(approvalId, new Open(sessionId, answered));
        LinkedHashMap<String, Object> details = new LinkedHashMap<>();
        details.put("approvalId", approvalId);
        details.put("sessionId", sessionId);
        details.put("heading", request.heading());
        if (request.action() != null) {
            details.put("actionId", request.action().id());
            details.put("actionTitle", request.action().title());
        }
        details.put("detail", describeRequest(request));
        emitEvent("agent.approval.opened", details);
        return approved -> {
            // remove returns non-null only on the first call, so closing twice emits a single
            // closed event.
            if (openApprovals.remove(approvalId) != null) {
                emitEvent("agent.approval.closed", Map.of("approvalId", approvalId,
                        "sessionId", sessionId, "approved", approved));
            }
        };
    }

    @Override
    public boolean isMessageSupported(String messageType) {
        return "agent.approval.answer".equals(messageType);
    }

    @Override
    public void handleMessage(Object sender, String messageType, Map<String, Object> payload, BrivezoPluginCallback callback) {
        if (payload == null
                || !(payload.get("approvalId") instanceof String approvalId)
                || !(payload.get("approved") instanceof Boolean approved)) {
            return;
        }
        Open open = openApprovals.get(approvalId);
        if (open == null) {
            return;
        }
        Object expected = sessionLoaders.get(open.sessionId());
        // Identity check: a sender whose class comes from any other loader is refused, even with
        // identical class names.
        if (sender == null || expected == null || loaderKeyOf(sender) != expected) {
            log.warn("Ignored an answer to an approval from a plugin that did not open the agent's session");
            return;
        }
        // The answer is delivered on the Swing event thread. The re-check there drops answers to
        // approvals closed between receipt and dispatch.
        SwingUtilities.invokeLater(() -> {
            if (openApprovals.containsKey(approvalId)) {
                open.answered().accept(approved);
            }
        });
    }

    /**
     * Classes from the bootstrap loader report null, and ConcurrentHashMap cannot hold null
     * values, so a sentinel stands in.
     */
    private static Object loaderKeyOf(Object key) {
        ClassLoader loader = key.getClass().getClassLoader();
        return loader == null ? nullLoaderKey : loader;
    }

    private static final Object nullLoaderKey = new Object();

    private record Open(String sessionId, Consumer<Boolean> answered) {
    }

    private void emitEvent(String eventName, Map<String, Object> payload) {
        try {
            // A failing bus is logged and swallowed, so the approval itself still proceeds.
            eventBus.emit(this, eventName, payload, null);
        } catch (RuntimeException ex) {
            log.warn("Could not tell plugins about an approval: {}", ex.toString());
        }
    }

    /** Renders an approval request as plain text. */
    static String describeRequest(ApprovalPrompt.Request request) {
        StringBuilder text = new StringBuilder();
        text.append("Requested by: ").append(request.caller());
        ActionDescriptor action = request.action();
        if (action != null) {
            text.append("\nAction: ").append(action.title()).append("  (").append(action.id()).append(')');
            // The enum switch has no default, so a new ActionClass constant must be handled here
            // before this compiles.
            text.append("\nCan: ").append(switch (action.actionClass()) {
                case READ -> "only read; it changes nothing";
                case WRITE -> "change what the arguments below name";
                case UNRESTRICTED -> "do anything the account it runs as can";
            });
        }
        if (request.purpose() != null) {
            text.append("\nAgent's reason: ").append(request.purpose());
        }
        if (request.risk() != null) {
            text.append("\nAgent's risk rating: ").append(request.risk());
        }
        if (request.arguments() != null && !request.arguments().isEmpty()) {
            text.append('\n');
            request.arguments().forEach((name, value) -> {
                String rendered = value instanceof String s
                        ? dev.brivezo.commander.ui.ScriptFormatter.formatForMimeType(name, s) : String.valueOf(value);
                rendered = truncate(rendered);
                text.append('\n').append(name).append(": ")
                        .append(rendered.contains("\n") ? "\n  " + rendered.replace("\n", "\n  ") : rendered);
            });
        }
        if (request.details() != null && !request.details().isBlank()) {
            text.append("\n\n").append(truncate(request.details().strip()));
        }
        if (request.diff() != null && !request.diff().isBlank()) {
            text.append("\n\n").append(truncate(request.diff().strip()));
        }
        return text.toString();
    }

    private static String truncate(String value) {
        int limit = 2000;
        if (value.length() <= limit) {
            return value;
        }
        // For example, a 2500-character value keeps its first 2000 characters plus "\n... (500
        // more characters)".
        return value.substring(0, limit) + "\n... (" + (value.length() - limit) + " more characters)";
    }
}
