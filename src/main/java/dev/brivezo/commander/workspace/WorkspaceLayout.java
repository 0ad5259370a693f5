package dev.brivezo.commander.workspace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Persisted layout of one workspace: left and right panel stacks of entry ids, the entries they
 * refer to, an optional fullscreen entry and a Quick View source. toMap and fromMap convert to and
 * from plain maps tagged with layoutVersion 1.
 */
@Data
public final class WorkspaceLayout {
    private String activeSurface = "panels";
    private String focusedPanelSide = "right";
    private final List<String> leftStack = new ArrayList<>();
    private final List<String> rightStack = new ArrayList<>();
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    @Setter(AccessLevel.NONE)
    private String fullscreenEntryId;
    @Setter(AccessLevel.NONE)
    private String fullscreenRole;
    private String quickViewSourceEntryId;

    /**
     * One plugin instance shown in a panel or fullscreen. pluginId is required; the other fields
     * may be null.
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    public static final class Entry {
        private final String entryId;
        private final String pluginId;
        @Setter
        private String pluginVersion;
        @Setter
        private Integer pluginStateVersion;
        @Setter
        private Object pluginState;
        private Map<String, Object> viewState = new LinkedHashMap<>();

        public Entry(String entryId, String pluginId) {
            this.entryId = entryId;
            this.pluginId = pluginId;
        }

        /**
         * Plugin state and view state are deep-copied, so editing the copy leaves this entry
         * unchanged. Values other than maps and lists are still shared.
         */
        Entry withEntryId(String newEntryId) {
            Entry copy = new Entry(newEntryId, pluginId);
            copy.pluginVersion = pluginVersion;
            copy.pluginStateVersion = pluginStateVersion;
            copy.pluginState = deepCopy(pluginState);
            copy.viewState = deepCopyMap(viewState);
            return copy;
        }

        /**
         * Null fields and an empty view state are left out. pluginState is put in as is, not
         * copied.
         */
        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("pluginId", pluginId);
            if (pluginVersion != null) map.put("pluginVersion", pluginVersion);
            if (pluginStateVersion != null) map.put("pluginStateVersion", pluginStateVersion);
            if (pluginState != null) map.put("pluginState", pluginState);
            if (viewState != null && !viewState.isEmpty()) map.put("viewState", viewState);
            return map;
        }

        /**
         * Returns null when pluginId is missing, blank or not a String, so the caller drops the
         * entry. A fractional pluginStateVersion is cut by intValue, e.g. 2.7 gives 2. A missing
         * or non-map viewState becomes an empty map.
         */
        static Entry fromMap(String entryId, Map<?, ?> map) {
            String pluginId = nonBlankString(map.get("pluginId"));
            if (pluginId == null) return null;
            Entry entry = new Entry(entryId, pluginId);
            entry.pluginVersion = nonBlankString(map.get("pluginVersion"));
            entry.pluginStateVersion = map.get("pluginStateVersion") instanceof Number n ? n.intValue() : null;
            entry.pluginState = map.get("pluginState");
            entry.viewState = deepCopyMap(map.get("viewState"));
            return entry;
        }
    }

    public static String randomId() {
        return UUID.randomUUID().toString();
    }

    public Entry findEntry(String entryId) {
        return entryId == null ? null : entries.get(entryId);
    }

    /**
     * An id that has no entry in entries gives a null element.
     */
    public List<Entry> stackEntries(boolean left) {
        List<Entry> result = new ArrayList<>();
        for (String entryId : left ? leftStack : rightStack) {
            result.add(entries.get(entryId));
        }
        return result;
    }

    /**
     * Duplicate ids are not checked. Adding the same entry twice replaces it in entries but lists
     * its id twice in the stack.
     */
    public void addEntry(boolean left, Entry entry) {
        entries.put(entry.getEntryId(), entry);
        (left ? leftStack : rightStack).add(entry.getEntryId());
    }

    /**
     * A null entry clears both the id and the role. Otherwise the entry is registered in entries
     * so fullscreenEntry() can find it. It is not added to either stack.
     */
    public void setFullscreenEntry(Entry entry, String role) {
        if (entry == null) {
            fullscreenEntryId = null;
            fullscreenRole = null;
            return;
        }
        entries.put(entry.getEntryId(), entry);
        fullscreenEntryId = entry.getEntryId();
        fullscreenRole = role;
    }

    public Entry fullscreenEntry() {
        return findEntry(fullscreenEntryId);
    }

    public boolean isLeftFocused() {
        return "left".equals(focusedPanelSide);
    }

    /**
     * Returns {title, detail}, either of which may be null. Candidates are checked in this order:
     * fullscreen when that surface is active, then the top of the focused stack, then the top of
     * the other stack, then fullscreen when it is not active. The first one with a non-blank
     * caption title or detail wins.
     */
    public String[] resolveCaption() {
        boolean fullscreenActive = "fullscreen".equals(activeSurface);
        List<Entry> candidates = new ArrayList<>();
        if (fullscreenActive) {
            candidates.add(fullscreenEntry());
        }
        // Despite the names, "left" holds the focused side's stack and "right" the other side's.
        List<Entry> left = stackEntries(isLeftFocused());
        List<Entry> right = stackEntries(!isLeftFocused());
        candidates.add(left.isEmpty() ? null : left.get(left.size() - 1));
        candidates.add(right.isEmpty() ? null : right.get(right.size() - 1));
        if (!fullscreenActive) candidates.add(fullscreenEntry());
        for (Entry e : candidates) {
            if (e == null || !(e.getPluginState() instanceof Map<?, ?> st)) continue;
            String title = nonBlankString(st.get("workspace.caption.title"));
            String detail = nonBlankString(st.get("workspace.caption.detail"));
            if (title != null || detail != null) return new String[]{title, detail};
        }
        // Fallback: {null, location of the focused stack's top entry}, or {null, null}.
        Entry last = left.isEmpty() ? null : left.get(left.size() - 1);
        String location = last != null && last.getViewState() != null
                ? nonBlankString(last.getViewState().get("location")) : null;
        return new String[]{null, location};
    }

    public Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("layoutVersion", 1);
        result.put("activeSurface", activeSurface);
        result.put("focusedPanelSide", focusedPanelSide);
        Map<String, Object> panels = new LinkedHashMap<>();
        panels.put("left", Map.of("stack", List.copyOf(leftStack)));
        panels.put("right", Map.of("stack", List.copyOf(rightStack)));
        result.put("panels", panels);
        Map<String, Object> serializedEntries = new LinkedHashMap<>();
        // Entries are written in stack order, left then right, then fullscreen. Entries referenced
        // by none of these are not saved.
        for (String entryId : orderedEntryIds()) {
            serializedEntries.put(entryId, entries.get(entryId).toMap());
        }
        result.put("entries", serializedEntries);
        if (fullscreenEntryId != null) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("entryId", fullscreenEntryId);
            if (fullscreenRole != null) f.put("role", fullscreenRole);
            result.put("fullscreen", f);
        }
        if (quickViewSourceEntryId != null) {
            result.put("quickView", Map.of("sourceEntryId", quickViewSourceEntryId));
        }
        return result;
    }

    /**
     * Returns null for a non-map or for any layoutVersion other than numeric 1. Both Integer 1 and
     * Double 1.0 are accepted.
     */
    public static WorkspaceLayout fromMap(Object value) {
        if (!(value instanceof Map<?, ?> map)) return null;
        if (!(map.get("layoutVersion") instanceof Number num) || num.doubleValue() != 1.0) {
            return null;
        }
        WorkspaceLayout layout = new WorkspaceLayout();
        Map<String, Entry> parsedEntries = new LinkedHashMap<>();
        if (map.get("entries") instanceof Map<?, ?> entryMaps) {
            entryMaps.forEach((k, v) -> {
                if (k instanceof String key && !key.isBlank() && v instanceof Map<?, ?> entryMap) {
                    Entry entry = Entry.fromMap(key, entryMap);
                    if (entry != null) parsedEntries.put(key, entry);
                }
            });
        }
        // Each entry id may be claimed once only, in this order: left stack, right stack,
        // fullscreen. Later duplicates are dropped, and a fullscreen id already in a stack is
        // ignored.
        Set<String> accepted = new HashSet<>();
        if (map.get("panels") instanceof Map<?, ?> panels) {
            readStack(panels.get("left"), parsedEntries, accepted, layout.leftStack);
            readStack(panels.get("right"), parsedEntries, accepted, layout.rightStack);
        }
        if (map.get("fullscreen") instanceof Map<?, ?> fs && fs.get("entryId") instanceof String fsId
                && parsedEntries.containsKey(fsId) && accepted.add(fsId)) {
            layout.fullscreenEntryId = fsId;
            layout.fullscreenRole = nonBlankString(fs.get("role"));
        }
        // Parsed entries that no stack and no fullscreen claimed are discarded.
        parsedEntries.forEach((id, entry) -> {
            if (accepted.contains(id)) layout.entries.put(id, entry);
        });
        // The Quick View source must sit in a stack. A fullscreen-only id is rejected.
        if (map.get("quickView") instanceof Map<?, ?> qv && qv.get("sourceEntryId") instanceof String src
                && (layout.leftStack.contains(src) || layout.rightStack.contains(src))) {
            layout.quickViewSourceEntryId = src;
        }
        layout.focusedPanelSide = "left".equals(map.get("focusedPanelSide"))
                ? "left" : "right";
        // The fullscreen surface is restored only if a fullscreen entry survived parsing.
        layout.activeSurface = "fullscreen".equals(map.get("activeSurface"))
                && layout.fullscreenEntryId != null
                ? "fullscreen" : "panels";
        return layout;
    }

    /**
     * Lets callers tell a newer format, which fromMap also rejects, apart from missing or broken
     * data.
     */
    public static boolean isFutureVersion(Object value) {
        return value instanceof Map<?, ?> map
                && map.get("layoutVersion") instanceof Number num
                && num.doubleValue() > 1.0;
    }

    private static void readStack(Object source, Map<String, Entry> parsed,
                                  Set<String> accepted, List<String> target) {
        if (!(source instanceof Map<?, ?> map)) return;
        if (!(map.get("stack") instanceof List<?> stack)) return;
        for (Object idObj : stack) {
            if (idObj instanceof String id && parsed.containsKey(id) && accepted.add(id)) {
                target.add(id);
            }
        }
    }

    /**
     * Ids missing from entries are removed, so toMap never looks up a null entry.
     */
    private List<String> orderedEntryIds() {
        List<String> ids = new ArrayList<>(leftStack);
        ids.addAll(rightStack);
        if (fullscreenEntryId != null) ids.add(fullscreenEntryId);
        ids.removeIf(id -> !entries.containsKey(id));
        return ids;
    }

    /**
     * Both panels get an entry of the same plugin, each with its own deep copy of the fresh state.
     * Any side other than "left" becomes "right".
     */
    public static WorkspaceLayout newLayout(String pluginId,
                                            String leftLocation,
                                            String rightLocation,
                                            String focusedPanelSide,
                                            Map<String, Object> activePluginStates) {
        WorkspaceLayout layout = new WorkspaceLayout();
        Object freshState = activePluginStates == null ? null : activePluginStates.get(pluginId);
        layout.addEntry(true, createEntry(pluginId, leftLocation, freshState));
        layout.addEntry(false, createEntry(pluginId, rightLocation, freshState));
        layout.focusedPanelSide = "left".equals(focusedPanelSide)
                ? "left" : "right";
        return layout;
    }

    private static Entry createEntry(String pluginId, String location,
                                     Object freshState) {
        Entry entry = new Entry(randomId(), pluginId);
        // A blank location is not stored.
        if (location != null && !location.isBlank()) entry.viewState.put("location", location);
        entry.pluginState = deepCopy(freshState);
        return entry;
    }

    /**
     * Only stack entries are copied, each under a new random id. Fullscreen is not copied and the
     * surface resets to panels. The Quick View source is remapped to its new id, or null if it was
     * not in a stack.
     */
    public WorkspaceLayout copyWithNewIds() {
        WorkspaceLayout copy = new WorkspaceLayout();
        Map<String, String> idMap = new HashMap<>();
        for (boolean left : new boolean[]{true, false}) {
            for (Entry entry : stackEntries(left)) {
                Entry newEntry = entry.withEntryId(randomId());
                idMap.put(entry.getEntryId(), newEntry.getEntryId());
                copy.addEntry(left, newEntry);
            }
        }
        copy.focusedPanelSide = focusedPanelSide;
        copy.activeSurface = "panels";
        copy.quickViewSourceEntryId = quickViewSourceEntryId == null ? null : idMap.get(quickViewSourceEntryId);
        return copy;
    }

    /**
     * A non-map gives an empty map. Non-String keys are dropped.
     */
    public static Map<String, Object> deepCopyMap(Object source) {
        Map<String, Object> copy = new LinkedHashMap<>();
        if (source instanceof Map<?, ?> map) {
            map.forEach((k, v) -> {
                if (k instanceof String key) copy.put(key, deepCopy(v));
            });
        }
        return copy;
    }

    /**
     * Maps and lists are copied recursively. Any other value is returned by reference.
     */
    public static Object deepCopy(Object value) {
        if (value instanceof Map<?, ?>) return deepCopyMap(value);
        if (value instanceof List<?> list) {
            ArrayList<Object> copy = new ArrayList<>(list.size());
            list.forEach(item -> copy.add(deepCopy(item)));
            return copy;
        }
        return value;
    }

    private static String nonBlankString(Object value) {
        return value instanceof String s && !s.isBlank() ? s : null;
    }
}
