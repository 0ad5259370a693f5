package dev.brivezo.commander.ui;

import com.jediterm.terminal.ui.settings.SettingsProvider;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

/**
 * The look of the terminals embedded in the file panels, taken from the active look and feel:
 * a monospaced font of the program's font size and the text area's colours.
 */
public final class TerminalStyle {

    private TerminalStyle() {
    }

    /** Settings for a new terminal widget. */
    public static SettingsProvider settingsProvider() {
        Font base = UIManager.getFont("defaultFont");
        // 14 applies when the look and feel defines no defaultFont.
        int size = base != null ? base.getSize() : 14;
        Color foreground = color("TextArea.foreground", null);
        return new SettingsProvider() {
            @Override
            public Font getTerminalFont() {
                return new Font(Font.MONOSPACED, Font.PLAIN, size);
            }

            @Override
            public Color getDefaultForeground() {
                return foreground;
            }
        };
    }

    /** The background behind the terminal text. */
    public static Color backgroundColor() {
        // Falls back to the panel colour, then to black, so the result is never null.
        return color("TextArea.background", color("Panel.background", Color.BLACK));
    }

    private static Color color(String key, Color fallback) {
        Color color = UIManager.getColor(key);
        // new Color(int) ignores alpha, so the copy is always an opaque plain Color and not the
        // look and feel's own object.
        return color != null ? new Color(color.getRGB()) : fallback;
    }
}
