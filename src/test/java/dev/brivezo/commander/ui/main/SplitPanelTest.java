/*
 * Exercises SplitPanel end to end through a Guice injector built in setUp, with a temporary home,
 * a temporary folder holding one subfolder and three files, DirPlugin registered under the default
 * plugin id and OtherPlugin under a second id. Each test calls start(), which initializes a split
 * panel on the event thread and waits until both sides hold a resource and the active panel has
 * finished loading. All UI access goes through edt(), which runs a Callable with invokeAndWait,
 * and await() re-checks a condition on the event thread every 20 ms for up to 20 seconds. press()
 * and type() drive the table's key bindings and the console's key listeners directly instead of
 * posting real input events.
 */
package dev.brivezo.commander.ui.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.jediterm.terminal.ui.JediTermWidget;
import com.jediterm.terminal.ui.TerminalPanel;

import dev.brivezo.commander.config.EventBus;
import dev.brivezo.commander.event.FunctionKeyCommandEvent;
import dev.brivezo.commander.plugin.PluginContextImpl;
import dev.brivezo.commander.plugin.PluginEventBus;
import dev.brivezo.commander.plugin.PluginMetadata;
import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.commander.plugin.PluginScanner;
import dev.brivezo.commander.service.SettingsStore;
import dev.brivezo.commander.ui.filePanel.FilePanel;
import dev.brivezo.commander.ui.filePanel.model.SortDescriptor;
import dev.brivezo.commander.ui.filePanel.model.SortMode;
import dev.brivezo.commander.ui.functionBar.FunctionKeyBar;
import dev.brivezo.commander.workspace.WorkspaceRepository;
import dev.brivezo.commander.workspace.WorkspaceScope;
import dev.brivezo.commander.workspace.WorkspaceScoped;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/** The two file panels of a workspace, with real folders listed by test plugins. */
class SplitPanelTest {

    /**
     * Settings key for the two panel folders of workspace ws1, the workspace id bound in setUp.
     */
    private static final String LOCATIONS = "MainWindow.SplitPanel.fileSystemLocations.workspace.ws1";

    @TempDir
    Path home;
    @TempDir
    Path dir;

    private Injector injector;
    private SettingsStore settings;

    @BeforeEach
    void setUp() throws IOException {
        // Set before the injector exists, so every object it builds sees the temporary home.
        System.setProperty("brivezo.home", home.toString());
        Files.createDirectory(dir.resolve("sub"));
        // Sizes 300, 10 and 20 bytes give the size order b.txt, C.md, a.txt that the sort test
        // expects.
        Files.write(dir.resolve("a.txt"), new byte[300]);
        Files.write(dir.resolve("b.txt"), new byte[10]);
        Files.write(dir.resolve("C.md"), new byte[20]);
        // These DirPlugin fields are static and shared by every instance, so they are reset here
        // to keep one test's records out of the next.
        DirPlugin.root = dir;
        DirPlugin.ACTS.clear();
        injector = Guice.createInjector(binder -> {
            // Runs each submitted task on the calling thread, so work handed to the executor
            // finishes before the submitting call returns.
            binder.bind(Executor.class).toInstance(Runnable::run);
            binder.bind(ObjectMapper.class).toInstance(JsonMapper.builder().build());
            binder.bind(SettingsStore.class).in(Singleton.class);
            binder.bind(BrivezoSettings.class).to(SettingsStore.class);
            binder.bind(PluginEventBus.class).in(Singleton.class);
            binder.bind(BrivezoEventBus.class).to(PluginEventBus.class);
            binder.bind(BrivezoPluginContext.class).to(PluginContextImpl.class).in(Singleton.class);
            binder.bind(PluginRegistry.class).in(Singleton.class);
            // A scanner whose loadAll completes at once, leaving only the plugins that register()
            // adds.
            binder.bind(PluginScanner.class).toInstance(new PluginScanner() {
                @Override
                public CompletableFuture<Void> loadAll() {
                    return CompletableFuture.completedFuture(null);
                }
            });
            binder.bind(WorkspaceScope.class).toInstance(new WorkspaceScope("ws1", "Test"));
            binder.bind(EventBus.class).in(Singleton.class);
            binder.bind(FunctionKeyBar.class).in(Singleton.class);
        });
        settings = injector.getInstance(SettingsStore.class);
        register(SplitPanel.DEFAULT_PLUGIN_ID, DirPlugin.class);
        register("test.other", OtherPlugin.class);
    }

    /**
     * Registers the class as a FilePanel plugin, using the id as both its id and name, with the
     * class's own loader and the temporary folder.
     */
    private void register(String id, Class<?> type) {
        injector.getInstance(PluginRegistry.class).register(new PluginMetadata(type.getName(),
                BaseBrivezoPlugin.Type.FilePanel, id, id, "1.0.0", null, "t", "MIT", null, null, null,
                BaseBrivezoPlugin.Developer.Community, false, 0, null, null, false),
                type.getClassLoader(), dir, false);
    }

    /** A split panel of workspace ws1 with both sides loaded. */
    private SplitPanel start() throws Exception {
        SplitPanel split = injector.getInstance(SplitPanel.class);
        edt(() -> {
            split.initialize();
            return null;
        });
        // Only the active panel's loading is awaited; the other side only needs a resource set.
        await(() -> split.leftResource() != null && split.rightResource() != null
                && split.activePanel().loading().isDone());
        return split;
    }

    @Test
    void restoresAndSavesBothFoldersAndTheDividerPerWorkspace() throws Exception {
        // Saved before start(), so initialize() has both folders and the divider position to
        // restore.
        settings.save(LOCATIONS, Map.of("leftPath", dir.toString(), "rightPath", dir.resolve("sub").toString()));
        settings.save("MainWindow.SplitPanel.splitPanel.workspace.ws1", Map.of("dividerLocation", 234));
        SplitPanel split = start();
        assertEquals(dir, split.leftResource().getPath());
        assertEquals(dir.resolve("sub"), split.rightResource().getPath());
        assertEquals(234, (int) edt(() -> split.splitPane().getDividerLocation()));
        assertEquals("ws1", WorkspaceScoped.workspaceIdOf(split.activePanel().controller()));

        // openLeft returns a future; the test waits for it so the new left folder is in place
        // before locations are saved.
        CompletableFuture<Boolean> opened = edt(() -> split.openLeft(SplitPanel.DEFAULT_PLUGIN_ID,
                FilePanel.folderResource(home)));
        await(opened::isDone);
        edt(() -> {
            // savePanelLocations writes leftPath under LOCATIONS, and saveLayout stores the layout
            // the second start() uses to restore which side was active.
            split.savePanelLocations();
            injector.getInstance(WorkspaceRepository.class).saveLayout("ws1", split.captureLayout());
            return null;
        });
        assertEquals(home.toString(), settings.get(LOCATIONS, "leftPath"));

        // A second split panel from the same injector, reading what the first one saved.
        SplitPanel again = start();
        assertEquals(home, again.leftResource().getPath());
        assertEquals(dir.resolve("sub"), again.rightResource().getPath());
        assertTrue(again.isLeftFocused(), "the side opened last was active");
    }

    @Test
    void listsFoldersFirstAndSortsThroughThePluginsSortItems() throws Exception {
        SplitPanel split = start();
        FilePanel panel = split.activePanel();
        // The parent entry comes first, then folders, then files in name order ignoring case:
        // "C.md" follows "b.txt" although 'C' sorts before 'a' in plain character order.
        assertEquals(List.of("..", "sub", "a.txt", "b.txt", "C.md"), names(panel));

        // From the four menu items, Copy is dropped and Name, Size and Sort become sort
        // descriptors; Sort is the one that opens a dialog.
        List<SortDescriptor> sorts = SortDescriptor.from(new DirPlugin().menuItems(null));
        assertEquals(List.of("Name", "Size", "Sort"), sorts.stream().map(SortDescriptor::label).toList());
        assertTrue(sorts.get(2).dialog());
        SortMode size = SortDescriptor.from(new BrivezoMenuResource("Size", "Ctrl+F6", "filepanel.sort.size")).mode();
        edt(() -> {
            panel.controller().setSortMode(size);
            return null;
        });
        // Ascending size: b.txt (10), C.md (20), a.txt (300), with .. and sub still on top.
        assertEquals(List.of("..", "sub", "b.txt", "C.md", "a.txt"), names(panel));
        edt(() -> {
            panel.controller().setSortMode(size);
            return null;
        });
        // Choosing size again gives a.txt (300), C.md (20), b.txt (10); the parent entry and the
        // folder keep their places.
        assertEquals(List.of("..", "sub", "a.txt", "C.md", "b.txt"), names(panel), "the same order twice reverses");
    }

    @Test
    void ctrlFunctionKeysInAPanelRunTheCtrlItemsOfTheFunctionKeyBar() throws Exception {
        FilePanel panel = start().activePanel();
        FunctionKeyBar bar = injector.getInstance(FunctionKeyBar.class);
        List<String> run = new CopyOnWriteArrayList<>();
        // Records the event type of each function key command the bar publishes.
        injector.getInstance(EventBus.class).subscribe(FunctionKeyCommandEvent.class,
                event -> run.add(event.menuResource().getEventType()));
        edt(() -> {
            bar.initialize();
            // Gives the bar DirPlugin's items, so Ctrl+F6 maps to the size sort and nothing maps
            // to Ctrl+F5.
            bar.applyMenuResources(new DirPlugin().menuItems(null), false, false, false);
            return null;
        });
        press(panel, -1, KeyEvent.VK_F6, KeyEvent.CTRL_DOWN_MASK);
        press(panel, -1, KeyEvent.VK_F5, KeyEvent.CTRL_DOWN_MASK);
        assertEquals(List.of("filepanel.sort.size"), run, "Ctrl+F5 holds no item");
    }

    @Test
    void enterOpensAFolderAndTheParentEntryGoesBackToIt() throws Exception {
        FilePanel panel = start().activePanel();
        // Row 1 is the folder sub, row 0 being the parent entry.
        press(panel, 1, KeyEvent.VK_ENTER);
        await(() -> dir.resolve("sub").equals(panel.currentPath()) && panel.loading().isDone());
        // Row 0 is "..", which lists dir again and puts the cursor on the folder just left.
        press(panel, 0, KeyEvent.VK_ENTER);
        await(() -> dir.equals(panel.currentPath()) && panel.loading().isDone());
        assertEquals("sub", edt(() -> panel.controller().getFocusedResource().getName()));
        edt(() -> {
            // Activating the focused entry through the controller enters sub again without a key
            // binding.
            panel.controller().activateResource(panel.controller().getFocusedResource());
            return null;
        });
        await(() -> dir.resolve("sub").equals(panel.currentPath()) && panel.loading().isDone());
    }

    @Test
    void tabAndCtrlArrowsMoveTheActiveSide() throws Exception {
        SplitPanel split = start();
        FilePanel right = split.activePanel();
        // With no saved layout the right side starts active.
        assertFalse(split.isLeftFocused());
        // cycleFocus runs on the event thread and is expected to report true when it moves the
        // active side.
        assertTrue(edt(split::cycleFocus));
        FilePanel left = split.activePanel();
        assertTrue(split.isLeftFocused() && left.isActive() && !right.isActive());
        assertEquals(right, split.otherWrapper().getPanel());
        edt(() -> {
            split.focusRight();
            return null;
        });
        assertTrue(right.isActive() && !left.isActive() && split.activePanel() == right);
        // A file table is not counted as holding focus, while the drive button is and a button
        // outside the split panel is not.
        assertFalse(split.containsFocus(left.getTable()), "keys in a file table go to the window");
        assertTrue(split.containsFocus(split.leftDriveButton()));
        assertFalse(split.containsFocus(new JButton()));
    }

    @Test
    void insertAndSpaceMarkEntriesThatOutliveARefreshUntilThePluginClearsThem() throws Exception {
        FilePanel panel = start().activePanel();
        // Row 0 is the parent entry, which Insert does not mark.
        press(panel, 0, KeyEvent.VK_INSERT);
        assertTrue(edt(() -> panel.controller().getPanelState().getSelection().isEmpty()), ".. is never marked");
        // Row 2 is a.txt; the test expects Insert to move the cursor on to b.txt, where Space then
        // marks it.
        press(panel, 2, KeyEvent.VK_INSERT);
        press(panel, -1, KeyEvent.VK_SPACE);
        assertEquals(List.of("a.txt", "b.txt"), marked(panel));
        edt(() -> {
            panel.refresh();
            return null;
        });
        await(() -> panel.loading().isDone());
        assertEquals(List.of("a.txt", "b.txt"), marked(panel));

        edt(() -> {
            // DirPlugin.act records the action with the marked names and sets result.clear.marks,
            // after which the marks are expected to be gone.
            panel.controller().runPluginAction(null, "test.clear", new HashMap<>(), null);
            return null;
        });
        assertEquals(List.of("test.clear [a.txt, b.txt]"), DirPlugin.ACTS);
        assertEquals(List.of(), marked(panel));
    }

    @Test
    void anEntryAnotherPluginOpensReplacesThePanelsPlugin() throws Exception {
        SplitPanel split = start();
        FilePanel panel = split.activePanel();
        edt(() -> {
            // Announces the folder sub as opened by the active panel for the plugin id test.other;
            // the active side is expected to switch to that plugin and list sub.
            injector.getInstance(BrivezoEventBus.class).emit(panel, "filepanel.path.opened", Map.of(
                    "resource", FilePanel.folderResource(dir.resolve("sub")), "resolvedFilePanelPluginId", "test.other"));
            return null;
        });
        await(() -> "test.other".equals(split.activeWrapper().getId()));
        assertEquals(dir.resolve("sub"), split.rightResource().getPath());
    }

    @Test
    void aPanelsPluginOpensALocationOfItsOwnInItsPanel() throws Exception {
        SplitPanel split = start();
        BaseBrivezoPlugin plugin = split.activeWrapper().getPlugin();
        edt(() -> {
            // Here the sender is the active panel's own plugin and the id is the default, so the
            // same plugin instance is expected to list sub.
            injector.getInstance(BrivezoEventBus.class).emit(plugin, "filepanel.path.opened", Map.of("resource",
                    FilePanel.folderResource(dir.resolve("sub")), "resolvedFilePanelPluginId", SplitPanel.DEFAULT_PLUGIN_ID));
            return null;
        });
        await(() -> dir.resolve("sub").equals(split.activePanel().currentPath()));
        assertTrue(plugin == split.activeWrapper().getPlugin(), "the same plugin lists it");
    }

    @Test
    void aCommandThatChangesTheDiskAndAClosedScreenListBothPanelsAgain() throws Exception {
        SplitPanel split = start();
        FilePanel active = split.activePanel();
        FilePanel other = (FilePanel) split.otherWrapper().getPanel();
        // Written outside the panels, so neither lists it until it loads again.
        Files.write(dir.resolve("new.txt"), new byte[1]);
        edt(() -> {
            // The other side's wrapper goes with the action; DirPlugin sets result.refresh for
            // test.refresh, and the other panel must then list six rows: .., sub, a.txt, b.txt,
            // C.md, new.txt.
            active.controller().runPluginAction(split.otherWrapper(), "test.refresh", new HashMap<>(), null);
            return null;
        });
        await(() -> other.getTable().getRowCount() == 6 && other.loading().isDone());

        Files.delete(dir.resolve("new.txt"));
        edt(() -> {
            // After the file is gone, restorePanels must bring both panels back to five rows.
            split.restorePanels();
            return null;
        });
        await(() -> active.getTable().getRowCount() == 5 && other.getTable().getRowCount() == 5);
    }

    @Test
    void thePanelConsoleMovesThePanelToTheFolderItsShellEndedIn() throws Exception {
        FilePanel panel = start().activePanel();
        edt(() -> {
            // Opens the panel console, a JediTerm widget inside the panel.
            panel.toggleConsole();
            return null;
        });
        TerminalPanel screen = edt(() -> find(panel, JediTermWidget.class).getTerminalPanel());
        // The test expects the terminal's window title to follow the shell's current folder.
        type(screen, "cd sub\n");
        await(() -> dir.resolve("sub").toString().equals(screen.getWindowTitle()));
        type(screen, "exit\n");
        // After exit the console is expected to close and the panel to move to sub.
        await(() -> dir.resolve("sub").equals(panel.currentPath()) && find(panel, JediTermWidget.class) == null);
    }

    @Test
    void closingThePanelConsoleEndsItsShell() throws Exception {
        FilePanel panel = start().activePanel();
        edt(() -> {
            panel.toggleConsole();
            return null;
        });
        // Takes the first child process of the test JVM whose command ends in "bash", expected to
        // be the shell the console just started.
        ProcessHandle shell = ProcessHandle.current().children()
                .filter(child -> child.info().command().orElse("").endsWith("bash")).findFirst().orElseThrow();
        edt(() -> {
            panel.toggleConsole();
            return null;
        });
        // Throws TimeoutException if the shell has not ended within 10 seconds of closing the
        // console.
        shell.onExit().get(10, TimeUnit.SECONDS);
        assertTrue(find(panel, JediTermWidget.class) == null);
    }

    /** Types the text into the console as key strokes, the way a user does. */
    private static void type(JComponent screen, String text) throws Exception {
        edt(() -> {
            // Each character goes as a KEY_TYPED event to every key listener of the terminal
            // component, with "\n" ending the line.
            for (char c : text.toCharArray()) {
                for (KeyListener listener : screen.getKeyListeners()) {
                    listener.keyTyped(new KeyEvent(screen, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
                }
            }
            return null;
        });
    }

    private static List<String> names(FilePanel panel) throws Exception {
        return edt(() -> {
            List<String> names = new ArrayList<>();
            for (int row = 0; row < panel.getTable().getRowCount(); row++) {
                // Column 0 holds the displayed name of each row.
                names.add(String.valueOf(panel.getTable().getValueAt(row, 0)));
            }
            return names;
        });
    }

    private static List<String> marked(FilePanel panel) throws Exception {
        // Keeps the resources the controller reports as selected that the panel state also marks,
        // as sorted names.
        return edt(() -> panel.controller().getSelectedResources().stream()
                .filter(r -> panel.controller().getPanelState().getSelection().isSelected(r))
                .map(BrivezoResource::getName).sorted().toList());
    }

    /** Puts the cursor on the row (-1: where it is) and runs the table's binding for the key. */
    private static void press(FilePanel panel, int row, int keyCode) throws Exception {
        press(panel, row, keyCode, 0);
    }

    private static void press(FilePanel panel, int row, int keyCode, int modifiers) throws Exception {
        edt(() -> {
            JTable table = panel.getTable();
            // A negative row leaves the selection, and so the cursor, where it is.
            if (row >= 0) {
                table.setRowSelectionInterval(row, row);
            }
            // Looks up the action name bound to the key while the table has focus and runs that
            // action with a plain action event.
            Object name = table.getInputMap(JComponent.WHEN_FOCUSED).get(KeyStroke.getKeyStroke(keyCode, modifiers));
            table.getActionMap().get(name).actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, ""));
            return null;
        });
    }

    private static <T extends Component> T find(Container parent, Class<T> type) {
        for (Component child : parent.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            // Searches depth first and returns the first match in component order, or null when
            // nothing matches.
            if (child instanceof Container container && find(container, type) != null) {
                return find(container, type);
            }
        }
        return null;
    }

    private static <T> T edt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        // Blocks until the task ran on the event thread; a checked exception from the task is
        // wrapped, and invokeAndWait reports it as an InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Deadline 20 seconds ahead, in nanoseconds.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < deadline) {
            if (edt(condition)) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Lists real folders; its function keys offer two sort orders, the sort prompt and a copy. */
    public static class DirPlugin implements FilePanelBrivezoPlugin {
        /**
         * Records each test action as its type followed by the sorted names of the selected
         * entries.
         */
        static final List<String> ACTS = new CopyOnWriteArrayList<>();
        static volatile Path root;
        private BrivezoResource current;

        @Override
        public BrivezoResourceData openResource(BrivezoResource resource, AtomicBoolean cancelled) {
            Path path = resource.getPath().toAbsolutePath().normalize();
            List<BrivezoResource> entries = new ArrayList<>();
            if (path.getParent() != null) {
                entries.add(entry(path.getParent(), ".."));
            }
            try (Stream<Path> children = Files.list(path)) {
                children.forEach(child -> entries.add(entry(child, child.getFileName().toString())));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            current = entry(path, String.valueOf(path.getFileName()));
            return new BrivezoResourceData(List.of("Name", "Size"), entries);
        }

        private static BrivezoResource entry(Path path, String name) {
            BrivezoResource resource = FilePanel.folderResource(path);
            // The ".." entry's uuid is the parent path plus "/..", so it differs from the uuid an
            // entry for the parent folder itself would get.
            resource.setUuid(name.equals("..") ? path + "/.." : path.toString());
            resource.setName(name);
            resource.setFolder(Files.isDirectory(path));
            resource.setLength(path.toFile().length());
            return resource;
        }

        @Override
        public MenuItemsHolder getPluginMenuItems() {
            // A single Root item pointing at the static root set in setUp.
            return new MenuItemsHolder("Test", List.of(new MenuItem("root", "Root", entry(root, "root"))));
        }

        @Override
        public List<BrivezoMenuResource> menuItems(BrivezoResource resource) {
            // Ctrl+F3, Ctrl+F6 and Ctrl+F12 are the sort items; F5 Copy is not a sort item.
            return List.of(new BrivezoMenuResource("Name", "Ctrl+F3", "filepanel.sort.name"),
                    new BrivezoMenuResource("Size", "Ctrl+F6", "filepanel.sort.size"),
                    new BrivezoMenuResource("Sort", "Ctrl+F12", "filepanel.sort.prompt"),
                    new BrivezoMenuResource("Copy", "F5", "filepanel.copy"));
        }

        @Override
        public void act(BaseBrivezoPlugin sender, String actionType, List<BrivezoResource> selected,
                        BrivezoResource focused, Map<String, Object> data, BrivezoPluginCallback callback) {
            // Only action types starting with "test." are recorded; each of them asks for marks to
            // be cleared, and only test.refresh asks for a refresh.
            if (actionType.startsWith("test.")) {
                ACTS.add(actionType + " " + selected.stream().map(BrivezoResource::getName).sorted().toList());
                data.put("result.clear.marks", true);
                data.put("result.refresh", actionType.equals("test.refresh"));
            }
        }

        @Override
        public BrivezoResource getCurrentResource() {
            return current;
        }

        @Override
        public boolean supports(BrivezoResource resource) {
            // Accepts only resources whose path is an existing directory.
            return resource.getPath() != null && Files.isDirectory(resource.getPath());
        }

        @Override
        public void onFocusGained() {
        }

        @Override
        public void onFocusLost() {
        }

        @Override
        public boolean isFocused() {
            return false;
        }
    }

    /** A second file panel plugin, to open entries the first one hands over. */
    public static class OtherPlugin extends DirPlugin {
    }
}
