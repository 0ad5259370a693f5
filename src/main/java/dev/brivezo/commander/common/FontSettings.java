/*
 * Reads and writes the editor font family and size, stored as strings in a theme scheme's UI
 * defaults, and replaces any missing, blank or unusable value with the defaults. The getters read
 * a scheme, and withFontSettings builds the map to store back.
 */
package dev.brivezo.commander.common;

import dev.brivezo.platform.BrivezoThemeScheme;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FontSettings {

    public static final String FAMILY_KEY = "brivezo.font.family";
    public static final String SIZE_KEY = "brivezo.font.size";
    public static final String DEFAULT_FAMILY = "JetBrains Mono";
    public static final int DEFAULT_SIZE = 14;

    private FontSettings() {
    }

    public static boolean isFontKey(String key) {
        return FAMILY_KEY.equals(key) || SIZE_KEY.equals(key);
    }

    public static String getFontFamily(BrivezoThemeScheme scheme) {
        String family = scheme == null ? null : scheme.getUiDefaults().get(FAMILY_KEY);
        return family == null || family.isBlank() ? DEFAULT_FAMILY : family;
    }

    /**
     * Sizes outside 8 to 32 are replaced by the default, not clamped. For example, " 40" trims and
     * parses to 40, which yields 14, and "abc" or "" fail to parse and also yield 14.
     */
    public static int getFontSize(BrivezoThemeScheme scheme) {
        String size = scheme == null ? null : scheme.getUiDefaults().get(SIZE_KEY);
        if (size == null) {
            return DEFAULT_SIZE;
        }
        try {
            int parsed = Integer.parseInt(size.trim());
            return parsed >= 8 && parsed <= 32 ? parsed : DEFAULT_SIZE;
        } catch (NumberFormatException e) {
            return DEFAULT_SIZE;
        }
    }

    public static Map<String, String> withFontSettings(Map<String, String> source, String fontFamily, int fontSize) {
        // The source is copied into a LinkedHashMap, so it keeps its key order and is left
        // unchanged. Both font keys are then overwritten, with the same fallbacks as the getters.
        Map<String, String> result = new LinkedHashMap<>(source == null ? Map.of() : source);
        result.put(FAMILY_KEY, fontFamily == null || fontFamily.isBlank() ? DEFAULT_FAMILY : fontFamily);
        result.put(SIZE_KEY, Integer.toString(fontSize >= 8 && fontSize <= 32 ? fontSize : DEFAULT_SIZE));
        return result;
    }
}
