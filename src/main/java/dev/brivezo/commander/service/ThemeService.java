package dev.brivezo.commander.service;

import com.google.inject.Inject;

import dev.brivezo.commander.common.ThemeConfigStore;
import dev.brivezo.commander.common.ThemeSchemes;
import dev.brivezo.commander.common.ThemeSchemesConfig;
import dev.brivezo.commander.common.UiDefaultsCopier;
import dev.brivezo.commander.config.EventBus;
import dev.brivezo.commander.event.ThemeChangedEvent;
import dev.brivezo.platform.BrivezoThemeScheme;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

/**
 * The themes on offer and the active one: the read-only built-in FlatLaf themes of
 * {@link ThemeSchemes} plus the user's saved schemes, kept through {@link ThemeConfigStore}.
 * Built-in themes are never changed; saving one stores a copy.
 */
@Slf4j
public class ThemeService {

    private static final String USER_PREFIX = "user:";

    @Inject
    private ThemeConfigStore store;

    @Inject
    private EventBus eventBus;

    /** One line of the theme list. */
    public record ThemeSummary(String id, String name, boolean readOnly, boolean active) {
    }

    /** The active theme id; falls back to the default built-in theme when the stored one is gone. */
    public String activeThemeId() {
        String id = store.getConfig().getActiveThemeId();
        return id != null && findScheme(id) != null ? id : ThemeSchemes.getDefaultThemeName();
    }

    public BrivezoThemeScheme activeScheme() {
        return findScheme(activeThemeId());
    }

    /** The built-in themes followed by the user's schemes. */
    public List<ThemeSummary> listThemes() {
        String active = activeThemeId();
        List<ThemeSummary> result = new ArrayList<>();
        ThemeSchemes.getThemes().forEach((id, scheme) ->
                result.add(new ThemeSummary(id, scheme.getName(), true, id.equals(active))));
        userSchemes().forEach((id, scheme) ->
                result.add(new ThemeSummary(id, scheme.getName(), false, id.equals(active))));
        return result;
    }

    /** The scheme with this id, or null when there is none. */
    public BrivezoThemeScheme findScheme(String id) {
        if (id == null) {
            return null;
        }
        ThemeSchemesConfig.UserScheme user = userSchemes().get(id);
        if (user != null) {
            return new BrivezoThemeScheme(user.getName(), UiDefaultsCopier.copy(user.getUiDefaults()));
        }
        return ThemeSchemes.getTheme(id);
    }

    public boolean isBuiltIn(String id) {
        return !userSchemes().containsKey(id) && ThemeSchemes.hasTheme(id);
    }

    /** Saves a copy of the default built-in theme under a new name; returns the new id. */
    public String duplicateBuiltIn(String name) {
        return duplicateScheme(ThemeSchemes.getDefaultThemeName(), name);
    }

    /** Saves a copy of the theme {@code id} under a new name; returns the new id. */
    public String duplicateScheme(String id, String name) {
        BrivezoThemeScheme source = findScheme(id);
        if (source == null) {
            source = ThemeSchemes.getTheme(ThemeSchemes.getDefaultThemeName());
        }
        return putScheme(newId(), name, source.getUiDefaults());
    }

    /**
     * Stores {@code scheme} under {@code id}. A built-in (or unknown) id is saved as a new user
     * scheme instead. Returns the id it was stored under.
     */
    public String saveScheme(String id, BrivezoThemeScheme scheme) {
        String target = userSchemes().containsKey(id) ? id : newId();
        return putScheme(target, scheme.getName(), scheme.getUiDefaults());
    }

    /** Removes a user scheme; when it was active the default built-in theme becomes active. */
    public void deleteTheme(String id) {
        if (!userSchemes().containsKey(id)) {
            return;
        }
        ThemeSchemesConfig config = copyOfConfig();
        config.getSchemes().remove(id);
        if (id.equals(config.getActiveThemeId())) {
            config.setActiveThemeId(ThemeSchemes.getDefaultThemeName());
        }
        store.setConfig(config);
        log.info("Deleted theme {}", id);
    }

    /** Makes the theme active, stores the choice and tells the windows to restyle. */
    public void activate(String id) {
        BrivezoThemeScheme scheme = findScheme(id);
        if (scheme == null) {
            log.warn("Cannot activate unknown theme {}", id);
            return;
        }
        ThemeSchemesConfig config = copyOfConfig();
        config.setActiveThemeId(id);
        store.setConfig(config);
        log.info("Activated theme {} ({})", id, scheme.getName());
        eventBus.publish(new ThemeChangedEvent(this, scheme));
    }

    private String putScheme(String id, String name, Map<String, String> uiDefaults) {
        ThemeSchemesConfig config = copyOfConfig();
        config.getSchemes().put(id, new ThemeSchemesConfig.UserScheme(name, new LinkedHashMap<>(uiDefaults)));
        store.setConfig(config);
        return id;
    }

    private Map<String, ThemeSchemesConfig.UserScheme> userSchemes() {
        Map<String, ThemeSchemesConfig.UserScheme> schemes = store.getConfig().getSchemes();
        return schemes == null ? Map.of() : schemes;
    }

    /** A copy to change and store, so the cached configuration only changes through the store. */
    private ThemeSchemesConfig copyOfConfig() {
        return new ThemeSchemesConfig(store.getConfig().getActiveThemeId(), new LinkedHashMap<>(userSchemes()));
    }

    private static String newId() {
        return USER_PREFIX + UUID.randomUUID();
    }
}
