/*
 * Stand-in for the Brivezo plugin API (dev.brivezo.platform), which is not published anywhere.
 * Written from the calls that Brivezo Commander makes; compiled into the program so that
 * plugins loaded at run time link against it.
 */
package dev.brivezo.platform.plugin;

import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.BrivezoThemeScheme;
import dev.brivezo.platform.events.BrivezoEventBus;

import java.nio.file.Path;
import java.util.Locale;

/**
 * What the host hands to its plugins: the event bus, the active theme and locale, settings,
 * a per-plugin credential store and a per-plugin data folder.
 */
public interface BrivezoPluginContext {

    BrivezoEventBus getEventBus();

    BrivezoThemeScheme getTheme();

    Locale getLocale();

    BrivezoSettings getSettings();

    /** The keyring-backed secrets of the plugin with this id. */
    BrivezoCredentialStore credentialStore(String pluginId);

    /** A folder of the plugin's own under the host's home directory (created on demand). */
    Path dataDirectory(String pluginId);
}
