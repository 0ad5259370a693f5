/*
 * Every test starts from an empty home directory, so the first restore yields one default
 * workspace named "Workspace 1". The shared restart() sequence shuts the old manager down and
 * builds a new injector with one SettingsStore. Its session factory files each new window in
 * windows by scope id. It then restores on the event thread and polls until every user workspace
 * has a window. Tests change things through the manager, restart, and check that names, order, the
 * active id, accents, plugin state and scoped settings sections come back from disk.
 */
package dev.brivezo.commander.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import dev.brivezo.commander.service.SettingsStore;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Workspace jobs through {@link WorkspaceManager}, the {@link WorkspaceRepository} and the settings
 * store on disk. Windows are recording stand-ins; a "restart" builds a fresh injector over the
 * same home directory and restores from it.
 */
class WorkspaceManagerTest {

    /**
     * A new directory per test, used as the home, so restarts within one test share settings and
     * separate tests never do.
     */
    @TempDir
    Path home;

    /**
     * Keyed by scope id and cleared on each restart, so it holds only the windows of the current
     * manager.
     */
    private final Map<String, RecordingWindow> windows = new LinkedHashMap<>();
    private Injector injector;
    private WorkspaceManager manager;

    @BeforeEach
    void startFresh() throws Exception {
        // Set before the first restart() so the first injector already uses this test's directory.
        System.setProperty("brivezo.home", home.toString());
        restart();
    }

    /** Shuts the current manager down (if any) and restores a new one from the same settings. */
    private void restart() throws Exception {
        // Shuts down the previous manager, if there is one, before a new one is built over the
        // same settings.
        stop();
        windows.clear();
        // Sessions get their windows only from this factory here, and keying by scope id lets a
        // test find the window the manager made for a session.
        WorkspaceSessionFactory factory = (scope, store) -> {
            RecordingWindow window = new RecordingWindow();
            windows.put(scope.getId(), window);
            return window;
        };
        injector = Guice.createInjector(binder -> {
            // Singleton scope, so every lookup from this injector returns the same SettingsStore
            // instance the manager works with.
            binder.bind(SettingsStore.class).in(Singleton.class);
            binder.bind(WorkspaceSessionFactory.class).toInstance(factory);
        });
        manager = injector.getInstance(WorkspaceManager.class);
        // restoreWorkspaces runs on the event thread, and windows may arrive later, which is why
        // the loop below polls.
        SwingUtilities.invokeAndWait(manager::restoreWorkspaces);
        // Checks every 20 ms for up to 5 seconds, on the event thread, whether every user
        // workspace has a window; the assertion after the loop fails the restart if time runs out.
        long deadline = System.currentTimeMillis() + 5000;
        AtomicBoolean loaded = new AtomicBoolean();
        while (!loaded.get() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            SwingUtilities.invokeAndWait(() -> loaded.set(manager.getUserWorkspaces().stream()
                    .allMatch(ws -> ws.getWindow() != null)));
        }
        assertTrue(loaded.get(), "every workspace got its window");
        // The load timer's last tick saves the list; let it pass before the test goes on.
        Thread.sleep(200);
        // An empty invokeAndWait returns only after the event-thread tasks queued before it have
        // run.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @AfterEach
    void stop() throws Exception {
        // The manager is null on the first restart() of a test, where there is nothing to shut
        // down.
        if (manager != null) {
            SwingUtilities.invokeAndWait(manager::shutdown);
        }
    }

    private RecordingWindow window(WorkspaceSession ws) {
        // Looks the window up by session id, while the factory filed it by scope id, so the two
        // ids are taken to be the same.
        return windows.get(ws.getId());
    }

    private List<String> names() {
        return manager.getUserWorkspaces().stream().map(WorkspaceSession::getName).toList();
    }

    @Test
    void restoreShowsTheActiveWorkspaceAndStartsOnlyIt() throws Exception {
        WorkspaceSession first = manager.getActiveWorkspace();
        assertEquals(List.of("Workspace 1"), names());
        assertTrue(first.getScope().isDefault());
        List<String> calls = window(first).calls;
        // The active window is shown first and started afterwards.
        assertTrue(calls.indexOf("showWindow") < calls.indexOf("start"), calls.toString());

        WorkspaceSession second = manager.createNewWorkspace();
        // Switches back to first before restarting, so the remembered active id is first's rather
        // than that of the just-created second.
        manager.activateWorkspace(first.getId());
        restart();

        assertEquals(List.of("Workspace 1", "Workspace 2"), names());
        assertEquals(first.getId(), manager.getActiveWorkspace().getId());
        assertTrue(windows.get(first.getId()).calls.contains("start"));
        // The restart loop waited for second's window to exist, yet that window was never started
        // because it was not active.
        assertFalse(windows.get(second.getId()).calls.contains("start"), "start runs for the active window only");
    }

    @Test
    void createdWorkspaceIsShownActiveAndTakesAFreeAccent() throws Exception {
        WorkspaceSession first = manager.getActiveWorkspace();
        WorkspaceSession created = manager.createNewWorkspace();

        assertEquals("Workspace 2", created.getName());
        assertSame(created, manager.getActiveWorkspace());
        assertTrue(window(created).calls.contains("showWindow"));
        // Switching away saves the previous workspace with persist(false), not synchronously.
        assertTrue(window(first).calls.contains("persist:false"), "the previous workspace is saved on leaving it");
        assertNotNull(created.getAccent());
        // This second call creates a third workspace, whose accent must differ from created's.
        assertFalse(created.getAccent().equals(manager.createNewWorkspace().getAccent()));
    }

    @Test
    void renameAndRecolourAreShownAndSurviveRestart() throws Exception {
        WorkspaceSession ws = manager.createNewWorkspace();
        // Clears the calls made at creation, so the containsAll check below sees only the rename
        // and the accent change.
        window(ws).calls.clear();

        // The name is trimmed to "Docs", so renaming to "Docs" again reports no change.
        assertTrue(manager.renameWorkspace(ws.getId(), "  Docs "));
        assertFalse(manager.renameWorkspace(ws.getId(), "Docs"), "same name is no change");
        assertTrue(manager.setWorkspaceAccent(ws.getId(), "#E5534B"));
        assertTrue(window(ws).calls.containsAll(List.of("refreshTitle", "rebuildWorkspaceMenu", "refreshAccent")));
        // " " trims to blank and is replaced by the generated "Workspace 3", even though only
        // "Workspace 1" is in use besides this one.
        assertTrue(manager.renameWorkspace(ws.getId(), " "), "a blank name falls back to a generated one");
        assertEquals("Workspace 3", ws.getName());
        manager.renameWorkspace(ws.getId(), "Docs");

        restart();
        WorkspaceSession restored = manager.findWorkspace(ws.getId());
        assertEquals("Docs", restored.getName());
        // The accent set as "#E5534B" comes back lowercased.
        assertEquals("#e5534b", restored.getAccent());
    }

    @Test
    void duplicateCopiesTheWindowSeedAndPluginState() throws Exception {
        WorkspaceSession source = manager.getActiveWorkspace();
        source.getPluginState().replaceState(Map.of("tool", Map.of("x", 1)));
        // The window hands out this seed from createSeed, and the duplicate carries its values
        // into its own scoped MainWindow section, as checked after the restart.
        window(source).seed.setWindowX(128);
        window(source).seed.setLeftPath(home.toString());

        WorkspaceSession copy = manager.duplicateWorkspace(source.getId());
        assertEquals("Workspace 1 (copy)", copy.getName());
        // A second copy of the same source gets "(copy 2)" because "(copy)" is already taken.
        assertEquals("Workspace 1 (copy 2)", manager.duplicateWorkspace(source.getId()).getName());
        assertEquals(Map.of("tool", Map.of("x", 1)), copy.getPluginState().snapshot());

        restart();
        SettingsStore settings = injector.getInstance(SettingsStore.class);
        // Reads the copy's scoped section straight from the store; the stored value is treated as
        // a Number, so intValue compares it with 128.
        assertEquals(128, ((Number) settings.get(copy.getScope().scopedKey("MainWindow"), "windowX")).intValue());
        assertEquals(Map.of("tool", Map.of("x", 1)), manager.findWorkspace(copy.getId()).getPluginState().snapshot());
    }

    @Test
    void switchingCyclesThroughUserWorkspacesAndRemembersTheActiveOne() throws Exception {
        WorkspaceSession first = manager.getActiveWorkspace();
        WorkspaceSession second = manager.createNewWorkspace();
        WorkspaceSession third = manager.createNewWorkspace();

        // third is active after being created, so next wraps around to first.
        assertTrue(manager.nextWorkspace());
        assertSame(first, manager.getActiveWorkspace(), "next wraps around");
        assertTrue(window(first).calls.contains("bringToFront"), "a shown window is raised, not rebuilt");
        assertTrue(manager.previousWorkspace());
        assertSame(third, manager.getActiveWorkspace());
        // Indexes are zero-based: 1 is second, and 5 is out of range for three workspaces.
        assertTrue(manager.activateIndex(1));
        assertSame(second, manager.getActiveWorkspace());
        assertFalse(manager.activateIndex(5));
        assertFalse(manager.activateWorkspace(second.getId()), "already active");

        // Moving the active second one slot left puts it ahead of first, and both this order and
        // the active id survive the restart.
        assertTrue(manager.moveActiveWorkspace(-1));
        assertEquals(List.of("Workspace 2", "Workspace 1", "Workspace 3"), names());

        restart();
        assertEquals(second.getId(), manager.getActiveWorkspace().getId());
        assertEquals(List.of("Workspace 2", "Workspace 1", "Workspace 3"), names());
    }

    @Test
    void closedWorkspaceGoesToRecentAndReopens() throws Exception {
        WorkspaceSession first = manager.getActiveWorkspace();
        // Closing the only user workspace is refused.
        assertFalse(manager.closeWorkspace(first.getId()), "the last user workspace stays");

        WorkspaceSession second = manager.createNewWorkspace();
        window(second).canClose = false;
        assertFalse(manager.closeWorkspace(second.getId()), "the window may refuse");
        window(second).canClose = true;
        // Keeps the closed window so its calls can be checked after the close.
        RecordingWindow closedWindow = window(second);
        assertTrue(manager.closeWorkspace(second.getId()));
        // Closing saves synchronously with persist(true) and then disposes the window.
        assertTrue(closedWindow.calls.contains("persist:true"));
        assertTrue(closedWindow.calls.contains("dispose"));
        assertSame(first, manager.getActiveWorkspace());
        assertEquals(List.of(second.getId()), manager.getRecentRecords().stream().map(WorkspaceDescriptor::getId).toList());

        restart();
        assertEquals(List.of("Workspace 1"), names());
        // The recent record survives the restart; reopening it makes it active, keeps its name and
        // takes it off the recent list, so a second reopen returns null.
        WorkspaceSession reopened = manager.reopenRecent(second.getId());
        assertNotNull(reopened);
        assertSame(reopened, manager.getActiveWorkspace());
        assertEquals("Workspace 2", reopened.getName());
        assertTrue(manager.getRecentRecords().isEmpty());
        assertNull(manager.reopenRecent(second.getId()));
    }

    @Test
    void forgettingAndTrimmingRecentDropTheirSettings() throws Exception {
        // Opening a path gives a workspace whose scoped file-system-locations section already has
        // a leftPath.
        WorkspaceSession gone = manager.openPath(home.toString());
        SettingsStore settings = injector.getInstance(SettingsStore.class);
        String section = gone.getScope().scopedKey("MainWindow.SplitPanel.fileSystemLocations");
        assertNotNull(settings.get(section, "leftPath"));

        manager.closeWorkspace(gone.getId());
        // Forgetting a recent record also removes its scoped settings.
        assertTrue(manager.forgetRecent(gone.getId()));
        assertNull(settings.get(section, "leftPath"));

        List<String> closed = new ArrayList<>();
        // With gone forgotten, 21 create-and-close rounds make 21 records. The list keeps 20, so
        // the first one closed is dropped along with its workspace settings, while the last one
        // keeps them.
        for (int i = 0; i < 21; i++) {
            closed.add(manager.createNewWorkspace().getId());
            manager.closeWorkspace(closed.getLast());
        }
        assertEquals(20, manager.getRecentRecords().size());
        assertNull(settings.get(WorkspaceRepository.workspaceKey(closed.getFirst()), "pluginState"),
                "the oldest record lost its settings");
        assertNotNull(settings.get(WorkspaceRepository.workspaceKey(closed.getLast()), "pluginState"));
    }

    @Test
    void eachWorkspaceKeepsItsOwnPanelFoldersAndGeometry() throws Exception {
        Path left = Files.createDirectory(home.resolve("left"));
        Path right = Files.createDirectory(home.resolve("right"));
        WorkspaceSession a = manager.openPath(left.toString());
        // "right/../right" still yields the name "right", and after the restart both locations
        // compare equal to the plain right path.
        WorkspaceSession b = manager.openPath(right.resolve("..").resolve("right").toString());
        assertEquals("left", a.getName());
        assertEquals("right", b.getName());
        // Only a's seed gets width 900, so copyOfA inherits it and b does not.
        window(a).seed.setWindowWidth(900);
        WorkspaceSession copyOfA = manager.duplicateWorkspace(a.getId());

        restart();
        WorkspaceRepository repository = injector.getInstance(WorkspaceRepository.class);
        SettingsStore settings = injector.getInstance(SettingsStore.class);
        assertEquals(List.of(left.toString(), left.toString()), locations(repository, a));
        assertEquals(List.of(right.toString(), right.toString()), locations(repository, b));
        assertEquals(900, ((Number) settings.get(copyOfA.getScope().scopedKey("MainWindow"), "windowWidth")).intValue());
        assertNull(settings.get(b.getScope().scopedKey("MainWindow"), "windowWidth"));
        // copyOfA's width is stored only in its scoped section, and the unscoped "MainWindow"
        // section never gets a windowWidth.
        assertNull(settings.get("MainWindow", "windowWidth"), "the default workspace's plain section is untouched");
    }

    /**
     * Builds the file-system panel layout for ws and lists each stack entry's "location", left
     * stack first and then right, so one folder per side reads as [folder, folder].
     */
    private static List<Object> locations(WorkspaceRepository repository, WorkspaceSession ws) {
        WorkspaceLayout layout = repository.buildLayout(ws.getScope(), "dev.brivezo.plugin.core.panel.fs");
        List<Object> result = new ArrayList<>();
        for (boolean left : new boolean[]{true, false}) {
            layout.stackEntries(left).forEach(e -> result.add(e.getViewState().get("location")));
        }
        return result;
    }

    /** A workspace window that records which of its methods the manager called. */
    static final class RecordingWindow implements WorkspaceWindow {
        /**
         * Calls are kept in order, so tests can compare positions with indexOf or clear the list
         * to look only at later calls.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * One seed per window, returned by every createSeed call, so values a test sets on it are
         * the ones the manager copies.
         */
        final WorkspaceSeed seed = new WorkspaceSeed();
        /**
         * A test sets this to false to make closeWorkspace refuse.
         */
        boolean canClose = true;

        @Override public void start() { calls.add("start"); }
        @Override public void refreshTitle() { calls.add("refreshTitle"); }
        @Override public boolean canClose() { return canClose; }
        @Override public void showWindow() { calls.add("showWindow"); }
        @Override public void bringToFront() { calls.add("bringToFront"); }
        @Override public void hideWindow() { calls.add("hideWindow"); }
        @Override public BufferedImage captureSnapshot(int width) { return null; }
        @Override public void dispose() { calls.add("dispose"); }
        @Override public void rebuildWorkspaceMenu() { calls.add("rebuildWorkspaceMenu"); }
        @Override public void restyle() { calls.add("restyle"); }
        @Override public void refreshAccent() { calls.add("refreshAccent"); }
        /**
         * Recording the flag lets tests tell the synchronous save on close from the
         * non-synchronous one on switching away.
         */
        @Override public void persist(boolean synchronously) { calls.add("persist:" + synchronously); }
        @Override public WorkspaceSeed createSeed() { return seed; }
    }
}
