package dev.brivezo.commander.workspace;

import com.google.inject.Inject;

import dev.brivezo.commander.service.SettingsStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * Persists the workspace lists and workspace-owned state under one section per
 * workspace id. The active workspace id records which workspace was on screen.
 */
@Slf4j
public class WorkspaceRepository {

    @Inject
    private SettingsStore settings;

    /** Workspace ids already reported by warnNewerLayout(), so each is warned about once. */
    private final Set<String> reportedNewerLayouts = ConcurrentHashMap.newKeySet();

    /** Prefixes a workspace id into a section key. */
    public static String workspaceKey(String workspaceId) {
        return "Workspaces." + workspaceId;
    }

    /** The saved list of workspaces. */
    public List<WorkspaceDescriptor> loadWorkspaces() {
        return readWorkspaces("workspaces");
    }

    /** The saved list of recently used workspaces. */
    public List<WorkspaceDescriptor> loadRecentWorkspaces() {
        return readWorkspaces("recent");
    }

    public void saveRecentWorkspaces(List<WorkspaceDescriptor> workspaces) {
        saveSection("Workspaces", Map.of("recent", serializeWorkspaces(workspaces)));
    }

    private List<WorkspaceDescriptor> readWorkspaces(String key) {
        Object raw;
        try {
            raw = settings.get("Workspaces", key);
        } catch (RuntimeException ex) {
            // A failed read is treated like an empty list, so startup goes on without saved
            // workspaces.
            log.warn("Could not read the workspace list [{}]: {}", key, ex.toString());
            return new ArrayList<>();
        }

        List<WorkspaceDescriptor> list = new ArrayList<>();
        // A missing or non-list value yields an empty list rather than an error.
        if (!(raw instanceof List)) return list;
        List<String> seenIds = new ArrayList<>();
        for (Object entry : (List<?>) raw) {
            if (!(entry instanceof Map)) continue;
            Map<?, ?> map = (Map<?, ?>) entry;
            String id = nonBlankString(map.get("id"));
            // Entries without a usable id are dropped, and for a repeated id only the first entry
            // is kept.
            if (id == null || seenIds.contains(id)) continue;

            String name = nonBlankString(map.get("name"));

            seenIds.add(id);
            WorkspaceDescriptor descriptor = new WorkspaceDescriptor(
                    id, name == null ? id : name, WorkspaceAccents.normalizeHex(nonBlankString(map.get("accent"))));
            // Only a stored Boolean true turns this on; a string or a missing value leaves it off.
            descriptor.setPanelsWindow(Boolean.TRUE.equals(map.get("panelsWindow")));
            list.add(descriptor);
        }
        return list;
    }

    public void saveWorkspaces(List<WorkspaceDescriptor> workspaces) {
        saveSection("Workspaces", Map.of("workspaces", serializeWorkspaces(workspaces)));
    }

    private static List<Map<String, Object>> serializeWorkspaces(List<WorkspaceDescriptor> workspaces) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (WorkspaceDescriptor workspace : workspaces) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", workspace.getId());
            map.put("name", workspace.getName());
            if (workspace.getAccent() != null) map.put("accent", workspace.getAccent());
            if (workspace.isPanelsWindow()) map.put("panelsWindow", true);
            out.add(map);
        }
        return out;
    }

    /** Whether new workspace tabs get an auto-assigned accent color. */
    public boolean isAccentNewWorkspaces() {
        try {
            return settings.getOrDefault("MainWindow", "accentNewWorkspaces", true);
        } catch (RuntimeException ex) {
            log.warn("Could not read the workspace color preference: {}", ex.toString());
            // Falls back to the same default as an unset preference.
            return true;
        }
    }

    public String loadActiveWorkspaceId() {
        try {
            return nonBlankString(settings.get("Workspaces", "active"));
        } catch (RuntimeException ex) {
            log.warn("Could not read the active workspace id: {}", ex.toString());
            return null;
        }
    }

    public void saveActiveWorkspaceId(String activeId) {
        // A null id is written as a blank string, which loadActiveWorkspaceId() reads back as
        // null.
        saveSection("Workspaces", Map.of("active", activeId == null ? "" : activeId));
    }

    /**
     * Ids of the workspaces that were on screen, without duplicates or blank entries.
     * Empty when none was recorded.
     */
    public List<String> loadShownWorkspaceIds() {
        Object raw;
        try {
            raw = settings.get("Workspaces", "shown");
        } catch (RuntimeException ex) {
            log.warn("Could not read which workspaces were on screen: {}", ex.toString());
            return new ArrayList<>();
        }

        List<String> ids = new ArrayList<>();
        if (!(raw instanceof List)) return ids;
        for (Object entry : (List<?>) raw) {
            String id = nonBlankString(entry);
            if (id != null && !ids.contains(id)) ids.add(id);
        }
        return ids;
    }

    public void saveShownWorkspaceIds(List<String> shownIds) {
        // The caller's list is copied before it is handed to the store.
        saveSection("Workspaces", Map.of("shown", new ArrayList<>(shownIds)));
    }

    /** Reads the workspace's focused pane (left/right); null when it was never recorded. */
    public String loadFocusedSide(String workspaceId) {
        try {
            String side = nonBlankString(settings.get(workspaceKey(workspaceId), "focusedSide"));
            // Any value other than "left" or "right" is treated as never recorded.
            return "left".equals(side) || "right".equals(side) ? side : null;
        } catch (RuntimeException ex) {
            log.warn("Could not read the focused pane of workspace {}: {}", workspaceId, ex.toString());
            return null;
        }
    }

    /**
     * A workspace's plugin-owned state as loaded from settings, or an empty map when none was
     * recorded. Entries with non-string keys or null values are skipped.
     */
    public Map<String, Object> loadPluginState(String workspaceId) {
        Object state;
        try {
            state = settings.get(workspaceKey(workspaceId), "pluginState");
        } catch (RuntimeException ex) {
            log.warn("Could not read plugin state of workspace {}: {}", workspaceId, ex.toString());
            return new LinkedHashMap<>();
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        if (state instanceof Map) ((Map<?, ?>) state).forEach((key, value) -> {
            if (key instanceof String && value != null) out.put((String) key, value);
        });
        return out;
    }

    /** The workspace's saved layout, or null when none is persisted or it is of a newer version. */
    public WorkspaceLayout loadLayout(String workspaceId) {
        try {
            Object raw = settings.get(workspaceKey(workspaceId), "layout");
            // The version is checked before parsing, so a newer layout is never handed to
            // fromMap(). Returning null makes buildLayout() rebuild from the older per-panel keys.
            if (WorkspaceLayout.isFutureVersion(raw)) {
                warnNewerLayout(workspaceId);
                return null;
            }
            return WorkspaceLayout.fromMap(raw);
        } catch (RuntimeException ex) {
            log.warn("Could not read the layout of workspace {}: {}", workspaceId, ex.toString());
            return null;
        }
    }

    /**
     * The workspace's full layout: whatever was saved, otherwise a new layout built from the
     * workspace's panel paths, focused pane and plugin state.
     */
    public WorkspaceLayout buildLayout(WorkspaceScope scope, String pluginId) {
        WorkspaceLayout saved = loadLayout(scope.getId());
        if (saved != null) return saved;

        // Panel paths come from the workspace-scoped split panel section that saveWorkspaceSeed()
        // writes.
        String legacy = scope.scopedKey("MainWindow.SplitPanel.fileSystemLocations");
        String leftPath = null;
        String rightPath = null;
        try {
            leftPath = nonBlankString(settings.get(legacy, "leftPath"));
            rightPath = nonBlankString(settings.get(legacy, "rightPath"));
        } catch (RuntimeException ex) {
            log.warn("Could not read the panel directories of workspace {}: {}",
                    scope.getId(), ex.toString());
        }
        return WorkspaceLayout.newLayout(pluginId, leftPath, rightPath,
                loadFocusedSide(scope.getId()), loadPluginState(scope.getId()));
    }

    /** Persists the workspace's layout, and the focused pane beside it for simple readers. */
    public void saveLayout(String workspaceId, WorkspaceLayout layout) {
        if (layout == null) return;
        // A layout written by a newer version is never overwritten, so that version can still read
        // it. An unreadable store counts as not newer, so a read failure does not block saving.
        if (isLayoutNewerVersion(workspaceId)) {
            warnNewerLayout(workspaceId);
            return;
        }
        // A LinkedHashMap rather than Map.of, because the focused side may be null and Map.of
        // rejects null values.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("layout", layout.toMap());
        values.put("focusedSide", layout.getFocusedPanelSide());
        saveSection(workspaceKey(workspaceId), values);
    }

    /** Whether the stored layout was written with a newer layout version; false when unreadable. */
    private boolean isLayoutNewerVersion(String workspaceId) {
        try {
            return WorkspaceLayout.isFutureVersion(settings.get(workspaceKey(workspaceId), "layout"));
        } catch (RuntimeException ex) {
            return false;
        }
    }

    private void warnNewerLayout(String workspaceId) {
        if (reportedNewerLayouts.add(workspaceId)) {
            // The set's add() is true only for the first caller per id, so each repository
            // instance logs this once per workspace, even across threads.
            log.warn("Workspace {} was saved by a newer Commander (layout version above {});"
                    + " opening it without that layout and leaving the layout untouched",
                    workspaceId, 1);
        }
    }

    /**
     * Persists the focused pane and the plugin-owned state table; a null value is skipped and
     * leaves that field as it was.
     */
    public void saveWorkspaceState(String workspaceId, String focusedSide, Map<String, Object> pluginState) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (focusedSide != null) values.put("focusedSide", focusedSide);
        if (pluginState != null) values.put("pluginState", pluginState);
        saveSection(workspaceKey(workspaceId), values);
    }

    /**
     * Writes a seed's staged values into their owning sections: window geometry into the workspace
     * MainWindow section, divider and panel paths in their split panel sections, and focus +
     * plugin state via saveWorkspaceState. A null field is skipped.
     */
    public void saveWorkspaceSeed(WorkspaceScope scope, WorkspaceSeed seed) {
        if (seed == null) return;

        Map<String, Object> window = new LinkedHashMap<>();
        putIfNotNull(window, "windowWidth", seed.getWindowWidth());
        putIfNotNull(window, "windowHeight", seed.getWindowHeight());
        putIfNotNull(window, "windowX", seed.getWindowX());
        putIfNotNull(window, "windowY", seed.getWindowY());
        putIfNotNull(window, "extendedState", seed.getMaximized());
        // An all-null seed part leaves its section untouched, because saveSection() skips empty
        // maps.
        saveSection(scope.scopedKey("MainWindow"), window);

        Map<String, Object> split = new LinkedHashMap<>();
        putIfNotNull(split, "dividerLocation", seed.getDividerLocation());
        saveSection(scope.scopedKey("MainWindow.SplitPanel.splitPanel"), split);

        Map<String, Object> paths = new LinkedHashMap<>();
        putIfNotNull(paths, "leftPath", seed.getLeftPath());
        putIfNotNull(paths, "rightPath", seed.getRightPath());
        saveSection(scope.scopedKey("MainWindow.SplitPanel.fileSystemLocations"), paths);

        // Focus and plugin state go through saveWorkspaceState(), which also skips null fields.
        saveWorkspaceState(scope.getId(), seed.getFocusedSide(), seed.getPluginState());

        // The seed's layout is stored as a raw map under the workspace's own section.
        if (seed.getLayout() != null) {
            // Unlike saveLayout(), this write skips the newer-version check and does not copy
            // focusedSide beside the layout.
            saveSection(workspaceKey(scope.getId()), Map.of("layout", seed.getLayout()));
        }
    }

    private static void putIfNotNull(Map<String, Object> values, String key, Object value) {
        if (value != null) values.put(key, value);
    }

    /**
     * Deletes the removed workspace's state: its own section and, for a non-default workspace,
     * the scoped copies of the given state sections.
     */
    public void removeWorkspaceSettings(WorkspaceScope scope, List<String> stateSections) {
        // Its layout + focus + plugin state, under the workspace's own section.
        settings.remove(workspaceKey(scope.getId()));
        // The default workspace keeps its shared state sections; only its own section is removed.
        if (scope.isDefault()) return;
        for (String section : stateSections) {
            settings.remove(scope.scopedKey(section));
        }
    }

    private void saveSection(String section, Map<String, Object> values) {
        // Nothing is written for an empty map, so callers with only null fields never touch the
        // store.
        if (values.isEmpty()) return;
        try {
            settings.save(section, values);
        } catch (RuntimeException ex) {
            // Saves are best effort: a failure is logged and never reaches the caller.
            log.warn("Could not persist workspace settings in '{}': {}", section, ex.toString());
        }
    }

    private static String nonBlankString(Object raw) {
        // Non-strings and blank strings both become null; any other value is returned untrimmed.
        if (!(raw instanceof String)) return null;
        String value = (String) raw;
        return value.isBlank() ? null : value;
    }
}
