package dev.brivezo.commander.workspace;

import com.google.inject.Inject;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.FullscreenBrivezoPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import lombok.extern.slf4j.Slf4j;

/**
 * Owns the lifecycle of every workspace window.
 * <p>
 * Each workspace has its own window; one of them is active. Closed workspaces are kept as recent
 * records in {@link #recentRecords}. On startup the active workspace opens first and the rest are
 * loaded one per timer tick.
 */
@Slf4j
public class WorkspaceManager {

    /** Setting keys handed to the store whenever a workspace's settings are removed. */
    private static final List<String> stateSections = List.of(
            "MainWindow",
            "MainWindow.SplitPanel.fileSystemLocations",
            "MainWindow.SplitPanel.splitPanel"
    );

    @Inject
    private WorkspaceRepository repository;
    @Inject
    private WorkspaceSessionFactory opener;
    @Inject(optional = true)
    private PluginRegistry pluginRegistry;

    /** Plugin state of the Projects screen a new workspace starts on. */
    static final Map<String, Object> newProjectArgs = Map.of("newProject", true);

    private final List<WorkspaceSession> workspaces = new ArrayList<>();
    /** Closed workspaces, most recently closed first, at most 20. */
    private final List<WorkspaceDescriptor> recentRecords = new ArrayList<>();
    private WorkspaceSession activeWorkspace;
    /** The workspaces whose windows are currently shown. */
    private final Set<WorkspaceSession> openWorkspaces = new LinkedHashSet<>();
    private boolean restoring;
    private boolean recentQueryRunning;
    /** Drives the one-per-tick startup load while a rebuild is in progress. */
    private Timer loadTimer;
    /** Workspaces whose windows are still to be created, in the order they should appear. */
    private final Set<String> pendingIds = new LinkedHashSet<>();
    private final CompletableFuture<Void> startFuture = new CompletableFuture<>();

    // ------------------------------------------------------------------ restore

    /**
     * Rebuilds the workspaces from the last session and shows the last active one. The rest are
     * loaded one by one afterwards. Runs on the EDT.
     */
    public void restoreWorkspaces() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::restoreWorkspaces);
            return;
        }

        // While this is set, saveWorkspaceList, saveOpenIds and saveRecent do nothing. A
        // half-built state, including the list a failing ensureOpen tries to save, never
        // overwrites what is stored. The finally block clears it even when loading throws.
        restoring = true;
        WorkspaceSession active = null;
        try {
            List<WorkspaceDescriptor> descriptors = repository.loadRecentWorkspaces();
            recentRecords.addAll(descriptors);

            descriptors = repository.loadWorkspaces();

            // Split into the shown workspaces and recent records.
            List<WorkspaceDescriptor> shownDescriptors = splitByVisibility(descriptors, repository.loadShownWorkspaceIds());

            // allMatch is also true for an empty list, so this covers both nothing shown and only
            // File Panels shown. The newest closed record, or a fresh "default" workspace, is put
            // at the front in either case.
            if (shownDescriptors.stream().allMatch(WorkspaceDescriptor::isPanelsWindow)) {
                shownDescriptors = new ArrayList<>(shownDescriptors);
                if (!recentRecords.isEmpty()) {
                    shownDescriptors.add(0, recentRecords.remove(0));
                } else {
                    shownDescriptors.add(0, new WorkspaceDescriptor("default", defaultName()));
                }
            }

            for (WorkspaceDescriptor d : shownDescriptors) {
                createWorkspace(d);
                recentRecords.removeIf(r -> r.getId().equals(d.getId()));
            }

            if (listUserWorkspaces().isEmpty()) {
                createWorkspace(new WorkspaceDescriptor(UUID.randomUUID().toString(), defaultName()));
            }

            // Every workspace starts out pending; the windows are created later.
            workspaces.forEach(ws -> pendingIds.add(ws.getId()));

            active = findWorkspace(repository.loadActiveWorkspaceId());
            if (active == null) {
                // The list is not empty here, because the check above adds a workspace whenever
                // there is no user workspace.
                active = workspaces.get(0);
            }
            if (!ensureOpen(active)) {
                active = null;
                // ensureOpen drops a workspace from workspaces when it fails, so this loop walks a
                // copy. The first one that opens becomes active.
                for (WorkspaceSession ws : List.copyOf(workspaces)) {
                    if (ensureOpen(ws)) {
                        active = ws;
                        break;
                    }
                }
            }
            // Still could not open anything - fall back to one plain workspace.
            if (active == null) {
                log.error("No persisted workspace could be opened; falling back to a single new one");

                active = createWorkspace(new WorkspaceDescriptor("default", defaultName()));
                if (!ensureOpen(active)) {
                    active = null;
                }
            }

        } finally {
            restoring = false;
        }

        if (active != null) {
            pendingIds.remove(active.getId());
            showWorkspace(active);

            // These are the first saves after the rebuild, now that restoring is off. trimRecent
            // drops records beyond 20 together with their settings.
            saveWorkspaceList();
            saveOpenIds();
            trimRecent();
            saveRecent();

            forEachHandle(WorkspaceWindow::refreshTitle);

            if (activeWorkspace != null && activeWorkspace.getWindow() != null) {
                // Only the active window is started here; the other windows come from the timer.
                activeWorkspace.getWindow().start();
            }

            if (workspaces.stream().anyMatch(ws -> ws.getWindow() == null)) {
                // A Swing Timer fires on the EDT, one window per tick. The first tick comes after
                // 100 ms, then one every 50 ms. With four windows left, they are created at about
                // 100, 150, 200 and 250 ms plus their own load time. The next tick finds none left
                // and stops the timer.
                loadTimer = new Timer(50, e -> loadNextWorkspace());
                loadTimer.setInitialDelay(100);
                loadTimer.start();
            } else {
                // startFuture completes here only when no window is left to load. Otherwise
                // loadNextWorkspace completes it.
                startFuture.complete(null);
            }
        } else {
            log.error("No workspace could be opened at all");
            startFuture.complete(null);
        }
    }

    /**
     * Splits a load into {@link #workspaces} and {@link #recentRecords}.
     *
     * <p>{@code shownIds} decides which normal workspaces are shown. Anything else becomes
     * a recent closed-record instead. An empty list hides nothing.</p>
     *
     * <p>The reserved File Panels workspace is always shown.</p>
     *
     * @return the shown workspaces
     */
    private List<WorkspaceDescriptor> splitByVisibility(List<WorkspaceDescriptor> descriptors, List<String> shownIds) {
        List<WorkspaceDescriptor> shownDescriptors = new ArrayList<>();
        List<WorkspaceDescriptor> hiddenDescriptors = new ArrayList<>();

        for (WorkspaceDescriptor d : descriptors) {
            // An empty shownIds shows every workspace.
            boolean shown = shownIds.isEmpty() || shownIds.contains(d.getId());

            (d.isPanelsWindow() || shown ? shownDescriptors : hiddenDescriptors).add(d);
        }

        // Same rule as in restoreWorkspaces: when only File Panels would be shown, the first
        // hidden workspace is shown instead.
        if (shownDescriptors.stream().allMatch(WorkspaceDescriptor::isPanelsWindow) && !hiddenDescriptors.isEmpty()) {
            shownDescriptors.add(0, hiddenDescriptors.remove(0));
        }

        // The hidden ones go to the front of the recent records, keeping their order.
        for (int i = hiddenDescriptors.size() - 1; i >= 0; i--) {
            String id = hiddenDescriptors.get(i).getId();
            recentRecords.removeIf(r -> r.getId().equals(id));
            recentRecords.add(0, hiddenDescriptors.get(i));
        }
        return shownDescriptors;
    }

    /**
     * Rebuilds a workspace from a record carrying its original id and opens it; null when it
     * could not be opened.
     */
    private WorkspaceSession openRecord(WorkspaceDescriptor descriptor) {
        WorkspaceSession ws = createWorkspace(descriptor);
        return ensureOpen(ws) ? ws : null;
    }

    /**
     * Builds a workspace from a descriptor, without a window yet, and inserts it: user workspaces
     * before the File Panels workspace, File Panels at the end.
     */
    private WorkspaceSession createWorkspace(WorkspaceDescriptor d) {
        WorkspaceScope scope = new WorkspaceScope(d.getId(), d.getName());
        scope.setAccentId(WorkspaceAccents.normalizeHex(d.getAccent()));
        scope.setLocked(d.isPanelsWindow());

        WorkspaceStore store = new WorkspaceStore(scope);
        store.replaceState(this.repository.loadPluginState(scope.getId()));

        WorkspaceSession ws = new WorkspaceSession(scope, store);

        // User workspaces sit before File Panels, so a new user workspace goes right after the
        // last user one. With [U1, U2, P] it lands at index 2, giving [U1, U2, U3, P]. A File
        // Panels workspace goes at the end.
        int idx = ws.isPanelsWindow() ? workspaces.size() : listUserWorkspaces().size();
        workspaces.add(idx, ws);

        return ws;
    }

    /**
     * Makes sure the workspace has a window. No-op when it already has one; otherwise the factory
     * creates it from the scope and plugin state. Returns false, after dropping the workspace,
     * when that fails.
     */
    private boolean ensureOpen(WorkspaceSession slot) {
        if (slot.getWindow() != null) {
            return true;
        }
        try {
            slot.setWindow(opener.createSession(slot.getScope(), slot.getPluginState()));
            return true;
        } catch (RuntimeException | LinkageError e) {
            log.error("Could not open workspace '{}' [{}]: {}", slot.getName(), slot.getId(), e.toString(), e);
            // After a false return the session is gone from workspaces and pendingIds. Callers
            // must not keep using it, and loops over workspaces have to walk a copy.
            workspaces.remove(slot);
            pendingIds.remove(slot.getId());
            saveWorkspaceList();
            refreshWindows();
            return false;
        }
    }

    private void loadNextWorkspace() {
        WorkspaceSession next = workspaces.stream().filter(ws -> ws.getWindow() == null).findFirst().orElse(null);
        if (next == null) {
            loadTimer.stop();
            loadTimer = null;
            pendingIds.clear();
            saveWorkspaceList();
            saveOpenIds();
            // Every window exists now; refresh them all.
            forEachHandle(WorkspaceWindow::refreshTitle);

            refreshWindows();

            startFuture.complete(null);
            return;
        }

        // A failing ensureOpen has already removed the workspace, so the next tick moves on. A
        // workspace that is no longer pending gets its window but is not shown. Since it now has a
        // window, later ticks do not pick it again.
        if (!ensureOpen(next) || !pendingIds.remove(next.getId())) {
            return;
        }

        openWindow(next);
        // Keeps the active window above the ones appearing in the background.
        if (activeWorkspace != null && activeWorkspace.getWindow() != null) {
            activeWorkspace.getWindow().bringToFront();
        }

        saveOpenIds();
    }

    // ------------------------------------------------------------------ queries

    public List<WorkspaceSession> getUserWorkspaces() {
        return listUserWorkspaces();
    }

    /** Normal workspaces - everything except the reserved File Panels workspace. */
    private List<WorkspaceSession> listUserWorkspaces() {
        return workspaces.stream().filter(ws -> !ws.isPanelsWindow()).toList();
    }

    public WorkspaceSession getActiveWorkspace() {
        return activeWorkspace;
    }

    public int countUserWorkspaces() {
        return listUserWorkspaces().size();
    }

    public boolean isActive(WorkspaceSession ws) {
        return ws != null && ws == activeWorkspace;
    }

    /**
     * The caption args of a workspace, read from its saved layout; two nulls when there is none.
     */
    public String[] getCaptionArgs(WorkspaceSession ws) {
        // Without a repository or a workspace there is no layout, and two null args come back.
        WorkspaceLayout layout = ws == null || repository == null ? null : repository.loadLayout(ws.getId());
        return layout == null ? new String[2] : layout.resolveCaption();
    }

    /** Whether the workspace's window is currently shown. */
    public boolean isOpen(WorkspaceSession ws) {
        return ws != null && openWorkspaces.contains(ws);
    }

    public int indexOfWorkspace(String workspaceId) {
        for (int i = 0; i < workspaces.size(); i++) {
            if (workspaces.get(i).getId().equals(workspaceId)) {
                return i;
            }
        }
        return -1;
    }

    public WorkspaceSession findWorkspace(String workspaceId) {
        int idx = indexOfWorkspace(workspaceId == null ? "" : workspaceId);
        return idx < 0 ? null : workspaces.get(idx);
    }

    // ------------------------------------------------------------------ active

    /** Shows {@code workspaceId}; false when it is missing, is already active, or cannot open. */
    public boolean activateWorkspace(String workspaceId) {
        return showWorkspace(findWorkspace(workspaceId));
    }

    private boolean showWorkspace(WorkspaceSession target) {
        if (target == null || target == activeWorkspace) {
            return false;
        }
        if (!ensureOpen(target)) {
            return false;
        }
        pendingIds.remove(target.getId());
        // ensureOpen ran first, so a workspace whose window cannot be created never becomes
        // active.
        setActive(target);
        if (openWorkspaces.contains(target)) {
            if (target.getWindow() != null) {
                target.getWindow().bringToFront();
            }
        } else {
            openWindow(target);
        }
        saveOpenIds();
        refreshWindows();
        return true;
    }

    /**
     * Makes an already shown workspace the active one without bringing its window up.
     */
    public void markWorkspaceActive(String workspaceId) {
        WorkspaceSession ws = findWorkspace(workspaceId);
        if (ws == null || ws == activeWorkspace || !openWorkspaces.contains(ws)) {
            return;
        }

        setActive(ws);
        refreshWindows();
    }

    /**
     * Key of the exit confirmation: one for the last window, one for several shown workspaces,
     * and a plain one otherwise.
     */
    public String getExitQuestionKey(boolean lastWindow) {
        if (lastWindow) {
            return "main.exit.question.last.window";
        }
        return openWorkspaces.size() > 1 ? "main.exit.question.all.windows" : "main.exit.question";
    }

    /**
     * Brings up the active workspace's window, showing it first when it is hidden.
     */
    public void showActiveWindow() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::showActiveWindow);
            return;
        }

        if (activeWorkspace == null || activeWorkspace.getWindow() == null) {
            return;
        }

        if (!openWorkspaces.contains(activeWorkspace)) {
            pendingIds.remove(activeWorkspace.getId());
            openWindow(activeWorkspace);
            saveOpenIds();
            refreshWindows();
        }
        activeWorkspace.getWindow().bringToFront();
    }

    /** Makes a workspace active: the previous one is deactivated and persisted first. */
    private WorkspaceSession setActive(WorkspaceSession ws) {
        WorkspaceSession previous = activeWorkspace;
        if (previous != null && previous != ws) {
            previous.getScope().setActive(false);
            // The previous workspace is persisted without waiting.
            persistWorkspace(previous, false);
        }
        activeWorkspace = ws;
        ws.getScope().setActive(true);
        repository.saveActiveWorkspaceId(ws.getId());
        return previous;
    }

    /**
     * Shows a workspace's window, creating it first when needed.
     *
     * @return whether the workspace now has a window
     */
    private boolean openWindow(WorkspaceSession ws) {
        if (!ensureOpen(ws)) {
            return false;
        }
        openWorkspaces.add(ws);
        if (ws.getWindow() != null) {
            ws.getWindow().showWindow();
        }
        return true;
    }

    /**
     * Picks what to fall back to when the active workspace goes away. Prefers the nearest shown
     * user workspace; the File Panels workspace is only a last resort.
     */
    private WorkspaceSession findNextVisible(WorkspaceSession workspace) {
        // A workspace not in the list gives index -1, which is taken as 0. The search runs in a
        // ring starting after it. With [A, B, C, P] and A, C, P shown, leaving B gives C; if P is
        // the only other one shown, it gives P. When nothing else is shown the workspace itself
        // comes back, and callers test for that.
        int start = Math.max(0, workspaces.indexOf(workspace));
        WorkspaceSession panelsFallback = null;
        for (int offset = 1; offset <= workspaces.size(); offset++) {
            WorkspaceSession candidate = workspaces.get((start + offset) % workspaces.size());
            if (candidate != workspace && openWorkspaces.contains(candidate)) {
                if (!candidate.isPanelsWindow()) {
                    return candidate;
                }
                if (panelsFallback == null) {
                    panelsFallback = candidate;
                }
            }
        }
        return panelsFallback == null ? workspace : panelsFallback;
    }

    /**
     * Records which workspaces are shown, in their order. A workspace that is still loading
     * counts as shown. Skipped while {@link #restoring}.
     */
    private void saveOpenIds() {
        if (restoring) {
            return;
        }
        List<String> ids = new ArrayList<>();
        for (WorkspaceSession ws : workspaces) {
            if (openWorkspaces.contains(ws) || pendingIds.contains(ws.getId())) {
                ids.add(ws.getId());
            }
        }
        repository.saveShownWorkspaceIds(ids);
    }

    public boolean activateIndex(int index) {
        List<WorkspaceSession> user = listUserWorkspaces();
        if (index < 0 || index >= user.size()) {
            return false;
        }
        return showWorkspace(user.get(index));
    }

    public boolean nextWorkspace() {
        return cycleWorkspace(1);
    }

    public boolean previousWorkspace() {
        return cycleWorkspace(-1);
    }

    /**
     * Cycles through the user workspaces. When the active one is not among them, the cycle starts
     * from the first or the last one.
     */
    private boolean cycleWorkspace(int direction) {
        List<WorkspaceSession> user = listUserWorkspaces();
        if (user.size() < 2 || activeWorkspace == null) {
            return false;
        }
        // When the active workspace is outside the user list, starting at -1 or at size makes the
        // first step land on the first or the last user workspace.
        int current = user.contains(activeWorkspace) ? user.indexOf(activeWorkspace) : (direction > 0 ? -1 : user.size());
        // floorMod wraps both ways: with three workspaces, index 0 and direction -1 gives 2.
        return showWorkspace(user.get(Math.floorMod(current + direction, user.size())));
    }

    // ------------------------------------------------------------------ lifecycle ops

    /**
     * Adds a workspace and shows it at once.
     *
     * @return the new workspace, null when it could not be opened
     */
    public WorkspaceSession createNewWorkspace() {
        return addWorkspace(nextDefaultName(), buildProjectsState(null), resolveAccent(null));
    }

    /**
     * The full screen a new workspace starts on, as a seed. With {@code folder}, the Projects screen is opened for
     * that folder; without, it starts as a new project.
     * <p>
     * {@code null} when the Projects plugin is not installed.
     */
    private WorkspaceSeed buildProjectsState(String folder) {
        if (!isFullscreenPluginAvailable()) {
            return null;
        }

        WorkspaceLayout layout = WorkspaceLayout.newLayout(
                "dev.brivezo.plugin.core.panel.fs", folder, folder, null, null
        );

        WorkspaceLayout.Entry entry = new WorkspaceLayout.Entry(
                WorkspaceLayout.randomId(),
                "dev.brivezo.plugin.core.ai.projects.screen"
        );
        if (folder == null) {
            entry.setPluginState(newProjectArgs);
        } else {
            // newProjectArgs is an immutable Map.of, so it is copied before the folder is added.
            Map<String, Object> args = new LinkedHashMap<>(newProjectArgs);
            args.put("folder", folder);
            entry.setPluginState(args);
        }

        layout.setFullscreenEntry(entry, FullscreenBrivezoPlugin.Role.Editor.name());
        layout.setActiveSurface("fullscreen");

        WorkspaceSeed seed = new WorkspaceSeed();
        seed.setLayout(layout.toMap());
        return seed;
    }

    /** Whether the Projects full-screen plugin is installed. */
    boolean isFullscreenPluginAvailable() {
        // instanceof is false for a null lookup result, so a missing plugin reads as unavailable.
        return pluginRegistry != null
                && pluginRegistry.getPlugin("dev.brivezo.plugin.core.ai.projects.screen") instanceof FullscreenBrivezoPlugin;
    }

    /**
     * Opens a workspace whose screen is the Projects screen for {@code path}'s directory, or plain
     * File Panels there when the Projects plugin is missing. Creates an ordinary new workspace
     * when the path is not an existing directory.
     *
     * @return the new workspace, or null when it could not be opened
     */
    public WorkspaceSession openPath(String path) {
        String dir = normalizeDirectory(path);
        if (dir == null) {
            return createNewWorkspace();
        }

        WorkspaceSeed seed = buildProjectsState(dir);
        if (seed == null) {
            seed = new WorkspaceSeed();
            seed.setLeftPath(dir);
            seed.setRightPath(dir);
        }

        // A root path has no file name, so the directory string itself names the workspace.
        Path name = Path.of(dir).getFileName();
        return addWorkspaceOfKind(name == null ? dir : name.toString(),
                seed, resolveAccent(null), false);
    }

    /**
     * Opens a File Panels workspace, at {@code path}'s directory when it names an existing one.
     */
    public WorkspaceSession openFilePanels(String path) {
        WorkspaceSeed seed = null;
        String dir = normalizeDirectory(path);
        if (dir != null) {
            seed = new WorkspaceSeed();
            seed.setLeftPath(dir);
            seed.setRightPath(dir);
        }
        return addWorkspaceOfKind("File panels", seed, null, true);
    }

    /** Directory of {@code value}, or null unless it names an existing directory or one of its files. */
    static String normalizeDirectory(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Path.of throws InvalidPathException, a RuntimeException, on malformed input. That
            // case and relative paths both give null.
            Path path = Path.of(value.strip());
            if (!path.isAbsolute()) {
                return null;
            }
            if (Files.isRegularFile(path)) {
                // A file stands for its parent directory.
                path = path.getParent();
            }
            return path != null && Files.isDirectory(path)
                    ? path.normalize().toString()
                    : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private WorkspaceSession addWorkspace(String name, WorkspaceSeed seed, String accentId) {
        return addWorkspaceOfKind(name, seed, accentId, false);
    }

    /**
     * Adds a workspace starting from {@code seed} and shows it.
     *
     * @return the new workspace, or null when it could not be opened
     */
    private WorkspaceSession addWorkspaceOfKind(String name,
                                                WorkspaceSeed seed,
                                                String accentId,
                                                boolean panelsWindow) {
        WorkspaceDescriptor d = new WorkspaceDescriptor(UUID.randomUUID().toString(), normalizeName(name), accentId);
        d.setPanelsWindow(panelsWindow);

        if (seed != null) {
            // Saved under the new workspace's id, so its window starts from it.
            repository.saveWorkspaceSeed(new WorkspaceScope(d.getId(), d.getName()), seed);
        }

        WorkspaceSession ws = openRecord(d);
        if (ws == null) {
            return null;
        }
        saveWorkspaceList();

        showWorkspace(ws);
        forEachHandle(WorkspaceWindow::refreshTitle);

        return ws;
    }

    /** Runs {@code action} on every workspace window; a failing one does not stop the rest. */
    private void forEachHandle(Consumer<WorkspaceWindow> action) {
        for (WorkspaceSession ws : List.copyOf(workspaces)) {
            if (ws.getWindow() == null) {
                continue;
            }
            try {
                action.accept(ws.getWindow());
            } catch (RuntimeException e) {
                log.warn("Workspace {} failed to handle a workspace-wide update: {}", ws.getId(), e.toString());
            }
        }
    }

    /**
     * Adds a copy of the workspace {@code workspaceId}: its layout as its window has it now, and
     * its plugin state.
     *
     * @return the new workspace, or null when the source does not exist or the copy could not open
     */
    public WorkspaceSession duplicateWorkspace(String workspaceId) {
        WorkspaceSession source = findWorkspace(workspaceId);
        if (source == null) {
            return null;
        }
        // Persist the source first, then take the seed from its window.
        persistWorkspace(source, false);
        WorkspaceSeed seed = source.getWindow() == null ? new WorkspaceSeed() : source.getWindow().createSeed();
        // A null seed from the window is replaced by an empty one.
        if (seed == null) {
            seed = new WorkspaceSeed();
        }
        // The copy also takes the source's plugin state.
        seed.setPluginState(source.getPluginState().snapshot());
        return addWorkspace(copyName(source.getName()), seed, resolveAccent(source));
    }

    /**
     * The accent a created workspace takes: the one that is used the least,
     * when new workspaces are kept apart, otherwise the one it came from.
     */
    private String resolveAccent(WorkspaceSession source) {
        if (repository.isAccentNewWorkspaces()) {
            // Least used among all current workspaces, File Panels included.
            return WorkspaceAccents.leastUsedHex(workspaces.stream().map(WorkspaceSession::getAccent).toList());
        }
        return source == null ? null : source.getAccent();
    }

    /**
     * Sets or clears a workspace's accent and repaints it.
     *
     * @return true when the accent actually changed.
     */
    public boolean setWorkspaceAccent(String workspaceId, String accentId) {
        WorkspaceSession ws = findWorkspace(workspaceId);
        if (ws == null) {
            return false;
        }
        String hex = WorkspaceAccents.normalizeHex(accentId);
        // The comparison is made in normalized form.
        if (Objects.equals(hex, ws.getAccent())) {
            return false;
        }
        ws.getScope().setAccentId(hex);

        saveWorkspaceList();

        // The window does not notice the scope change by itself; tell it to repaint.
        if (ws.getWindow() != null) {
            try {
                ws.getWindow().refreshAccent();
            } catch (RuntimeException e) {
                log.warn("Could not recolor workspace {}: {}", ws.getId(), e.toString());
            }
        }

        refreshWindows();

        return true;
    }

    /**
     * Renames a workspace and updates its Window menu.
     *
     * @return true when the name actually changed.
     */
    public boolean renameWorkspace(String workspaceId, String newName) {
        WorkspaceSession ws = findWorkspace(workspaceId);
        if (ws == null) {
            return false;
        }
        // A blank name becomes the next free default name.
        String name = normalizeName(newName);
        if (name.equals(ws.getName())) {
            return false;
        }
        ws.getScope().setName(name);

        saveWorkspaceList();
        refreshWindows();
        forEachHandle(WorkspaceWindow::refreshTitle);
        return true;
    }

    /**
     * Closes a workspace and remembers it on {@link #recentRecords}, ready to be reopened. The last
     * user workspace cannot close, and the window may refuse the close. The reserved File Panels
     * workspace is discarded instead, through {@link #discardWorkspace(String)}.
     *
     * @return true when it was closed.
     */
    public boolean closeWorkspace(String workspaceId) {
        WorkspaceSession ws = findWorkspace(workspaceId);
        if (ws == null) {
            return false;
        }
        if (ws.isPanelsWindow()) {
            // The File Panels workspace is discarded, not remembered.
            return discardWorkspace(workspaceId);
        }
        // The last user workspace stays open.
        if (listUserWorkspaces().size() < 2) {
            return false;
        }
        // Let the window veto the close.
        if (ws.getWindow() != null && !confirmClose(ws)) {
            return false;
        }
        // Persisted synchronously because removeWorkspace disposes the window right after.
        persistWorkspace(ws, true);
        removeWorkspace(ws);
        // The record keeps the workspace's id, so reopening it loads the plugin state saved under
        // that id.
        rememberRecord(ws.toDescriptor());

        saveWorkspaceList();
        saveOpenIds();
        saveRecent();
        refreshWindows();
        forEachHandle(WorkspaceWindow::refreshTitle);
        return true;
    }

    /** Asks the workspace's window whether it may close, defaulting to yes on failure. */
    private boolean confirmClose(WorkspaceSession ws) {
        try {
            return ws.getWindow().canClose();
        } catch (RuntimeException e) {
            log.warn("Workspace {} could not be asked before closing: {}", ws.getId(), e.toString());
            // A window that fails to answer cannot block the close.
            return true;
        }
    }

    /**
     * Reopens a closed workspace by its record id and shows it.
     *
     * @return the reopened workspace, or null when no such record remains or it could not open.
     */
    public WorkspaceSession reopenRecent(String recordId) {
        WorkspaceDescriptor d = recentRecords.stream().filter(r -> r.getId().equals(recordId)).findFirst().orElse(null);
        if (d == null) {
            return null;
        }
        WorkspaceSession ws = openRecord(d);
        if (ws == null) {
            // The record stays for another try.
            return null;
        }
        // The record is removed only once the workspace has opened.
        recentRecords.remove(d);
        saveWorkspaceList();
        saveRecent();

        showWorkspace(ws);
        forEachHandle(WorkspaceWindow::refreshTitle);

        return ws;
    }

    public List<WorkspaceDescriptor> getRecentRecords() {
        return List.copyOf(recentRecords);
    }

    /**
     * Forgets a closed workspace for good: its record and its saved settings go.
     *
     * @return whether such a record existed.
     */
    public boolean forgetRecent(String recordId) {
        WorkspaceDescriptor d = recentRecords.stream().filter(r -> r.getId().equals(recordId)).findFirst().orElse(null);
        if (d == null) {
            return false;
        }
        recentRecords.remove(d);
        repository.removeWorkspaceSettings(new WorkspaceScope(d.getId(), d.getName()), stateSections);
        saveRecent();
        refreshWindows();
        return true;
    }

    /**
     * Checks every closed-workspace record that keeps a full screen against the plugin that opens
     * it, and forgets the records whose content the plugin reports as gone.
     *
     * <p>A record whose plugin is not installed is kept.</p>
     *
     * <p>Runs on a virtual thread; the records found gone are forgotten on the EDT.</p>
     */
    public void checkRecentWorkspaces() {
        if (recentQueryRunning || recentRecords.isEmpty() || pluginRegistry == null) {
            return;
        }
        List<GoneQuery> queries = findGoneRecords(pluginRegistry::getPlugin);
        if (queries.isEmpty()) {
            return;
        }
        recentQueryRunning = true;
        // The queries are built on the calling thread; only the plugin calls run on the virtual
        // thread. recentQueryRunning stops a second check from starting until the results are
        // handled on the EDT.
        Thread.ofVirtual().name("brivezo-recent-workspaces").start(() -> {
            List<String> gone = queries.stream().filter(GoneQuery::ask).map(q -> q.closed().getId()).toList();
            SwingUtilities.invokeLater(() -> {
                recentQueryRunning = false;
                // forgetRecent ignores ids that are no longer recorded, such as a record reopened
                // in the meantime.
                gone.forEach(this::forgetRecent);
            });
        });
    }

    /**
     * The record/plugin pairs worth asking: the record keeps a full screen and the plugin is known.
     */
    List<GoneQuery> findGoneRecords(Function<String, BaseBrivezoPlugin> pluginLookup) {
        List<GoneQuery> queries = new ArrayList<>();
        for (WorkspaceDescriptor r : recentRecords) {
            WorkspaceLayout layout = repository.loadLayout(r.getId());
            WorkspaceLayout.Entry screen = layout == null ? null : layout.fullscreenEntry();
            BaseBrivezoPlugin plugin = screen == null
                    ? null
                    : pluginLookup.apply(screen.getPluginId());
            if (plugin != null) {
                queries.add(new GoneQuery(r, plugin, screen.getPluginState()));
            }
        }
        return queries;
    }

    /** One closed workspace, its plugin and its settings. */
    record GoneQuery(WorkspaceDescriptor closed, BaseBrivezoPlugin plugin, Object state) {

        /** Asks, answering false on any failure — a broken plugin must not lose a record. */
        boolean ask() {
            // A mutable HashMap is needed for two reasons: the plugin answers by putting
            // "workspace.state.gone" into it, and state may be null, which Map.of rejects.
            Map<String, Object> args = new HashMap<>();
            args.put("workspace.id", closed.getId());
            args.put("workspace.name", closed.getName());
            args.put("workspace.state", state);
            try {
                plugin.act(null, "workspace.state.gone.query", List.of(), null, args, null);
            } catch (RuntimeException | LinkageError e) {
                log.warn("Recent workspace {} could not be checked: {}", closed.getId(), e.toString());
                return false;
            }
            // Only Boolean true counts; a missing or different value keeps the record.
            boolean gone = Boolean.TRUE.equals(args.get("workspace.state.gone"));
            if (gone) {
                log.info("Forgetting recent workspace {} ({}): what it showed is gone", closed.getId(), closed.getName());
            }
            return gone;
        }
    }

    /** Puts a record at the front of the recent records and trims the list. */
    private void rememberRecord(WorkspaceDescriptor d) {
        recentRecords.removeIf(r -> r.getId().equals(d.getId()));
        recentRecords.add(0, d);
        trimRecent();
    }

    /** Keeps the 20 newest records; older ones are dropped together with their settings. */
    private void trimRecent() {
        // The oldest records are at the end.
        while (recentRecords.size() > 20) {
            WorkspaceDescriptor stale = recentRecords.remove(recentRecords.size() - 1);
            repository.removeWorkspaceSettings(new WorkspaceScope(stale.getId(), stale.getName()), stateSections);
        }
    }

    /** Persists the recent records unless it is restoring (mid-restore state must not be saved). */
    private void saveRecent() {
        if (!restoring) {
            repository.saveRecentWorkspaces(recentRecords);
        }
    }

    /**
     * Removes a workspace and deletes its persisted settings and layouts — not recorded on the
     * recently-closed list. Refuses to drop the last user workspace; the reserved File Panels
     * one is always droppable.
     *
     * @return true when it was dropped.
     */
    public boolean discardWorkspace(String workspaceId) {
        WorkspaceSession ws = findWorkspace(workspaceId);
        // File Panels can always be discarded; a user workspace only when another user workspace
        // remains.
        if (ws == null || !ws.isPanelsWindow() && listUserWorkspaces().size() < 2) {
            return false;
        }
        removeWorkspace(ws);
        repository.removeWorkspaceSettings(ws.getScope(), stateSections);

        saveWorkspaceList();
        saveOpenIds();
        refreshWindows();
        forEachHandle(WorkspaceWindow::refreshTitle);
        return true;
    }

    /**
     * Drops a workspace from the model and closes its window. When it was active, the next shown
     * workspace becomes active; with none, the first user workspace is shown.
     */
    private void removeWorkspace(WorkspaceSession ws) {
        pendingIds.remove(ws.getId());
        // findNextVisible needs the workspace's position, so it must run before the removal.
        WorkspaceSession next = findNextVisible(ws);
        workspaces.remove(ws);
        openWorkspaces.remove(ws);
        if (ws == activeWorkspace) {
            // Cleared before setActive so the removed workspace is not deactivated and persisted
            // as the previous one.
            activeWorkspace = null;

            if (next != ws) {
                setActive(next);
                if (next.getWindow() != null) {
                    next.getWindow().bringToFront();
                }
            } else if (!listUserWorkspaces().isEmpty()) {
                showWorkspace(listUserWorkspaces().get(0));
            }
        }

        if (ws.getWindow() != null) {
            try {
                ws.getWindow().dispose();
            } catch (RuntimeException e) {
                log.warn("Failed to close the window of workspace {}: {}", ws.getId(), e.toString());
            }
        }
    }

    /**
     * Moves the workspace with {@code workspaceId} to {@code targetIndex} within the user
     * workspaces, clamped to their range. The reserved File Panels workspace does not take part in
     * reordering.
     *
     * @return true when the workspace moved; false when it is missing, reserved, or already there.
     */
    public boolean moveWorkspace(String workspaceId, int targetIndex) {
        int from = indexOfWorkspace(workspaceId);
        if (from < 0 || workspaces.get(from).isPanelsWindow()) {
            return false;
        }
        // Reordering works among the user workspaces; the reserved File Panels workspace stays put.
        int last = listUserWorkspaces().size() - 1;
        int to = Math.max(0, Math.min(last, targetIndex));
        if (to == from) {
            return false;
        }
        // Indices are positions in workspaces. The clamp keeps the target within the user
        // workspaces at the front, so File Panels stays behind them. Removing first and then
        // adding puts the workspace at the target: in [A, B, C, P], moving A to 7 clamps to 2 and
        // gives [B, C, A, P].
        workspaces.add(to, workspaces.remove(from));

        saveWorkspaceList();
        refreshWindows();
        return true;
    }

    /**
     * Moves the active workspace by {@code delta} positions (negative left, positive right).
     * Clamped, so it sticks at the ends.
     *
     * @return true when the workspace moved.
     */
    public boolean moveActiveWorkspace(int delta) {
        if (activeWorkspace == null) {
            return false;
        }
        return moveWorkspace(activeWorkspace.getId(), indexOfWorkspace(activeWorkspace.getId()) + delta);
    }

    /** Persists the workspace order and the active workspace. Skipped during a rebuild. */
    public void saveWorkspaceList() {
        if (restoring) {
            return;
        }
        ArrayList<WorkspaceDescriptor> all = new ArrayList<>();
        workspaces.forEach(ws -> all.add(ws.toDescriptor()));

        repository.saveWorkspaces(all);
        if (activeWorkspace != null) {
            repository.saveActiveWorkspaceId(activeWorkspace.getId());
        }
    }

    // ------------------------------------------------------------------ shutdown

    /**
     * Persists every workspace and hides its window.
     */
    public void shutdown() {
        // Stopped first so no tick creates a window during shutdown.
        if (loadTimer != null) {
            loadTimer.stop();
            loadTimer = null;
        }
        // Saved before the windows are hidden, while pending workspaces still count as shown.
        saveOpenIds();

        for (WorkspaceSession ws : List.copyOf(workspaces)) {
            persistWorkspace(ws, true);
            if (ws.getWindow() != null) {
                try {
                    ws.getWindow().hideWindow();
                } catch (RuntimeException e) {
                    log.warn("Failed to hide workspace {} on shutdown: {}", ws.getId(), e.toString());
                }
            }
        }

        // Cleared so the final saveWorkspaceList is not skipped.
        restoring = false;
        saveWorkspaceList();
    }

    // ------------------------------------------------------------------ shared housekeeping

    /** Deactivates and persists a workspace, or just persists it. */
    private void persistWorkspace(WorkspaceSession ws, boolean synchronously) {
        // A workspace without a window, such as one still pending, has nothing to persist and
        // keeps what is stored.
        if (ws == null || ws.getWindow() == null) {
            return;
        }
        try {
            ws.getWindow().persist(synchronously);
            // The plugin state is saved after the window persists. A failure in either is only
            // logged.
            repository.saveWorkspaceState(ws.getId(), null, ws.getPluginState().snapshot());
        } catch (RuntimeException e) {
            log.warn("Could not persist workspace {}: {}", ws.getId(), e.toString());
        }
    }

    /** Re-renders the Window menu of every open workspace. */
    public void refreshWindows() {
        forEachHandle(WorkspaceWindow::rebuildWorkspaceMenu);
    }

    /**
     * Restyles every window except the active one.
     */
    public void restyleInactive() {
        for (WorkspaceSession ws : List.copyOf(workspaces)) {
            if (ws == activeWorkspace || ws.getWindow() == null) {
                continue;
            }
            try {
                ws.getWindow().restyle();
            } catch (RuntimeException e) {
                // A failure in one workspace does not stop the others.
                log.warn("Could not restyle workspace {}: {}", ws.getId(), e.toString());
            }
        }
    }

    // Generated names for a new workspace and a copy.

    public static String defaultName() {
        return Messages.formatMessage("workspace.default.name", "1");
    }

    String nextDefaultName() {
        // Counting starts after the number of user workspaces and skips names already in use,
        // closed records included. With two user workspaces, 3 is tried first, then 4, and so on.
        int index = listUserWorkspaces().size() + 1;
        while (true) {
            String name = Messages.formatMessage("workspace.default.name", String.valueOf(index));
            if (!isNameTaken(name)) {
                return name;
            }
            index++;
        }
    }

    String copyName(String source) {
        String name = Messages.formatMessage("workspace.copy.name", source);

        // The first copy gets the plain copy name; later ones are numbered from 2.
        int index = 2;
        while (isNameTaken(name)) {
            name = Messages.formatMessage("workspace.copy.name.numbered", source, String.valueOf(index));
            index++;
        }

        return name;
    }

    /**
     * Whether an open workspace or a recent record already has the name.
     */
    private boolean isNameTaken(String name) {
        return workspaces.stream().anyMatch(ws -> name.equals(ws.getName()))
                || recentRecords.stream().anyMatch(r -> name.equals(r.getName()));
    }

    private String normalizeName(String name) {
        String normalized = name == null ? "" : name.trim();
        return normalized.isEmpty() ? nextDefaultName() : normalized;
    }
}
