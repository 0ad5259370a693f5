/*
 * Connects the plugin manager's enable and disable messages to the registry. The listener
 * registers with the shared bus after construction, accepts only the two message types, and turns
 * each message into a single setEnabled call.
 */
package dev.brivezo.commander.plugin;

import com.google.inject.Inject;

import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import jakarta.annotation.PostConstruct;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Enables and disables plugins on the "plugin.enable" / "plugin.disable" messages ({@code pluginId}
 * in the payload) that the plugin manager sends.
 */
@Slf4j
public class PluginLifecycle implements BrivezoEventListener {

    static final String ENABLE = "plugin.enable";
    static final String DISABLE = "plugin.disable";

    @Inject
    private BrivezoEventBus eventBus;
    @Inject
    private PluginRegistry registry;

    @PostConstruct
    public void subscribe() {
        // Runs as the @PostConstruct step, so the instance registers itself on the bus once after
        // injection.
        eventBus.subscribe(this);
    }

    @Override
    public boolean isMessageSupported(String type) {
        return ENABLE.equals(type) || DISABLE.equals(type);
    }

    @Override
    public void handleMessage(Object source, String type, Map<String, Object> data, BrivezoPluginCallback callback) {
        // A null payload is accepted and treated like a missing id.
        Object pluginId = data == null ? null : data.get("pluginId");
        // A missing or non-string id, or a registry refusal (unknown, core or blacklisted plugin,
        // or failed creation), is only logged as a warning.
        if (!(pluginId instanceof String id) || !registry.setEnabled(id, ENABLE.equals(type))) {
            log.warn("Ignored {} for plugin [{}]", type, pluginId);
        }
    }
}
