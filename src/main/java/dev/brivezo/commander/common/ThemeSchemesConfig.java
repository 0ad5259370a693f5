package dev.brivezo.commander.common;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The stored theme choice, kept as setting {@code themes.config}: which theme is active and the
 * user's own schemes by id. Built-in themes come from {@link ThemeSchemes} and are not stored.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ThemeSchemesConfig {

    /** Id of the active theme: a {@link ThemeSchemes} name or the id of a user scheme. */
    private String activeThemeId;

    /** User schemes by id, in the order they were created. */
    private Map<String, UserScheme> schemes = new LinkedHashMap<>();

    /** The configuration before anything is saved: the default built-in theme, no user schemes. */
    public static ThemeSchemesConfig defaults() {
        // The all-args constructor skips the field initializers, so a map must be passed here;
        // null would leave schemes null.
        return new ThemeSchemesConfig(ThemeSchemes.getDefaultThemeName(), new LinkedHashMap<>());
    }

    /** A user scheme as stored: its display name and UI defaults (colours, base L&F, font). */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class UserScheme {
        /**
         * The empty uiDefaults map applies only with the no-args constructor.
         */
        private String name;
        private Map<String, String> uiDefaults = new LinkedHashMap<>();
    }
}
