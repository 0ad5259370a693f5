/*
 * Builds, once at class initialisation, an unmodifiable map of the FlatLaf IntelliJ themes as
 * BrivezoThemeScheme objects, keyed by the simple name of each look-and-feel class and kept in the
 * library's listing order. Each scheme's UI defaults are built from a map holding only the base
 * look-and-feel key, set to that theme's class.
 */
package dev.brivezo.commander.common;

import com.formdev.flatlaf.intellijthemes.FlatAllIJThemes;

import dev.brivezo.platform.BrivezoThemeScheme;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ThemeSchemes {
    private static final Map<String, BrivezoThemeScheme> themes = loadThemes();

    private ThemeSchemes() {}

    public static String getDefaultThemeName() {
        return "FlatNordIJTheme";
    }

    public static boolean hasTheme(String name) {
        return themes.containsKey(name);
    }

    public static Map<String, BrivezoThemeScheme> getThemes() {
        return themes;
    }

    public static BrivezoThemeScheme getTheme(String name) {
        // An unknown name gives null.
        return themes.get(name);
    }

    private static Map<String, BrivezoThemeScheme> loadThemes() {
        Map<String, BrivezoThemeScheme> result = new LinkedHashMap<>();

        for (FlatAllIJThemes.FlatIJLookAndFeelInfo info : FlatAllIJThemes.INFOS) {
            result.put(
                    toSimpleName(info.getClassName()),
                    new BrivezoThemeScheme(info.getName(), UiDefaultsCopier.copy(ThemeSettings.withBaseLaf(Map.of(), info.getClassName())))
            );
        }

        return Collections.unmodifiableMap(result);
    }

    private static String toSimpleName(String className) {
        int lastDot = className.lastIndexOf('.');
        // For example, com.formdev.flatlaf.intellijthemes.FlatNordIJTheme becomes FlatNordIJTheme;
        // a name without dots is returned unchanged.
        return lastDot >= 0 ? className.substring(lastDot + 1) : className;
    }
}
