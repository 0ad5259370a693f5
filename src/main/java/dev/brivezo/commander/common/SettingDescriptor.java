package dev.brivezo.commander.common;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Self-describing metadata for a single editable setting: where it lives
 * ({@link #namespace} + {@link #key}), how to display it (label, category,
 * type, options) and how to find it in search ({@link #keywords}).
 *
 * @param namespace    storage namespace ({@code BrivezoSettings} group)
 * @param key          storage key within the namespace
 * @param label        human-readable label, also the primary search target
 * @param description  longer help text shown under the control
 * @param category     grouping label
 * @param type         editor widget hint
 * @param defaultValue value used when nothing is stored
 * @param options      ordered option values for {@link SettingType#ENUM}
 * @param optionLabels display labels keyed by option value (may be empty;
 *                     missing entries fall back to the raw value)
 * @param min          minimum for {@link SettingType#INTEGER}
 * @param max          maximum for {@link SettingType#INTEGER}
 * @param keywords     extra search terms beyond label/description
 */
public record SettingDescriptor(String namespace,
                                String key,
                                String label,
                                String description,
                                String category,
                                SettingType type,
                                Object defaultValue,
                                List<String> options,
                                Map<String, String> optionLabels,
                                Integer min,
                                Integer max,
                                List<String> keywords) {

    /**
     * Null collections become empty, and the rest become immutable copies. List.copyOf and
     * Map.copyOf throw on null elements, keys or values.
     */
    public SettingDescriptor {
        options = options == null ? List.of() : List.copyOf(options);
        optionLabels = optionLabels == null ? Map.of() : Map.copyOf(optionLabels);
        keywords = keywords == null ? List.of() : List.copyOf(keywords);
    }

    /**
     * Convenience factory for a boolean setting.
     */
    public static SettingDescriptor bool(String namespace,
                                         String key,
                                         String label,
                                         String description,
                                         String category,
                                         boolean defaultValue,
                                         String... keywords) {
        // List.of throws if the keywords array or any keyword is null. The same applies to every
        // factory.
        return new SettingDescriptor(namespace, key, label, description, category,
                SettingType.BOOLEAN, defaultValue, List.of(), Map.of(), null, null,
                List.of(keywords));
    }

    /**
     * Convenience factory for an integer setting.
     */
    public static SettingDescriptor integer(String namespace,
                                            String key,
                                            String label,
                                            String description,
                                            String category,
                                            int defaultValue,
                                            Integer min,
                                            Integer max,
                                            String... keywords) {
        // min and max stay boxed so null can mean no bound. Their order is not checked here.
        return new SettingDescriptor(namespace, key, label, description, category,
                SettingType.INTEGER, defaultValue, List.of(), Map.of(), min, max,
                List.of(keywords));
    }

    /**
     * Convenience factory for a free-text string setting.
     */
    public static SettingDescriptor text(String namespace,
                                         String key,
                                         String label,
                                         String description,
                                         String category,
                                         String defaultValue,
                                         String... keywords) {
        return new SettingDescriptor(namespace, key, label, description, category,
                SettingType.STRING, defaultValue == null ? "" : defaultValue,
                List.of(), Map.of(), null, null, List.of(keywords));
    }

    /**
     * Convenience factory for an enum setting whose displayed options are the
     * raw option values.
     */
    public static SettingDescriptor enumeration(String namespace,
                                                String key,
                                                String label,
                                                String description,
                                                String category,
                                                String defaultValue,
                                                List<String> options,
                                                String... keywords) {
        // A null options list becomes empty in the constructor. defaultValue is not checked
        // against the options.
        return new SettingDescriptor(namespace, key, label, description, category,
                SettingType.ENUM, defaultValue, options, Map.of(), null, null,
                List.of(keywords));
    }

    /**
     * Convenience factory for an enum setting with a separate display label per
     * option value.
     */
    public static SettingDescriptor enumeration(String namespace,
                                                String key,
                                                String label,
                                                String description,
                                                String category,
                                                String defaultValue,
                                                Map<String, String> optionLabels,
                                                String... keywords) {
        // Option order follows the map's iteration order, so pass a LinkedHashMap for a fixed
        // order. Building the list first keeps that order after Map.copyOf. A null map throws
        // here.
        return new SettingDescriptor(namespace, key, label, description, category,
                SettingType.ENUM, defaultValue, List.copyOf(optionLabels.keySet()),
                optionLabels, null, null, List.of(keywords));
    }

    /**
     * Returns the display label for an enum option value, falling back to the
     * raw value when no label is registered.
     *
     * @param option the stored option value
     */
    public String optionLabel(String option) {
        // Values without a registered label are shown as the raw value itself.
        return optionLabels.getOrDefault(option, option);
    }

    /**
     * The dotted identifier used to address this setting
     * ({@code namespace + "." + key}).
     */
    public String qualifiedKey() {
        // For example, namespace "editor" and key "fontSize" give "editor.fontSize".
        return namespace + "." + key;
    }

    /**
     * Case-insensitive substring match against the label, description,
     * qualified key, category, any keyword, or option label. A {@code null} or
     * blank query matches every descriptor.
     *
     * @param query lower-cased is not required; matching is case-insensitive
     * @return {@code true} when the descriptor is relevant to the query
     */
    public boolean matches(String query) {
        if (query == null || query.isBlank()) {
            return true;
        }
        // Trimmed and lower-cased with Locale.ROOT, the same as every haystack, so " Font "
        // matches "Font size" under any default locale.
        String needle = query.toLowerCase(Locale.ROOT).trim();
        if (contains(label, needle)
                || contains(description, needle)
                || contains(qualifiedKey(), needle)
                || contains(category, needle)) {
            return true;
        }
        for (String keyword : keywords) {
            if (contains(keyword, needle)) {
                return true;
            }
        }
        // Only option labels are searched. Raw option values match only when they also appear in
        // another field.
        for (String optionLabelValue : optionLabels.values()) {
            if (contains(optionLabelValue, needle)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(String haystack, String needle) {
        // Null fields, such as a missing description, never match.
        return haystack != null && haystack.toLowerCase(Locale.ROOT).contains(needle);
    }
}
