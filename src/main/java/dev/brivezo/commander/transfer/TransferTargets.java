/*
 * Serves the plugins held by the registry as the catalog that export and import use. Each loaded
 * plugin is wrapped in an entry under its id.
 */
package dev.brivezo.commander.transfer;

import com.google.inject.Inject;

import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;

import java.util.List;
import java.util.Objects;

/**
 * The plugins export and import can talk to: every loaded plugin, by its id.
 */
public final class TransferTargets implements PluginCatalog {

    private final PluginRegistry registry;

    @Inject
    TransferTargets(PluginRegistry registry) {
        this.registry = registry;
    }

    @Override
    public List<PluginEntry> getEntries() {
        // Ids are deduplicated, and ids whose plugin the registry does not return are dropped.
        return registry.getPluginMetadata().stream()
                .map(metadata -> metadata.id())
                .distinct()
                .map(this::findEntry)
                .filter(Objects::nonNull)
                .toList();
    }

    @Override
    public PluginEntry findEntry(String pluginId) {
        BaseBrivezoPlugin plugin = registry.getPlugin(pluginId);
        // Makes a new entry on each call; null means the plugin is not loaded.
        return plugin == null ? null : new PluginEntry(pluginId, plugin);
    }
}
