package dev.brivezo.commander.service;

import com.google.inject.Inject;

import dev.brivezo.commander.common.Version;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Remembers which updates the user has been told about (settings {@code update/announcedPlugins}
 * and {@code update/announcedCommander}), so that each one is announced once.
 */
public class PluginUpdateNotifier {

    private static final String SECTION = "update";

    @Inject
    private SettingsStore settings;

    /** Records the announced plugin updates and forgets those no longer on offer. */
    public void markPluginsAnnounced(List<PluginUpdateAvailability> announced, List<PluginUpdateAvailability> available) {
        Map<String, Object> stored = new LinkedHashMap<>(announcedPlugins());
        // Drops ids no longer on offer, so the same version offered again later is announced
        // again.
        stored.keySet().retainAll(available.stream().map(PluginUpdateAvailability::pluginId).toList());
        // Keeps the offered version per plugin id; a newer version later differs and is announced
        // afresh.
        announced.forEach(update -> stored.put(update.pluginId(), update.availableVersion()));
        settings.set(SECTION, "announcedPlugins", stored);
    }

    public boolean isPluginAnnounced(PluginUpdateAvailability update) {
        // A missing id or another stored version counts as not announced.
        return Objects.equals(announcedPlugins().get(update.pluginId()), update.availableVersion());
    }

    public void markCommanderAnnounced(Version version) {
        settings.set(SECTION, "announcedCommander", version.toString());
    }

    public boolean isCommanderAnnounced(Version version) {
        // Stored and compared as Version.toString().
        return version.toString().equals(settings.get(SECTION, "announcedCommander"));
    }

    private Map<String, Object> announcedPlugins() {
        return settings.getOrDefault(SECTION, "announcedPlugins", Map.of());
    }
}
