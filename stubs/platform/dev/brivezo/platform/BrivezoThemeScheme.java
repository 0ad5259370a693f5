/*
 * Stand-in for the Brivezo plugin API (dev.brivezo.platform), which is not published anywhere.
 * Written from the calls that Brivezo Commander makes; compiled into the program so that
 * plugins loaded at run time link against it.
 */
package dev.brivezo.platform;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * A named colour scheme: Swing UI defaults written as strings (colours as {@code #RRGGBB}).
 */
@Getter
public class BrivezoThemeScheme {

    private final String name;
    private final Map<String, String> uiDefaults;

    public BrivezoThemeScheme(String name, Map<String, String> uiDefaults) {
        this.name = name;
        this.uiDefaults = uiDefaults == null ? new LinkedHashMap<>() : new LinkedHashMap<>(uiDefaults);
    }

    /** The colour stored under {@code key}, or {@code defaultColor} when it is missing or not a colour. */
    public Color color(String key, Color defaultColor) {
        String value = uiDefaults.get(key);
        if (value == null || value.isBlank()) {
            return defaultColor;
        }
        String hex = value.trim().startsWith("#") ? value.trim().substring(1) : value.trim();
        try {
            long argb = Long.parseLong(hex, 16);
            return hex.length() == 8 ? new Color((int) argb, true) : new Color((int) argb);
        } catch (NumberFormatException e) {
            return defaultColor;
        }
    }
}
