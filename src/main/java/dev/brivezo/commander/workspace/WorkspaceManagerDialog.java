/*
 * Shows a modal list of the manager's open workspaces followed by its recently closed ones, and
 * lets the user open, create, rename, recolour, duplicate, close, forget or reorder them. Each
 * handler reads the single selected Row and calls WorkspaceManager. Handlers that switch workspace
 * dispose the dialog first; the others call reload to rebuild the rows and restore the selection.
 * updateButtons recomputes which buttons apply after every selection change and reload. When the
 * dialog is opened with a last workspace id, any action that lands on a different workspace then
 * closes that last workspace through dropLastIfChanged.
 */
package dev.brivezo.commander.workspace;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import dev.brivezo.commander.common.Messages;

/**
 * Dialog for managing open workspaces and recently closed ones.
 */
public final class WorkspaceManagerDialog {

    /**
     * Passes a null last workspace id, so switching here never closes another workspace.
     */
    public static void show(JFrame owner, WorkspaceManager workspaceManager) {
        WorkspaceManagerDialog dialog = new WorkspaceManagerDialog(owner, workspaceManager, null);
        // The dialog is modal, so this call blocks until a handler or Escape disposes it.
        dialog.dialog.setVisible(true);
    }

    /**
     * Shows the manager opened from {@code lastWorkspaceId}: choosing another workspace closes
     * {@code lastWorkspaceId} (unless it is the workspace being switched to).
     */
    public static void showWithSelection(JFrame owner, WorkspaceManager workspaceManager,
                                         String lastWorkspaceId) {
        WorkspaceManagerDialog dialog =
                new WorkspaceManagerDialog(owner, workspaceManager, lastWorkspaceId);
        dialog.dialog.setVisible(true);
    }

    /**
     * Shows a modal {@link JFileChooser} for choosing a folder. Returns the chosen folder's
     * absolute path, or {@code null} if cancelled.
     */
    static String chooseFolder(Component parent) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(Messages.getMessage("workspace.folder.title"));
        // Only folders can be picked, and the all-files filter is removed so that no file filter
        // is offered.
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        // Cancel, closing the chooser or an error all return null, leaving the caller's dialog
        // open.
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File selected = chooser.getSelectedFile();
        return selected == null ? null : selected.getAbsolutePath();
    }

    /** One row in the list: either an open workspace or a recently closed descriptor. */
    private record Row(WorkspaceSession open, WorkspaceDescriptor closed) {
        /**
         * reload always fills exactly one of the two components, and this relies on that to pick
         * the id of whichever is present.
         */
        String id() {
            return open != null ? open.getId() : closed.getId();
        }
    }

    private final WorkspaceManager workspaceManager;
    /**
     * Id of the workspace the dialog was opened from, or null. When set, switching to a different
     * workspace closes it.
     */
    private final String lastWorkspaceId;
    private final JDialog dialog;
    /**
     * Open workspaces are added first, in manager order, and then recent descriptors. An open
     * row's list index is therefore its position among the user workspaces, which labelFor,
     * updateButtons and moveSelected all depend on.
     */
    private final DefaultListModel<Row> rows = new DefaultListModel<>();
    private final JList<Row> list = new JList<>(rows);
    private final JButton openButton = new JButton(Messages.getMessage("workspace.dialog.open"));
    private final JButton newButton = new JButton(Messages.getMessage("workspace.dialog.new"));
    private final JButton openFolderButton =
            new JButton(Messages.getMessage("workspace.dialog.open.folder"));
    private final JButton renameButton = new JButton(Messages.getMessage("workspace.dialog.rename"));
    private final JButton colorButton = new JButton(Messages.getMessage("workspace.dialog.color"));
    private final JButton duplicateButton =
            new JButton(Messages.getMessage("workspace.dialog.duplicate"));
    private final JButton closeButton = new JButton(Messages.getMessage("workspace.dialog.close"));
    private final JButton forgetButton = new JButton(Messages.getMessage("workspace.dialog.forget"));
    private final JButton moveUpButton = new JButton(Messages.getMessage("workspace.dialog.move.up"));
    private final JButton moveDownButton =
            new JButton(Messages.getMessage("workspace.dialog.move.down"));

    private WorkspaceManagerDialog(JFrame parent, WorkspaceManager workspaceManager,
                                   String lastWorkspaceId) {
        this.workspaceManager = workspaceManager;
        this.lastWorkspaceId = lastWorkspaceId;
        dialog = new JDialog(parent, Messages.getMessage("workspace.dialog.title"), true);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Show each row's accent as a coloured dot next to its name.
        list.setCellRenderer((l, value, index, isSelected, cellHasFocus) -> {
            // The list index is passed so that open rows get the same numbered label as the
            // workspace menu.
            JLabel label = new JLabel(labelFor(value, index));
            label.setIcon(WorkspaceAccentMenu.dotIcon(
                    value.open() != null ? value.open().getAccent() : value.closed().getAccent()));
            label.setIconTextGap(8);
            label.setOpaque(true);
            label.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            label.setBackground(isSelected ? l.getSelectionBackground() : l.getBackground());
            // Selected rows use the list's selection colours. Unselected recent rows are greyed
            // with the look-and-feel's disabled label colour, and open rows keep the normal
            // foreground.
            label.setForeground(isSelected
                    ? l.getSelectionForeground()
                    : value.open() != null ? l.getForeground()
                            : UIManager.getColor("Label.disabledForeground"));
            return label;
        });
        // Keeps button enablement in step with the selection, including selection changes that
        // reload makes.
        list.addListSelectionListener(e -> updateButtons());
        list.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                // A double-click acts like the Open button.
                if (e.getClickCount() == 2) openSelected();
            }
        });
        openButton.addActionListener(e -> openSelected());
        newButton.addActionListener(e -> {
            // The dialog is closed before the manager switches to the new workspace. The last
            // workspace is dropped only after the new session exists.
            dialog.dispose();
            dropLastIfChanged(workspaceManager.createNewWorkspace());
        });
        openFolderButton.addActionListener(e -> {
            // The chooser is parented to this dialog. Cancelling it leaves the manager dialog open
            // with nothing changed.
            String path = chooseFolder(dialog);
            if (path != null) {
                dialog.dispose();
                dropLastIfChanged(workspaceManager.openPath(path));
            }
        });
        renameButton.addActionListener(e -> renameSelected());
        colorButton.addActionListener(e -> showColorMenu());
        duplicateButton.addActionListener(e -> {
            Row row = list.getSelectedValue();
            // This re-checks what updateButtons already enforces: only open workspaces can be
            // duplicated.
            if (row != null && row.open() != null) {
                dialog.dispose();
                dropLastIfChanged(workspaceManager.duplicateWorkspace(row.id()));
            }
        });
        closeButton.addActionListener(e -> closeSelected());
        forgetButton.addActionListener(e -> forgetSelected());
        // Deltas of -1 and +1 move the workspace one slot; moveSelected turns this into a target
        // index.
        moveUpButton.addActionListener(e -> moveSelected(-1));
        moveDownButton.addActionListener(e -> moveSelected(1));

        dialog.setContentPane(buildContent());
        // Enter triggers Open.
        dialog.getRootPane().setDefaultButton(openButton);
        // Escape is bound at window level, so it works from any focused component. Like Done, it
        // just disposes the dialog and closes no workspace.
        dialog.getRootPane()
                .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeWorkspaceDialog");
        dialog.getRootPane().getActionMap().put("closeWorkspaceDialog", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });

        // Select the first recent workspace when opened from a last workspace, otherwise the
        // active workspace.
        String initialId = null;
        // Opened from a last workspace, the dialog preselects the most recent closed workspace,
        // index 0 of the recent records. Otherwise it preselects the active workspace. With
        // neither, initialId stays null and reload selects row 0.
        if (lastWorkspaceId != null && !workspaceManager.getRecentRecords().isEmpty()) {
            initialId = workspaceManager.getRecentRecords().get(0).getId();
        } else if (workspaceManager.getActiveWorkspace() != null) {
            initialId = workspaceManager.getActiveWorkspace().getId();
        }
        reload(initialId);
        dialog.pack();
        // The minimum is set after pack, so the packed size is kept when it is larger.
        dialog.setMinimumSize(new Dimension(500, 360));
        dialog.setLocationRelativeTo(parent);
    }

    /**
     * Recent rows show only their name in the closed-row message. Open rows reuse the menu label
     * for their index and are wrapped in the current-workspace message when active.
     */
    private String labelFor(Row row, int index) {
        if (row.closed() != null) {
            return Messages.formatMessage("workspace.dialog.closed", row.closed().getName());
        }
        String label = WorkspaceMenu.menuLabel(index, row.open());
        return workspaceManager.isActive(row.open())
                ? Messages.formatMessage("workspace.dialog.current", label)
                : label;
    }

    private JPanel buildContent() {
        JPanel panel = new JPanel(new BorderLayout(12, 12));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        // The hint text differs when the dialog was opened from a last workspace.
        panel.add(
                new JLabel(Messages.getMessage(
                        lastWorkspaceId != null ? "workspace.dialog.last.hint" : "workspace.dialog.hint")),
                BorderLayout.NORTH);

        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(320, 240));
        panel.add(scroll, BorderLayout.CENTER);

        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        // Buttons stack top to bottom in this order, each followed by a 6-pixel gap.
        for (JButton button : new JButton[]{openButton, newButton, openFolderButton, renameButton, colorButton,
                duplicateButton, closeButton, forgetButton, moveUpButton, moveDownButton}) {
            button.setAlignmentX(Component.LEFT_ALIGNMENT);
            // An unbounded maximum width lets BoxLayout stretch every button to the column's width
            // while keeping its preferred height.
            button.setMaximumSize(new Dimension(Integer.MAX_VALUE, button.getPreferredSize().height));
            buttons.add(button);
            buttons.add(Box.createVerticalStrut(6));
        }
        panel.add(buttons, BorderLayout.EAST);

        JPanel footer = new JPanel(new GridLayout(1, 1));
        JButton done = new JButton(Messages.getMessage("workspace.dialog.done"));
        done.addActionListener(e -> dialog.dispose());
        footer.add(done);
        panel.add(footer, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Rebuilds all rows from the manager and selects the row whose id equals selectId. A null or
     * unmatched id selects row 0. The loop does not stop at the first match, so a repeated id
     * would select the later row.
     */
    private void reload(String selectId) {
        rows.clear();
        workspaceManager.getUserWorkspaces().forEach(s -> rows.addElement(new Row(s, null)));
        workspaceManager.getRecentRecords().forEach(d -> rows.addElement(new Row(null, d)));
        int select = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).id().equals(selectId)) select = i;
        }
        // With no rows nothing is selected, and updateButtons then disables every action button.
        if (!rows.isEmpty()) {
            list.setSelectedIndex(select);
            list.ensureIndexIsVisible(select);
        }
        updateButtons();
    }

    private void updateButtons() {
        Row row = list.getSelectedValue();
        boolean open = row != null && row.open() != null;
        boolean closed = row != null && row.closed() != null;
        int openCount = workspaceManager.countUserWorkspaces();
        int index = list.getSelectedIndex();
        // Open applies to any recent row and to an open row that is not already active.
        openButton.setEnabled(closed || (open && !workspaceManager.isActive(row.open())));
        renameButton.setEnabled(open);
        colorButton.setEnabled(open);
        duplicateButton.setEnabled(open);
        // Close needs at least two open workspaces, so the only open workspace cannot be closed
        // here.
        closeButton.setEnabled(open && openCount > 1);
        forgetButton.setEnabled(closed);
        // Recent rows cannot move. With three open workspaces at indexes 0 to 2, index 0 cannot
        // move up and index 2 cannot move down.
        moveUpButton.setEnabled(open && index > 0);
        moveDownButton.setEnabled(open && index < openCount - 1);
    }

    private void openSelected() {
        Row row = list.getSelectedValue();
        if (row == null) return;
        // Choosing the already active workspace does nothing and leaves the dialog open.
        if (row.open() != null) {
            if (!workspaceManager.isActive(row.open())) {
                dialog.dispose();
                // The workspace is activated before the last workspace is dropped, so a window
                // stays active while the other closes.
                workspaceManager.activateWorkspace(row.id());
                dropLastIfChanged(row.open());
            }
        } else {
            dialog.dispose();
            // If reopenRecent returns null, dropLastIfChanged does nothing and the last workspace
            // stays open.
            dropLastIfChanged(workspaceManager.reopenRecent(row.id()));
        }
    }

    /**
     * After switching away from the last workspace, closes that workspace — unless the switch
     * landed on that same workspace.
     */
    private void dropLastIfChanged(WorkspaceSession target) {
        // There is nothing to drop when the dialog was not opened from a last workspace, or when
        // no target session was produced.
        if (lastWorkspaceId == null || target == null) return;
        // For example, opened from workspace a, switching to b closes a, while switching back to a
        // leaves it open.
        if (!target.getId().equals(lastWorkspaceId)) {
            workspaceManager.closeWorkspace(lastWorkspaceId);
        }
    }

    private void renameSelected() {
        Row row = list.getSelectedValue();
        if (row == null || row.open() == null) return;
        // The input field is prefilled with the current name. The returned value is null when the
        // prompt is cancelled.
        Object name = JOptionPane.showInputDialog(dialog, Messages.getMessage("workspace.rename.prompt"),
                Messages.getMessage("workspace.rename.title"), JOptionPane.PLAIN_MESSAGE, null, null,
                row.open().getName());
        // Cancel changes nothing. Any text entered, including an empty string, is passed to
        // renameWorkspace as is.
        if (name != null) {
            workspaceManager.renameWorkspace(row.id(), name.toString());
            // Reloading by id keeps the renamed row selected and refreshes its label.
            reload(row.id());
        }
    }

    /** Pops the accent menu, anchored under the colour button. */
    private void showColorMenu() {
        Row row = list.getSelectedValue();
        if (row == null || row.open() == null) return;
        JPopupMenu popup = new JPopupMenu();
        // The callback reloads after an accent is picked, so the row's dot and selection update.
        WorkspaceAccentMenu.buildAccentMenu(workspaceManager, row.open(), () -> reload(row.id()))
                .forEach(popup::add);
        // A y offset equal to the button's height places the popup just below it.
        popup.show(colorButton, 0, colorButton.getHeight());
    }

    private void closeSelected() {
        Row row = list.getSelectedValue();
        if (row == null || row.open() == null || workspaceManager.countUserWorkspaces() < 2) return;
        // Whether the row was active is read before closing it, because the decision to keep the
        // dialog open depends on it.
        boolean wasActive = workspaceManager.isActive(row.open());
        // Closing the active workspace switches windows, so the dialog is closed first. Closing an
        // inactive one keeps the dialog open.
        if (wasActive) dialog.dispose();
        // A reload happens only when the close succeeded and the dialog is still showing. The
        // closed id is now absent, so the selection falls back to row 0.
        if (workspaceManager.closeWorkspace(row.id()) && !wasActive) {
            reload(row.id());
        }
    }

    /** Removes the selected recent workspace from the recent list after a confirmation. */
    private void forgetSelected() {
        Row row = list.getSelectedValue();
        if (row == null || row.closed() == null) return;
        // Choosing Cancel or dismissing the confirmation leaves the recent list untouched.
        if (!confirmForget(dialog, row.closed())) return;
        // The index is captured while the old rows are still in the model.
        int index = list.getSelectedIndex();
        workspaceManager.forgetRecent(row.id());
        // Select the row that followed the removed one; the first row if it was the last.
        String next = index < rows.size() - 1 ? rows.get(index + 1).id() : null;
        reload(next);
    }

    /**
     * Confirms removing a recent workspace from the recent list, naming the workspace.
     */
    static boolean confirmForget(Component parent, WorkspaceDescriptor descriptor) {
        // Cancel, options[1], is the initially focused choice, so pressing Enter without moving
        // does not forget.
        Object[] options = {
            Messages.getMessage("workspace.forget.confirm"), Messages.getMessage("common.cancel")
        };
        int choice = JOptionPane.showOptionDialog(
                parent,
                Messages.formatMessage("workspace.forget.message", descriptor.getName()),
                Messages.getMessage("workspace.forget.title"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null, options, options[1]);
        // The confirm option is at index 0, which equals YES_OPTION. Cancel returns 1 and closing
        // the window returns CLOSED_OPTION, and both give false.
        return choice == JOptionPane.YES_OPTION;
    }

    private void moveSelected(int delta) {
        Row row = list.getSelectedValue();
        if (row == null || row.open() == null) return;
        // Open rows come first, so the list index plus delta is the target position among the user
        // workspaces. The manager decides whether the move is allowed, and the rows are reloaded
        // only if it reports success.
        if (workspaceManager.moveWorkspace(row.id(), list.getSelectedIndex() + delta)) {
            reload(row.id());
        }
    }
}
