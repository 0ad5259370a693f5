package dev.brivezo.commander.ui.main;

import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

/**
 * Finds the file panel plugin that can open an entry the current panel's plugin does not
 * support, such as an archive.
 */
@Slf4j
public final class FilePanelOpenResolver {

    private final PluginRegistry pluginRegistry;

    public FilePanelOpenResolver(PluginRegistry pluginRegistry) {
        this.pluginRegistry = pluginRegistry;
    }

    /**
     * A local entry that cannot be read is {@link Outcome#ACCESS_DENIED}; otherwise the first file
     * panel plugin that supports the entry, or {@link Outcome#UNSUPPORTED}.
     */
    public Resolution resolve(BrivezoResource resource) {
        Path path = resource.getPath();
        // Readability is checked only for local paths that exist; entries in other file systems go
        // straight to the plugins.
        if (path != null && path.getFileSystem() == FileSystems.getDefault()
                && Files.exists(path) && !Files.isReadable(path)) {
            // Only a SUPPORTED resolution carries a plugin id.
            return new Resolution(Outcome.ACCESS_DENIED, null);
        }
        // The first supporting plugin in registry order wins.
        for (FilePanelBrivezoPlugin plugin : pluginRegistry.pluginsOfType(FilePanelBrivezoPlugin.class)) {
            try {
                if (plugin.supports(resource)) {
                    return new Resolution(Outcome.SUPPORTED, pluginRegistry.metadataOf(plugin).id());
                }
            } catch (RuntimeException ex) {
                log.warn("Plugin {} failed to answer whether it supports {}: {}",
                        plugin.getClass().getName(), resource.getName(), ex.toString());
            }
        }
        return new Resolution(Outcome.UNSUPPORTED, null);
    }

    /** How an entry can be opened. */
    public enum Outcome {
        SUPPORTED,
        ACCESS_DENIED,
        UNSUPPORTED
    }

    /**
     * @param outcome  how the entry can be opened
     * @param pluginId the plugin that opens it, for {@link Outcome#SUPPORTED}
     */
    public record Resolution(Outcome outcome, String pluginId) {
    }
}
