package dev.brivezo.commander.actions;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The loaded file-panel plugins that actions run on, as the {@link PluginRegistry} holds them.
 */
@Singleton
public class ActionHost {

    private final PluginRegistry pluginRegistry;

    @Inject
    public ActionHost(PluginRegistry pluginRegistry) {
        this.pluginRegistry = pluginRegistry;
    }

    /** The loaded and enabled file-panel plugins by plugin id. */
    public Map<String, FilePanelBrivezoPlugin> plugins() {
        // A new map on each call, in registry order. ActionRegistry keeps the previous map and
        // compares it with equals to spot a change. Plugins with the same id keep only the last
        // one.
        var plugins = new LinkedHashMap<String, FilePanelBrivezoPlugin>();
        for (FilePanelBrivezoPlugin plugin : pluginRegistry.pluginsOfType(FilePanelBrivezoPlugin.class)) {
            plugins.put(pluginRegistry.metadataOf(plugin).id(), plugin);
        }
        return plugins;
    }

    /** The plugin with this id, or {@code null} when it is not loaded or not enabled. */
    public FilePanelBrivezoPlugin pluginFor(String pluginId) {
        // Builds the whole map for each lookup.
        return plugins().get(pluginId);
    }
}
