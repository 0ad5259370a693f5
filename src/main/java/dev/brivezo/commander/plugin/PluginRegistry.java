package dev.brivezo.commander.plugin;

import com.google.inject.Inject;

import dev.brivezo.commander.common.Version;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.BrivezoThemeScheme;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.FullscreenBrivezoPlugin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * The loaded plugins: their declarations, where they came from, whether they are enabled, and
 * the shared instance of each. Disabled and blacklisted plugins stay listed but are not handed out.
 * Disabled plugins are kept in the settings ({@code plugins/disabled}).
 */
@Slf4j
public class PluginRegistry {

    static final String SETTINGS_SECTION = "plugins";
    static final String DISABLED_KEY = "disabled";
    /** Ids of the official plugins shipped with the program start with this. */
    public static final String CORE_PREFIX = "dev.brivezo.plugin.core.";

    @Inject
    private BrivezoSettings settings;
    @Inject
    private BrivezoPluginContext context;

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final Set<String> blacklist = ConcurrentHashMap.newKeySet();

    /** A registered plugin: its declaration, its bundle, its class loader and its shared instance. */
    private static final class Entry {
        final PluginMetadata metadata;
        final ClassLoader loader;
        final Path bundle;
        final boolean local;
        volatile BaseBrivezoPlugin instance;

        Entry(PluginMetadata metadata, ClassLoader loader, Path bundle, boolean local) {
            this.metadata = metadata;
            this.loader = loader;
            this.bundle = bundle;
            this.local = local;
        }
    }

    /**
     * Registers a declared plugin and creates its instance when it is enabled. Of two bundles
     * declaring the same id the newer version wins.
     */
    public boolean register(PluginMetadata metadata, ClassLoader loader, Path bundle, boolean local) {
        Entry existing = entries.get(metadata.id());
        // Only a strictly newer version replaces the loaded one. If either version text does not
        // parse, isNewer is false and the loaded plugin stays.
        if (existing != null && !isNewer(metadata.version(), existing.metadata.version())) {
            log.info("Plugin [{}] {} from {} is not newer than the loaded {}; skipped",
                    metadata.id(), metadata.version(), bundle, existing.metadata.version());
            return false;
        }
        Entry entry = new Entry(metadata, loader, bundle, local);
        // A plugin disabled in the settings is registered without an instance; setEnabled creates
        // it later.
        if (isEnabled(metadata.id(), local)) {
            try {
                entry.instance = instantiate(entry);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                log.error("Could not create plugin [{}] ({}): {}", metadata.id(), metadata.className(), e.toString(), e);
                // If creation fails, the declaration is dropped and any older entry for the id
                // stays registered and loaded.
                return false;
            }
        }
        // The new entry goes in before the old one is unloaded, so lookups never miss the id
        // during a replacement.
        entries.put(metadata.id(), entry);
        if (existing != null) {
            unload(existing);
        }
        log.info("Registered plugin [{}] {} from {}", metadata.id(), metadata.version(), bundle);
        announceChange();
        return true;
    }

    /** Removes plugins (an uninstalled bundle) and unloads their instances. */
    public void remove(Collection<String> ids) {
        for (String id : ids) {
            Entry entry = entries.remove(id);
            if (entry != null) {
                unload(entry);
            }
        }
        announceChange();
    }

    public BaseBrivezoPlugin getPlugin(String id) {
        Entry entry = id == null ? null : entries.get(id);
        // Enabled state is checked on every call, so a disabled or blacklisted plugin is hidden
        // even when an entry still holds an instance.
        return entry != null && isEnabled(id) ? entry.instance : null;
    }

    /** The enabled plugins of a kind, highest priority first. */
    public <T> List<T> pluginsOfType(Class<T> type) {
        // enabledEntries is already sorted by priority descending, then by name, so this order
        // carries through.
        return enabledEntries().stream()
                .map(entry -> entry.instance)
                .filter(type::isInstance)
                .map(type::cast)
                .toList();
    }

    /** The declaration of a plugin instance, shared or not; null when it is not a registered plugin. */
    public PluginMetadata metadataOf(BaseBrivezoPlugin plugin) {
        if (plugin == null) {
            return null;
        }
        Class<?> type = plugin.getClass();
        return entries.values().stream()
                .filter(entry -> entry.instance == plugin
                        || entry.metadata.className().equals(type.getName()) && entry.loader == type.getClassLoader())
                .map(entry -> entry.metadata)
                .findFirst().orElse(null);
    }

    public PluginMetadata metadataById(String id) {
        Entry entry = id == null ? null : entries.get(id);
        return entry == null ? null : entry.metadata;
    }

    /** Every registered plugin's declaration, enabled or not. */
    public List<PluginMetadata> getPluginMetadata() {
        return entries.values().stream().map(entry -> entry.metadata).toList();
    }

    /** A new instance of an enabled file panel plugin, or null. */
    public FilePanelBrivezoPlugin createFilePanelPlugin(String id) {
        Entry entry = entries.get(id);
        if (entry == null || !isEnabled(id) || entry.metadata.type() != BaseBrivezoPlugin.Type.FilePanel) {
            return null;
        }
        try {
            // This always creates a fresh instance, even for singleton plugins; the shared
            // instance is never returned here.
            return instantiate(entry) instanceof FilePanelBrivezoPlugin plugin ? plugin : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            log.error("Could not create plugin [{}]: {}", id, e.toString(), e);
            return null;
        }
    }

    /**
     * A wrapper around the plugin for a workspace: the shared instance of a singleton plugin, a
     * new one otherwise. Null when the plugin is unknown, disabled or cannot be created.
     */
    public PluginWrapper pluginWrapperFor(String id, String workspaceId) {
        Entry entry = id == null ? null : entries.get(id);
        // A shared instance is required even when a new one will be created. A released plugin
        // (instance null) therefore yields null until it is enabled again.
        if (entry == null || entry.instance == null || !isEnabled(id)) {
            return null;
        }
        try {
            PluginWrapper wrapper = new PluginWrapper();
            wrapper.setMetadata(entry.metadata);
            wrapper.setPlugin(entry.metadata.singleton() ? entry.instance : instantiate(entry));
            return wrapper;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            log.error("Could not create plugin [{}] for workspace {}: {}", id, workspaceId, e.toString(), e);
            return null;
        }
    }

    /** The handlers of the highest priority among those that open the resource in the role. */
    public List<PluginWrapper> fullscreenHandlersFor(BrivezoResource resource, FullscreenBrivezoPlugin.Role role,
                                                     String workspaceId) {
        List<PluginWrapper> all = fullscreenMenuHandlersFor(resource, role, workspaceId);
        if (all.isEmpty()) {
            return all;
        }
        // The list is sorted highest priority first, so the first element holds the top priority.
        // With priorities 10, 10 and 5, both handlers at 10 are returned.
        int top = all.getFirst().getMetadata().priority();
        return all.stream().filter(wrapper -> wrapper.getMetadata().priority() == top).toList();
    }

    /** Every enabled fullscreen plugin of the role that supports the resource, highest priority first. */
    public List<PluginWrapper> fullscreenMenuHandlersFor(BrivezoResource resource, FullscreenBrivezoPlugin.Role role,
                                                         String workspaceId) {
        List<PluginWrapper> handlers = new ArrayList<>();
        for (Entry entry : enabledEntries()) {
            if (entry.metadata.role() != role || !(entry.instance instanceof FullscreenBrivezoPlugin plugin)) {
                continue;
            }
            boolean supported;
            try {
                // A plugin whose supports() throws counts as not supporting the resource, so one
                // plugin cannot break the whole lookup.
                supported = plugin.supports(resource);
            } catch (RuntimeException e) {
                log.warn("Plugin [{}] failed to answer supports(): {}", entry.metadata.id(), e.toString());
                supported = false;
            }
            if (supported) {
                // For a non-singleton plugin this creates a new instance. If that fails, it
                // returns null and the handler is left out.
                PluginWrapper wrapper = pluginWrapperFor(entry.metadata.id(), workspaceId);
                if (wrapper != null) {
                    handlers.add(wrapper);
                }
            }
        }
        return handlers;
    }

    /** Hands the theme to every enabled plugin. */
    public void applyTheme(BrivezoThemeScheme scheme) {
        for (Entry entry : enabledEntries()) {
            try {
                entry.instance.updateTheme(scheme);
            } catch (RuntimeException e) {
                log.warn("Plugin [{}] failed to apply the theme: {}", entry.metadata.id(), e.toString());
            }
        }
    }

    /** The names of the enabled local (unverified) plugins. */
    public List<String> unverifiedPluginNames() {
        return enabledEntries().stream()
                .filter(entry -> entry.local)
                .map(entry -> entry.metadata.name())
                .toList();
    }

    public boolean isLocalPlugin(String id) {
        Entry entry = entries.get(id);
        return entry != null && entry.local;
    }

    /** Core plugins are the official ones shipped with the program; they cannot be disabled. */
    public boolean isCorePlugin(String id) {
        Entry entry = entries.get(id);
        return entry != null && isCorePlugin(id, entry.local);
    }

    private static boolean isCorePlugin(String id, boolean local) {
        // A locally loaded bundle never counts as core, even when its id starts with the core
        // prefix.
        return !local && id.startsWith(CORE_PREFIX);
    }

    public boolean isEnabled(String id) {
        Entry entry = entries.get(id);
        // An unknown id is treated as not local. A core-prefixed id that is not registered
        // therefore still reports enabled unless blacklisted.
        return isEnabled(id, entry != null && entry.local);
    }

    private boolean isEnabled(String id, boolean local) {
        // The blacklist wins over everything, including core status; the disabled list does not
        // apply to core plugins.
        return !isBlacklisted(id) && (isCorePlugin(id, local) || !disabledIds().contains(id));
    }

    public boolean isBlacklisted(String id) {
        return blacklist.contains(id);
    }

    /** The folder or zip the plugin was loaded from. */
    public Optional<Path> getPluginPath(String id) {
        Entry entry = entries.get(id);
        return Optional.ofNullable(entry == null ? null : entry.bundle);
    }

    /**
     * Enables or disables a plugin and remembers it in the settings. An enabled plugin that was
     * not loaded at start is created now. Core and blacklisted plugins keep their state.
     */
    public boolean setEnabled(String id, boolean enabled) {
        Entry entry = entries.get(id);
        // Enabling a blacklisted plugin is refused, but disabling one is allowed and is recorded.
        if (entry == null || isCorePlugin(id, entry.local) || enabled && isBlacklisted(id)) {
            return false;
        }
        // The instance is created before the settings change. A failed creation leaves the stored
        // state untouched.
        if (enabled && entry.instance == null) {
            try {
                entry.instance = instantiate(entry);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                log.error("Could not create plugin [{}]: {}", id, e.toString(), e);
                return false;
            }
        }
        if (!enabled) {
            release(entry);
        }
        // The LinkedHashSet keeps the stored order and drops duplicates. The settings are written
        // only when the set actually changed.
        Set<String> disabled = new LinkedHashSet<>(disabledIds());
        if (enabled ? disabled.remove(id) : disabled.add(id)) {
            settings.set(SETTINGS_SECTION, DISABLED_KEY, List.copyOf(disabled));
        }
        log.info("Plugin [{}] {}", id, enabled ? "enabled" : "disabled");
        announceChange();
        return true;
    }

    /** Blocks the given ids; returns those of loaded plugins that were not blocked before. */
    public Set<String> applyBlacklist(Set<String> ids) {
        Set<String> newlyBlocked = new LinkedHashSet<>();
        for (String id : ids) {
            Entry entry = entries.get(id);
            // add() is true only for ids not blocked before. Ids with no loaded plugin are still
            // blocked but not returned.
            if (blacklist.add(id) && entry != null) {
                newlyBlocked.add(id);
                release(entry);
            }
        }
        // Ids absent from the given set are unblocked, so each call replaces the whole blacklist.
        // An unblocked plugin stays without an instance until setEnabled(id, true) creates one.
        blacklist.retainAll(ids);
        announceChange();
        return newlyBlocked;
    }

    private List<String> disabledIds() {
        List<?> stored = settings.getOrDefault(SETTINGS_SECTION, DISABLED_KEY, List.of());
        // String.valueOf accepts non-string values stored in the settings list.
        return stored.stream().map(String::valueOf).toList();
    }

    private List<Entry> enabledEntries() {
        return entries.values().stream()
                .filter(entry -> entry.instance != null && isEnabled(entry.metadata.id()))
                .sorted(Comparator.comparingInt((Entry entry) -> -entry.metadata.priority())
                        .thenComparing(entry -> String.valueOf(entry.metadata.name())))
                .toList();
    }

    private BaseBrivezoPlugin instantiate(Entry entry) throws ReflectiveOperationException {
        // The class is resolved through the bundle's own loader, and its static initializers run
        // here.
        Class<?> type = Class.forName(entry.metadata.className(), true, entry.loader);
        // The class needs a no-argument constructor. A class that is not a plugin fails the cast
        // with a RuntimeException, which every caller catches.
        BaseBrivezoPlugin plugin = (BaseBrivezoPlugin) type.getDeclaredConstructor().newInstance();
        plugin.initialize(context);
        return plugin;
    }

    /** Tells the windows that the set of plugins changed, so their function keys and unverified-plugin badge follow. */
    private void announceChange() {
        context.getEventBus().emit(this, "function.key.bar.refresh", Map.of(), null);
    }

    /** Unloads the shared instance; enabling the plugin creates a new one. */
    private static void release(Entry entry) {
        unload(entry);
        // The instance is cleared after unloading, so getPlugin, enabledEntries and
        // pluginWrapperFor stop handing it out.
        entry.instance = null;
    }

    private static void unload(Entry entry) {
        // Entries that never got an instance have nothing to unload.
        if (entry.instance == null) {
            return;
        }
        try {
            entry.instance.unload();
        } catch (RuntimeException e) {
            log.warn("Plugin [{}] failed to unload: {}", entry.metadata.id(), e.toString());
        }
    }

    /** Whether version text {@code candidate} is newer than {@code current}; false when either does not parse. */
    public static boolean isNewer(String candidate, String current) {
        Optional<Version> a = Version.parse(candidate);
        Optional<Version> b = Version.parse(current);
        return a.isPresent() && b.isPresent() && a.get().isNewerThan(b.get());
    }
}
