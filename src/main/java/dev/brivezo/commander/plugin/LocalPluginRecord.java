package dev.brivezo.commander.plugin;

import java.util.List;

/**
 * The approval of an installed local plugin bundle: the file it is stored as, its SHA-256, whether
 * it is reloaded from its source when that changes, when it was approved, and the plugins it declares.
 */
public record LocalPluginRecord(String fileName, String sha256, boolean autoReload, String installedAt,
                                String source, List<String> pluginIds) {
}
