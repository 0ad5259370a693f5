package dev.brivezo.commander.plugin;

/**
 * The warning shown before a local plugin is installed; {@code version} is null when the text has none.
 */
public record PluginInfo(String version, String text) {
}
