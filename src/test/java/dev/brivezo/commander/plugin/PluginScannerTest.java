/*
 * Loads one bundle that holds two plugins, one under a core id and one not, through a fresh
 * injector on the temporary home. The tests check class loader isolation, registry lookups, the
 * plugin.enable and plugin.disable bus messages, persistence of the disabled list, starting with a
 * plugin already disabled, and blacklisting. start writes the bundle, subscribes PluginLifecycle
 * and then waits for the scan, and every test except the last begins that way. The last test uses
 * a bare PluginEventBus.
 */
package dev.brivezo.commander.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;

import dev.brivezo.commander.service.AppPaths;
import dev.brivezo.commander.service.SettingsStore;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.json.JsonMapper;

/** Plugin bundles loaded through their own class loader, enabled, disabled and blacklisted. */
class PluginScannerTest {

    /**
     * Core-namespace id, which a disable message leaves enabled.
     */
    private static final String CORE = "dev.brivezo.plugin.core.test";
    private static final String EXTRA = "org.example.extra";

    @TempDir
    Path home;

    /**
     * Each call writes the bundle again at the same installed path under the current home.
     */
    private Injector start() throws Exception {
        Injector injector = PluginBundles.injector(home);
        PluginBundles.writeBundle(AppPaths.resolve("plugins", "installed", "demo.zip"), CORE, EXTRA);
        injector.getInstance(PluginLifecycle.class).subscribe();
        injector.getInstance(PluginScanner.class).loadAll().get(30, TimeUnit.SECONDS);
        return injector;
    }

    @Test
    void loadsBundlePluginsThroughTheirOwnClassLoader() throws Exception {
        PluginRegistry registry = start().getInstance(PluginRegistry.class);

        BaseBrivezoPlugin plugin = registry.getPlugin(EXTRA);
        assertNotNull(plugin);
        // The class loader differs from the test's, because the class exists only inside the
        // bundle's jar.
        assertNotSame(getClass().getClassLoader(), plugin.getClass().getClassLoader());
        assertEquals(EXTRA, registry.metadataOf(plugin).id());
        // Both plugins of the bundle are reported as FilePanel plugins.
        assertTrue(registry.pluginsOfType(FilePanelBrivezoPlugin.class).containsAll(List.of(plugin, registry.getPlugin(CORE))));
        assertEquals(AppPaths.resolve("plugins", "installed", "demo.zip"), registry.getPluginPath(EXTRA).orElseThrow());
        assertTrue(registry.isCorePlugin(CORE));
        // createFilePanelPlugin returns a new instance, not the registered one.
        assertNotSame(plugin, registry.createFilePanelPlugin(EXTRA));
    }

    @Test
    void enableAndDisableMessagesTakeEffectAndAreRemembered() throws Exception {
        Injector injector = start();
        PluginRegistry registry = injector.getInstance(PluginRegistry.class);
        BrivezoEventBus bus = injector.getInstance(BrivezoEventBus.class);
        BaseBrivezoPlugin loaded = registry.getPlugin(EXTRA);
        // Subscribed after loading, so only messages caused by the disables below are captured.
        List<String> messages = PluginBundles.messages(bus, "test.unloaded", "function.key.bar.refresh");

        bus.emit(this, "plugin.disable", Map.of("pluginId", EXTRA));
        // Disabling a core id has no effect.
        bus.emit(this, "plugin.disable", Map.of("pluginId", CORE));
        assertFalse(registry.isEnabled(EXTRA));
        assertNull(registry.getPlugin(EXTRA));
        assertTrue(registry.pluginsOfType(FilePanelBrivezoPlugin.class).stream().noneMatch(p -> registry.metadataOf(p).id().equals(EXTRA)));
        assertTrue(registry.isEnabled(CORE), "core plugins stay enabled");
        // Exactly one unload and one refresh, so the core disable produced neither.
        assertEquals(List.of("test.unloaded", "function.key.bar.refresh"), messages, "the disabled plugin is unloaded");
        // A second SettingsStore reads the disabled list back, which shows it was written out and
        // not only held in memory.
        SettingsStore reread = new SettingsStore(JsonMapper.builder().build());
        assertEquals(List.of(EXTRA), reread.get(PluginRegistry.SETTINGS_SECTION, PluginRegistry.DISABLED_KEY));

        bus.emit(this, "plugin.enable", Map.of("pluginId", EXTRA));
        assertNotNull(registry.getPlugin(EXTRA));
        // Enabling creates a new instance instead of reusing the unloaded one.
        assertNotSame(loaded, registry.getPlugin(EXTRA));
    }

    @Test
    void disabledPluginIsNotCreatedAtStartUntilEnabled() throws Exception {
        // Writes the disabled list through a separate injector before start builds its own, so the
        // setting is already stored when the scan runs.
        PluginBundles.injector(home).getInstance(SettingsStore.class)
                .set(PluginRegistry.SETTINGS_SECTION, PluginRegistry.DISABLED_KEY, List.of(EXTRA));
        Injector injector = start();
        PluginRegistry registry = injector.getInstance(PluginRegistry.class);
        assertNull(registry.getPlugin(EXTRA));
        // The metadata stays registered even though no instance was created.
        assertEquals("Plugin " + EXTRA, registry.metadataById(EXTRA).name());

        injector.getInstance(BrivezoEventBus.class).emit(this, "plugin.enable", Map.of("pluginId", EXTRA));
        assertNotNull(registry.getPlugin(EXTRA));
    }

    @Test
    void blacklistedPluginIsDisabledAndCannotBeEnabled() throws Exception {
        Injector injector = start();
        PluginRegistry registry = injector.getInstance(PluginRegistry.class);
        List<String> unloaded = PluginBundles.messages(injector.getInstance(BrivezoEventBus.class), "test.unloaded");

        // applyBlacklist returns only the ids it affected, and the unknown id is ignored.
        assertEquals(Set.of(EXTRA), registry.applyBlacklist(Set.of(EXTRA, "unknown.id")));
        assertEquals(List.of("test.unloaded"), unloaded);
        // Applying the blacklist again to an already blacklisted plugin affects nothing.
        assertEquals(Set.of(), registry.applyBlacklist(Set.of(EXTRA)));
        // An enable message does not bring a blacklisted plugin back.
        injector.getInstance(BrivezoEventBus.class).emit(this, "plugin.enable", Map.of("pluginId", EXTRA));
        assertNull(registry.getPlugin(EXTRA));
        assertTrue(registry.isBlacklisted(EXTRA));
    }

    @Test
    void busDeliversSupportedTypesWithTheirSender() {
        PluginEventBus bus = new PluginEventBus();
        List<Object> seen = new ArrayList<>();
        bus.subscribe(new BrivezoEventListener() {
            @Override
            public boolean isMessageSupported(String type) {
                return type.startsWith("a.");
            }

            @Override
            public void handleMessage(Object source, String type, Map<String, Object> data,
                                      BrivezoPluginCallback callback) {
                seen.add(source);
                seen.add(type);
            }
        });
        // The one-argument emit with a type outside the a. prefix is filtered out.
        bus.emit("b.other");
        bus.emit(this, "a.one", Map.of());
        // The sender reaches the listener as source.
        assertEquals(List.of(this, "a.one"), seen);
    }
}
