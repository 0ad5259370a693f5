package dev.brivezo.commander.plugin;

/**
 * The outcome of installing or uninstalling a local plugin, with a message for the user.
 */
public record LocalPluginResult(boolean succeeded, String message) {
}
