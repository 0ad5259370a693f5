package dev.brivezo.commander.plugin;

import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.FullscreenBrivezoPlugin;

/**
 * One plugin as its bundle's {@code plugin.json} declares it (built by {@link PluginDescriptorReader}).
 */
public record PluginMetadata(
        String className,
        BaseBrivezoPlugin.Type type,
        String id,
        String name,
        String version,
        String description,
        String author,
        String license,
        String website,
        String pageUrl,
        String docUrl,
        BaseBrivezoPlugin.Developer developer,
        boolean singleton,
        int priority,
        FullscreenBrivezoPlugin.Role role,
        String platformSdkVersion,
        boolean connections
) {
}
