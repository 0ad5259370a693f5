/*
 * Supplies each plugin with the host's shared services. The event bus and the settings are
 * injected and exposed directly. The theme and the locale are looked up on every call, so a plugin
 * reading them later sees the current values. Credential stores and data folders are derived from
 * the plugin id passed in.
 */
package dev.brivezo.commander.plugin;

import com.google.inject.Inject;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.service.AppPaths;
import dev.brivezo.commander.service.CredentialService;
import dev.brivezo.commander.service.ThemeService;
import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.BrivezoThemeScheme;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.plugin.BrivezoPluginContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import lombok.Getter;

/**
 * The context every plugin is initialised with: the shared event bus, the active theme and
 * language, the settings, a credential store and a data folder per plugin.
 */
public class PluginContextImpl implements BrivezoPluginContext {

    @Inject
    @Getter
    private BrivezoEventBus eventBus;
    @Inject
    @Getter
    private BrivezoSettings settings;
    @Inject
    private ThemeService themeService;
    @Inject
    private CredentialService credentialService;

    @Override
    public BrivezoThemeScheme getTheme() {
        // Read from the theme service on each call rather than stored, so it follows theme
        // changes.
        return themeService.activeScheme();
    }

    @Override
    public Locale getLocale() {
        return Messages.getLocale();
    }

    @Override
    public BrivezoCredentialStore credentialStore(String pluginId) {
        return credentialService.createStore(pluginId);
    }

    @Override
    public Path dataDirectory(String pluginId) {
        // Each plugin gets the folder plugins/<pluginId> under the data directory; it is created
        // on each call if missing, and an IOException is rethrown unchecked.
        Path dir = AppPaths.dataDir("plugins").resolve(pluginId);
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
