/*
 * Drives the agent endpoint end to end over loopback HTTP. Setup opens a session through
 * AgentEndpointHandler, which returns a URL and a bearer token, and each test posts JSON-RPC
 * bodies to that URL with the JDK HTTP client. The actions come from TestPlugin through the host's
 * plugins map, and a test can clear that map to make the offers disappear. The approval prompt
 * records each request in asked and answers from the approve flag, so a test sets the flag before
 * a write call. The runner logs each call to a JSONL file under the temporary home, and the
 * logging test reads it back.
 */
package dev.brivezo.commander.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.ObjectMapper;

/** The MCP endpoint over real loopback HTTP, with a plugin answering the describe/perform protocol. */
class McpServerTest {

    /**
     * Temporary home. The brivezo.home property and the action log path both point inside it.
     */
    @TempDir
    Path home;

    private final ObjectMapper json = new ObjectMapper();
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Ids of write actions the plugin actually performed. It is a copy-on-write list, so appends
     * from whatever thread runs the plugin are visible to the assertions.
     */
    private final List<String> performed = new CopyOnWriteArrayList<>();
    /**
     * Every approval request the prompt received, in order. The write test reads the first one to
     * check that the purpose was passed through.
     */
    private final List<ApprovalPrompt.Request> asked = new CopyOnWriteArrayList<>();
    /**
     * Answer the prompt gives. It starts false, so writes are denied unless a test sets it.
     */
    private final AtomicBoolean approve = new AtomicBoolean();
    /**
     * Mutable copy of a one-entry map, so a test can clear it. The host returns a fresh copy on
     * each plugins() call, so clearing shows up in the next listing.
     */
    private final Map<String, FilePanelBrivezoPlugin> plugins = new HashMap<>(Map.of("test.plugin", new TestPlugin()));
    private McpServer server;
    private String url;
    /**
     * Both come from agent.endpoint.open, and every rpc call depends on them.
     */
    private String token;

    @BeforeEach
    void openSession() {
        // Process-wide property, set before any of the objects below are built.
        System.setProperty("brivezo.home", home.toString());
        // Host built with a null argument that overrides only plugins(), so the registry sees the
        // test map.
        ActionHost host = new ActionHost(null) {
            @Override
            public Map<String, FilePanelBrivezoPlugin> plugins() {
                return Map.copyOf(plugins);
            }
        };
        ActionRegistry registry = new ActionRegistry(host);
        // The same recording prompt is handed to both the runner and the endpoint handler.
        ApprovalPrompt prompt = request -> {
            asked.add(request);
            return approve.get();
        };
        // The log path must match the file that eachCallIsLoggedWithSecretsMasked reads.
        var runner = new ActionRunner(registry, host, prompt, new AgentActionLog(home.resolve("logs/agent-actions.jsonl")));
        // 9.9.9 is the version the initialize test expects back in serverInfo.
        server = new McpServer(registry, runner, "9.9.9");
        var handler = new AgentEndpointHandler(server, prompt, null, new AgentApprovalEvents(null));
        var opened = new HashMap<String, Object>();
        // The result is copied out through the callback and read right after this call. The test
        // therefore relies on onResult running before handleMessage returns.
        handler.handleMessage(this, "agent.endpoint.open", Map.of("label", "Test agent"), new BrivezoPluginCallback() {
            @Override
            public void onResult(Map<String, Object> result) {
                opened.putAll(result);
            }
        });
        url = (String) opened.get("url");
        token = (String) opened.get("token");
        // The session is expected to open in ask mode, and the write tests below get prompted
        // under it.
        assertEquals("ask", opened.get("mode"));
    }

    @AfterEach
    void shutdown() {
        // Runs after every test, because setup opens a new server each time.
        server.shutdown();
    }

    @Test
    void initializeAndListTheActionsThePluginsOffer() throws Exception {
        assertTrue(url.startsWith("http://127.0.0.1:"), url);
        // The protocol version sent by the client is echoed back.
        Map<?, ?> init = result(rpc("initialize", Map.of("protocolVersion", "2025-03-26")));
        assertEquals("2025-03-26", init.get("protocolVersion"));
        assertEquals("9.9.9", ((Map<?, ?>) init.get("serverInfo")).get("version"));

        List<?> tools = (List<?>) result(rpc("tools/list", Map.of())).get("tools");
        // Action ids test.read and test.write appear as test_read and test_write. The third
        // declaration, which has only an id, is not listed.
        assertEquals(List.of("test_read", "test_write"), tools.stream().map(t -> ((Map<?, ?>) t).get("name")).toList());
        // The write tool's schema gains a _purpose property beyond the name and password the
        // plugin declared.
        Map<?, ?> writeSchema = (Map<?, ?>) ((Map<?, ?>) tools.get(1)).get("inputSchema");
        assertTrue(((Map<?, ?>) writeSchema.get("properties")).containsKey("_purpose"));

        // The next listing is empty because the host copies the now-empty map.
        plugins.clear();   // the plugin was disabled
        assertEquals(List.of(), result(rpc("tools/list", Map.of())).get("tools"));
    }

    @Test
    void aReadActionRunsWithoutAsking() throws Exception {
        // A read-class action runs without prompting, and the plugin echoes its action id into
        // done.
        Map<?, ?> call = result(rpc("tools/call", Map.of("name", "test_read", "arguments", Map.of("name", "a"))));
        assertEquals(false, call.get("isError"));
        assertEquals("test.read", ((Map<?, ?>) call.get("structuredContent")).get("done"));
        assertTrue(asked.isEmpty());
    }

    @Test
    void aWriteActionRunsOnlyWhenTheUserAllowsIt() throws Exception {
        // The same params serve the denied call and the allowed call. Their _purpose value must
        // reach the prompt.
        Map<String, Object> params = Map.of("name", "test_write", "arguments", Map.of("name", "a", "_purpose", "demo"));
        approve.set(false);
        // A denial comes back as a result with isError true, and the plugin is never reached.
        Map<?, ?> denied = result(rpc("tools/call", params));
        assertEquals(true, denied.get("isError"));
        assertTrue(performed.isEmpty());
        assertEquals("demo", asked.getFirst().purpose());

        approve.set(true);
        // With approval the plugin runs and records test.write exactly once.
        assertEquals(false, result(rpc("tools/call", params)).get("isError"));
        assertEquals(List.of("test.write"), performed);

        // These arguments break the schema: name is missing and other is not allowed. The error
        // text must start with the action id.
        Map<?, ?> invalid = result(rpc("tools/call", Map.of("name", "test_write", "arguments", Map.of("other", 1))));
        assertTrue(((String) ((Map<?, ?>) ((List<?>) invalid.get("content")).getFirst()).get("text"))
                .startsWith("Invalid arguments for test.write"), invalid.toString());
    }

    @Test
    void aRequestWithoutTheTokenIsRefused() throws Exception {
        // Posts a ping with no Authorization header.
        var response = http.send(HttpRequest.newBuilder(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(401, response.statusCode());
        // The challenge header names the Bearer scheme.
        assertEquals("Bearer", response.headers().firstValue("WWW-Authenticate").orElse(null));
    }

    @Test
    void eachCallIsLoggedWithSecretsMasked() throws Exception {
        approve.set(true);
        // password is a declared property, so the call passes validation, but its value must not
        // reach the log.
        rpc("tools/call", Map.of("name", "test_write", "arguments", Map.of("name", "a", "password", "hunter2")));

        List<String> lines = Files.readAllLines(home.resolve("logs/agent-actions.jsonl"));
        // One call writes one line.
        assertEquals(1, lines.size());
        Map<?, ?> entry = json.readValue(lines.getFirst(), Map.class);
        assertEquals("test.write", entry.get("action"));
        assertEquals("approved", entry.get("decision"));
        assertEquals("ok", entry.get("status"));
        String password = (String) ((Map<?, ?>) entry.get("arguments")).get("password");
        // The masked value gives the length (7 for the seven-character test password) and a sha256
        // marker in place of the text.
        assertTrue(password.startsWith("<7 chars, sha256 "), password);
        // Checks the raw line as well, so the secret appears nowhere in the entry.
        assertFalse(lines.getFirst().contains("hunter2"));
    }

    /**
     * Wraps method and params in a JSON-RPC 2.0 request with the fixed id 1 and sends it with the
     * bearer token. It asserts HTTP 200 and returns the parsed body.
     */
    private Map<?, ?> rpc(String method, Map<String, Object> params) throws Exception {
        String body = json.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", params));
        var response = http.send(HttpRequest.newBuilder(URI.create(url))
                .header("Authorization", "Bearer " + token)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        return json.readValue(response.body(), Map.class);
    }

    /**
     * The result member of a response, or null when the response has none.
     */
    private static Map<?, ?> result(Map<?, ?> response) {
        return (Map<?, ?>) response.get("result");
    }

    /** Offers a read and a write action and performs them by echoing the call. */
    private final class TestPlugin implements FilePanelBrivezoPlugin {

        @Override
        public void act(BaseBrivezoPlugin sender, String actionType, List<BrivezoResource> selected, BrivezoResource focused,
                        Map<String, Object> data, BrivezoPluginCallback callback) {
            // A describe request is answered by filling data with the action list, not through the
            // callback. Both real actions share one schema that requires name and forbids
            // undeclared properties. The broken entry, which has only an id, is the one the
            // listing leaves out.
            if (actionType.equals(ActionRegistry.describeAction)) {
                Map<String, Object> input = Map.of("type", "object", "required", List.of("name"), "additionalProperties", false,
                        "properties", Map.of("name", Map.of("type", "string"), "password", Map.of("type", "string")));
                data.put("actions", List.of(
                        Map.of("id", "test.read", "title", "Read", "summary", "Reads.", "class", "read", "input", input),
                        Map.of("id", "test.write", "title", "Write", "summary", "Writes.", "class", "write", "input", input),
                        Map.of("id", "broken")));
                return;
            }
            // Only writes are recorded, so performed shows whether approval let the call through.
            if (actionType.equals("test.write")) {
                performed.add(actionType);
            }
            // Echoes the action id and whatever _caller data holds, then completes the call.
            callback.onResult(new HashMap<>(Map.of("done", actionType, "caller", data.get("_caller"))));
            callback.onComplete();
        }

        /**
         * This and the members below are inert stubs the interface requires.
         */
        @Override
        public BrivezoResourceData openResource(BrivezoResource resource, AtomicBoolean cancelled) {
            return null;
        }

        @Override
        public MenuItemsHolder getPluginMenuItems() {
            return new MenuItemsHolder("test", new ArrayList<>());
        }

        @Override
        public BrivezoResource getCurrentResource() {
            return null;
        }

        @Override
        public boolean supports(BrivezoResource resource) {
            return false;
        }

        @Override
        public void onFocusGained() {
        }

        @Override
        public void onFocusLost() {
        }

        @Override
        public boolean isFocused() {
            return false;
        }
    }
}
