/*
 * Stand-in for the AI agent window plugin of Brivezo Commander, which is not in this repository.
 * It is a viewer of folders: when the user opens a folder with it (F3 on a folder), it asks Commander
 * for an MCP endpoint (agent.endpoint.open) and writes the URL and token it gets back to
 * agent-endpoint.json in its data folder (<home>/data/plugins/<id>/), so an MCP client on this machine
 * can connect. Closing the screen (F3) or disabling the plugin ends the session.
 */
package dev.brivezo.plugin.stub.agent;

import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FullscreenBrivezoPlugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JLabel;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.databind.ObjectMapper;

/**
 * Opens an agent endpoint for the MCP clients of this machine while it shows a folder. Settings
 * (section = plugin id): {@code label} and {@code mode} (read-only, ask, auto or full-access).
 */
@Slf4j
public class AgentWindow implements FullscreenBrivezoPlugin {

    static final String ID = "dev.brivezo.plugin.stub.agent.window";

    private BrivezoPluginContext context;
    private Path endpointFile;
    private volatile String sessionId;
    private BrivezoResource current;
    private boolean focused;

    @Override
    public void initialize(BrivezoPluginContext context) {
        this.context = context;
        endpointFile = context.dataDirectory(ID).resolve("agent-endpoint.json");
    }

    /** Asks for an endpoint; only the user's opening of a folder with this screen calls it. */
    private void open() {
        Map<String, Object> request = new HashMap<>();
        if (context.getSettings().get(ID, "label") instanceof String label) {
            request.put("label", label);
        }
        if (context.getSettings().get(ID, "mode") instanceof String mode) {
            request.put("mode", mode);
        }
        // AUTO and FULL_ACCESS ask the user first, so the screen is not kept waiting.
        Thread.ofVirtual().name("agent-endpoint").start(
                () -> context.getEventBus().emit(this, "agent.endpoint.open", request, new BrivezoPluginCallback() {
                    @Override
                    public void onResult(Map<String, Object> result) {
                        write(result);
                    }

                    @Override
                    public void onError(String message, Exception exception) {
                        log.warn("No agent endpoint: {}", message);
                    }
                }));
    }

    private void write(Map<String, Object> endpoint) {
        sessionId = (String) endpoint.get("sessionId");
        try {
            Files.deleteIfExists(endpointFile);
            if (endpointFile.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                // it holds the bearer token
                Files.createFile(endpointFile, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            }
            new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(endpointFile.toFile(), endpoint);
            endpointFile.toFile().deleteOnExit();
            log.info("Agent endpoint {} written to {}", endpoint.get("url"), endpointFile);
        } catch (IOException | RuntimeException e) {
            log.warn("Could not write {}: {}", endpointFile, e.toString());
        }
    }

    @Override
    public void unload() {
        String session = sessionId;
        if (session != null) {
            sessionId = null;
            context.getEventBus().emit(this, "agent.endpoint.close", Map.of("sessionId", session));
            try {
                Files.deleteIfExists(endpointFile);
            } catch (IOException e) {
                log.warn("Could not delete {}: {}", endpointFile, e.toString());
            }
        }
    }

    @Override
    public boolean openResource(BrivezoResource resource, AtomicBoolean cancelled) {
        if (!supports(resource)) {
            return false;
        }
        current = resource;
        if (sessionId == null) {
            open();
        }
        return true;
    }

    @Override
    public List<BrivezoMenuResource> menuItems(BrivezoResource resource) {
        return List.of(new BrivezoMenuResource("Close", "F3", "plugin.fullscreen.close"));
    }

    @Override
    public JComponent panel() {
        return new JLabel("Agent endpoint: " + endpointFile);
    }

    @Override
    public void act(BaseBrivezoPlugin sender, String actionType, List<BrivezoResource> selected, BrivezoResource focused,
                    Map<String, Object> data, BrivezoPluginCallback callback) {
        // answers no requests
    }

    @Override
    public BrivezoResource getCurrentResource() {
        return current;
    }

    @Override
    public boolean supports(BrivezoResource resource) {
        return resource != null && resource.isFolder();
    }

    @Override
    public void onFocusGained() {
        focused = true;
    }

    @Override
    public void onFocusLost() {
        focused = false;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }
}
