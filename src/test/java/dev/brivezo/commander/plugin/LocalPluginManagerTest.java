/*
 * Exercises LocalPluginManager through a fresh injector on each start. All starts share the
 * temporary home, so installs persist between them. start writes the developer mode setting before
 * scanning, so the scan sees the value the test chose. Bundles are written to a separate downloads
 * folder, inspected into candidates, then installed and uninstalled. The tests check the registry,
 * the stored record, the refresh messages on the bus and the zip copied under plugins/local.
 */
package dev.brivezo.commander.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;

import dev.brivezo.commander.service.AppPaths;
import dev.brivezo.commander.service.SettingsStore;
import dev.brivezo.platform.events.BrivezoEventBus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Local (unverified) plugin bundles: install, uninstall and loading at start. */
class LocalPluginManagerTest {

    /**
     * An id outside the dev.brivezo.plugin.core namespace used by the clash test.
     */
    private static final String ID = "org.example.local";

    @TempDir
    Path home;
    @TempDir
    Path downloads;

    /**
     * loadAll returns a future. Waiting on it with a 30-second bound keeps a stalled scan from
     * hanging the test.
     */
    private Injector start(boolean developerMode) throws Exception {
        Injector injector = PluginBundles.injector(home);
        injector.getInstance(SettingsStore.class).set("system", "developerModeOn", developerMode);
        injector.getInstance(PluginScanner.class).loadAll().get(30, TimeUnit.SECONDS);
        return injector;
    }

    @Test
    void installsAndUninstallsInDeveloperMode() throws Exception {
        Injector injector = start(true);
        LocalPluginManager manager = injector.getInstance(LocalPluginManager.class);
        PluginRegistry registry = injector.getInstance(PluginRegistry.class);
        Path zip = PluginBundles.writeBundle(downloads.resolve("local.zip"), ID);
        // Subscribed before install, so the refreshes from both install and uninstall are counted.
        List<String> refreshes = PluginBundles.messages(injector.getInstance(BrivezoEventBus.class), "function.key.bar.refresh");

        LocalPluginCandidate candidate = manager.inspect(zip);
        assertEquals(List.of(ID), candidate.declarations().stream().map(PluginMetadata::id).toList());
        assertFalse(candidate.isReplacement());
        // Called before install, the order both install paths in this class follow.
        manager.prepareInstall();
        LocalPluginResult installed = manager.install(candidate, false);

        assertTrue(installed.succeeded(), installed.message());
        assertNotNull(registry.getPlugin(ID));
        assertTrue(registry.isLocalPlugin(ID));
        // Names come from the bundle manifest, in the form Plugin followed by the id.
        assertEquals(List.of("Plugin " + ID), registry.unverifiedPluginNames());
        assertEquals(1, refreshes.size(), "the windows refresh their unverified-plugin badge");
        // The stored record keeps the checksum computed at inspect time.
        assertEquals(candidate.sha256(), manager.findRecord(ID).sha256());
        // Inspecting the same zip again after install marks it as a replacement.
        assertTrue(manager.inspect(zip).isReplacement());

        assertTrue(manager.uninstall(ID).succeeded());
        assertEquals(2, refreshes.size());
        assertNull(registry.metadataById(ID));
        assertNull(manager.findRecord(ID));
        // Uninstall also deletes the copy kept under plugins/local, which carries the source zip's
        // file name.
        assertFalse(Files.exists(AppPaths.resolve("plugins", "local", "local.zip")));
        // A second uninstall of the now unknown id reports failure instead of throwing.
        assertFalse(manager.uninstall(ID).succeeded());
    }

    @Test
    void refusesOutsideDeveloperModeAndOverInstalledPlugins() throws Exception {
        // An installed bundle that uses the same id as the download.
        PluginBundles.writeBundle(home.resolve("plugins/installed/core.zip"), "dev.brivezo.plugin.core.x");
        Path clash = PluginBundles.writeBundle(downloads.resolve("clash.zip"), "dev.brivezo.plugin.core.x");

        // inspect throws with developer mode off, and also with it on because the id clashes with
        // an installed plugin.
        assertThrows(LocalPluginException.class, () -> start(false).getInstance(LocalPluginManager.class).inspect(clash));
        assertThrows(LocalPluginException.class, () -> start(true).getInstance(LocalPluginManager.class).inspect(clash));
    }

    @Test
    void loadsAtStartOnlyApprovedUnchangedBundlesInDeveloperMode() throws Exception {
        LocalPluginManager first = start(true).getInstance(LocalPluginManager.class);
        first.prepareInstall();
        first.install(first.inspect(PluginBundles.writeBundle(downloads.resolve("local.zip"), ID)), false);

        // A new start with developer mode on loads the approved bundle.
        assertNotNull(start(true).getInstance(PluginRegistry.class).getPlugin(ID));

        // With developer mode off the bundle is skipped, and one notice reports it.
        Injector devModeOff = start(false);
        assertNull(devModeOff.getInstance(PluginRegistry.class).metadataById(ID));
        assertEquals(1, devModeOff.getInstance(LocalPluginManager.class).getNotices().size());

        // Overwriting the stored zip makes its checksum differ from the recorded one. The next
        // start skips the bundle and adds a notice.
        Files.write(AppPaths.resolve("plugins", "local", "local.zip"), new byte[] {1, 2, 3});
        Injector changed = start(true);
        assertNull(changed.getInstance(PluginRegistry.class).metadataById(ID));
        assertEquals(1, changed.getInstance(LocalPluginManager.class).getNotices().size());
    }
}
