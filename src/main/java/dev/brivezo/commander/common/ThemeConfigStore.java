/*
 * Keeps the theme scheme configuration in the "themes" settings namespace under key "config", and
 * caches it in memory after first access. After injection, a legacy config/themes.json is imported
 * when no stored value exists yet. getConfig loads the stored value or the defaults once.
 * setConfig writes through to settings before updating the cache, and both methods are
 * synchronized on the instance.
 */
package dev.brivezo.commander.common;

import com.google.inject.Inject;

import dev.brivezo.commander.service.AppPaths;
import dev.brivezo.platform.BrivezoSettings;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Slf4j
public class ThemeConfigStore {

    @Inject private BrivezoSettings settings;

    @Inject private ObjectMapper objectMapper;

    /**
     * One-shot migration from the legacy {@code config/themes.json} file into
     * the {@code themes} settings namespace. The file is then renamed to
     * {@code themes.json.migrated} so the import only happens once.
     * Failures are logged without affecting startup.
     */
    @PostConstruct
    void migrateLegacyThemes() {
        Path legacy = AppPaths.resolve("config", "themes.json");
        if (!Files.exists(legacy)) {
            return;
        }
        try {
            // An existing stored value wins; in that case the file is only archived, not read.
            if (settings.get("themes", "config") == null) {
                ThemeSchemesConfig value = objectMapper.readValue(Files.readAllBytes(legacy), ThemeSchemesConfig.class);
                setConfig(value);
                log.info("Migrated legacy {} into the '{}' settings namespace",
                        "themes.json", "themes");
            }
            Path archived = legacy.resolveSibling("themes.json.migrated");
            try {
                // The move runs whether or not the import happened. If it fails, the file stays in
                // place and the archive step is tried again on the next start.
                Files.move(legacy, archived, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                log.warn("Failed to archive legacy {} to {}: {}", "themes.json", archived, e.toString());
            }
        } catch (IOException | JacksonException e) {
            // A read or parse failure also skips the archive step, so the import is retried on the
            // next start.
            log.warn("Failed to migrate legacy {}: {}", "themes.json", e.toString());
        }
    }

    private ThemeSchemesConfig config;

    public synchronized ThemeSchemesConfig getConfig() {
        if (config == null) {
            // Settings are read only on the first call; afterwards the cached object is returned.
            config = settings.getOrDefault(
                    "themes",
                    "config",
                    ThemeSchemesConfig.defaults());
        }
        return config;
    }

    public synchronized void setConfig(ThemeSchemesConfig config) {
        settings.set("themes", "config", config);
        this.config = config;
    }
}
