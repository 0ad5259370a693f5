package dev.brivezo.commander.ui.main;

import com.google.inject.Inject;
import com.google.inject.Provider;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.plugin.PluginMetadata;
import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.commander.plugin.PluginScanner;
import dev.brivezo.commander.plugin.PluginWrapper;
import dev.brivezo.commander.service.SettingsStore;
import dev.brivezo.commander.ui.common.Dialogs;
import dev.brivezo.commander.ui.filePanel.FilePanel;
import dev.brivezo.commander.ui.filePanel.controller.FilePanelController;
import dev.brivezo.commander.workspace.WorkspaceEntryProtocol;
import dev.brivezo.commander.workspace.WorkspaceLayout;
import dev.brivezo.commander.workspace.WorkspaceRepository;
import dev.brivezo.commander.workspace.WorkspaceScope;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BrivezoContextMenuItem;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * The two file panels of a workspace, side by side. Each side holds a {@link PluginWrapper} around
 * the {@link FilePanel} of a file panel plugin, with a drive button above it; one side is active.
 *
 * <p>The divider and both folders are kept per workspace in the sections
 * {@code MainWindow.SplitPanel.splitPanel} and {@code MainWindow.SplitPanel.fileSystemLocations},
 * and each side as an entry of the workspace layout.</p>
 */
@Slf4j
public class SplitPanel implements BrivezoEventListener {

    /** The local-disk panel, used where nothing else is saved or available. */
    static final String DEFAULT_PLUGIN_ID = "dev.brivezo.plugin.core.panel.fs";
    /**
     * These section names are passed through workspace.scopedKey, so each workspace keeps its own
     * values.
     */
    private static final String DIVIDER_SECTION = "MainWindow.SplitPanel.splitPanel";
    private static final String LOCATIONS_SECTION = "MainWindow.SplitPanel.fileSystemLocations";
    /**
     * Key numbers missing here have no default label.
     */
    private static final Map<Integer, String> FUNCTION_KEY_LABELS = Map.of(
            1, "Help", 2, "User Commands", 9, "Pull-Down Menu", 10, "Quit", 11, "Plugin", 12, "Screen");

    @Inject
    private WorkspaceScope workspace;
    @Inject
    private WorkspaceRepository repository;
    @Inject
    private SettingsStore settings;
    @Inject
    private PluginRegistry pluginRegistry;
    @Inject
    private PluginScanner pluginScanner;
    @Inject
    private BrivezoEventBus eventBus;
    @Inject
    private Provider<FilePanelController> controllers;

    private final JPanel root = new JPanel(new BorderLayout());
    /**
     * Sides are built as field initializers, before injection. Their drive buttons only read
     * eventBus when clicked, by which time it is set.
     */
    private final Side left = new Side(true);
    private final Side right = new Side(false);
    private JSplitPane splitPane;
    private boolean leftActive;
    private boolean restoreStarted;
    /** The layout the panels were restored from, carried over for a side not loaded yet. */
    private WorkspaceLayout restoredLayout;

    /** One side: its plugin, its drive button and the layout entry it is saved as. */
    private final class Side {
        final boolean isLeft;
        final JPanel container = new JPanel(new BorderLayout());
        final JButton driveButton = new JButton(" ");
        PluginWrapper wrapper;
        /**
         * Random until a saved entry of the same plugin is restored onto the side.
         */
        String entryId = WorkspaceLayout.randomId();

        Side(boolean isLeft) {
            this.isLeft = isLeft;
            driveButton.setFocusable(false);
            driveButton.addActionListener(event -> eventBus.emit(
                    isLeft ? "show.change.drive.popup.left.event" : "show.change.drive.popup.right.event"));
            JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
            header.add(driveButton);
            container.add(header, BorderLayout.NORTH);
        }

        FilePanel panel() {
            // Null when the side is empty or its panel is not a FilePanel.
            return wrapper != null && wrapper.getPanel() instanceof FilePanel panel ? panel : null;
        }

        BrivezoResource directory() {
            FilePanel panel = panel();
            return panel == null ? null : panel.controller().getPanelState().getCurrentDirectory();
        }
    }

    private Side side(boolean isLeft) {
        return isLeft ? left : right;
    }

    public JComponent asComponent() {
        return root;
    }

    /** Builds the two sides and restores the saved panels once the plugins are loaded. */
    public void initialize() {
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left.container, right.container);
        // Extra width is shared equally between the sides.
        splitPane.setResizeWeight(0.5);
        splitPane.setContinuousLayout(true);
        splitPane.setBorder(null);
        // -1 means nothing saved, and only a positive location is applied.
        int divider = settings.getOrDefault(workspace.scopedKey(DIVIDER_SECTION), "dividerLocation", -1);
        if (divider > 0) {
            splitPane.setDividerLocation(divider);
        }
        root.add(splitPane, BorderLayout.CENTER);
        // Built with the window, before the look and feel was installed.
        SwingUtilities.updateComponentTreeUI(root);
        eventBus.subscribe(this);
        restorePanels();
    }

    public JSplitPane splitPane() {
        return splitPane;
    }

    /**
     * Loads the saved panels the first time (once the plugins are there); afterwards lists both
     * again (a screen shown meanwhile, such as an editor, may have changed them) and gives the
     * focus back to the active side.
     */
    public void restorePanels() {
        // After the first call, this only relists panels that exist; empty sides are skipped.
        if (restoreStarted) {
            List.of(left, right).stream().map(Side::panel).filter(panel -> panel != null).forEach(FilePanel::refresh);
            restorePanelFocus();
            return;
        }
        // Set before loading starts, so a second call while plugins load refreshes instead of
        // restoring twice.
        restoreStarted = true;
        // whenComplete also runs when loading failed, so panels are restored with whatever plugins
        // loaded. The restore goes to the event thread from whichever thread completes.
        pluginScanner.loadAll().whenComplete((done, error) -> SwingUtilities.invokeLater(this::loadSavedPanels));
    }

    private void loadSavedPanels() {
        WorkspaceLayout layout = repository.buildLayout(workspace, DEFAULT_PLUGIN_ID);
        // Kept so an unloaded side's saved entry is carried into pathOf and captureLayout.
        restoredLayout = layout;
        leftActive = layout.isLeftFocused();
        for (Side side : List.of(left, right)) {
            List<WorkspaceLayout.Entry> stack = layout.stackEntries(side.isLeft);
            // The last entry of a side's stack is the one shown.
            restoreSide(side, stack.isEmpty() ? null : stack.getLast());
        }
    }

    /** Opens the side's saved entry: its plugin, then the folder it restores to, else its default location. */
    private void restoreSide(Side side, WorkspaceLayout.Entry entry) {
        // Tries the saved plugin, then the local-disk panel, then the first file panel plugin that
        // can be created.
        PluginWrapper wrapper = entry == null ? null : createWrapper(entry.getPluginId());
        if (wrapper == null) {
            wrapper = createWrapper(DEFAULT_PLUGIN_ID);
        }
        if (wrapper == null) {
            wrapper = pluginRegistry.pluginsOfType(FilePanelBrivezoPlugin.class).stream()
                    .map(plugin -> createWrapper(pluginRegistry.metadataOf(plugin).id()))
                    .filter(candidate -> candidate != null).findFirst().orElse(null);
        }
        if (wrapper == null) {
            log.warn("Workspace {}: no file panel plugin is available for the {} panel",
                    workspace.getId(), side.isLeft ? "left" : "right");
            return;
        }
        PluginWrapper restored = wrapper;
        FilePanelBrivezoPlugin plugin = wrapper.getPlugin().asFilePanel();
        // The entry applies only when its own plugin was created. A fallback plugin starts at its
        // default location and keeps the side's random entry id.
        boolean fromEntry = entry != null && entry.getPluginId().equals(wrapper.getId());
        BrivezoResource[] target = savedTarget(plugin, fromEntry ? entry : null);
        if (fromEntry) {
            side.entryId = entry.getEntryId();
        }
        // replace is false, so a panel the user opened on the side meanwhile is kept.
        load(side, restored, target[0], target[1], false).handle((opened, error) -> {
            BrivezoResource home = defaultLocation(plugin);
            // The default location is retried only when the first listing failed and home is a
            // different object than the one that failed.
            if (error != null && home != null && home != target[0]) {
                // A successful retry is installed by load; a failed one unloads the wrapper.
                load(side, restored, home, null, false).exceptionally(again -> {
                    restored.unload();
                    return false;
                });
            } else if (error != null || !opened) {
                restored.unload(); // nothing else to list: it is not put on the side
            }
            return opened;
        });
    }

    /** The resource and selection a saved entry names, else the plugin's default location. */
    private BrivezoResource[] savedTarget(FilePanelBrivezoPlugin plugin, WorkspaceLayout.Entry entry) {
        if (entry != null && entry.getPluginState() != null) {
            // Saved plugin state comes first, and counts only when the plugin restores it to a
            // resource.
            WorkspaceEntryProtocol.RestoreReply reply = new WorkspaceEntryProtocol(workspace).restore(plugin, entry);
            if (reply.disposition() == WorkspaceEntryProtocol.RestoreDisposition.RESTORED && reply.resource() != null) {
                return new BrivezoResource[]{reply.resource(), reply.selection()};
            }
        }
        // Next the saved location, used only when it is still a folder and the plugin lists it.
        if (entry != null && entry.getViewState().get("location") instanceof String location) {
            try {
                Path folder = Path.of(location);
                if (Files.isDirectory(folder)) {
                    BrivezoResource resource = FilePanel.folderResource(folder);
                    if (plugin.supports(resource)) {
                        return new BrivezoResource[]{resource, null};
                    }
                }
            } catch (InvalidPathException | SecurityException e) {
                log.debug("Saved location {} is not a folder: {}", location, e.getMessage());
            }
        }
        // May be null, in which case load completes with false and the wrapper is unloaded.
        return new BrivezoResource[]{defaultLocation(plugin), null};
    }

    /** The first location the plugin offers in the change-location popup. */
    private static BrivezoResource defaultLocation(FilePanelBrivezoPlugin plugin) {
        try {
            FilePanelBrivezoPlugin.MenuItemsHolder holder = plugin.getPluginMenuItems();
            return holder == null || holder.getMenuItems() == null || holder.getMenuItems().isEmpty()
                    ? null : holder.getMenuItems().getFirst().getPath();
        } catch (RuntimeException ex) {
            log.warn("Plugin {} failed to name its locations: {}", plugin.getClass().getName(), ex.toString());
            return null;
        }
    }

    /** A new plugin instance in a new panel owned by this workspace, or null when the plugin is not there. */
    private PluginWrapper createWrapper(String pluginId) {
        FilePanelBrivezoPlugin plugin = pluginRegistry.createFilePanelPlugin(pluginId);
        if (plugin == null) {
            return null;
        }
        PluginMetadata metadata = pluginRegistry.metadataById(pluginId);
        FilePanelController controller = controllers.get();
        // The owner key is set before initialize.
        controller.setOwnerKey(workspace.getId());
        controller.initialize(plugin, metadata);
        PluginWrapper wrapper = new PluginWrapper();
        wrapper.setPlugin(plugin);
        wrapper.setMetadata(metadata);
        wrapper.setPanel(controller.getPanelView().getPanel());
        return wrapper;
    }

    /**
     * Lists the resource in the wrapper's panel and, once it is shown, puts the wrapper on the side
     * (unless {@code replace} is off and the side got another panel meanwhile, which keeps it).
     * Fails when the plugin cannot list the resource.
     */
    private CompletableFuture<Boolean> load(Side side, PluginWrapper wrapper, BrivezoResource resource,
                                            BrivezoResource selection, boolean replace) {
        // Without a resource, nothing is listed and the result is false.
        if (resource == null) {
            return CompletableFuture.completedFuture(false);
        }
        wrapper.openWith(resource, new AtomicBoolean(), selection);
        return wrapper.getFilePanel().loading()
                .thenApply(opened -> {
                    // This runs once the listing has settled. It installs only when the side does
                    // not already hold this wrapper and either replacing is allowed or the side is
                    // empty.
                    if (opened && side.wrapper != wrapper && (replace || side.wrapper == null)) {
                        install(side, wrapper);
                    } else if (opened && side.wrapper != wrapper) {
                        // Listed, but the side keeps the panel it got meanwhile, so this wrapper
                        // is dropped.
                        wrapper.unload();
                    }
                    return opened;
                });
    }

    private void install(Side side, PluginWrapper wrapper) {
        PluginWrapper old = side.wrapper;
        if (old != null) {
            // The old panel is removed, its listing and shell stopped, then hidden and unloaded,
            // before the new one takes its place.
            side.container.remove(old.getPanel());
            old.getFilePanel().dispose();
            old.setVisible(false);
            old.unload();
        }
        side.wrapper = wrapper;
        side.driveButton.setText(wrapper.getName());
        side.container.add(wrapper.getPanel(), BorderLayout.CENTER);
        wrapper.getFilePanel().getTable().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                // The side.wrapper check makes a replaced panel's listener do nothing. A click
                // activates only a side that is not already active.
                if (side.wrapper == wrapper && (leftActive != side.isLeft || !wrapper.getFilePanel().isActive())) {
                    activate(side.isLeft);
                }
            }
        });
        wrapper.setVisible(true);
        // The inactive side is switched off explicitly, so only one panel shows the cursor bar.
        if (side.isLeft == leftActive) {
            wrapper.focusGained();
        } else {
            wrapper.getFilePanel().setActive(false);
        }
        side.container.revalidate();
        side.container.repaint();
    }

    public CompletableFuture<Boolean> openLeft(String pluginId, BrivezoResource resource) {
        return open(left, pluginId, resource, null);
    }

    public CompletableFuture<Boolean> openRight(String pluginId, BrivezoResource resource) {
        return open(right, pluginId, resource, null);
    }

    /**
     * Opens the resource on the side, in the side's plugin when it is the same one, otherwise in a
     * new instance of the plugin that replaces it once the resource is listed; the side becomes
     * active. Completes (on the event thread) with whether it was opened.
     */
    private CompletableFuture<Boolean> open(Side side, String pluginId, BrivezoResource resource,
                                            BrivezoResource selection) {
        // The same plugin reuses its panel and instance; pluginId must not be null.
        if (side.wrapper != null && pluginId.equals(side.wrapper.getId())) {
            return load(side, side.wrapper, resource, selection, true)
                    .handle((opened, error) -> activated(side, error == null && opened));
        }
        PluginWrapper wrapper = createWrapper(pluginId);
        if (wrapper == null) {
            log.warn("Plugin {} is not available to open {}", pluginId, resource == null ? null : resource.getName());
            return CompletableFuture.completedFuture(false);
        }
        return load(side, wrapper, resource, selection, true).handle((opened, error) -> {
            // A new instance that was not put on the side is unloaded.
            if (error != null || !opened) {
                wrapper.unload();
            }
            if (error != null) {
                // The CompletionException is unwrapped, so the dialog shows the plugin's own
                // message.
                Throwable cause = error instanceof CompletionException wrapped ? wrapped.getCause() : error;
                Dialogs.showError(root, Messages.formatMessage("panel.open.failed",
                                resource == null ? wrapper.getName() : resource.getName(), String.valueOf(cause.getMessage())),
                        Messages.getMessage("common.error"), JOptionPane.ERROR_MESSAGE);
            }
            return activated(side, error == null && opened);
        });
    }

    private boolean activated(Side side, boolean opened) {
        if (opened) {
            activate(side.isLeft);
        }
        return opened;
    }

    /** Makes the side active, focuses it and tells the window to refresh its function keys. */
    private void activate(boolean isLeft) {
        Side target = side(isLeft);
        // An empty side cannot become active, and the active side stays as it was.
        if (target.wrapper == null) {
            return;
        }
        leftActive = isLeft;
        Side other = side(!isLeft);
        if (other.wrapper != null) {
            other.wrapper.focusLost();
        }
        target.wrapper.focusGained();
        FilePanelController controller = target.panel().controller();
        BrivezoResource focused = controller.getFocusedResource();
        // The same event a panel sends when its cursor moves, so listeners update for the newly
        // active side.
        eventBus.emit(controller, "filepanel.path.selected",
                focused == null ? Map.of() : Map.of("resource", focused), null);
    }

    public void focusLeft() {
        activate(true);
    }

    public void focusRight() {
        activate(false);
    }

    /** Moves the focus to the other side; false while one side is empty. */
    public boolean cycleFocus() {
        if (left.wrapper == null || right.wrapper == null) {
            return false;
        }
        activate(!leftActive);
        return true;
    }

    public boolean isLeftFocused() {
        return leftActive;
    }

    /** Makes the given side active; false when that side has no panel yet. */
    public boolean applyActiveSide(boolean isLeft) {
        if (side(isLeft).wrapper == null) {
            return false;
        }
        activate(isLeft);
        return true;
    }

    /**
     * Whether the focus is inside the panels somewhere other than a file table (a console, a
     * plugin's own field), where keys are left to the focused component.
     */
    public boolean containsFocus(Component focus) {
        // Focus outside the panels is not theirs, so keys are not left to it.
        if (focus == null || !SwingUtilities.isDescendingFrom(focus, root)) {
            return false;
        }
        for (Side side : List.of(left, right)) {
            FilePanel panel = side.panel();
            if (panel != null && focus == panel.getTable()) {
                return false;
            }
        }
        return true;
    }

    public FilePanel activePanel() {
        return side(leftActive).panel();
    }

    public PluginWrapper activeWrapper() {
        return side(leftActive).wrapper;
    }

    public PluginWrapper otherWrapper() {
        return side(!leftActive).wrapper;
    }

    /** The entry under the active panel's cursor, else the folder it shows. */
    public BrivezoResource activeResource() {
        FilePanel panel = activePanel();
        if (panel == null) {
            return null;
        }
        BrivezoResource focused = panel.controller().getFocusedResource();
        return focused != null ? focused : side(leftActive).directory();
    }

    public BrivezoResource leftResource() {
        return left.directory();
    }

    public BrivezoResource rightResource() {
        return right.directory();
    }

    public Component leftDriveButton() {
        return left.driveButton;
    }

    public Component rightDriveButton() {
        return right.driveButton;
    }

    /** Runs a plugin action on the active panel; false when there is none. */
    public boolean runPanelAction(String action) {
        FilePanel panel = activePanel();
        if (panel == null) {
            return false;
        }
        // Passes the other side's wrapper, which is null while that side is empty.
        panel.controller().runPluginAction(otherWrapper(), action, new HashMap<>(), null);
        return true;
    }

    public boolean refreshActive() {
        FilePanel panel = activePanel();
        if (panel == null) {
            return false;
        }
        panel.refresh();
        return true;
    }

    /**
     * F2 without a plugin item: shows the active plugin's commands for the entries under the cursor
     * as a menu; false when it has none.
     */
    public boolean handleFunctionTwo() {
        FilePanel panel = activePanel();
        if (panel == null) {
            return false;
        }
        FilePanelController controller = panel.controller();
        List<BrivezoContextMenuItem> items;
        try {
            items = activeWrapper().getPlugin().contextMenuItems(
                    controller.getFocusedResource(), controller.getSelectedResources());
        } catch (RuntimeException ex) {
            log.warn("Plugin {} failed to list its commands: {}", activeWrapper().getId(), ex.toString());
            return false;
        }
        if (items == null || items.isEmpty()) {
            return false;
        }
        JPopupMenu popup = new JPopupMenu();
        addCommands(popup, items, controller);
        return panel.showPopup(popup);
    }

    private void addCommands(JComponent menu, List<BrivezoContextMenuItem> items, FilePanelController controller) {
        for (BrivezoContextMenuItem item : items) {
            if (item.isSeparator()) {
                menu.add(new JPopupMenu.Separator());
            } else if (item.hasChildren()) {
                JMenu submenu = new JMenu(item.getLabel());
                submenu.setEnabled(item.isEnabled());
                addCommands(submenu, item.getChildren(), controller);
                menu.add(submenu);
            } else {
                JMenuItem menuItem = new JMenuItem(item.getLabel());
                // An item without an action type is shown disabled.
                menuItem.setEnabled(item.isEnabled() && item.getActionType() != null);
                // otherWrapper() is read at click time, so it follows the sides as they are then.
                menuItem.addActionListener(event -> controller.runPluginAction(
                        otherWrapper(), item.getActionType(), new HashMap<>(), null));
                menu.add(menuItem);
            }
        }
    }

    /** The labels the function keys show for the panels before the plugin's own items arrive. */
    public Map<Integer, String> functionKeyLabels() {
        return FUNCTION_KEY_LABELS;
    }

    public void refreshLayout() {
        root.revalidate();
        root.repaint();
    }

    public void refreshTheme() {
        refreshLayout();
    }

    /** The window was shown: the title follows the active panel again. */
    public void onActivate() {
        FilePanel panel = activePanel();
        if (panel != null) {
            panel.controller().updateWindowTitle();
        }
    }

    public void restorePanelFocus() {
        SwingUtilities.invokeLater(() -> {
            FilePanel panel = activePanel();
            if (panel != null) {
                panel.focusContent();
            }
        });
    }

    /** The local folder a side shows, or null. */
    public String pathOf(boolean isLeft) {
        Side side = side(isLeft);
        // A side not loaded yet answers with the location saved in its carried entry.
        if (side.wrapper == null) {
            WorkspaceLayout.Entry entry = carriedEntry(isLeft);
            return entry != null && entry.getViewState().get("location") instanceof String location ? location : null;
        }
        return fileLocationOf(side.directory());
    }

    /** The absolute path of a resource on the local disk, or null. */
    public static String fileLocationOf(BrivezoResource resource) {
        Path path = resource == null ? null : resource.getPath();
        return path != null && path.getFileSystem() == FileSystems.getDefault()
                ? path.toAbsolutePath().normalize().toString()
                : null;
    }

    /** Writes the divider and both folders to this workspace's split panel sections. */
    public void savePanelLocations() {
        // Only a positive divider is saved, matching initialize, which ignores anything else.
        if (splitPane != null && splitPane.getDividerLocation() > 0) {
            settings.save(workspace.scopedKey(DIVIDER_SECTION), Map.of("dividerLocation", splitPane.getDividerLocation()));
        }
        Map<String, Object> paths = new LinkedHashMap<>();
        String leftPath = pathOf(true);
        String rightPath = pathOf(false);
        if (leftPath != null) {
            paths.put("leftPath", leftPath);
        }
        if (rightPath != null) {
            paths.put("rightPath", rightPath);
        }
        // When neither side shows a local folder, nothing is written and earlier saved paths stay.
        if (!paths.isEmpty()) {
            settings.save(workspace.scopedKey(LOCATIONS_SECTION), paths);
        }
    }

    /** Both sides as layout entries (plugin, folder and the plugin's saved state) and the active side. */
    public WorkspaceLayout captureLayout() {
        WorkspaceLayout layout = new WorkspaceLayout();
        for (Side side : List.of(left, right)) {
            // A side not loaded yet keeps its restored entry, so saving early does not drop it.
            WorkspaceLayout.Entry entry = side.wrapper != null ? captureEntry(side) : carriedEntry(side.isLeft);
            if (entry != null) {
                layout.addEntry(side.isLeft, entry);
            }
        }
        layout.setFocusedPanelSide(leftActive ? "left" : "right");
        return layout;
    }

    private WorkspaceLayout.Entry captureEntry(Side side) {
        PluginWrapper wrapper = side.wrapper;
        // Reusing the side's entry id keeps the entry the same across saves.
        WorkspaceLayout.Entry entry = new WorkspaceLayout.Entry(side.entryId, wrapper.getId());
        String location = fileLocationOf(side.directory());
        if (location != null) {
            entry.getViewState().put("location", location);
        }
        if (wrapper.getMetadata() != null) {
            entry.setPluginVersion(wrapper.getMetadata().version());
        }
        WorkspaceEntryProtocol.CaptureReply reply =
                new WorkspaceEntryProtocol(workspace).capture(wrapper.getPlugin(), side.entryId, wrapper.getId());
        // Without a capture the entry holds no plugin state, only the location and version.
        if (reply.outcome() == WorkspaceEntryProtocol.CaptureOutcome.CAPTURED) {
            entry.setPluginState(reply.state());
            entry.setPluginStateVersion(reply.stateVersion());
        }
        return entry;
    }

    /** The entry a side was restored from while that side has not been loaded. */
    private WorkspaceLayout.Entry carriedEntry(boolean isLeft) {
        List<WorkspaceLayout.Entry> stack = restoredLayout == null ? List.of() : restoredLayout.stackEntries(isLeft);
        return stack.isEmpty() ? null : stack.getLast();
    }

    @Override
    public boolean isMessageSupported(String type) {
        return "filepanel.path.opened".equals(type);
    }

    /**
     * An entry of one of these panels that its plugin does not open: opens it on the same side in
     * the plugin that supports it, or tells that it cannot be read. A panel's plugin sends it too, to
     * open a location of its own (Go to Folder).
     */
    @Override
    public void handleMessage(Object source, String type, Map<String, Object> data, BrivezoPluginCallback callback) {
        if (data == null || !(data.get("resource") instanceof BrivezoResource resource)) {
            return;
        }
        Runnable handler = () -> {
            // The side is the one whose panel, controller or plugin sent the message; messages
            // from anyone else are ignored.
            Side side = List.of(left, right).stream()
                    .filter(candidate -> candidate.panel() != null
                            && (source == candidate.panel() || source == candidate.panel().controller()
                                || source == candidate.wrapper.getPlugin()))
                    .findFirst().orElse(null);
            if (side == null) {
                return;
            }
            side.panel().hideBusy();
            // A resolved plugin id opens the resource on the same side. Denied access shows a
            // dialog, and anything else only clears the busy line.
            if (data.get("resolvedFilePanelPluginId") instanceof String pluginId) {
                open(side, pluginId, resource, null);
            } else if (Boolean.TRUE.equals(data.get("filePanelAccessDenied"))) {
                Dialogs.showError(side.panel(), Messages.formatMessage("panel.access.denied", resource.getName()),
                        Messages.getMessage("common.error"), JOptionPane.ERROR_MESSAGE);
            }
        };
        // Messages may arrive on any thread; the handler touches Swing, so it always runs on the
        // event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            handler.run();
        } else {
            SwingUtilities.invokeLater(handler);
        }
    }

    /** Stops listening, ends the panel shells and unloads both plugins. */
    public void dispose() {
        // Unsubscribing first stops messages arriving while the panels are taken down.
        eventBus.unsubscribe(this);
        for (Side side : List.of(left, right)) {
            if (side.wrapper != null) {
                side.wrapper.getFilePanel().dispose();
                side.wrapper.unload();
            }
        }
    }
}
