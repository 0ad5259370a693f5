/*
 * Listens on the event bus for two messages, one that opens and one that closes an agent endpoint
 * session, and answers each through the message's callback. Opening reads a label, an access mode
 * and an optional action list from the payload. For the AUTO and FULL_ACCESS modes it first asks
 * the user's consent. It then opens a session on the MCP server and registers the message source
 * for that session's approval events, before replying with the session id, url, token and mode.
 * Closing ends the server session and drops its approval events. Argument and I/O failures go back
 * through onError instead of being thrown. start must run to subscribe.
 */
package dev.brivezo.commander.actions;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Bridges the {@code agent.endpoint.*} messages emitted by the AI agent window
 * service to the MCP endpoint.
 */
@Slf4j
@Singleton
public class AgentEndpointHandler implements BrivezoEventListener {

    private final McpServer server;
    private final ApprovalPrompt approvalPrompt;
    private final BrivezoEventBus eventBus;
    private final AgentApprovalEvents approvalEvents;

    @Inject
    public AgentEndpointHandler(McpServer server, ApprovalPrompt approvalPrompt,
                                BrivezoEventBus eventBus, AgentApprovalEvents approvalEvents) {
        this.server = server;
        this.approvalPrompt = approvalPrompt;
        this.eventBus = eventBus;
        this.approvalEvents = approvalEvents;
    }

    @PostConstruct
    public void start() {
        eventBus.subscribe(this);
    }

    @Override
    public boolean isMessageSupported(String messageType) {
        // handleMessage sends every type other than open to the close branch, so only these two
        // types should be routed to it.
        return "agent.endpoint.open".equals(messageType) || "agent.endpoint.close".equals(messageType);
    }

    @Override
    public void handleMessage(Object source, String messageType, Map<String, Object> payload,
                              BrivezoPluginCallback callback) {
        // A null payload is treated as empty, so label, mode and actions fall back to their
        // defaults.
        var args = payload == null ? Map.<String, Object>of() : payload;
        try {
            if ("agent.endpoint.open".equals(messageType)) {
                openEndpoint(source, args, callback);
            } else {
                var sessionId = args.get("sessionId") instanceof String s ? s : null;
                // A missing or non-string sessionId reports closed as false without calling the
                // server.
                var closed = sessionId != null && server.closeSession(sessionId);
                // Drops what was registered for this session's approval prompts.
                approvalEvents.closeSession(sessionId);
                reportResult(callback, Map.of("closed", closed));
            }
        } catch (IllegalArgumentException | IOException ex) {
            log.warn("{} failed: {}", messageType, ex.getMessage());
            if (callback != null) {
                callback.onError(ex.getMessage(), ex);
            }
        }
    }

    private void openEndpoint(Object source, Map<String, Object> args, BrivezoPluginCallback callback)
            throws IOException {
        // A missing, non-string or blank label becomes "AI agent"; the label appears in the prompt
        // and names the session.
        var label = args.get("label") instanceof String s && !s.isBlank() ? s : "AI agent";

        AccessMode mode = AccessMode.parse(args.get("mode") instanceof String s ? s : null);

        // null means the payload had no list at all, which differs from an empty set. Items pass
        // through String.valueOf, so duplicates collapse and order is kept.
        Set<String> actions = null;
        if (args.get("actions") instanceof List<?> list) {
            actions = new LinkedHashSet<>();
            for (var item : list) {
                actions.add(String.valueOf(item));
            }
        }

        // Modes that act without asking need the user's consent first.
        if (mode == AccessMode.AUTO || mode == AccessMode.FULL_ACCESS) {
            var scope = mode == AccessMode.AUTO
                    ? "make specific changes (writing files, copying) without asking;"
                      + " commands are still approved one by one"
                    : "run every action without asking, commands included";
            // Uses decide, not decideUnlessCancelled, because no cancel signal exists here. The
            // request has no descriptor and no arguments; the text goes in the detail field.
            var granted = approvalPrompt.decide(new ApprovalPrompt.Request(
                    "Let " + label + " act without asking?",
                    label,
                    null,
                    Map.of(),
                    null, null,
                    label + " would be able to " + scope + ", on everything the plugins can reach.\n"
                            + "Choose Deny to keep being asked first.",
                    null));
            if (!granted) {
                // Thrown so that handleMessage's catch reports the refusal through onError; no
                // session is opened.
                throw new IllegalArgumentException(
                        "The user did not allow " + label + " to act without asking.");
            }
        }

        // Any IOException raised while opening reaches handleMessage's catch and is reported
        // through onError.
        var endpoint = server.openSession(label, mode, actions);

        // Registered before the reply is sent.
        approvalEvents.openSession(endpoint.sessionId(), source);

        // The reply includes the session token, and the mode echoed back is the one actually
        // parsed.
        var result = new LinkedHashMap<String, Object>();
        result.put("sessionId", endpoint.sessionId());
        result.put("url", endpoint.url());
        result.put("token", endpoint.token());
        result.put("mode", mode.value());
        reportResult(callback, result);
    }

    /**
     * Sends onResult before onComplete. A null callback is skipped, so the message is handled
     * without a reply.
     */
    private static void reportResult(BrivezoPluginCallback callback, Map<String, Object> result) {
        if (callback != null) {
            callback.onResult(result);
            callback.onComplete();
        }
    }
}
