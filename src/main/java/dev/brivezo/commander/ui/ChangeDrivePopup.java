/*
 * Builds a themed popup menu that shows, for each plugin, a bold group header followed by that
 * plugin's file-panel entries as radio items. Plugins are ordered by their trimmed title using a
 * locale collator. Colors come from UIManager keys with fallbacks, blended so that the popup
 * stands apart from the panel behind it. Choosing an item records its uuid under the panel id in a
 * static map and then calls the supplied callback; the next menu built for that panel marks the
 * entry with that uuid. Headers and items carry an HTML tooltip with the plugin's name, version
 * and description.
 */
package dev.brivezo.commander.ui;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin.MenuItem;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin.MenuItemsHolder;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.UIManager;

/**
 * Popup menu that lists all file-panel entries across installed plugins.
 *
 * <p>Remembers the last selected item per panel so the menu can mark the active selection.</p>
 */
public final class ChangeDrivePopup {

    /**
     * The plugin name, version and description feed only the tooltip; the holder supplies the
     * group title and the menu entries.
     */
    public record PluginMenuItems(
            String pluginId,
            String pluginName,
            String pluginVersion,
            String pluginDescription,
            FilePanelBrivezoPlugin.MenuItemsHolder menuItemsHolder) {
    }

    /**
     * The value handed to the onSelection callback: the id of the plugin that owns the chosen
     * item, together with the item itself.
     */
    public record Selection(
            String pluginId,
            FilePanelBrivezoPlugin.MenuItem menuItem) {
    }

    /**
     * Maps a panel id to the uuid of the last item chosen in that panel. Because the map is
     * static, every popup in the JVM shares it, and it lives only in memory.
     */
    private static Map<String, String> SELECTED_UUIDS = new HashMap<>();

    public static void showPopup(Component anchor, String panelId, List<PluginMenuItems> pluginMenuItems, BrivezoResource brivezoResource, BrivezoEventBus brivezoEventBus, Consumer<Selection> onSelection) {
        JPopupMenu popupMenu = buildMenu(panelId, pluginMenuItems, brivezoResource, brivezoEventBus, onSelection);
        // The x offset is half the anchor width, never below 0, and y is 0, so the menu opens from
        // the middle of the anchor's top edge.
        popupMenu.show(anchor, Math.max(anchor.getWidth() / 2, 0), 0);
    }

    static JPopupMenu buildMenu(String panelId, List<PluginMenuItems> pluginMenuItems, BrivezoResource brivezoResource, BrivezoEventBus brivezoEventBus, Consumer<Selection> onSelection) {
        JPopupMenu popupMenu = new JPopupMenu(Messages.getMessage("drives.popup.label"));
        // The stored uuid is read once here, so the marks reflect selections made before this menu
        // was built.
        String selectedUiUuid = SELECTED_UUIDS.get(panelId);
        Color popupBackground = menuBackground();
        // The foreground tries MenuItem.foreground, then Label.foreground, then white. The accent
        // tries the focus color, then the table selection color, then that foreground.
        Color popupForeground = uiColorOr("MenuItem.foreground", uiColorOr("Label.foreground", Color.WHITE));
        Color accent = uiColorOr("Component.focusColor", uiColorOr("Table.selectionBackground", popupForeground));
        popupMenu.setOpaque(true);
        popupMenu.setBackground(popupBackground);
        // The outline mixes 45% of the accent into the background, and 4 pixels of padding
        // surround the entries.
        popupMenu.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(blend(popupBackground, accent, 0.45)),
                BorderFactory.createEmptyBorder(4, 4, 4, 4)));

        for (PluginMenuItems pluginItems : sortByTitle(pluginMenuItems)) {
            MenuItemsHolder menuItemsHolder = pluginItems.menuItemsHolder();
            popupMenu.add(createGroupLabel(menuItemsHolder.getTitle(), popupBackground, accent, buildTooltip(pluginItems)));
            for (MenuItem menuItem : menuItemsHolder.getMenuItems()) {
                String itemText = menuItem.getText() == null ? "" : menuItem.getText();
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(itemText);
                item.setOpaque(true);
                item.setBackground(popupBackground);
                item.setForeground(popupForeground);
                item.setBorder(BorderFactory.createEmptyBorder(5, 14, 5, 28));
                item.setToolTipText(buildTooltip(pluginItems));
                item.addActionListener(_ -> {
                    // The map is updated before onSelection runs, so a menu rebuilt from inside
                    // the callback already marks the new choice.
                    SELECTED_UUIDS.put(panelId, menuItem.getUuid());
                    onSelection.accept(new Selection(pluginItems.pluginId(), menuItem));
                });
                // Any item whose uuid equals the stored one is marked. The items share no button
                // group, so two items with the same uuid would both appear selected.
                item.setSelected(isSelectedItem(selectedUiUuid, menuItem));

                if (!itemText.isEmpty()) {
                    // The mnemonic is the first character of the text in upper case; for example,
                    // "local" gets L. Empty text gets no mnemonic.
                    item.setMnemonic(Character.toUpperCase(itemText.charAt(0)));
                }

                popupMenu.add(item);
            }
        }

        return popupMenu;
    }

    static List<PluginMenuItems> sortByTitle(List<PluginMenuItems> pluginMenuItems) {
        Collator secondPriorityCollator = Collator.getInstance();
        // SECONDARY strength compares base letters and accents but not case, so "Drive" and
        // "drive" tie while "e" and "é" differ. nullsLast puts plugins with no usable title at the
        // end, and the sort is stable, so ties keep their input order.
        secondPriorityCollator.setStrength(Collator.SECONDARY);
        Comparator<String> localizedTitleComparator = Comparator.nullsLast(secondPriorityCollator::compare);

        return pluginMenuItems.stream()
                .sorted(Comparator.comparing(ChangeDrivePopup::titleOf, localizedTitleComparator))
                .toList();
    }

    private static String titleOf(PluginMenuItems pluginItems) {
        MenuItemsHolder holder = pluginItems.menuItemsHolder();
        String title = holder == null ? null : holder.getTitle();
        // A null holder, a null title and a blank title all map to null so that they sort last;
        // other titles are trimmed, so " Local" sorts as "Local".
        return title != null && !title.isBlank()
                ? title.trim()
                : null;
    }

    private static JLabel createGroupLabel(String title, Color popupBackground, Color accent, String tooltip) {
        JLabel label = new JLabel(title == null ? "" : title);
        label.setOpaque(true);
        // The header background mixes in 16% of the accent. Its text uses Label.foreground, or
        // black or white by contrast when that key is missing.
        label.setBackground(blend(popupBackground, accent, 0.16));
        label.setForeground(uiColorOr("Label.foreground", contrastColor(label.getBackground())));
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        label.setBorder(BorderFactory.createEmptyBorder(6, 10, 5, 28));
        label.setToolTipText(tooltip);
        return label;
    }

    private static String buildTooltip(PluginMenuItems pluginItems) {
        String name = valueOrDefault(pluginItems.pluginName(), Messages.getMessage("drives.unnamed.plugin"));
        String version = valueOrDefault(pluginItems.pluginVersion(), Messages.getMessage("drives.unknown.version"));
        String description = valueOrDefault(pluginItems.pluginDescription(), Messages.getMessage("drives.no.description"));

        // The fixed 320px body width makes Swing wrap long descriptions. The name and version are
        // escaped, and the description also has its line breaks turned into <br>.
        return "<html><body style='width: 320px'>"
                + "<b>" + escapeHtml(name) + "</b><br>"
                + Messages.formatMessage("drives.tooltip.version", escapeHtml(version)) + "<br><br>"
                + toHtmlText(description)
                + "</body></html>";
    }

    private static String valueOrDefault(String value, String defaultValue) {
        // Blank text counts as missing, so "  " yields the default; any other value is returned
        // trimmed.
        return value == null || value.isBlank()
                ? defaultValue
                : value.trim();
    }

    private static String escapeHtml(String value) {
        // The & character is replaced first so that the entities added by the later replacements
        // are not escaped a second time.
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static String toHtmlText(String value) {
        // Escaping runs first so that the inserted <br> tags survive. CRLF is converted before a
        // lone CR, so "a\r\nb" becomes "a<br>b" with one break, not two.
        return escapeHtml(value)
                .replace("\r\n", "\n")
                .replace("\r", "\n")
                .replace("\n", "<br>");
    }

    private static Color menuBackground() {
        // The panel color tries the table background, then the panel background, then a fixed dark
        // gray; the popup color tries PopupMenu, then MenuItem, then the panel color.
        Color panelBackground = uiColorOr("Table.background", uiColorOr("Panel.background", new Color(0x2b2b2b)));
        Color popupBackground = uiColorOr("PopupMenu.background", uiColorOr("MenuItem.background", panelBackground));
        // A popup color within 45 RGB-distance units of the panel is shifted: 18% toward white on
        // a dark panel, 10% toward black on a light one. With both at (43,43,43), the distance is
        // 0 and the popup becomes (81,81,81).
        if (colorDistance(panelBackground, popupBackground) < 45.0) {
            popupBackground = blend(panelBackground, isDark(panelBackground) ? Color.WHITE : Color.BLACK,
                    isDark(panelBackground) ? 0.18 : 0.10);
        }
        return popupBackground;
    }

    private static Color uiColorOr(String key, Color fallback) {
        Color color = UIManager.getColor(key);
        return color != null ? color : fallback;
    }

    private static Color contrastColor(Color color) {
        return isDark(color) ? Color.WHITE : Color.BLACK;
    }

    private static boolean isDark(Color color) {
        // This is a weighted channel sum in which green counts most; below 128 counts as dark. For
        // example, pure red (255,0,0) scores about 54 and is treated as dark.
        double luminance = 0.2126 * color.getRed() + 0.7152 * color.getGreen() + 0.0722 * color.getBlue();
        return luminance < 128.0;
    }

    private static double colorDistance(Color a, Color b) {
        int dr = a.getRed() - b.getRed();
        int dg = a.getGreen() - b.getGreen();
        int db = a.getBlue() - b.getBlue();
        // Euclidean distance in RGB space, ranging from 0 for equal colors to about 441.7 between
        // black and white.
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }

    private static Color blend(Color base, Color overlay, double overlayRatio) {
        // Each channel is mixed linearly: a ratio of 0 returns the base color and 1 returns the
        // overlay, and the result is opaque. Ratios outside 0 to 1 can push a channel outside 0 to
        // 255, which the Color constructor rejects with IllegalArgumentException.
        double baseRatio = 1.0 - overlayRatio;
        return new Color(
                (int) Math.round(base.getRed() * baseRatio + overlay.getRed() * overlayRatio),
                (int) Math.round(base.getGreen() * baseRatio + overlay.getGreen() * overlayRatio),
                (int) Math.round(base.getBlue() * baseRatio + overlay.getBlue() * overlayRatio));
    }

    private static boolean isSelectedItem(String selectedUiUuid, MenuItem menuItem) {
        // With no stored uuid for the panel, nothing is marked selected.
        return selectedUiUuid != null && menuItem != null && Objects.equals(selectedUiUuid, menuItem.getUuid());
    }
}
