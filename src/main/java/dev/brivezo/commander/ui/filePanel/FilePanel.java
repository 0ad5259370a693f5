package dev.brivezo.commander.ui.filePanel;

import com.jediterm.terminal.ui.JediTermWidget;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.ui.PanelShellLauncher;
import dev.brivezo.commander.ui.common.Dialogs;
import dev.brivezo.commander.ui.common.Spinner;
import dev.brivezo.commander.ui.filePanel.controller.FilePanelController;
import dev.brivezo.commander.ui.filePanel.model.FilePanelModel;
import dev.brivezo.commander.ui.filePanel.model.FileTableModel;
import dev.brivezo.commander.ui.filePanel.view.FileTableCellRenderer;
import dev.brivezo.commander.ui.functionBar.FunctionKeyBar;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * One file panel: the listing of a {@link FilePanelBrivezoPlugin} in a table, with the marks,
 * drag and drop, a location line on top and a busy line below. A console (the panel shell or a
 * running program) can take the table's place until it ends.
 */
@Slf4j
public class FilePanel extends JPanel {

    /**
     * The card names are the keys CardLayout shows by, so content.add and cards.show must use
     * these same two strings.
     */
    private static final String TABLE_CARD = "table";
    private static final String TERMINAL_CARD = "terminal";

    private final FilePanelController controller;
    private final FileTableModel tableModel;
    @Getter
    private final JTable table;
    private final CardLayout cards = new CardLayout();
    private final JPanel content = new JPanel(cards);
    private final JLabel statusLabel = new JLabel(" ");
    private final JPanel busyLine = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
    private final JLabel busyLabel = new JLabel();
    private final Spinner spinner = new Spinner(14);
    @Getter
    private boolean active;
    private JediTermWidget terminal;
    private PanelShellLauncher.ShellSession shell;
    private BrivezoResource shownDirectory;
    /**
     * Each listing gets its own flag, so cancelling an older listing never touches the one that
     * replaced it.
     */
    private AtomicBoolean loadCancelled = new AtomicBoolean();
    /**
     * Starts completed with true, so loading() called before any listing reports nothing pending.
     */
    private CompletableFuture<Boolean> loading = CompletableFuture.completedFuture(true);

    /** Opens a resource in this panel, with the entry to put the cursor on (may be null). */
    @Getter
    private final ResourceView resourceView;

    /** Opens resources in a panel. */
    public interface ResourceView {
        void open(BrivezoResource resource, BrivezoResource selection);
    }

    public FilePanel(FilePanelController controller) {
        super(new BorderLayout());
        this.controller = controller;
        this.resourceView = controller::navigateToResourceWithSelection;
        FilePanelModel state = controller.getPanelState();
        tableModel = state.getTableModel();
        table = new JTable(tableModel) {
            @Override
            public void updateUI() {
                super.updateUI();
                // Row height follows the font after every look-and-feel change, with 4 pixels of
                // room; a font 16 pixels high gives 20-pixel rows.
                setRowHeight(getFontMetrics(getFont()).getHeight() + 4);
            }
        };
        table.setDefaultRenderer(Object.class, new FileTableCellRenderer(controller));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setFillsViewportHeight(true);
        table.getTableHeader().setReorderingAllowed(false);
        table.setDragEnabled(true);
        table.setDropMode(DropMode.ON);
        // Drop rows arrive in view order and are converted to model order before the entry is
        // looked up.
        table.setTransferHandler(new PanelTransferHandler(table.getTransferHandler(),
                controller::getFocusedResource, controller::getSelectedResources, this::showStatus,
                row -> tableModel.getResourceAt(table.convertRowIndexToModel(row)), this::dropFiles));
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "brivezo.open", () -> openFocused(false));
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK), "brivezo.openExternal",
                () -> openFocused(true));
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), "brivezo.markDown", () -> toggleMark(true));
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "brivezo.mark", () -> toggleMark(false));
        // The main window leaves Ctrl+F1..F12 to the focused panel.
        for (int key = 1; key <= 12; key++) {
            // A copy of the loop variable, because the lambda needs an effectively final value.
            int number = key;
            // VK_F1 to VK_F12 are consecutive key codes, so key 1 gives Ctrl+F1 and key 12 gives
            // Ctrl+F12.
            bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_F1 + key - 1, KeyEvent.CTRL_DOWN_MASK), "brivezo.ctrlF" + key,
                    () -> runCtrlFunctionKey(number));
        }
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event)) {
                    openFocused(event.isShiftDown());
                }
            }
        });
        table.getSelectionModel().addListSelectionListener(event -> {
            // Announces only the settled selection, not every row passed while the selection is
            // still adjusting.
            if (!event.getValueIsAdjusting()) {
                announceSelection();
            }
        });
        // Marks live in the selection model, not in the table, so the table must repaint for them
        // to show.
        state.getSelection().addListener(table::repaint);

        statusLabel.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
        busyLine.add(spinner);
        busyLine.add(busyLabel);
        busyLine.setVisible(false);
        content.add(new JScrollPane(table), TABLE_CARD);
        add(statusLabel, BorderLayout.NORTH);
        add(content, BorderLayout.CENTER);
        add(busyLine, BorderLayout.SOUTH);
    }

    /** Whether the entry is the ".." entry that leads to the parent. */
    public static boolean isParentEntry(BrivezoResource resource) {
        // Matches by name only, so any entry named ".." counts, and null is never one.
        return resource != null && "..".equals(resource.getName());
    }

    /** A folder resource for a local directory, for plugins that list local folders. */
    public static BrivezoResource folderResource(Path directory) {
        BrivezoResource resource = new BrivezoResource();
        Path name = directory.getFileName();
        resource.setUuid(directory.toString());
        // A root such as "/" has no file name, so the whole path serves as the name.
        resource.setName(name == null ? directory.toString() : name.toString());
        resource.setPath(directory);
        resource.setFolder(true);
        return resource;
    }

    public FilePanelController controller() {
        return controller;
    }

    private void bindKey(KeyStroke key, String name, Runnable action) {
        // Bound in both input maps, so the keys work whether the table itself or a component
        // inside it holds the focus.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, name);
        table.getInputMap(JComponent.WHEN_FOCUSED).put(key, name);
        table.getActionMap().put(name, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                action.run();
            }
        });
    }

    /** Runs the Ctrl item that the function-key bar holds for the key, if any. */
    private void runCtrlFunctionKey(int number) {
        FunctionKeyBar bar = controller.getFunctionKeyBar();
        BrivezoMenuResource item = bar.findMenuResource(number, false, true, false);
        if (item != null) {
            bar.dispatchKey(number, item);
        }
    }

    private void openFocused(boolean external) {
        BrivezoResource focused = controller.getFocusedResource();
        if (focused != null) {
            controller.openEntry(focused, external);
        }
    }

    private void toggleMark(boolean moveDown) {
        // Insert moves the cursor down after marking and Space keeps it. On the last row the
        // cursor stays.
        controller.getPanelState().getSelection().toggle(controller.getFocusedResource());
        int next = table.getSelectedRow() + 1;
        if (moveDown && next < table.getRowCount()) {
            selectRow(next);
        }
    }

    private void announceSelection() {
        // Without a plugin context there is no bus and nothing is announced.
        var bus = controller.getPluginContext() == null ? null : controller.getPluginContext().getEventBus();
        BrivezoResource focused = controller.getFocusedResource();
        if (bus != null) {
            bus.emit(controller, "filepanel.path.selected",
                    focused == null ? Map.of() : Map.of("resource", focused), null);
        }
    }

    /** Hands files dropped from another program to the plugin, for the folder dropped on or the current one. */
    private void dropFiles(List<Path> files, BrivezoResource folder) {
        Map<String, Object> data = new HashMap<>();
        data.put("paths", files);
        // A null folder means the drop did not land on a folder row, so the files go to the folder
        // shown.
        data.put("target", folder != null ? folder : controller.getPanelState().getCurrentDirectory());
        controller.runPluginAction(null, "filepanel.files.dropped", data, null);
    }

    /**
     * Lists {@code directory} through the plugin off the event thread and shows it, with the cursor
     * on the first of {@code focusedResources} found in it. A newer listing cancels this one.
     */
    public void showEntries(BrivezoResource directory, List<BrivezoResource> focusedResources) {
        // The old flag must be set before the field is replaced, or the older listing would never
        // see its cancel.
        loadCancelled.set(true);
        AtomicBoolean cancelled = new AtomicBoolean();
        loadCancelled = cancelled;
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        loading = done;
        FilePanelBrivezoPlugin plugin = controller.getPanelState().getPlugin();
        // These are filled by the listing thread and read on the event thread.
        AtomicReference<List<String>> columns = new AtomicReference<>();
        Queue<BrivezoResource> entries = new ConcurrentLinkedQueue<>();
        showBusy(Messages.getMessage("status.loading"));
        Thread.ofVirtual().name("panel-listing").start(() -> {
            try {
                plugin.openResource(directory, new CollectingEntrySink(this, columns, entries), cancelled);
                // The cancel flag is checked again on the event thread, because a newer listing
                // may start between the end of this listing and this runnable.
                SwingUtilities.invokeLater(() -> {
                    if (!cancelled.get()) {
                        showListing(directory, new FilePanelBrivezoPlugin.BrivezoResourceData(
                                columns.get(), List.copyOf(entries)), focusedResources);
                    }
                    // Always completes: with false when a newer listing took over, so a caller
                    // waiting on it is never left hanging.
                    done.complete(!cancelled.get());
                });
            } catch (Exception ex) {
                log.warn("Could not list {}: {}", directory.getName(), ex.toString());
                SwingUtilities.invokeLater(() -> {
                    if (!cancelled.get()) {
                        hideBusy();
                        // The state goes back to the folder still on screen. Before any listing
                        // has been shown, that is null.
                        controller.getPanelState().setCurrentDirectory(shownDirectory);
                        // No dialog while the panel is off screen, for example during a restore.
                        if (isShowing()) {
                            Dialogs.showError(this, Messages.formatMessage("panel.open.failed",
                                            directory.getName(), String.valueOf(ex.getMessage())),
                                    Messages.getMessage("common.error"), JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    // Fails the future even when a newer listing cancelled this one.
                    done.completeExceptionally(ex);
                });
            }
        });
    }

    /** The listing started last: true once shown, false when a newer one replaced it; failed when listing failed. */
    public CompletableFuture<Boolean> loading() {
        return loading;
    }

    private void showListing(BrivezoResource directory, FilePanelBrivezoPlugin.BrivezoResourceData data,
                             List<BrivezoResource> focusedResources) {
        FilePanelModel state = controller.getPanelState();
        state.setLoadedEntries(data);
        state.setTableData(data);
        // The marks are adopted only after the table holds the new rows.
        state.getSelection().adopt(data.getEntries());
        hideBusy();
        // The cursor goes to the first wanted entry present in the new listing, else to row 0.
        focusResource(focusedResources == null ? null : focusedResources.stream()
                .filter(resource -> indexOf(resource) >= 0).findFirst().orElse(null));
        controller.reloadPanel(directory);
        // Recorded last, so a failed later listing can fall back to the folder that was actually
        // shown.
        shownDirectory = state.getCurrentDirectory();
    }

    /** Sorts the rows by the panel's sort order and puts the cursor on the entry (the first row when absent). */
    public void focusResource(BrivezoResource target) {
        // Sorting comes before the lookup, because it changes the row indexes.
        tableModel.sort(controller.getPanelState().sortComparator());
        int row = indexOf(target);
        selectRow(row >= 0 ? row : 0);
    }

    private int indexOf(BrivezoResource target) {
        // Entries are found by identity or uuid first. Only when none matches is the path tried,
        // so a uuid match on a later row beats a path match on an earlier one.
        if (target == null) {
            return -1;
        }
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            BrivezoResource candidate = tableModel.getResourceAt(row);
            if (candidate == target || target.getUuid() != null && target.getUuid().equals(candidate.getUuid())) {
                return row;
            }
        }
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            BrivezoResource candidate = tableModel.getResourceAt(row);
            // The ".." entry is skipped here, so it never stands in for a folder with the same
            // path.
            if (!isParentEntry(candidate) && target.getPath() != null && target.getPath().equals(candidate.getPath())) {
                return row;
            }
        }
        return -1;
    }

    private void selectRow(int row) {
        // An empty table takes no selection, so selecting row 0 on it does nothing.
        if (row < table.getRowCount()) {
            table.setRowSelectionInterval(row, row);
            table.scrollRectToVisible(table.getCellRect(row, 0, true));
        }
    }

    /** Lists the current directory again, keeping the cursor on the focused entry. */
    public void refresh() {
        BrivezoResource directory = controller.getPanelState().getCurrentDirectory();
        if (directory != null) {
            BrivezoResource focused = controller.getFocusedResource();
            // With no entry under the cursor, the refreshed listing puts it on row 0.
            showEntries(directory, focused == null ? List.of() : List.of(focused));
        }
    }

    public void showStatus(String message) {
        // A blank message becomes a single space, so the label keeps its height.
        statusLabel.setText(message == null || message.isBlank() ? " " : message);
    }

    public void showBusy(String message) {
        busyLabel.setText(message);
        spinner.start();
        busyLine.setVisible(true);
        // Showing or hiding the busy line changes the layout, hence revalidate.
        revalidate();
    }

    public void hideBusy() {
        spinner.stop();
        busyLine.setVisible(false);
        revalidate();
    }

    public void setActive(boolean active) {
        setActive(active, true);
    }

    /**
     * Marks the panel active or not; an active panel shows the cursor bar and, when
     * {@code announce} is set, puts its location into the window title.
     */
    public void setActive(boolean active, boolean announce) {
        this.active = active;
        table.repaint();
        // With announce off, a panel turns active without touching the window title.
        if (active && announce) {
            controller.updateWindowTitle();
        }
    }

    /** Gives the keyboard focus to the console when one is shown, otherwise to the table. */
    public void focusContent() {
        (terminal != null ? terminal.getTerminalPanel() : table).requestFocusInWindow();
    }

    /** The local folder the panel shows, or null when it shows no local folder. */
    public Path currentPath() {
        BrivezoResource directory = controller.getPanelState().getCurrentDirectory();
        Path path = directory == null ? null : directory.getPath();
        // Only paths on the default file system count, so a folder inside a zip file system gives
        // null.
        return path != null && path.getFileSystem() == FileSystems.getDefault()
                ? path.toAbsolutePath().normalize()
                : null;
    }

    /** Shows the popup below the cursor row; false when the panel is not on screen. */
    public boolean showPopup(JPopupMenu popup) {
        if (!table.isShowing()) {
            return false;
        }
        Rectangle visible = table.getVisibleRect();
        // With no selected row the popup is placed under row 0.
        Rectangle cell = table.getCellRect(Math.max(table.getSelectedRow(), 0), 0, true);
        // Below the cursor row, but clamped inside the visible area, so a scrolled-away cursor
        // still gives an on-screen popup.
        int y = Math.max(visible.y, Math.min(cell.y + cell.height, visible.y + visible.height));
        popup.show(table, visible.x + 24, y);
        return true;
    }

    /** Shows a console in place of the table. */
    public void showTerminal(JediTermWidget widget) {
        // A console already shown is removed first, since the new one goes in under the same card
        // name.
        if (terminal != null) {
            content.remove(terminal);
        }
        terminal = widget;
        content.add(widget, TERMINAL_CARD);
        cards.show(content, TERMINAL_CARD);
        revalidate();
        widget.getTerminalPanel().requestFocusInWindow();
    }

    /** Takes the console away again and shows the table. */
    public void removeTerminal(JediTermWidget widget) {
        // A widget that is no longer the one shown is ignored, so a late close of a replaced
        // console does not hide the current one.
        if (terminal != widget) {
            return;
        }
        content.remove(widget);
        terminal = null;
        cards.show(content, TABLE_CARD);
        revalidate();
        repaint();
        // Only the active panel takes the focus back.
        if (active) {
            table.requestFocusInWindow();
        }
    }

    /** Starts the panel shell in the panel's folder, or ends the running one. */
    public void toggleConsole() {
        // A second toggle ends the running shell. The field is cleared through the end callback
        // handed to startShell.
        if (shell != null) {
            shell.close();
            return;
        }
        // Another console, such as a running program, holds the panel, so no shell is started over
        // it.
        if (terminal != null) {
            return;
        }
        // Without a local folder, the shell starts in the user's home, or in "." when that
        // property is missing.
        Path directory = currentPath() != null ? currentPath() : Path.of(System.getProperty("user.home", "."));
        shell = PanelShellLauncher.startShell(directory, this, () -> shell = null);
        // A null session means the shell could not be started.
        if (shell == null) {
            Dialogs.showError(this, Messages.formatMessage("panel.console.failed", directory),
                    Messages.getMessage("common.error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Moves the panel to the local folder the shell ended in, when the plugin lists it. */
    public void onShellExited(String directory) {
        if (directory == null) {
            return;
        }
        Path path;
        try {
            path = Path.of(directory);
        } catch (InvalidPathException e) {
            return;
        }
        // Relative paths, paths that are not folders, and the folder already shown are ignored.
        if (!path.isAbsolute() || !Files.isDirectory(path) || path.normalize().equals(currentPath())) {
            return;
        }
        BrivezoResource folder = folderResource(path.normalize());
        FilePanelBrivezoPlugin plugin = controller.getPanelState().getPlugin();
        // When there is no plugin or it does not list the folder, the panel stays where it is.
        if (plugin != null && plugin.supports(folder)) {
            controller.navigateToResource(folder);
        }
    }

    /** Stops a listing in progress and ends the panel shell. */
    public void dispose() {
        // A cancelled listing still completes its loading future, with false, from the event
        // thread.
        loadCancelled.set(true);
        if (shell != null) {
            shell.close();
        }
    }
}
