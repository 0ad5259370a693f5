package dev.brivezo.commander.actions;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.annotation.PreDestroy;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * A local Model Context Protocol server, speaking Streamable HTTP: a single {@code POST /mcp}
 * endpoint carrying JSON-RPC 2.0. There is no SSE stream — every request is answered with one JSON
 * object (or {@code 202 Accepted} for notifications). Any other method answers {@code 405}.
 *
 * <p>The server binds to the loopback address on an OS-assigned port, and every request must name
 * both the right Bearer token and a loopback {@code Host} header; a request carrying an
 * {@code Origin} header — the signature of a browser — is refused outright. Session tokens are 32
 * random bytes, held only in memory, and compared in constant time. Holding one does not bypass
 * approval: write actions may still ask the user first.
 *
 * <p>Sessions exist so each agent can be confined to a subset of tools under a declared risk cap.
 */
@Slf4j
@Singleton
public class McpServer {

    /**
     * The spec revisions this server speaks, newest first. When a client requests a revision we do
     * not speak, we answer with the newest listed.
     */
    static final List<String> supportedProtocolVersions = List.of("2025-06-18", "2025-03-26", "2024-11-05");

    /**
     * 16 MiB, that is 16,777,216 bytes.
     */
    private static final int maxBodyBytes = 16 * 1024 * 1024;

    private static final SecureRandom random = new SecureRandom();

    private final ActionRegistry actionRegistry;
    private final ActionRunner actionRunner;
    private final String serverVersion;
    private final ObjectMapper jsonMapper = new ObjectMapper();

    /**
     * Keyed by token. callTool checks that its session is still the entry under its token to
     * detect a close.
     */
    private final Map<String, Session> sessionsByToken = new ConcurrentHashMap<>();
    /** Request id (prefixed with the session id) → the flag its cancellation raises. */
    private final Map<String, AtomicBoolean> cancelFlags = new ConcurrentHashMap<>();

    private HttpServer httpServer;
    private ExecutorService executor;

    @Inject
    public McpServer(ActionRegistry registry, ActionRunner runner, @Named("version") String version) {
        this.actionRegistry = registry;
        this.actionRunner = runner;
        this.serverVersion = version;
    }

    /**
     * A capability scope: one agent, its subset of the registry, and a hard risk ceiling.
     *
     * @param id        stable id used as the caller id
     * @param token     the Bearer token the agent presents; 32 random bytes, lower-case hex
     * @param label     human-readable name, used in the log and the caller identity
     * @param mode      the risk ceiling
     * @param actionIds the action subset this session may use; {@code null} allows any action whose
     *                  risk is within {@code mode}
     */
    public record Session(String id, String token, String label, AccessMode mode, Set<String> actionIds) {
        ActionCaller caller() {
            return new ActionCaller(ActionCaller.CallerKind.AGENT, id, label, mode);
        }

        /** Whether this session may offer or run the given action at all. */
        boolean offers(ActionDescriptor action) {
            return action.exposedTo("agent")
                    && (actionIds == null || actionIds.contains(action.id()))
                    && (mode != AccessMode.READ_ONLY || action.actionClass() == ActionClass.READ);
        }
    }

    /** The URL and token an agent needs to reach its session. */
    public record Endpoint(String sessionId, String url, String token) {
    }

    /**
     * Opens a capability scope and (first time around) starts the loopback transport. The returned
     * URL and token are the whole binding — nothing else needs to reach the agent.
     */
    public synchronized Endpoint openSession(String label, AccessMode mode, Set<String> actionIds) {
        ensureStarted();
        // 32 random bytes, written as 64 lower-case hex characters.
        byte[] tokenBytes = new byte[32];
        random.nextBytes(tokenBytes);
        Session session = new Session(UUID.randomUUID().toString(), HexFormat.of().formatHex(tokenBytes),
                label == null || label.isBlank() ? "AI agent" : label, mode,
                actionIds == null ? null : Set.copyOf(actionIds));
        sessionsByToken.put(session.token(), session);
        log.info("Opened agent session {} for '{}' ({})", session.id(), session.label(), mode.displayName());
        return new Endpoint(session.id(), endpointUrl(), session.token());
    }

    /** Revokes a scope and aborts calls still running under it. Returns whether it existed. */
    public synchronized boolean closeSession(String sessionId) {
        boolean removed = sessionsByToken.values().removeIf(session -> session.id().equals(sessionId));
        // The "#" in the prefix keeps one session id from matching another that merely starts with
        // it. Flags are raised before removal so running calls observe the cancellation.
        cancelFlags.entrySet().removeIf(entry -> {
            if (!entry.getKey().startsWith(sessionId + "#")) {
                return false;
            }
            entry.getValue().set(true);
            return true;
        });
        if (removed) {
            log.info("Closed agent session {}", sessionId);
        }
        return removed;
    }

    /**
     * Only valid while the server is running; httpServer is null before the first session and
     * after shutdown.
     */
    synchronized String endpointUrl() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/mcp";
    }

    @SneakyThrows
    private void ensureStarted() {
        if (httpServer != null) {
            return;
        }
        // Port 0 lets the OS pick a free port; backlog 0 means the system default.
        HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One virtual thread per exchange, so a call waiting on user approval does not hold up
        // other requests.
        executor = Executors.newVirtualThreadPerTaskExecutor();
        created.setExecutor(executor);
        created.createContext("/mcp", this::handleHttp);
        created.start();
        // Assigned only after start succeeds, so a failed start leaves the field null and the next
        // openSession tries again.
        this.httpServer = created;
        log.info("MCP server listening on {}", endpointUrl());
    }

    @PreDestroy
    public synchronized void shutdown() {
        sessionsByToken.clear();
        // Running calls see their flags raised before the transport stops.
        cancelFlags.values().forEach(flag -> flag.set(true));
        if (httpServer != null) {
            httpServer.stop(0);
            executor.shutdownNow();
            // Cleared so a later openSession starts a fresh server, on a new port.
            httpServer = null;
        }
    }

    // ===== Transport =================================================================================

    @SneakyThrows
    private void handleHttp(HttpExchange exchange) {
        try (exchange) {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                // Read at most one byte past the cap so an oversized body is detected without
                // buffering it all, then discard the remainder so the refusal below can still be
                // sent as a 413.
                body = in.readNBytes(maxBodyBytes + 1);
                if (body.length > maxBodyBytes) {
                    in.transferTo(OutputStream.nullOutputStream());
                }
            }

            String host = exchange.getRequestHeaders().getFirst("Host");
            // Checks run as host/origin, token, method, then size, so a caller without a valid
            // token learns nothing about the method or body it sent.
            if (!isLoopbackHost(host) || exchange.getRequestHeaders().containsKey("Origin")) {
                sendJson(exchange, 403, null);
                return;
            }
            Session session = sessionForBearer(exchange.getRequestHeaders().getFirst("Authorization"));
            if (session == null) {
                // HTTP requires this challenge header alongside a 401.
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
                sendJson(exchange, 401, null);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                sendJson(exchange, 405, null);
                return;
            }
            if (body.length > maxBodyBytes) {
                sendJson(exchange, 413, null);
                return;
            }

            Object parsed;
            try {
                parsed = jsonMapper.readValue(body, Object.class);
            } catch (JacksonException e) {
                sendJson(exchange, 400, error(null, -32700, "Parse error: " + e.getOriginalMessage()));
                return;
            }
            // A JSON array (a batch) or a bare scalar is refused here.
            if (!(parsed instanceof Map<?, ?> request)) {
                sendJson(exchange, 400, error(null, -32600,
                        "Batches are not supported; send one JSON-RPC request"));
                return;
            }
            Map<String, Object> message = asStringMap(request);
            Map<String, Object> response;
            try {
                response = handleRpc(session, message);
            } catch (RuntimeException e) {
                // A broken action call must fail the request, never the connection.
                log.error("MCP request {} failed: {}", message.get("method"), e.toString(), e);
                // The request id is echoed so the client can match the error to its call.
                response = error(message.get("id"), -32603, "Internal error in Brivezo Commander: " + e);
            }
            // A null response means a notification, which is answered with 202 and no body.
            if (response == null) {
                sendJson(exchange, 202, null);
            } else {
                sendJson(exchange, 200, response);
            }
        } catch (RuntimeException e) {
            log.error("MCP request failed: {}", e.toString(), e);
        }
    }

    /** Writes the exchange response — a null body answers with bare headers (202/401/403/405/413). */
    @SneakyThrows
    private void sendJson(HttpExchange exchange, int status, Map<String, Object> body) {
        if (body == null) {
            // A length of -1 tells HttpExchange there is no response body.
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] json = jsonMapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    private Session sessionForBearer(String authorization) {
        // The scheme match ignores case, so "bearer abc" is read the same as "Bearer abc".
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        byte[] presented = authorization.substring(7).strip().getBytes(StandardCharsets.UTF_8);
        // Each comparison runs in constant time, so a mismatch reveals nothing about how close it came.
        for (Session session : sessionsByToken.values()) {
            if (MessageDigest.isEqual(presented, session.token().getBytes(StandardCharsets.UTF_8))) {
                return session;
            }
        }
        return null;
    }

    /** The DNS-rebinding guard: only loopback host names are ever served. */
    static boolean isLoopbackHost(String host) {
        if (host == null) {
            return false;
        }
        String name = host.strip();
        // "[::1]:8080" yields "::1". A bracket with no closing "]" is left whole and then refused.
        if (name.startsWith("[")) {                       // [::1]:port
            int end = name.indexOf(']');
            name = end > 0 ? name.substring(1, end) : name;
        } else if (name.indexOf(':') == name.lastIndexOf(':') && name.contains(":")) {
            name = name.substring(0, name.indexOf(':'));  // host:port
        }
        return name.equals("127.0.0.1") || name.equalsIgnoreCase("localhost") || name.equals("::1");
    }

    // ===== JSON-RPC / MCP ============================================================================

    /** Handles one JSON-RPC message; returns the response object, or {@code null} for a notification. */
    Map<String, Object> handleRpc(Session session, Map<String, Object> message) {
        Object id = message.get("id");
        String method = message.get("method") instanceof String name ? name : null;
        Map<String, Object> params = message.get("params") instanceof Map<?, ?> raw
                ? asStringMap(raw) : Map.of();

        // A message with an id but no method gets -32600. One with neither gets no reply.
        if (method == null) {
            // A response (or junk) — clients send none in this direction.
            return id == null ? null : error(id, -32600, "Missing method");
        }
        // containsKey, not a null check: a message carrying "id": null is treated as a request and
        // answered.
        if (!message.containsKey("id")) {
            // Notifications carry no id and get no reply.
            if ("notifications/cancelled".equals(method)) {
                // The key is built the same way as in callTool. A client id of 7 gives "<session
                // id>#7".
                AtomicBoolean cancelled = cancelFlags.get(session.id() + "#" + params.get("requestId"));
                if (cancelled != null) {
                    cancelled.set(true);
                }
            }
            // notifications/initialized and anything unknown are acknowledged silently.
            return null;
        }
        return switch (method) {
            case "initialize" -> success(id, initializeResult(params));
            case "ping" -> success(id, Map.of());
            case "tools/list" -> success(id, Map.of("tools", listTools(session)));
            case "tools/call" -> success(id, callTool(session, id, params));
            default -> error(id, -32601, "Method not found: " + method);
        };
    }

    private Map<String, Object> initializeResult(Map<String, Object> params) {
        // A client asking for "2024-11-05" gets it echoed back. An unlisted revision gets
        // "2025-06-18".
        String requested = params.get("protocolVersion") instanceof String v && supportedProtocolVersions.contains(v)
                ? v : supportedProtocolVersions.get(0);
        var result = new LinkedHashMap<String, Object>();
        result.put("protocolVersion", requested);
        // listChanged is false: the server never sends list-changed notifications.
        result.put("capabilities", Map.of("tools", Map.of("listChanged", false)));
        result.put("serverInfo", Map.of("name", "brivezo-commander", "title", "Brivezo Commander",
                "version", serverVersion));
        result.put("instructions",
                "These tools act on the user's own machines and services through Brivezo Commander, " +
                "using connections the user set up there; you never see their passwords or keys. " +
                "Tools that only read run freely. Others may need the user's approval first, so explain " +
                "each call in _purpose and rate it honestly in _risk and _reversible. Values shown as " +
                "\"[hidden by Commander]\" are secrets the user's view keeps from you; never write them back.");
        return result;
    }

    List<Map<String, Object>> listTools(Session session) {
        var tools = new ArrayList<Map<String, Object>>();
        for (ActionDescriptor action : actionRegistry.all()) {
            if (session.offers(action)) {
                tools.add(toToolDescriptor(action));
            }
        }
        return tools;
    }

    /** Maps the action contract 1:1 onto a tool — the registry is the whole API surface. */
    static Map<String, Object> toToolDescriptor(ActionDescriptor action) {
        var tool = new LinkedHashMap<String, Object>();
        tool.put("name", action.toolName());
        tool.put("title", action.title());
        tool.put("description", toolDescription(action));
        tool.put("inputSchema", toInputSchema(action));
        if (action.output() != null) {
            tool.put("outputSchema", action.output());
        }
        // Tool annotations, built from what the action already declares about itself.
        var annotations = new LinkedHashMap<String, Object>();
        annotations.put("title", action.title());
        // A WRITE tool is marked neither read-only nor destructive.
        annotations.put("readOnlyHint", action.actionClass() == ActionClass.READ);
        annotations.put("destructiveHint", action.actionClass() == ActionClass.UNRESTRICTED);
        tool.put("annotations", annotations);
        return tool;
    }

    private static String toolDescription(ActionDescriptor action) {
        StringBuilder description = new StringBuilder(action.summary());
        if (action.doc() != null) {
            description.append("\n\n").append(action.doc());
        }
        description.append("\n\n").append(switch (action.actionClass()) {
            case READ -> "This tool only reads; it changes nothing.";
            case WRITE -> "This tool changes what its arguments name; the user may be asked to approve it.";
            case UNRESTRICTED -> "This tool can do anything the account it runs as can; the user may be "
                    + "asked to approve each call.";
        });
        return description.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toInputSchema(ActionDescriptor action) {
        // The schema and its properties are copied, so adding the underscore fields never alters
        // the registry's own maps.
        var schema = new LinkedHashMap<String, Object>(action.input());
        var properties = new LinkedHashMap<String, Object>();
        if (action.input().get("properties") instanceof Map<?, ?> props) {
            properties.putAll((Map<String, Object>) props);
        }
        // READ tools get none of the announcement fields.
        if (action.actionClass() != ActionClass.READ) {
            // The three fields by which a write or unrestricted call announces itself; they ride in
            // the arguments.
            properties.put("_purpose", Map.of("type", "string",
                    "description", "One sentence: why you are making this call. Shown to the user when approval is needed."));
            properties.put("_risk", Map.of("type", "string",
                    "enum", List.of("low", "medium", "high"),
                    "description", "Your honest rating of what could go wrong. high means the user is always asked."));
            properties.put("_reversible", Map.of("type", "boolean",
                    "description", "Whether this call can be undone. false means the user is always asked."));
        }
        schema.put("properties", properties);
        return schema;
    }

    private Map<String, Object> callTool(Session session, Object id, Map<String, Object> params) {
        String name = params.get("name") instanceof String s ? s : "";
        // A tool this session may not use is answered exactly like an unknown one.
        ActionDescriptor action = actionRegistry.findTool(name).filter(session::offers).orElse(null);
        if (action == null) {
            return errorResult("Unknown tool '" + name + "'. Use tools/list to see the tools available in this session.");
        }
        Map<String, Object> arguments = params.get("arguments") instanceof Map<?, ?> raw
                ? asStringMap(raw) : Map.of();

        String requestKey = session.id() + "#" + id;
        AtomicBoolean cancelled = new AtomicBoolean();
        // The check and the registration happen under the lock closeSession holds. A close
        // therefore either comes first and refuses the call, or comes after and raises its flag.
        synchronized (this) {
            // A call that raced its session's closure must not run: the revocation already happened.
            if (!session.equals(sessionsByToken.get(session.token()))) {
                return errorResult("This session has been closed; " + action.id() + " was not run.");
            }
            cancelFlags.put(requestKey, cancelled);
        }
        ActionOutcome outcome;
        try {
            // The action runs outside the lock, so a long call or pending approval never blocks
            // opening or closing sessions.
            outcome = actionRunner.run(session.caller(), action.id(), arguments, cancelled::get);
        } finally {
            // The flag is removed in finally, so it never outlives its call, even when the runner
            // throws.
            cancelFlags.remove(requestKey);
        }
        if (outcome.status() != ActionOutcome.Status.OK) {
            // Tool-level failures are results, not protocol errors: the model can read them and adjust.
            return errorResult(outcome.message());
        }
        var result = new LinkedHashMap<String, Object>();
        // Two renderings, as the spec invites: the JSON text for clients that read text only, and
        // the machine value for clients that can use it.
        result.put("content", List.of(Map.of("type", "text", "text", toPrettyJson(outcome.result()))));
        result.put("structuredContent", outcome.result());
        result.put("isError", false);
        return result;
    }

    private static Map<String, Object> errorResult(String message) {
        var result = new LinkedHashMap<String, Object>();
        result.put("content", List.of(Map.of("type", "text", "text", message)));
        result.put("isError", true);
        return result;
    }

    private String toPrettyJson(Object value) {
        return jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
    }

    private static Map<String, Object> success(Object id, Object result) {
        var response = new LinkedHashMap<String, Object>();
        response.put("jsonrpc", "2.0");
        response.put("id", id);
        response.put("result", result);
        return response;
    }

    private static Map<String, Object> error(Object id, int code, String message) {
        var response = new LinkedHashMap<String, Object>();
        response.put("jsonrpc", "2.0");
        response.put("id", id);
        response.put("error", Map.of("code", code, "message", message));
        return response;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asStringMap(Map<?, ?> map) {
        // Unchecked cast: the maps come from Jackson's parse of JSON objects, whose keys are
        // always strings.
        return (Map<String, Object>) map;
    }
}
