/*
 * Shows a modal Swing dialog with one tab per registered file-panel plugin whose metadata reports
 * connection support, each listing what the plugin returns for the path in its first menu item.
 * show turns registry metadata into sorted TabSpecs and builds a PluginTab for each, skipping
 * plugins that cannot supply one. It then blocks until the dialog is disposed and closes every tab
 * afterwards. Each PluginTab lists its root on a SwingWorker; when the listing finishes, it
 * restores a selection, rebinds F-key accelerators and rebuilds its command buttons. Buttons,
 * popup items, keys and the default action all end in performAction, which calls the plugin and
 * then reloads the listing.
 */
package dev.brivezo.commander.ui.connections;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.plugin.PluginMetadata;
import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoContextMenuItem;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

import lombok.extern.slf4j.Slf4j;

/**
 * Modal dialog that shows every file-panel plugin supporting connections in its own tab.
 * The user can select the resources a plugin lists and act on them via buttons, a popup
 * menu and function keys derived from the plugin's menus.
 */
@Slf4j
final class ConnectionsDialog {

    private final PluginRegistry registry;
    /**
     * Tabs built by the current show call; filled while the dialog is assembled, read by
     * focusSelectedTab, and emptied once the dialog closes.
     */
    private final List<PluginTab> tabs = new ArrayList<>();

    ConnectionsDialog(PluginRegistry registry) {
        this.registry = registry;
    }

    void show(Component parent, String initialPluginId) {
        // A null parent gives an ownerless dialog, and a Window parent is used as is; any other
        // component resolves to its window ancestor, which may itself be null.
        Window owner = parent == null ? null : parent instanceof Window window ? window : SwingUtilities.getWindowAncestor(parent);
        // Application modality makes setVisible below block until the dialog is disposed, which is
        // what lets the finally block clean up tabs afterwards.
        JDialog dialog = new JDialog(owner, Messages.getMessage("connections.dialog.title"), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JTabbedPane tabbedPane = new JTabbedPane();
        for (TabSpec spec : buildTabSpecs(registry.getPluginMetadata())) {
            PluginTab tab = PluginTab.create(registry, spec.pluginId());
            // create returns null for a plugin that is not a file panel, has no path in its first
            // menu item, or cannot be instantiated; such a plugin simply gets no tab.
            if (tab == null) {
                continue;
            }
            tabs.add(tab);
            tabbedPane.addTab(spec.title(), tab.getPanel());
            // A null or unmatched initialPluginId selects nothing here, so the first tab added
            // stays selected.
            if (spec.pluginId().equals(initialPluginId)) {
                tabbedPane.setSelectedComponent(tab.getPanel());
            }
        }

        JLabel intro = new JLabel(Messages.getMessage("connections.dialog.intro"));
        intro.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));

        JButton closeButton = new JButton(Messages.getMessage("common.close"));
        closeButton.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        buttons.add(closeButton);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(intro, BorderLayout.NORTH);
        // When no tab could be built, a centred "none" label takes the place of the empty tabbed
        // pane.
        content.add(tabs.isEmpty()
                ? new JLabel(Messages.getMessage("connections.dialog.none"), SwingConstants.CENTER)
                : tabbedPane, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        // Bound at window level so Escape disposes the dialog from any component, not only the
        // close button.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        dialog.getRootPane().getActionMap().put("close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });

        // setLocationRelativeTo centres the dialog on its owner, or on the screen when the owner
        // is null.
        dialog.setSize(new Dimension(760, 460));
        dialog.setLocationRelativeTo(owner);
        tabbedPane.addChangeListener(e -> focusSelectedTab(tabbedPane));
        // Queued before the blocking setVisible call, so it runs from the modal event loop once
        // the dialog is up and gives the first table keyboard focus.
        SwingUtilities.invokeLater(() -> focusSelectedTab(tabbedPane));
        // The finally block runs after dispose ends the modal wait, even if showing throws. It
        // cancels running listings and releases each plugin's resource.
        try {
            dialog.setVisible(true);
        } finally {
            tabs.forEach(PluginTab::close);
            tabs.clear();
        }
    }

    /**
     * Matches tabs to the selected component by identity, since each tab owns exactly one panel.
     */
    private void focusSelectedTab(JTabbedPane tabbedPane) {
        for (PluginTab tab : tabs) {
            if (tab.getPanel() == tabbedPane.getSelectedComponent()) {
                tab.table.requestFocusInWindow();
            }
        }
    }

    /**
     * Pairs the plugin id used to build the tab with the title shown on it.
     */
    record TabSpec(String pluginId, String title) {
    }

    /** One plugin's tab: its resource table, context-menu button row and key bindings. */
    private static final class PluginTab {

        private final String pluginId;
        private final FilePanelBrivezoPlugin plugin;
        /**
         * Resource taken from the plugin's first menu item; every reload lists this same root
         * again.
         */
        private final BrivezoResource root;
        private final ResourceTableModel model = new ResourceTableModel();
        private final JTable table = new JTable(model);
        private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 0));
        private final JPanel panel = new JPanel(new BorderLayout(0, 8));
        /**
         * Keystroke to action type, as read by the last registerKeyBindings run. It is used to
         * unbind old accelerators and to find the F4 action for the default action.
         */
        private final Map<KeyStroke, String> keyActions = new HashMap<>();
        /**
         * Action type to its displayed key notation, used as button tooltips; the first notation
         * seen for an action type is kept.
         */
        private final Map<String, String> functionKeys = new HashMap<>();
        /**
         * Worker of the most recent listing, null until the first reload; earlier workers are
         * cancelled when a new one starts.
         */
        private SwingWorker<?, ?> worker;
        /** The cancel flag handed to the plugin with the running listing. */
        private AtomicBoolean listingCancelled;

        private PluginTab(String pluginId, FilePanelBrivezoPlugin plugin, BrivezoResource root) {
            this.pluginId = pluginId;
            this.plugin = plugin;
            this.root = root;
            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            table.setFillsViewportHeight(true);
            // Adjusting events are skipped so the buttons are rebuilt once per finished selection
            // change rather than on every drag step.
            table.getSelectionModel().addListSelectionListener(event -> {
                if (!event.getValueIsAdjusting()) {
                    refreshCommandButtons();
                }
            });
            // Popup triggers are checked on both press and release because platforms differ on
            // which of the two reports isPopupTrigger.
            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    handleMouse(event);
                }

                @Override
                public void mouseReleased(MouseEvent event) {
                    handleMouse(event);
                }

                @Override
                public void mouseClicked(MouseEvent event) {
                    // Only a left double-click on an actual row runs the default action; clicks in
                    // the empty area below the rows are ignored.
                    if (event.getClickCount() == 2
                            && SwingUtilities.isLeftMouseButton(event)
                            && table.rowAtPoint(event.getPoint()) >= 0) {
                        runDefaultAction();
                    }
                }
            });
            // A WHEN_FOCUSED binding on the table is consulted before JTable's own Enter handling,
            // so Enter runs the default action instead of moving the selection.
            bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), this::runDefaultAction);
            panel.add(new JScrollPane(table), BorderLayout.CENTER);
            panel.add(buttonPanel, BorderLayout.SOUTH);
        }

        /** The plugin's first menu item must carry the path that the tab lists. */
        static PluginTab create(PluginRegistry registry, String pluginId) {
            // The registry's instance is only inspected for its type and menu; the tab works on a
            // separate instance created below.
            if (!(registry.getPlugin(pluginId) instanceof FilePanelBrivezoPlugin registered)) {
                return null;
            }
            FilePanelBrivezoPlugin.MenuItemsHolder holder = registered.getPluginMenuItems();
            if (holder == null || holder.getMenuItems() == null || holder.getMenuItems().isEmpty()
                    || holder.getMenuItems().getFirst().getPath() == null) {
                return null;
            }
            FilePanelBrivezoPlugin plugin = registry.createFilePanelPlugin(pluginId);
            if (plugin == null) {
                return null;
            }
            // The first listing starts at once with no selection target, so the first row is
            // selected once it arrives.
            PluginTab tab = new PluginTab(pluginId, plugin, holder.getMenuItems().getFirst().getPath());
            tab.reload(null);
            return tab;
        }

        private JComponent getPanel() {
            return panel;
        }

        /**
         * Sets the listing's cancel flag as well as cancelling the worker, so a plugin that polls
         * the flag can stop. A RuntimeException from closeResource is logged and swallowed, so the
         * remaining tabs still get closed.
         */
        private void close() {
            if (worker != null) {
                worker.cancel(true);
                listingCancelled.set(true);
            }
            try {
                plugin.closeResource();
            } catch (RuntimeException closeEx) {
                log.debug("Plugin [{}] did not close its resource cleanly", pluginId, closeEx);
            }
        }

        /**
         * Each reload supersedes the previous one: the older worker is cancelled and its flag set
         * before a new listing starts.
         */
        private void reload(BrivezoResource toSelect) {
            if (worker != null) {
                worker.cancel(true);
                listingCancelled.set(true);
            }
            // The new flag is captured in a local so the background call keeps its own flag even
            // after a later reload replaces listingCancelled.
            AtomicBoolean cancelled = listingCancelled = new AtomicBoolean();
            worker = new SwingWorker<FilePanelBrivezoPlugin.BrivezoResourceData, Void>() {
                @Override
                protected FilePanelBrivezoPlugin.BrivezoResourceData doInBackground() {
                    // Runs off the event thread; the plugin receives the flag so it can abandon a
                    // superseded listing.
                    return plugin.openResource(root, cancelled);
                }

                @Override
                protected void done() {
                    // done runs on the event thread; a cancelled worker returns here so a stale
                    // listing never overwrites a newer one.
                    if (isCancelled()) {
                        return;
                    }
                    try {
                        // Any failure of the listing, including one thrown by openResource,
                        // surfaces from get(). It is logged and leaves an empty table with the
                        // default column.
                        model.setData(get());
                    } catch (Exception ex) {
                        log.warn("Plugin [{}] could not list {}: {}", pluginId, root.getName(), ex.toString());
                        model.setData(null);
                    }
                    // Selection is restored first so the lead resource exists when the command
                    // buttons are rebuilt. Key bindings are re-read after every listing.
                    selectResource(toSelect);
                    registerKeyBindings();
                    refreshCommandButtons();
                }
            };
            worker.execute();
        }

        /**
         * Falls back to the first row when the target is null or no longer listed. For example, a
         * target missing from three rows selects row 0, while an empty table selects nothing.
         */
        private void selectResource(BrivezoResource resource) {
            int index = resource == null ? -1 : model.indexOf(resource);
            if (index < 0 && model.getRowCount() > 0) {
                index = 0;
            }
            if (index >= 0) {
                table.getSelectionModel().setSelectionInterval(index, index);
                table.scrollRectToVisible(table.getCellRect(index, 0, true));
            }
        }

        private BrivezoResource getLeadResource() {
            // The lead index can point at a deselected row or past the end after a reload, so both
            // cases are rejected and yield null.
            int index = table.getSelectionModel().getLeadSelectionIndex();
            if (index < 0 || index >= model.getRowCount() || !table.isRowSelected(index)) {
                return null;
            }
            return model.resourceAt(index);
        }

        private List<BrivezoResource> getSelectedResources() {
            List<BrivezoResource> resources = new ArrayList<>();
            for (int row : table.getSelectedRows()) {
                resources.add(model.resourceAt(row));
            }
            return resources;
        }

        /**
         * Never returns null: a null list from the plugin or a RuntimeException it throws both
         * become an empty list, the latter logged.
         */
        private List<BrivezoContextMenuItem> buildMenuItems() {
            try {
                List<BrivezoContextMenuItem> items = plugin.contextMenuItems(getLeadResource(), getSelectedResources());
                return items == null ? List.of() : items;
            } catch (RuntimeException renderEx) {
                log.warn("Plugin [{}] failed to build its commands: {}", pluginId, renderEx.toString());
                return List.of();
            }
        }

        /**
         * Only executable leaves become buttons, so submenus and separators appear only in the
         * popup. Buttons are rebuilt from scratch for the current selection.
         */
        private void refreshCommandButtons() {
            buttonPanel.removeAll();
            for (BrivezoContextMenuItem item : filterExecutable(buildMenuItems())) {
                JButton button = new JButton(item.getLabel());
                button.setEnabled(item.isEnabled());
                if (item.isDestructive()) {
                    button.setForeground(new Color(0xE06C75));
                }
                // An action with no F-key gets a null tooltip, which shows none.
                button.setToolTipText(functionKeys.get(item.getActionType()));
                button.addActionListener(e -> performAction(item.getActionType()));
                buttonPanel.add(button);
            }
            buttonPanel.revalidate();
            buttonPanel.repaint();
        }

        private void handleMouse(MouseEvent event) {
            if (!event.isPopupTrigger()) {
                return;
            }
            // Right-clicking an unselected row replaces the selection with that row, while a
            // right-click on an already selected row keeps a multi-row selection.
            int row = table.rowAtPoint(event.getPoint());
            if (row >= 0 && !table.isRowSelected(row)) {
                table.getSelectionModel().setSelectionInterval(row, row);
            }
            JPopupMenu popup = new JPopupMenu();
            addMenuItems(popup, buildMenuItems());
            // No popup is shown when the plugin offers no items.
            if (popup.getComponentCount() > 0) {
                popup.show(table, event.getX(), event.getY());
            }
        }

        /**
         * Builds the popup recursively: items with children become nested JMenus, and separators
         * are added only to a JPopupMenu or JMenu parent. A leaf without an action type is shown
         * but disabled.
         */
        private void addMenuItems(JComponent parent, List<BrivezoContextMenuItem> items) {
            for (BrivezoContextMenuItem spec : items) {
                if (spec == null) {
                    continue;
                }
                if (spec.isSeparator()) {
                    if (parent instanceof JPopupMenu popup) {
                        popup.addSeparator();
                    } else if (parent instanceof JMenu menu) {
                        menu.addSeparator();
                    }
                    continue;
                }
                if (spec.hasChildren()) {
                    JMenu menu = new JMenu(spec.getLabel());
                    menu.setEnabled(spec.isEnabled());
                    addMenuItems(menu, spec.getChildren());
                    parent.add(menu);
                    continue;
                }
                JMenuItem menuItem = new JMenuItem(spec.getLabel());
                menuItem.setEnabled(spec.isEnabled() && spec.getActionType() != null);
                if (spec.isDestructive()) {
                    menuItem.setForeground(Color.RED);
                }
                menuItem.addActionListener(e -> performAction(spec.getActionType()));
                parent.add(menuItem);
            }
        }

        /** Enter / double-click triggers the F4-bound action, else the first item labelled "edit...". */
        private void runDefaultAction() {
            if (getLeadResource() == null) {
                return;
            }
            // Candidates come from the current menu, so the F4 action runs only if it is offered
            // and enabled for this selection. filterExecutable guarantees a non-null action type,
            // so the equals call is safe even when no F4 key is bound.
            List<BrivezoContextMenuItem> items = filterExecutable(buildMenuItems());
            String f4Action = keyActions.get(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
            for (BrivezoContextMenuItem item : items) {
                if (item.isEnabled() && item.getActionType().equals(f4Action)) {
                    performAction(f4Action);
                    return;
                }
            }
            // Fallback when F4 is unbound or unavailable: the first enabled item whose label,
            // lowercased, starts with "edit".
            for (BrivezoContextMenuItem item : items) {
                if (item.isEnabled() && item.getLabel().toLowerCase(Locale.ROOT).startsWith("edit")) {
                    performAction(item.getActionType());
                    return;
                }
            }
        }

        private void performAction(String actionType) {
            if (actionType == null) {
                return;
            }
            // The lead is captured before the plugin acts, so it can serve as the reselection
            // target after the reload.
            BrivezoResource lead = getLeadResource();
            Map<String, Object> results = new HashMap<>();
            try {
                plugin.act(null, actionType, getSelectedResources(), lead, results, null);
            } catch (RuntimeException actionEx) {
                // A failing action is only logged; the listing is still reloaded below.
                log.warn("Plugin [{}] failed to handle [{}]: {}", pluginId, actionType, actionEx.toString(), actionEx);
            }
            // The plugin may name a resource to select through the results map; otherwise the
            // previous lead is reselected. For example, after a create action that puts the new
            // resource under that key, the reload selects the new row.
            BrivezoResource refresh = results.get("result.refresh.selected.resource") instanceof BrivezoResource resource ? resource : lead;
            reload(refresh);
            // A refresh rebuilds the table; keep keyboard focus on it.
            table.requestFocusInWindow();
        }

        /** Re-read the plugin's command menu tree and bind its F-key accelerators on this table. */
        private void registerKeyBindings() {
            // Only accelerators from the previous run are removed, so the Enter binding from the
            // constructor survives every refresh.
            keyActions.keySet().forEach(key -> table.getInputMap(JComponent.WHEN_FOCUSED).remove(key));
            keyActions.clear();
            functionKeys.clear();
            List<BrivezoMenuResource> menuItems;
            try {
                menuItems = plugin.menuItems(root);
            } catch (RuntimeException menuEx) {
                log.warn("Plugin [{}] failed to build its menu: {}", pluginId, menuEx.toString(), menuEx);
                menuItems = null;
            }
            // A failing or null menu leaves the table with no F-key bindings until the next
            // listing.
            if (menuItems == null) {
                return;
            }
            for (BrivezoMenuResource menuItem : menuItems) {
                // Entries with a missing or unparseable key, or without an event type, are
                // skipped.
                KeyStroke keyStroke = parseKeyStroke(menuItem.getFunctionKey());
                String actionType = menuItem.getEventType();
                if (keyStroke == null || actionType == null) {
                    continue;
                }
                keyActions.put(keyStroke, actionType);
                // If two menu entries share a keystroke, the later one wins in keyActions. If they
                // share an action type, the earlier notation is kept for the tooltip.
                functionKeys.putIfAbsent(actionType, menuItem.getFunctionKey());
                // The bound action checks at press time that the action is currently offered and
                // enabled, so a key does nothing when the selection does not allow it.
                bindKey(keyStroke, () -> {
                    for (BrivezoContextMenuItem item : filterExecutable(buildMenuItems())) {
                        if (item.isEnabled() && actionType.equals(item.getActionType())) {
                            performAction(actionType);
                            return;
                        }
                    }
                });
            }
        }

        private void bindKey(KeyStroke keyStroke, Runnable action) {
            // The action-map key is derived from the keystroke's text, so binding the same
            // keystroke again replaces its previous action.
            String key = "connections." + keyStroke;
            table.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, key);
            table.getActionMap().put(key, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    action.run();
                }
            });
        }
    }

    private static final class ResourceTableModel extends AbstractTableModel {

        /**
         * Starts empty with a single name column until the first listing arrives.
         */
        private List<BrivezoResource> resources = List.of();
        private List<String> columns = List.of(Messages.getMessage("connections.column.name"));

        void setData(FilePanelBrivezoPlugin.BrivezoResourceData data) {
            List<BrivezoResource> entries = new ArrayList<>();
            if (data != null) {
                for (BrivezoResource entry : data.getEntries()) {
                    // Null entries and ".." parent entries are left out of the table.
                    if (entry == null || "..".equals(entry.getName())) {
                        continue;
                    }
                    entries.add(entry);
                }
            }
            resources = entries;
            // Falls back to the single name column when the plugin supplies no column names.
            columns = data == null || data.getColumnNames() == null || data.getColumnNames().isEmpty()
                    ? List.of(Messages.getMessage("connections.column.name"))
                    : List.copyOf(data.getColumnNames());
            // A structure change makes the JTable rebuild its columns and clear its selection,
            // which is why done calls selectResource right after this.
            fireTableStructureChanged();
        }

        BrivezoResource resourceAt(int row) {
            return resources.get(row);
        }

        /**
         * A UUID match anywhere in the list is preferred over a name match. For example, a
         * resource with a null UUID named "db1" skips the first loop and is found by name in the
         * second.
         */
        int indexOf(BrivezoResource resource) {
            for (int row = 0; row < resources.size(); row++) {
                BrivezoResource candidate = resources.get(row);
                if (resource.getUuid() != null && resource.getUuid().equals(candidate.getUuid())) {
                    return row;
                }
            }
            for (int row = 0; row < resources.size(); row++) {
                String name = resource.getName();
                if (name != null && name.equals(resources.get(row).getName())) {
                    return row;
                }
            }
            return -1;
        }

        @Override
        public int getRowCount() {
            return resources.size();
        }

        @Override
        public int getColumnCount() {
            return columns.size();
        }

        @Override
        public String getColumnName(int column) {
            return columns.get(column);
        }

        @Override
        public Object getValueAt(int row, int column) {
            BrivezoResource resource = resources.get(row);
            // Metadata is looked up by column title. The first column falls back to the resource
            // name, and any other missing value shows as "-".
            Object value = resource.getMetadata().get(columns.get(column));
            if (value == null && column == 0) {
                value = resource.getName();
            }
            return value == null ? "-" : value;
        }
    }

    // --- pure helpers ----------------------------------------

    /**
     * One spec per file-panel plugin that supports connections, ordered by title.
     * The title is the {@code connections.tab.<pluginId-suffix>} localization key if present,
     * else the plugin name.
     */
    static List<TabSpec> buildTabSpecs(List<PluginMetadata> plugins) {
        // For example, id "a.b.ssh" gives suffix "ssh" and key "connections.tab.ssh". An id with
        // no dot uses the whole id as the suffix, since lastIndexOf returns -1.
        List<TabSpec> specs = new ArrayList<>();
        for (PluginMetadata plugin : plugins) {
            if (plugin.type() != BaseBrivezoPlugin.Type.FilePanel || !plugin.connections()) {
                continue;
            }
            String suffix = plugin.id().substring(plugin.id().lastIndexOf('.') + 1);
            String key = "connections.tab." + suffix;
            specs.add(new TabSpec(plugin.id(), Messages.hasKey(key) ? Messages.getMessage(key) : plugin.name()));
        }
        // Titles are sorted case-insensitively, so the tab order follows the displayed names
        // rather than the plugin ids.
        specs.sort(Comparator.comparing(TabSpec::title, String.CASE_INSENSITIVE_ORDER));
        return specs;
    }

    /** Keeps only actionable leaves: drops nulls, separators, submenus and items without an action type. */
    static List<BrivezoContextMenuItem> filterExecutable(List<BrivezoContextMenuItem> items) {
        List<BrivezoContextMenuItem> result = new ArrayList<>();
        // The list must not be null; each caller passes the result of buildMenuItems, which never
        // is.
        for (BrivezoContextMenuItem item : items) {
            if (item == null || item.isSeparator()) {
                continue;
            }
            if (item.hasChildren() || item.getActionType() == null) {
                continue;
            }
            result.add(item);
        }
        return result;
    }

    /** Parses displayed function-key notations ("F5", "Ctrl+T", "Alt+F3") into a Swing KeyStroke. */
    static KeyStroke parseKeyStroke(String function) {
        if (function == null || function.isBlank()) {
            return null;
        }
        // Builds the textual form KeyStroke.getKeyStroke expects: lowercase modifiers, then the
        // key in uppercase. "Ctrl+T" becomes "ctrl T" and "Alt+F3" becomes "alt F3". A text it
        // cannot parse yields null.
        String[] parts = function.strip().split("\\+");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length - 1; i++) {
            sb.append(parts[i].strip().toLowerCase(Locale.ROOT)).append(' ');
        }
        sb.append(parts[parts.length - 1].strip().toUpperCase(Locale.ROOT));
        return KeyStroke.getKeyStroke(sb.toString());
    }
}
