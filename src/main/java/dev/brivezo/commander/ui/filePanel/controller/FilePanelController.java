/*
 * Drives one file panel in a workspace: it builds the panel's model and view, moves between
 * directories, and turns user actions into plugin calls and event-bus messages. initialize must
 * run first, because most methods use the model and view it creates. Navigation sets the model's
 * current directory, then has the panel list it with the entries to focus. openEntry chooses on a
 * virtual thread how an entry opens and posts UI work to the Swing event thread. runPluginAction
 * passes selection and focus to the plugin, then reads result flags back from the argument map.
 */
package dev.brivezo.commander.ui.filePanel.controller;

import com.google.inject.Inject;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.plugin.PluginMetadata;
import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.commander.plugin.PluginWrapper;
import dev.brivezo.commander.service.ShortcutService;
import dev.brivezo.commander.ui.ConsoleLauncher;
import dev.brivezo.commander.ui.common.Dialogs;
import dev.brivezo.commander.ui.filePanel.FilePanel;
import dev.brivezo.commander.ui.filePanel.model.FilePanelModel;
import dev.brivezo.commander.ui.filePanel.model.SortDescriptor;
import dev.brivezo.commander.ui.filePanel.model.SortMode;
import dev.brivezo.commander.ui.filePanel.view.FilePanelView;
import dev.brivezo.commander.ui.functionBar.FunctionKeyBar;
import dev.brivezo.commander.ui.main.FilePanelOpenResolver;
import dev.brivezo.commander.workspace.WorkspaceScoped;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.awt.Desktop;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.JOptionPane;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;

/**
 * Lombok builds equals and hashCode from every instance field, including the sort cache fields, so
 * both change as the panel navigates or rebuilds its cache.
 */
@Getter
@EqualsAndHashCode
@Slf4j
public final class FilePanelController implements WorkspaceScoped {

    /**
     * Returned as the workspace id; stays "global" unless a caller sets another key.
     */
    @Setter
    private String ownerKey = "global";
    /**
     * Both model and view stay null until initialize runs, so calling other methods first fails.
     */
    private FilePanelModel panelState;                   // keeps model state and updates it
    private FilePanelView panelView;                   // keeps table UI and updates it
    @Inject
    private BrivezoPluginContext pluginContext;

    @Inject
    @Getter
    private PluginRegistry pluginRegistry;

    @Inject
    private FunctionKeyBar functionKeyBar;

    // Sort-descriptor cache: rebuilt only when the active plugin or directory changes.
    private dev.brivezo.platform.plugin.FilePanelBrivezoPlugin plugin;
    /**
     * The cache keys are compared by reference, so a new but equal directory object still forces a
     * rebuild.
     */
    private BrivezoResource currentResource;
    private List<SortDescriptor> cachedSortDescriptors = List.of();

    @Override
    public String workspaceId() {
        return ownerKey;
    }

    /**
     * The model gets the plugin and metadata before the view is built. The locale comes from the
     * injected plugin context, so injection must have happened before this call.
     */
    public void initialize(FilePanelBrivezoPlugin plugin, PluginMetadata metadata) {

        this.panelState = new FilePanelModel(this);
        this.panelState.setPlugin(plugin);
        this.panelState.setMetadata(metadata);
        this.panelView = new FilePanelView(this);
        this.panelView.getPanel().setLocale(pluginContext.getLocale());

    }


	/**
	 * Does nothing without an event bus. A non-blank plugin title wins. Otherwise the current
	 * directory's absolute path is used, and the fixed product name is kept when there is no
	 * directory or reading its path throws.
	 */
	public void updateWindowTitle() {
		if(pluginContext.getEventBus() == null) {
			return;
		}

        if (panelState.getPlugin() != null) {
            String windowTitle = panelState.getPlugin().getWindowTitle();
            if (windowTitle != null && !windowTitle.isBlank()) {
                pluginContext.getEventBus().emit(this, "main.window.title", Map.of("title", windowTitle), null);
                return;
            }
        }

        String title = "Brivezo Commander";
		try {
			title = panelState.getCurrentDirectory() != null ? panelState.getCurrentDirectory().getPath().toAbsolutePath().toString() : title;
		} catch (Exception e) {
			// keep the default title
		}
	    pluginContext.getEventBus().emit(this, "main.window.title", Map.of("title", title), null);
	}

	/**
	 * The plugin's location text is preferred. The resource name is used when there is no plugin
	 * or the text is null or blank, so resource must be non-null in that case.
	 */
	public void showLocation(BrivezoResource resource) {
        String display = panelState.getPlugin() != null
                ? panelState.getPlugin().getCurrentLocationDisplayText()
                : null;
        if (display == null || display.isBlank()) {
            display = resource.getName();
        }
        panelView.showStatus(display);
	}

    public void navigateToResource(BrivezoResource resource) {
        navigateTo(resource, List.of());
    }

    public void navigateToResourceWithSelection(BrivezoResource resource, BrivezoResource selectedResource) {
        navigateTo(resource, selectedResource == null ? List.of() : List.of(selectedResource));
    }

    /**
     * The model is updated before the panel lists the directory. navigateToResource passes an
     * empty focus list.
     */
    public void navigateTo(BrivezoResource resource, List<BrivezoResource> focusedResources) {
        panelState.setCurrentDirectory(resource);
        panelView.getPanel().showEntries(resource, focusedResources);
    }

    /**
     * The plugin's own current resource takes precedence, and the argument is used only when there
     * is no plugin or it reports none. Unlike navigateTo, this does not ask the panel to list
     * entries. It updates the model and the status text, and updates the window title only when
     * this panel is active.
     */
    public void reloadPanel(BrivezoResource resource) {
    	var plugin = panelState.getPlugin();
        BrivezoResource effectiveResource = plugin != null ? plugin.getCurrentResource() : null;
        if (effectiveResource == null) {
            effectiveResource = resource;
        }
        panelState.setCurrentDirectory(effectiveResource);
        showLocation(effectiveResource);
        if (panelView.getPanel().isActive()) {
            updateWindowTitle();
        }

    }

    /**
     * Descriptors flagged as dialog are not offered. With none left it returns before any dialog
     * opens.
     */
    public void promptSort() {

        var sortDescriptors = getSortDescriptors().stream()
                .filter(d -> !d.dialog())
                .toList();
        if (sortDescriptors.isEmpty()) {
            return;
        }

        // The preselected label is the one whose mode equals the model's current sort mode, else
        // the first label.
        var sortLabels = sortDescriptors.stream()
                .map(SortDescriptor::label)
                .toArray(String[]::new);

        String selected = null;
        try {
            var choice = javax.swing.JOptionPane.showInputDialog(
                    panelView.getPanel(),
                    Messages.getMessage("panel.sort.prompt"),
                    Messages.getMessage("panel.sort.title"),
                    javax.swing.JOptionPane.PLAIN_MESSAGE,
                    null,
                    sortLabels,
                    sortDescriptors.stream()
                            .filter(d -> d.mode() == panelState.getSortMode())
                            .map(SortDescriptor::label)
                            .findFirst()
                            .orElse(sortLabels[0])
            );

            if (choice == null) {
                return;
            }

            selected = choice.toString();
            // Labels are matched with equals, so when two descriptors share a label the first one
            // is applied.
            for (SortDescriptor sortDescriptor : sortDescriptors) {
                if (sortDescriptor.label().equals(selected)) {
                    applySortMode(sortDescriptor.mode());
                    break;
                }
            }
            return;
        } finally {
        	// Runs on every exit once the dialog has been shown, including cancel and exceptions,
        	// so the function key bar reflects the current sort state.
        	if (pluginContext.getEventBus() != null) {
        		pluginContext.getEventBus().emit(this, "function.key.bar.refresh", Map.of(), null);
			}
        }

    }

    /**
     * Rebuilds from the plugin's menu items for the current directory only when the plugin or
     * directory reference differs from the cached pair. Without a plugin the list is empty.
     * Example: moving from folder A to folder B makes the next call rebuild, and a second call in
     * B returns the same list.
     */
    public List<SortDescriptor> getSortDescriptors() {
        var currentPlugin = panelState.getPlugin();
        var current = panelState.getCurrentDirectory();
        if (currentPlugin != this.plugin || current != this.currentResource) {
            this.plugin = currentPlugin;
            this.currentResource = current;
            this.cachedSortDescriptors = currentPlugin == null
                    ? List.of()
                    : SortDescriptor.from(currentPlugin.menuItems(current));
        }
        return cachedSortDescriptors;
    }

    /**
     * Marked entries take priority. With no marks, the focused row alone is used, and the list is
     * empty when nothing is focused or the focused row is the ".." parent marker.
     */
    public List<BrivezoResource> getSelectedResources() {
    	var resources = panelState.getSelection().getSelected();
        if (!resources.isEmpty()) {
			return resources;
		}

        List<BrivezoResource> out = new ArrayList<>();
        BrivezoResource current = getFocusedResource();
        if (current != null && !FilePanel.isParentEntry(current)) {
			out.add(current);
		}
    	return out;
	}


	/**
	 * The table reports a view row, which is converted to a model row because a row sorter can
	 * reorder the display. Example: view row 0 may be model row 5. Returns null when no row is
	 * selected.
	 */
	public BrivezoResource getFocusedResource() {
		var view = panelView.getPanel().getTable();

		var row = view.getSelectedRow();
        if (row < 0) {
            return null;
        }
        int modelRow = view.convertRowIndexToModel(row);
        return panelState.getTableModel().getResourceAt(modelRow);
	}

    /**
     * After the model takes the new mode, the panel is asked to focus whatever getFocusedResource
     * reports at that moment.
     */
    private void applySortMode(SortMode mode) {
        panelState.setSortMode(mode);
        focusResource(getFocusedResource());
    }

    public void setSortMode(SortMode mode) {
        applySortMode(mode);
    }

    public void focusResource(BrivezoResource target) {
        panelView.getPanel().focusResource(target);
    }

    public void activateResource(BrivezoResource target) {
        navigateIntoResource(target);
    }

    /**
     * Ignored when no plugin is set or no current directory is known yet.
     */
    public void navigateIntoResource(BrivezoResource target) {
        var plugin = panelState.getPlugin();
        var currentDirectory = panelState.getCurrentDirectory();
        if (plugin == null || currentDirectory == null) {
            return;
        }
        navigateToResource(target);
    }

    /**
     * Focus is reapplied by listing the current directory again with the given entries. It uses
     * the same guards as navigateIntoResource.
     */
    public void setSelectedResources(List<BrivezoResource> resources) {
        var plugin = panelState.getPlugin();
        var currentDirectory = panelState.getCurrentDirectory();
        if (plugin == null || currentDirectory == null) {
            return;
        }

        navigateTo(currentDirectory, resources);
    }

	@Override
	public String toString() {
		return "Controller[" + "currentDirectory=" + panelState.getCurrentDirectory() + ", sortMode=" + panelState.getSortMode() + "]";
	}


	//===================================================
	//Opening
	// ===================================================


    /**
     * Opens the entry on a virtual thread. Runnable local files open in a console;
     * navigation, plugin hand-off and UI updates are posted to the Swing event thread.
     * {@code shiftDown} asks the plugin for an external open.
     */
    public void openEntry(BrivezoResource resource, boolean shiftDown) {
        log.info("Opening entry: {}, shiftDown={}", resource.getName(), shiftDown);
        // Plugin and directory are read on the calling thread, so the background work uses the
        // values from the moment of the call even if the panel navigates meanwhile.
        FilePanelBrivezoPlugin plugin = panelState.getPlugin();
        BrivezoResource currentDirectory = panelState.getCurrentDirectory();

        // The catch below hides this indicator again when opening throws.
        panelView.getPanel().showBusy(Messages.formatMessage("main.opening.name", resource.getName()));

        // Opening may copy a whole stream to a temp file, so it runs on a virtual thread.
        // Exceptions from openEntryWith become an error dialog on the event thread.
        Thread.ofVirtual().name("open-entry").start(() -> {
            try {
                openEntryWith(resource, plugin, currentDirectory, shiftDown);
            } catch (Exception ex) {
                log.error("Failed to open entry {}", resource.getName(), ex);
                runOnEventThread(() -> {
                    panelView.getPanel().hideBusy();
                    Dialogs.showError(panelView.getPanel(),
                            Messages.formatMessage("panel.open.failed",
                                    resource.getName(), String.valueOf(ex.getMessage())),
                            Messages.getMessage("common.error"), JOptionPane.ERROR_MESSAGE);
                });
            }
        });
    }

    /** Decides how to open the entry; UI work is posted to the EDT. */
    private void openEntryWith(BrivezoResource resource, FilePanelBrivezoPlugin plugin,
                               BrivezoResource currentDirectory, boolean shiftDown) {
        // The order of checks matters: a runnable local file is handled before any plugin is
        // asked. With shift the plugin gets an external-open action; otherwise a console opens on
        // the file.
        if (resource.getPath() != null && resource.getPath().getFileSystem() == FileSystems.getDefault() && ConsoleLauncher.isRunnable(resource.getPath())) {
            if (shiftDown) {
                runOnEventThread(() -> {
                    try {
                        // A mutable map is passed because runPluginAction reads result flags back
                        // from it after the plugin acts.
                        runPluginAction(null, "filepanel.path.opened", new HashMap<>() {{
                            put("filePanelOpenExternal", true);
                        }}, null);
                    } finally {
                        panelView.getPanel().hideBusy();
                    }
                });
            } else {
                runOnEventThread(() -> {
                    panelView.getPanel().hideBusy();
                    ConsoleLauncher.openConsole(resource.getPath(), panelView.getPanel());
                });
            }
            return;
        }

        // With shift, a local folder also goes to the plugin as an external open instead of being
        // entered.
        if (shiftDown && resource.isFolder() && resource.getPath() != null && resource.getPath().getFileSystem() == FileSystems.getDefault()) {
            runOnEventThread(() -> {
                try {
                    runPluginAction(null, "filepanel.path.opened", new HashMap<>() {{
                        put("filePanelOpenExternal", true);
                    }}, null);
                } finally {
                    panelView.getPanel().hideBusy();
                }
            });
            return;
        }

        // A plugin must be set here. With none, the dereference throws and openEntry reports the
        // failed open.
        if (plugin.supports(resource)) {
            // Opening the ".." entry moves up and focuses the folder just left.
            BrivezoResource selectedResource = FilePanel.isParentEntry(resource) ? currentDirectory : null;
            if (resource.isFolder()) {
                runOnEventThread(() -> navigateToResourceWithSelection(resource, selectedResource));
            } else {
                runOnEventThread(() -> {
                    try {
                        // A file the plugin supports is opened through its path-opened action,
                        // with an empty mutable argument map.
                        runPluginAction(null, "filepanel.path.opened", new HashMap<>(), null);
                    } finally {
                        panelView.getPanel().hideBusy();
                    }
                });
            }
            return;
        }

        // Other registered plugins are asked next. SUPPORTED hands the resource and the chosen
        // plugin id to event-bus listeners, and ACCESS_DENIED reports the denial in the same way.
        FilePanelOpenResolver.Resolution resolution = new FilePanelOpenResolver(pluginRegistry).resolve(resource);
        if (resolution.outcome() == FilePanelOpenResolver.Outcome.SUPPORTED) {
            log.info("Current plugin {} doesn't support {}, delegating to plugin {}",
                    plugin.getClass().getSimpleName(), resource.getName(), resolution.pluginId());
            runOnEventThread(() -> pluginContext.getEventBus().emit(
                    panelView.getPanel(),
                    "filepanel.path.opened",
                    Map.of("resource", resource,
                            "resolvedFilePanelPluginId", resolution.pluginId()),
                    null));
            return;
        }
        if (resolution.outcome() == FilePanelOpenResolver.Outcome.ACCESS_DENIED) {
            runOnEventThread(() -> pluginContext.getEventBus().emit(
                    panelView.getPanel(),
                    "filepanel.path.opened",
                    Map.of("resource", resource,
                            "filePanelAccessDenied", true),
                    null));
            return;
        }

        // When no plugin can take it, a readable regular local file opens directly with the system
        // application.
        if (resource.getPath() != null && resource.getPath().getFileSystem() == FileSystems.getDefault()
                && Files.isReadable(resource.getPath())
                && Files.isRegularFile(resource.getPath())) {
            log.info("No plugin found to support {}, opening with system application", resource.getName());
            new ShortcutService().open(resource.getPath().toFile());
            runOnEventThread(() -> panelView.getPanel().hideBusy());
            return;
        }

        // Anything else is copied from its input stream to a temp file that keeps the original
        // extension. Example: "report.pdf" gives the suffix ".pdf", and a name without an
        // extension gives no suffix.
        try {
            String ext = FilenameUtils.getExtension(resource.getName());
            String suffix = ext.isEmpty() ? "" : "." + ext;
            Path tmp = Files.createTempFile("brivezo-" + UUID.randomUUID(), suffix);
            try (InputStream in = resource.openInputStream()) {
                Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            }
            // The file is removed when the JVM exits, not after opening, so it still exists while
            // an external application may read it.
            tmp.toFile().deleteOnExit();
            // When the desktop cannot open files, nothing is launched and the busy indicator is
            // hidden without an error.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(tmp.toFile());
            }
            runOnEventThread(() -> panelView.getPanel().hideBusy());
        } catch (Exception ex) {
            log.error("Failed to open entry {} with the default application", resource.getName(), ex);
            runOnEventThread(() -> {
                panelView.getPanel().hideBusy();
                Dialogs.showError(panelView.getPanel(),
                        Messages.formatMessage("panel.open.default.failed",
                                resource.getName(), String.valueOf(ex.getMessage())),
                        Messages.getMessage("common.error"), JOptionPane.ERROR_MESSAGE);
            });
        }
    }

    /** Runs the runnable on the Swing EDT (inline if already on it). */
    private static void runOnEventThread(Runnable runnable) {
        // When already on the event thread the task runs at once, before this returns. Otherwise
        // it runs later, after the caller continues.
        if (javax.swing.SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            javax.swing.SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Selection and focus are read before act, so the refresh targets describe the rows that were
     * operated on. A plugin must be set. When a wrapper is given, its plugin is passed along as
     * the other side of the action.
     */
    public void runPluginAction(
            PluginWrapper wrapper,
            String actionName,
            Map<String, Object> args,
            BrivezoPluginCallback callback) {

        List<BrivezoResource> selectedResources = getSelectedResources();
        BrivezoResource focusedResource = getFocusedResource();

        panelState.getPlugin().act(
                wrapper == null ? null : wrapper.getPlugin(),
                actionName,
                selectedResources,
                focusedResource,
                args,
                callback
        );

        // Only a Boolean true counts; missing keys or values of other types are ignored.
        if (args.get("result.clear.marks") instanceof Boolean clearMarks && clearMarks) {
            runOnEventThread(() -> panelState.getSelection().clear());
        }

        // The refresh runs inline on the calling thread, unlike clearing marks. The focus targets
        // are applied after this panel has refreshed.
        if (args.get("result.refresh") instanceof Boolean refresh && refresh) {
            panelView.getPanel().refresh();
            setSelectedResources(collectRefreshTargets(args, focusedResource, selectedResources));
            // The other panel, sent along with the command, may list what it changed (a copy into its folder).
            if (wrapper != null && wrapper.getPanel() instanceof FilePanel other) {
                other.refresh();
            }
        }

    }

    /**
     * Order of the result: the resource the plugin named, then the entry focused before the
     * action, then the neighbours of the selection. Duplicates are kept.
     */
    private List<BrivezoResource> collectRefreshTargets(
            Map<String, Object> args,
            BrivezoResource focusedResource,
            List<BrivezoResource  > selectedResources
    ){
        List<BrivezoResource> out = new ArrayList<>();

        if (args.get("result.refresh.selected.resource") instanceof BrivezoResource selectedResource) {
            out.add(selectedResource);
        }

        if (focusedResource != null) {
            out.add(focusedResource);
        }

        out.addAll(findNeighbours(selectedResources));

        return out;
    }

    private List<BrivezoResource> findNeighbours(List<BrivezoResource> selectedResources) {
        // all rows currently held by the panel model
        List<BrivezoResource> resources = new ArrayList<>();
        // Runs after the panel refresh, so it reads whatever rows the model holds at that point.
        for (int i = 0; i < (panelState.getRowCount()); i++) {
            resources.add(panelState.getResource(i));
        }

        return neighboursAround(resources, selectedResources);
    }

    /**
     * Picks the resources nearest to the operated selection so the cursor lands on
     * something familiar after mass operations: the first survivor below the last
     * selected row, followed by the first survivor above the first selected row.
     */
    static List<BrivezoResource> neighboursAround(List<BrivezoResource> resources,
                                                List<BrivezoResource> selectedResources) {
        if (selectedResources.isEmpty()) {
            return List.of();
        }

        // Rows are matched by UUID rather than by object, so entries of the selection still match
        // when the rows are different objects with the same UUIDs.
        Set<Object> selectedUuids = new HashSet<>();
        for (BrivezoResource resource : selectedResources) {
            selectedUuids.add(resource.getUuid());
        }

        int firstSelectedIndex = -1;
        int lastSelectedIndex = -1;
        for (int i = 0; i < resources.size(); i++) {
            BrivezoResource resource = resources.get(i);
            if (resource == null || !selectedUuids.contains(resource.getUuid())) {
                continue;
            }
            if (firstSelectedIndex < 0) {
                firstSelectedIndex = i;
            }
            lastSelectedIndex = i;
        }
        // When no selected entry is among the rows, there is no anchor and the result is empty.
        if (firstSelectedIndex < 0) {
            return List.of();
        }

        // Example: for rows [a,b,c,d,e] with b and d selected, first is 1 and last is 3. The
        // downward scan from 4 finds e, and the upward scan from 0 finds a, giving [e,a]. The
        // unselected c between them is never picked, and null rows are skipped.
        List<BrivezoResource> neighbours = new ArrayList<>();
        // first surviving row below the last selected entry
        for (int i = lastSelectedIndex + 1; i < resources.size(); i++) {
            BrivezoResource candidate = resources.get(i);
            if (candidate != null && !selectedUuids.contains(candidate.getUuid())) {
                neighbours.add(candidate);
                break;
            }
        }
        // then the first surviving row above the first selected entry
        for (int i = firstSelectedIndex - 1; i >= 0; i--) {
            BrivezoResource candidate = resources.get(i);
            if (candidate != null && !selectedUuids.contains(candidate.getUuid())) {
                neighbours.add(candidate);
                break;
            }
        }
        return neighbours;
    }
}
