/*
 * Stores a theme's base look-and-feel class name under one key of its UI defaults map, falling
 * back to FlatLaf Darcula when the value is absent or blank. It also lists the look-and-feels a
 * user can pick.
 */
package dev.brivezo.commander.common;

import com.formdev.flatlaf.intellijthemes.FlatAllIJThemes;

import dev.brivezo.platform.BrivezoThemeScheme;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ThemeSettings {

    public static final String BASE_LAF_KEY = "brivezo.base.laf";
    public static final String DEFAULT_BASE_LAF = "com.formdev.flatlaf.FlatDarculaLaf";

    private ThemeSettings() {
    }

    public static boolean isBaseLafKey(String key) {
        return BASE_LAF_KEY.equals(key);
    }

    public static String getBaseLaf(BrivezoThemeScheme scheme) {
        String baseLaf = scheme == null ? null : scheme.getUiDefaults().get(BASE_LAF_KEY);
        return baseLaf == null || baseLaf.isBlank() ? DEFAULT_BASE_LAF : baseLaf;
    }

    public static Map<String, String> withBaseLaf(Map<String, String> source, String baseLaf) {
        // The source map is copied, not changed, and its key order is kept.
        Map<String, String> result = new LinkedHashMap<>(source == null ? Map.of() : source);
        result.put(BASE_LAF_KEY, baseLaf == null || baseLaf.isBlank() ? DEFAULT_BASE_LAF : baseLaf);
        return result;
    }

    public static LinkedHashMap<String, String> getThemeOptions() {
        // A new map is built on each call, mapping display name to class name, with the two core
        // FlatLaf themes first and then the IntelliJ themes in library order.
        LinkedHashMap<String, String> options = new LinkedHashMap<>();
        options.put("FlatLaf Darcula", DEFAULT_BASE_LAF);
        options.put("FlatLaf Light", "com.formdev.flatlaf.FlatLightLaf");

        for (FlatAllIJThemes.FlatIJLookAndFeelInfo info : FlatAllIJThemes.INFOS) {
            options.put(info.getName(), info.getClassName());
        }

        return options;
    }
}
