package dev.brivezo.commander.workspace;

import java.awt.Color;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import dev.brivezo.commander.common.Messages;

/**
 * The workspace color palette: eight fixed presets, identified by hexadecimal value, each with a
 * name resolved through the application's message bundle.
 */
public final class WorkspaceAccents {

    /** One preset: a stable name and its hexadecimal color. */
    public record Accent(String name, String hex) {

        /**
         * The preset's color.
         *
         * @return the color of the preset.
         */
        public Color color() {
            return Color.decode(hex);
        }

        /**
         * The localized display name.
         *
         * @return The localized display name.
         */
        public String label() {
            return Messages.getMessage("workspace.accent." + name.toLowerCase(Locale.ROOT));
        }
    }

    /** The presets, in menu order. */
    public static final List<Accent> presets = List.of(
            new Accent("Blue", "#4c8df6"),
            new Accent("Green", "#3fb950"),
            new Accent("Orange", "#e8912d"),
            new Accent("Purple", "#a371f7"),
            new Accent("Red", "#e5534b"),
            new Accent("Teal", "#2bb3a3"),
            new Accent("Yellow", "#d4b21f"),
            new Accent("Pink", "#e06cb0")
    );

    /**
     * Only lower-case digits are allowed because input is lower-cased before matching. It needs
     * exactly six digits, so "#abc" and "#aabbccdd" are rejected.
     */
    private static final Pattern hexPattern = Pattern.compile("#[0-9a-f]{6}");

    private WorkspaceAccents() {
    }

    /** @return the lower-case hexadecimal form, or {@code null} for anything that is not {@code #rrggbb}. */
    public static String normalizeHex(String hex) {
        if (hex == null) {
            return null;
        }
        // For example, " #4C8DF6 " becomes "#4c8df6", the form the presets use.
        String normalized = hex.trim().toLowerCase(Locale.ROOT);
        return hexPattern.matcher(normalized).matches() ? normalized : null;
    }

    /** @return the color for any well-formed hexadecimal value, or {@code null} when it is not one. */
    public static Color toColor(String hex) {
        String normalized = normalizeHex(hex);
        // Color.decode cannot fail here, because the value already matched the pattern.
        return normalized == null ? null : Color.decode(normalized);
    }

    /**
     * The preset least used by the given values; on a tie, the earliest preset.
     *
     * @param inUseHexes The hexadecimal value of every workspace.
     * @return the hexadecimal value of the preset least often used by the given workspaces.
     */
    public static String leastUsedHex(Collection<String> inUseHexes) {
        Accent least = presets.get(0);
        // Starting at Long.MAX_VALUE makes the first preset win its comparison, and the strict
        // less-than keeps the earliest preset on a tie. Counts use exact string equality, so the
        // values must already be normalized. For example, blue, blue, green gives orange, and an
        // empty collection gives blue.
        long leastCount = Long.MAX_VALUE;
        for (Accent accent : presets) {
            long count = inUseHexes.stream().filter(accent.hex()::equals).count();
            if (count < leastCount) {
                least = accent;
                leastCount = count;
            }
        }
        return least.hex();
    }

    /** @return the preset's stable name, or {@code null} for a value outside the palette. */
    public static String nameOfHex(String hex) {
        String normalized = normalizeHex(hex);
        return presets.stream().filter(accent -> accent.hex().equals(normalized)).map(Accent::name).findFirst().orElse(null);
    }

    /**
     * Mixes the color toward {@code text} in steps of a tenth until its contrast ratio against
     * {@code surface} reaches 3.0, or until it is fully {@code text}.
     */
    public static Color ensureContrast(Color color, Color surface, Color text) {
        final double minimumContrast = 3.0;
        Color adjusted = color;
        // Each step mixes from the original color, not the previous result, so step 3 is 30% text.
        // At step 10 the result equals text, and the loop stops there even if contrast is still
        // below 3.0. A color that already meets it is returned unchanged.
        for (int step = 1; step <= 10 && contrastRatio(adjusted, surface) < minimumContrast; step++) {
            adjusted = mix(color, text, step / 10f);
        }
        return adjusted;
    }

    /**
     * Mixes two colors channel by channel.
     *
     * @param base The base color.
     * @param other The color to mix the base color with.
     * @param fraction The fraction of the other color that is mixed in.
     * @return the mixed color.
     */
    public static Color mix(Color base, Color other, float fraction) {
        // The fraction must lie in 0..1. Outside that range a channel can leave 0..255 and the
        // Color constructor throws.
        int red = Math.round(base.getRed() * (1 - fraction) + other.getRed() * fraction);
        int green = Math.round(base.getGreen() * (1 - fraction) + other.getGreen() * fraction);
        int blue = Math.round(base.getBlue() * (1 - fraction) + other.getBlue() * fraction);
        return new Color(red, green, blue);
    }

    static double contrastRatio(Color first, Color second) {
        double la = relativeLuminance(first);
        double lb = relativeLuminance(second);
        // The argument order does not matter. The 0.05 offset keeps the ratio finite, from 1 for
        // equal colors to 21 for white on black (1.05 / 0.05).
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    private static double relativeLuminance(Color color) {
        return 0.2126 * linearize(color.getRed())
                + 0.7152 * linearize(color.getGreen())
                + 0.0722 * linearize(color.getBlue());
    }

    private static double linearize(int channel) {
        double value = channel / 255.0;
        return value <= 0.03928 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }
}
