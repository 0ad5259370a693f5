/*
 * Builds a row of twelve custom-painted buttons for F1 to F12. Each button draws its key name in a
 * gutter and a shortened caption on a coloured key area. A click or a triggered key publishes a
 * FunctionKeyCommandEvent on the event bus. Captions come from built-in defaults, from an explicit
 * label map, or from menu resources whose function-key string matches a key and modifier
 * combination. The resource chosen for each key is cached so a later trigger sends it along.
 * Button state changes only on the Swing event thread through runOnEdt, while the resource list
 * and the F2 visibility flag are volatile. initialize must run before the other methods, since it
 * creates the panel and the buttons.
 */
package dev.brivezo.commander.ui.functionBar;

import com.google.inject.Inject;

import dev.brivezo.commander.config.EventBus;
import dev.brivezo.commander.event.FunctionKeyCommandEvent;
import dev.brivezo.commander.workspace.WorkspaceAccents;
import dev.brivezo.platform.plugin.BrivezoMenuResource;

import jakarta.annotation.PostConstruct;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import lombok.Getter;

/**
 * Pasek klawiszy F1–F12 zbudowany z czysto tekstowych {@link JButton}ów (nie ikon).
 */
public class FunctionKeyBar {

    /**
     * A built-in default caption for one key number. An empty label becomes a disabled key once
     * applyLabels or applyMenuResources runs.
     */
    private record Item(int number, String label) {
    }

    /**
     * The result of parsing a menu resource's function-key string such as "Shift+F4": the key
     * number plus which modifiers must be held.
     */
    private record KeyBinding(int functionKeyNumber, boolean shiftDown, boolean ctrlDown, boolean altDown) {
    }

    /**
     * Colours for the whole bar. buildPalette and buildAccentPalette return one without touching
     * any component.
     */
    record BarPalette(
            Color barBackground,
            Color keyBackground,
            Color keyForeground,
            Color gutterForeground,
            Color disabledBackground,
            Color disabledForeground) {
    }

    /**
     * A button that paints itself entirely: a left gutter holding "F<n>", then a filled key area
     * with the short caption, ellipsized to fit. The colour fields hold defaults until applyColors
     * replaces them.
     */
    private static final class FunctionKeyButton extends JButton {

        /**
         * Translucent white laid over the key area while a flash is active.
         */
        private static final Color PRESSED_OVERLAY = new Color(255, 255, 255, 110);

        private final int functionKey;
        private String label;
        /**
         * The caption actually drawn; label keeps the full text, which feeds the tooltip.
         */
        private String shortLabel;
        private Color keyBackground = new Color(0x00, 0x80, 0x80);
        private Color keyForeground = Color.BLACK;
        private Color barBackground = Color.BLACK;
        private Color gutterForeground = new Color(0xD4, 0xD4, 0xD4);
        private Color disabledBackground = new Color(0x22, 0x4F, 0x4F);
        private Color disabledForeground = new Color(0x82, 0x82, 0x82);
        private boolean flashing;
        private Timer flashTimer;

        private FunctionKeyButton(int functionKey, String label) {
            this.functionKey = functionKey;
            this.label = label != null ? label : "";
            this.shortLabel = FunctionKeyLabels.shortLabel(this.label);
            setToolTipText(FunctionKeyLabels.tooltipFor(this.label));
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        }

        /**
         * Shows the pressed overlay for 140 ms. The single timer is created lazily and restarted,
         * so rapid repeated flashes extend the overlay rather than stacking timers.
         */
        private void flash() {
            flashing = true;
            repaint();
            if (flashTimer == null) {
                flashTimer = new Timer(140, event -> {
                    flashing = false;
                    repaint();
                });
                flashTimer.setRepeats(false);
            }
            flashTimer.restart();
        }

        private void updateLabel(String label) {
            this.label = label != null ? label : "";
            this.shortLabel = FunctionKeyLabels.shortLabel(this.label);
            setToolTipText(FunctionKeyLabels.tooltipFor(this.label));
            repaint();
        }

        private void applyColors(
                Color keyBackground,
                Color keyForeground,
                Color barBackground,
                Color gutterForeground,
                Color disabledBackground,
                Color disabledForeground) {
            this.keyBackground = keyBackground;
            this.keyForeground = keyForeground;
            this.barBackground = barBackground;
            this.gutterForeground = gutterForeground;
            this.disabledBackground = disabledBackground;
            this.disabledForeground = disabledForeground;
            repaint();
        }

        /**
         * Returns the text unchanged if it fits; otherwise it drops characters from the end until
         * the rest plus an ellipsis fits. For example, with 7-pixel characters, a 5-pixel ellipsis
         * and maxWidth 40, available is 35, so five characters remain and any trailing space is
         * removed before the ellipsis. Returns an empty string when nothing fits.
         */
        private static String ellipsize(String text, FontMetrics fontMetrics, int maxWidth) {
            if (maxWidth <= 0) {
                return "";
            }
            if (fontMetrics.stringWidth(text) <= maxWidth) {
                return text;
            }

            String ellipsis = "\u2026";
            int ellipsisWidth = fontMetrics.stringWidth(ellipsis);
            int available = maxWidth - ellipsisWidth;
            if (available <= 0) {
                return "";
            }

            int end = text.length();
            while (end > 0 && fontMetrics.stringWidth(text.substring(0, end)) > available) {
                end--;
            }
            return end == 0 ? "" : text.substring(0, end).stripTrailing() + ellipsis;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Paints on a copy of the graphics so rendering hints and colour changes do not leak
            // to the caller; the copy is disposed in finally.
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

                int width = getWidth();
                int height = getHeight();
                String keyText = "F" + functionKey;

                g2.setFont(getFont());
                FontMetrics fontMetrics = g2.getFontMetrics();
                // The gutter is the width of "F<n>" plus 3 pixels; the remaining width, never
                // negative, is the key area.
                int keyWidth = fontMetrics.stringWidth(keyText) + 3;
                int labelWidth = Math.max(0, width - keyWidth);

                g2.setColor(barBackground);
                g2.fillRect(0, 0, width, height);

                Color effectiveKeyBackground = isEnabled() ? keyBackground : disabledBackground;
                Color effectiveLabelForeground = isEnabled() ? keyForeground : disabledForeground;

                g2.setColor(effectiveKeyBackground);
                // The key area leaves a 1-pixel strip of bar background at the top and bottom.
                g2.fillRect(keyWidth, 1, labelWidth, Math.max(0, height - 2));

                // Centres the font's line box vertically. For height 28, font height 16 and ascent
                // 12, the baseline is 6 + 12 = 18.
                int baseline = (height - fontMetrics.getHeight()) / 2 + fontMetrics.getAscent();

                g2.setColor(isEnabled() ? gutterForeground : disabledForeground);
                g2.drawString(keyText, 0, baseline);

                if (!shortLabel.isBlank()) {
                    g2.setColor(effectiveLabelForeground);
                    // The caption starts 3 pixels into the key area and is ellipsized to the key
                    // width minus 6, leaving 3 pixels on each side.
                    g2.drawString(
                            ellipsize(shortLabel, fontMetrics, labelWidth - 6),
                            keyWidth + 3,
                            baseline);
                }

                if (flashing) {
                    g2.setColor(PRESSED_OVERLAY);
                    g2.fillRect(keyWidth, 1, labelWidth, Math.max(0, height - 2));
                }
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * Defaults for F1 to F12 in order. The array index is the key number minus one, which
     * flashButton and the label loops rely on when they index buttons.
     */
    private static final Item[] FUNCTION_KEYS = {
            new Item(1, "Help"),
            new Item(2, "User Commands"),
            new Item(3, ""),
            new Item(4, ""),
            new Item(5, ""),
            new Item(6, ""),
            new Item(7, ""),
            new Item(8, ""),
            new Item(9, "Pull-Down Menu"),
            new Item(10, "Quit"),
            new Item(11, "Plugin"),
            new Item(12, "Screen")
        };

    @Inject
    private EventBus eventBus;

    @Getter
    private JPanel panel;

    private Color accentColor;

    private final List<JButton> buttons = new ArrayList<>();
    /**
     * defaultLabels keeps the built-in captions. labels holds what is currently shown, and
     * dispatchKey sends it when no menu resource is mapped.
     */
    private final Map<Integer, String> defaultLabels = new HashMap<>();
    private final Map<Integer, String> labels = new HashMap<>();
    private final Map<Integer, BrivezoMenuResource> menuResourcesByKey = new HashMap<>();
    /**
     * The last list passed to applyMenuResources, which findMenuResource searches; applyLabels
     * resets it to empty.
     */
    private volatile List<BrivezoMenuResource> menuResources = List.of();
    private volatile boolean userCommandsVisible = true;

    @PostConstruct
    public void initialize() {
        // One row with a column per key and 4-pixel gaps, so all buttons share the width equally.
        panel = new JPanel(new GridLayout(1, FUNCTION_KEYS.length, 4, 0));
        panel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

        for (Item def : FUNCTION_KEYS) {
            defaultLabels.put(def.number, def.label);
            labels.put(def.number, def.label);
            JButton button = createButton(def.number, def.label);
            buttons.add(button);
            panel.add(button);
        }
        // Runs before any accent is set, so the first palette is the untinted look-and-feel one.
        applyPalette();
    }

    /** Fires the current mapping for {@code F}{@code n}. */
    public void triggerKey(int number) {
        // Uses the resource cached by the last applyMenuResources call. After applyLabels the
        // cache holds nothing for any key, and the event carries only the shown label.
        dispatchKey(number, menuResourcesByKey.get(number));
    }

    public void dispatchKey(int number, BrivezoMenuResource menuResource) {
        // A menu resource's name wins over the label currently shown for the key. The flash is
        // queued for the event thread, while the event is published on the calling thread.
        String sourceLabel = menuResource != null ? menuResource.getName() : labels.getOrDefault(number, "");
        flashButton(number);
        eventBus.publish(new FunctionKeyCommandEvent(this, number, sourceLabel, menuResource));
    }

    public BrivezoMenuResource findMenuResource(int number, boolean shiftDown, boolean ctrlDown, boolean altDown) {
        // F9 is never resolved to a menu resource, here or in applyMenuResources.
        if (number == 9) {
            return null;
        }
        // When several resources match the same key and modifiers, the first in list order wins.
        return menuResources.stream()
                .filter(resource -> matchesKey(resource, number, shiftDown, ctrlDown, altDown))
                .findFirst()
                .orElse(null);
    }

    public void flashButton(int number) {
        runOnEdt(() -> {
            int index = number - 1;
            // Numbers outside 1 to 12 are ignored, and disabled keys do not flash.
            if (index < 0 || index >= buttons.size()) {
                return;
            }
            FunctionKeyButton button = (FunctionKeyButton) buttons.get(index);
            if (!button.isEnabled()) {
                return;
            }
            button.flash();
        });
    }

    /** Applies the given labels to the keys. Empty string disables a key. */
    public void applyLabels(Map<Integer, String> newLabels) {
        // This field is cleared at once on the calling thread, while the per-key map and the
        // buttons are updated later on the event thread.
        menuResources = List.of();
        runOnEdt(() -> {
            for (int i = 1; i <= FUNCTION_KEYS.length; i++) {
                // Keys missing from the map get an empty label and are disabled; entries for
                // numbers outside 1 to 12 are ignored.
                String label = newLabels.getOrDefault(i, "");
                labels.put(i, label);
                menuResourcesByKey.remove(i);
                FunctionKeyButton button = (FunctionKeyButton) buttons.get(i - 1);
                button.updateLabel(label);
                button.setEnabled(!label.isBlank());
            }
        });
    }

    public void applyMenuResources(List<BrivezoMenuResource> resources, boolean shiftDown, boolean ctrlDown, boolean altDown) {
        List<BrivezoMenuResource> source = resources != null ? resources : List.of();
        // With no modifier held, keys without a matching resource fall back to their default
        // caption. With any modifier held they go blank and disabled; for example, Shift with only
        // a "Shift+F4" resource leaves every key except F4 disabled.
        boolean restoreDefaults = !shiftDown && !ctrlDown && !altDown;
        menuResources = source;
        runOnEdt(() -> {
            menuResourcesByKey.clear();
            for (int i = 1; i <= FUNCTION_KEYS.length; i++) {
                final int number = i;
                BrivezoMenuResource resource = number == 9
                        ? null
                        : source.stream()
                                .filter(candidate -> matchesKey(candidate, number, shiftDown, ctrlDown, altDown))
                                .findFirst()
                                .orElse(null);
                // A null entry is stored for unmatched keys, which triggerKey then dispatches
                // without a resource.
                menuResourcesByKey.put(i, resource);

                String label = resource != null
                        ? resource.getName()
                        : restoreDefaults ? labelFor(i) : "";
                labels.put(i, label);
                FunctionKeyButton button = (FunctionKeyButton) buttons.get(i - 1);
                button.updateLabel(label);
                button.setEnabled(!label.isBlank());
            }
        });
    }

    private static void runOnEdt(Runnable runnable) {
        // Runs at once on the event thread and otherwise queues the task, so callers off that
        // thread return before the change is visible.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        SwingUtilities.invokeLater(runnable);
    }

    /** Restores the built-in default labels. */
    public void resetLabels() {
        // Built through labelFor, so a hidden F2 comes out empty and disabled. Because it goes
        // through applyLabels, it also clears every menu-resource mapping.
        Map<Integer, String> defaults = new HashMap<>();
        for (int i = 1; i <= FUNCTION_KEYS.length; i++) {
            defaults.put(i, labelFor(i));
        }
        applyLabels(defaults);
    }

    /**
     * Whether built-in F2 ({@code F2 User Commands}) should appear in the default bar.
     * External menu resources still override the slot when present.
     */
    public void setUserCommandsVisible(boolean visible) {
        // Only read when default labels are next computed. The shown bar does not change until
        // resetLabels, or applyMenuResources with no modifiers, runs.
        this.userCommandsVisible = visible;
    }

    private String labelFor(int key) {
        if (key == 2 && !userCommandsVisible) {
            return "";
        }
        return defaultLabels.getOrDefault(key, "");
    }

    /** Re-applies the button font and the font-derived button height. */
    public void refreshFonts() {
        runOnEdt(() -> {
            Font labelFont = UIManager.getFont("Button.font");
            if (labelFont == null) {
                labelFont = panel.getFont();
            }
            FontMetrics metrics = panel.getFontMetrics(labelFont);
            // The height is at least 28 pixels, or the font's line height plus 10; for example, a
            // 22-pixel font gives 32. Each button's current preferred width is kept.
            int buttonHeight = Math.max(28, metrics.getHeight() + 10);
            for (JButton button : buttons) {
                button.setFont(labelFont);
                button.setPreferredSize(new Dimension(button.getPreferredSize().width, buttonHeight));
            }
            panel.revalidate();
            panel.repaint();
        });
    }

    private JButton createButton(int number, String label) {
        FunctionKeyButton button = new FunctionKeyButton(number, label);
        button.setFocusPainted(false);
        button.setOpaque(true);
        button.setRolloverEnabled(false);
        button.setFocusable(false);
        button.setContentAreaFilled(false);
        // 108 by 28 is only the starting size; refreshFonts later replaces the height.
        button.setPreferredSize(new Dimension(108, 28));
        // Clicks go through triggerKey, so a click sends the same mapping as a key trigger.
        button.addActionListener(event -> triggerKey(number));

        return button;
    }

    /** Tints the whole bar with the given accent colour. */
    public void setAccentColor(Color accentColor) {
        this.accentColor = accentColor;
        refresh();
    }

    /** Re-applies colours and fonts. */
    public void refresh() {
        // Applies the palette, then the fonts, inside one event-thread task. refreshFonts runs
        // immediately because it is already on that thread.
        runOnEdt(() -> {
            applyPalette();
            refreshFonts();
        });
    }

    private void applyPalette() {
        // The fixed colours apply only when the look-and-feel has no such key.
        Color panelBackground = lookupColor("MenuBar.background", new Color(0x1F, 0x25, 0x2D));
        Color labelForeground = lookupColor("Label.foreground", new Color(0xDC, 0xE1, 0xE8));
        Color disabledForeground = lookupColor(
                "Label.disabledForeground",
                blend(labelForeground, panelBackground, 0.55f));

        // Without an accent the bar uses the look-and-feel colours directly; with one, the
        // background is tinted first.
        BarPalette palette = accentColor == null
                ? buildPalette(panelBackground, labelForeground, disabledForeground)
                : buildAccentPalette(panelBackground, labelForeground, disabledForeground, accentColor);

        Font labelFont = UIManager.getFont("Button.font");
        if (labelFont == null) {
            labelFont = panel.getFont();
        }

        panel.setBackground(palette.barBackground());
        for (JButton button : buttons) {
            ((FunctionKeyButton) button).applyColors(
                    palette.keyBackground(),
                    palette.keyForeground(),
                    palette.barBackground(),
                    palette.gutterForeground(),
                    palette.disabledBackground(),
                    palette.disabledForeground());
            button.setFont(labelFont);
            button.setMargin(new Insets(0, 0, 0, 0));
        }
    }

    static BarPalette buildPalette(Color panelBackground, Color labelForeground, Color disabledForeground) {
        // The key area is the background moved 12% toward the text colour. For example, background
        // (0,0,0) and text (200,200,200) give (24,24,24). The gutter text becomes (150,150,150),
        // 25% toward the background, and the disabled key becomes (8,8,8), 65% of the way back to
        // it.
        Color keyBackground = blend(panelBackground, labelForeground, 0.12f);
        Color gutterForeground = blend(labelForeground, panelBackground, 0.25f);
        Color disabledKeyBackground = blend(keyBackground, panelBackground, 0.65f);
        return new BarPalette(
                panelBackground,
                keyBackground,
                labelForeground,
                gutterForeground,
                disabledKeyBackground,
                disabledForeground);
    }

    static BarPalette buildAccentPalette(
            Color panelBackground,
            Color labelForeground,
            Color disabledForeground,
            Color accentColor) {
        // The bar background is mixed with the accent at strength 0.18 before the normal palette
        // is built from it. Only the gutter text is then replaced, using
        // WorkspaceAccents.ensureContrast with the accent, the tinted background and the label
        // colour.
        float accentStrength = 0.18f;
        Color tintedBackground = WorkspaceAccents.mix(panelBackground, accentColor, accentStrength);
        BarPalette base = buildPalette(tintedBackground, labelForeground, disabledForeground);
        Color gutterForeground = WorkspaceAccents.ensureContrast(accentColor, tintedBackground, labelForeground);
        return new BarPalette(
                base.barBackground(),
                base.keyBackground(),
                base.keyForeground(),
                gutterForeground,
                base.disabledBackground(),
                base.disabledForeground());
    }

    private static Color lookupColor(String key, Color fallback) {
        Color color = UIManager.getColor(key);
        // Copies only red, green and blue, returning a plain opaque Color and dropping any alpha.
        return color != null ? new Color(color.getRed(), color.getGreen(), color.getBlue()) : fallback;
    }

    /**
     * A per-channel weighted average rounded to the nearest integer. A secondWeight of 0 returns
     * the first colour and 1 returns the second; weights between 0 and 1 keep channels within 0 to
     * 255.
     */
    private static Color blend(Color first, Color second, float secondWeight) {
        float firstWeight = 1f - secondWeight;
        return new Color(
                Math.round(first.getRed() * firstWeight + second.getRed() * secondWeight),
                Math.round(first.getGreen() * firstWeight + second.getGreen() * secondWeight),
                Math.round(first.getBlue() * firstWeight + second.getBlue() * secondWeight));
    }

    private static boolean matchesKey(BrivezoMenuResource resource, int number, boolean shiftDown, boolean ctrlDown, boolean altDown) {
        // Needs an exact modifier match: a "Ctrl+F5" resource matches neither plain F5 nor F5 with
        // Ctrl and Shift held.
        KeyBinding binding = parseKeyBinding(resource.getFunctionKey());
        return binding != null
                && binding.functionKeyNumber() == number
                && binding.shiftDown() == shiftDown
                && binding.ctrlDown() == ctrlDown
                && binding.altDown() == altDown;
    }

    /**
     * Splits on '+', then trims and upper-cases each part; for example, " shift + f4 " gives key 4
     * with Shift. Unknown parts are ignored, and if several key parts appear the last valid one
     * wins. Returns null when no F1 to F12 part is found.
     */
    private static KeyBinding parseKeyBinding(String functionKey) {
        if (functionKey == null || functionKey.isBlank()) {
            return null;
        }

        boolean shift = false;
        boolean ctrl = false;
        boolean alt = false;
        Integer functionKeyNumber = null;

        for (String rawPart : functionKey.split("\\+")) {
            String part = rawPart.trim().toUpperCase();
            switch (part) {
                case "SHIFT" -> shift = true;
                case "CTRL", "CONTROL" -> ctrl = true;
                case "ALT" -> alt = true;
                default -> {
                    // Accepts F1 to F12 only; F0, F13 and forms with a leading zero such as F01 do
                    // not match.
                    if (part.matches("F(1[0-2]|[1-9])")) {
                        functionKeyNumber = Integer.parseInt(part.substring(1));
                    }
                }
            }
        }

        if (functionKeyNumber == null) {
            return null;
        }
        return new KeyBinding(functionKeyNumber, shift, ctrl, alt);
    }
}
