/*
 * Lists plugin entries, each pairing an id with a plugin instance, and finds one entry by id;
 * Lombok generates the entry getters.
 */
package dev.brivezo.commander.transfer;

import dev.brivezo.platform.plugin.BaseBrivezoPlugin;

import java.util.List;

import lombok.Getter;

public interface PluginCatalog {

	List<PluginEntry> getEntries();

	PluginEntry findEntry(String pluginId);

	@Getter
	public final class PluginEntry {
		private final String id;
		private final BaseBrivezoPlugin plugin;

		public PluginEntry(String id, BaseBrivezoPlugin plugin) {
			this.id = id;
			this.plugin = plugin;
		}
	}
}
