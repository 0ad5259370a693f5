/*
 * Builds a modal Swing checklist from an ExportPlan and turns the user's picks into a saved export
 * file. The constructor flattens the plan into the ordered `rows` list, with each category
 * followed by its plugins, their records and the key files those records use. The table model and
 * renderer read `rows` and the shared TransferSelection on every repaint. Each click, key press or
 * button edits the selection and then calls refresh, which repaints the table and syncs the save
 * button and the all-passwords box. `show` must run before any of that, because it creates the
 * widgets that refresh touches; save then asks for a passphrase if needed, encodes, asks for a
 * target file and writes.
 */
package dev.brivezo.commander.ui.transfer;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.transfer.DirectoryListing;
import dev.brivezo.commander.transfer.ExportCandidate;
import dev.brivezo.commander.transfer.ExportException;
import dev.brivezo.commander.transfer.ExportField;
import dev.brivezo.commander.transfer.ExportFile;
import dev.brivezo.commander.transfer.ExportPlan;
import dev.brivezo.commander.transfer.ExportService;
import dev.brivezo.commander.transfer.FieldKind;
import dev.brivezo.commander.transfer.TransferException;
import dev.brivezo.commander.transfer.TransferRow;
import dev.brivezo.commander.transfer.TransferSelection;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import lombok.extern.slf4j.Slf4j;

/**
 * The export checklist: pick plugins, configurations and key files, confirm
 * the passphrase and save them to an export file.
 */
@Slf4j
final class TransferExportDialog {

    /**
     * Encodes and writes the export; its static needsEncryption also decides whether save must ask
     * for a passphrase.
     */
    private final ExportService service;
    /**
     * Source of the candidates, key files and skipped names; it is read only, and the rows built
     * from it never change after construction.
     */
    private final ExportPlan plan;

    /** The whole working selection. */
    private final TransferSelection selection = new TransferSelection();

    /** One entry per visible row, in display order. */
    private final List<ListRow> rows = new ArrayList<>();

    /** Key files the user has already confirmed once in this session. */
    private final Set<DirectoryListing> includedKeys = new LinkedHashSet<>();

    /**
     * Created in show and null before it, so toggle and refresh must not run until show has built
     * the widgets.
     */
    private JDialog dialog;
    private RowTableModel tableModel;
    private JButton saveButton;
    private JCheckBox includePasswordsBox;
    /**
     * True only while refresh sets the all-passwords box itself, so that box's listener does not
     * treat that update as a user choice and rewrite the secret selection.
     */
    private boolean refreshing;

    /**
     * The rows are built here, once, so the row list is already fixed when show builds the table
     * over it.
     */
    TransferExportDialog(ExportService service, ExportPlan plan) {
        this.service = service;
        this.plan = plan;
        buildRows();
    }

    /**
     * Walks the candidates in plan order and skips any with no records. A category header is
     * emitted whenever the type differs from the previous candidate's type, so a type that comes
     * back later gets a second header. For example, types A, A, B, A give headers A, B, A. Each
     * plugin row is followed by its record rows, then by one KEY row per key file those records
     * reference.
     */
    private void buildRows() {
        String lastCategory = null;
        for (ExportCandidate candidate : plan.getCandidates()) {
            if (candidate.getRecords().isEmpty()) {
                continue;
            }
            if (!candidate.getDescriptor().getType().equals(lastCategory)) {
                lastCategory = candidate.getDescriptor().getType();
                rows.add(ListRow.category(lastCategory));
            }
            rows.add(ListRow.plugin(lastCategory, candidate));
            // Identity set of the key files referenced by this plugin's records.
            Set<DirectoryListing> wanted = Collections.newSetFromMap(new IdentityHashMap<>());
            for (TransferRow record : candidate.getRecords()) {
                rows.add(ListRow.record(lastCategory, candidate, record));
                wanted.addAll(plan.keyFilesFor(record));
            }
            // Iterating the plan's key list, not the set, keeps key rows in plan order and adds
            // each key file at most once per plugin.
            for (DirectoryListing keyFile : plan.getKeyFiles()) {
                if (wanted.contains(keyFile)) {
                    rows.add(ListRow.key(lastCategory, candidate, keyFile));
                }
            }
        }
    }

    /**
     * Builds the window, runs one refresh, then blocks in setVisible until the application-modal
     * dialog is closed.
     */
    void show(Component parent) {
        dialog = new JDialog(TransferDialogs.windowOf(parent),
                Messages.getMessage("transfer.export.title"),
                Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        TransferDialogs.bindEscapeToClose(dialog);

        tableModel = new RowTableModel();
        JTable table = new JTable(tableModel);
        // Keeps rows at least 24 pixels tall, even when the look and feel's default is smaller.
        table.setRowHeight(Math.max(table.getRowHeight(), 24));
        table.setShowGrid(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        // Column 0 is the inclusion check box, 1 the name, 2 the detail and 3 the password check
        // box; these indexes must match RowTableModel.getValueAt and the mouse handler.
        table.getColumnModel().getColumn(0).setMaxWidth(36);
        table.getColumnModel().getColumn(0).setCellRenderer(new TransferDialogs.CheckBoxCellRenderer());
        table.getColumnModel().getColumn(3).setMaxWidth(90);
        table.getColumnModel().getColumn(3).setCellRenderer(new TransferDialogs.CheckBoxCellRenderer());
        table.getColumnModel().getColumn(1).setPreferredWidth(360);
        table.getColumnModel().getColumn(2).setPreferredWidth(320);
        table.getColumnModel().getColumn(1).setCellRenderer(
                new TransferDialogs.IndentedCellRenderer(new RowStyler()));

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // The view row index is used directly as an index into rows, which holds only
                // while the table has no sorter or filter.
                int rowIndex = table.rowAtPoint(event.getPoint());
                int column = table.columnAtPoint(event.getPoint());
                if (rowIndex < 0) {
                    return;
                }
                // A click in the password column toggles that record's secret. A single click in
                // column 0 toggles inclusion, and anywhere else a double click is needed.
                if (column == 3) {
                    togglePassword(rows.get(rowIndex));
                } else if (column == 0 || event.getClickCount() == 2) {
                    toggle(rows.get(rowIndex));
                }
            }
        });
        // Space toggles the selected row, the keyboard version of a click in column 0.
        table.getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
        table.getActionMap().put("toggle", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                int rowIndex = table.getSelectedRow();
                if (rowIndex >= 0) {
                    toggle(rows.get(rowIndex));
                }
            }
        });

        JButton all = new JButton(Messages.getMessage("transfer.all"));
        // Adds every record but leaves key files alone, since each key file needs its own
        // confirmation.
        all.addActionListener(event -> {
            getAllItems().forEach(selection::addRow);
            refresh();
        });
        JButton none = new JButton(Messages.getMessage("transfer.none"));
        // Removes every record and every key file. includedKeys keeps its earlier confirmations,
        // so adding a key file back later does not ask again.
        none.addActionListener(event -> {
            getAllItems().forEach(selection::removeRow);
            plan.getKeyFiles().forEach(selection::removeKeyFile);
            refresh();
        });

        JPanel header = new JPanel(new BorderLayout(0, 8));
        header.add(new JLabel(Messages.getMessage("transfer.export.intro")), BorderLayout.NORTH);
        JPanel selectionButtons = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        selectionButtons.add(all);
        selectionButtons.add(Box.createHorizontalStrut(6));
        selectionButtons.add(none);
        header.add(selectionButtons, BorderLayout.SOUTH);

        includePasswordsBox = new JCheckBox(Messages.getMessage("transfer.export.include.all.passwords"));
        // Decided once, because the rows never change: the box is enabled only if some record has
        // secrets.
        includePasswordsBox.setEnabled(getAllItems().stream().anyMatch(TransferRow::isHasSecrets));
        includePasswordsBox.addActionListener(event -> {
            if (refreshing) {
                return;
            }
            // Adds or removes the secret of every record that has secrets, without changing
            // whether the record itself is selected.
            for (TransferRow row : getAllItems()) {
                if (row.isHasSecrets()) {
                    if (includePasswordsBox.isSelected()) {
                        selection.addSecretRow(row);
                    } else {
                        selection.removeSecretRow(row);
                    }
                }
            }
            refresh();
        });

        JPanel footer = new JPanel(new BorderLayout(0, 8));
        JPanel options = new JPanel(new BorderLayout());
        options.add(includePasswordsBox, BorderLayout.NORTH);
        // Names the plan skipped are shown in a dimmed line under the check box.
        if (!plan.getSkipped().isEmpty()) {
            JLabel skipped = new JLabel(Messages.formatMessage("transfer.export.skipped",
                    String.join(", ", plan.getSkipped())));
            skipped.setForeground(UIManager.getColor("Label.disabledForeground"));
            options.add(skipped, BorderLayout.SOUTH);
        }
        footer.add(options, BorderLayout.NORTH);

        JButton cancel = new JButton(Messages.getMessage("common.cancel"));
        cancel.addActionListener(event -> dialog.dispose());
        saveButton = new JButton(Messages.getMessage("transfer.export.save"));
        saveButton.addActionListener(event -> save());
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 0));
        actions.add(cancel);
        actions.add(saveButton);
        footer.add(actions, BorderLayout.SOUTH);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(header, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(760, 420));
        content.add(scroll, BorderLayout.CENTER);
        content.add(footer, BorderLayout.SOUTH);

        dialog.setContentPane(content);
        // Enter runs save through the default button.
        dialog.getRootPane().setDefaultButton(saveButton);
        // The first refresh sets the save button and password box before packing, so the dialog
        // opens with consistent states.
        refresh();
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setVisible(true);
    }

    /**
     * Record items only, in display order; category, plugin and key rows are dropped.
     */
    private List<TransferRow> getAllItems() {
        return rows.stream()
                .filter(row -> row.kind == RowKind.RECORD)
                .map(row -> row.record)
                .toList();
    }

    /**
     * A category header matches by category string, so every group under that type is affected,
     * including a repeated header. A plugin matches by candidate identity.
     */
    private List<TransferRow> rowsUnder(ListRow group) {
        return rows.stream()
                .filter(row -> row.kind == RowKind.RECORD)
                .filter(row -> group.kind == RowKind.CATEGORY
                        ? row.category.equals(group.category)
                        : row.plugin == group.plugin)
                .map(row -> row.record)
                .toList();
    }

    /**
     * For a group: if every record under it is selected, all are removed; otherwise all are added,
     * so a partial group becomes full. An empty group adds nothing. A key file is removed without
     * a prompt, but adding it asks unless it was confirmed earlier; declining leaves it out.
     */
    private void toggle(ListRow row) {
        switch (row.kind) {
            case CATEGORY, PLUGIN -> {
                List<TransferRow> under = rowsUnder(row);
                boolean allIncluded = !under.isEmpty() && under.stream().allMatch(selection::containsRow);
                under.forEach(allIncluded ? selection::removeRow : selection::addRow);
            }
            case RECORD -> {
                if (selection.containsRow(row.record)) {
                    selection.removeRow(row.record);
                } else {
                    selection.addRow(row.record);
                }
            }
            case KEY -> {
                if (selection.containsKeyFile(row.key)) {
                    selection.removeKeyFile(row.key);
                } else if (includedKeys.contains(row.key) || confirmKey(row.key)) {
                    includedKeys.add(row.key);
                    selection.addKeyFile(row.key);
                }
            }
        }
        refresh();
    }

    /**
     * Only records that have secrets react. The secret flag is kept apart from the record's own
     * inclusion.
     */
    private void togglePassword(ListRow row) {
        if (row.kind != RowKind.RECORD || !row.record.isHasSecrets()) {
            return;
        }
        if (selection.containsSecretRow(row.record)) {
            selection.removeSecretRow(row.record);
        } else {
            selection.addSecretRow(row.record);
        }
        refresh();
    }

    /**
     * Repaints every row, since one toggle can change group states and password cells anywhere.
     */
    private void refresh() {
        tableModel.fireTableRowsUpdated(0, Math.max(0, rows.size() - 1));
        // Save is possible only while the selection holds something.
        saveButton.setEnabled(!selection.isEmpty());
        List<TransferRow> secrets = getAllItems().stream().filter(TransferRow::isHasSecrets).toList();
        refreshing = true;
        // The box shows checked only when at least one record has secrets and all of their secrets
        // are selected.
        includePasswordsBox.setSelected(!secrets.isEmpty()
                && secrets.stream().allMatch(selection::containsSecretRow));
        refreshing = false;
    }

    /**
     * Lists the labels of every row that uses this key file.
     */
    private boolean confirmKey(DirectoryListing keyFile) {
        String message = Messages.formatMessage("transfer.key.body",
                String.join(", ", keyFile.getRowLabels()));
        // For a protected key file, an extra paragraph is spliced in before the closing html tag;
        // if the message template lacks that tag, replace leaves the text as it is.
        if (keyFile.isEncrypted()) {
            message = message.replace("</html>",
                    "<br><br>" + Messages.getMessage("transfer.key.protected") + "</html>");
        }
        return TransferDialogs.confirm(dialog,
                Messages.getMessage("transfer.key.title"),
                message,
                Messages.getMessage("transfer.key.include"));
    }

    /**
     * The passphrase is asked only when needsEncryption says so, and a null return means the user
     * cancelled. The confirmation summary is shown only in that case. The passphrase is zeroed
     * when confirmation is declined and in the finally block after encoding, whether encoding
     * succeeded or threw.
     */
    private void save() {
        boolean encrypt = ExportService.needsEncryption(plan, selection);
        char[] passphrase = null;
        if (encrypt) {
            passphrase = PassphraseDialogs.promptNewPassphrase(dialog);
            if (passphrase == null) {
                return;
            }
            if (!confirmExport()) {
                Arrays.fill(passphrase, (char) 0);
                return;
            }
        }
        ExportFile file;
        try {
            // The lambda needs an effectively final copy of the passphrase.
            final char[] finalPassphrase = passphrase;
            file = TransferDialogs.runWithProgress(dialog,
                    () -> service.encodeExport(plan, selection, finalPassphrase));
        } catch (ExportException failure) {
            showFailure(failure);
            return;
        } catch (TransferException failure) {
            TransferDialogs.showError(dialog, TransferDialogs.errorMessage(failure));
            return;
        } catch (Exception failure) {
            log.error("Export failed", failure);
            TransferDialogs.showError(dialog,
                    Messages.formatMessage("transfer.error.io", failure.getClass().getSimpleName()));
            return;
        } finally {
            if (passphrase != null) {
                Arrays.fill(passphrase, (char) 0);
            }
        }

        // The target is chosen only after encoding succeeds, so a failed encode never opens the
        // chooser. Cancelling here leaves the dialog open.
        Path target = chooseFile(file);
        if (target == null) {
            return;
        }
        try {
            TransferDialogs.runWithProgress(dialog, () -> {
                service.writeExport(target, file);
                return null;
            });
        } catch (Exception failure) {
            log.warn("Cannot write the export to {}: {}", target, failure.toString());
            // Falls back to the target path when the exception has no message.
            TransferDialogs.showError(dialog,
                    Messages.formatMessage("transfer.error.io",
                            failure.getMessage() == null ? target : failure.getMessage()));
            return;
        }
        // Number of selected records, reported in the success message. The dialog closes only
        // after a successful write.
        int configurations = (int) getAllItems().stream().filter(selection::containsRow).count();
        TransferDialogs.showInfo(dialog,
                Messages.getMessage("transfer.export.title"),
                Messages.formatMessage("transfer.export.saved", configurations, target));
        dialog.dispose();
    }

    /** Asks the user to confirm the passwords and key files the export will contain. */
    private boolean confirmExport() {
        // Labels of every record whose secret is selected, as the selection reports it.
        List<String> passwordLabels = getAllItems().stream()
                .filter(selection::containsSecretRow)
                .map(TransferRow::getLabel)
                .toList();
        StringBuilder body = new StringBuilder("<html><body style='width: 520px'>");
        body.append("<b>").append(escapeHtml(Messages.getMessage("transfer.confirm.contains")))
                .append("</b>");
        // The password section is added only when there is at least one such label.
        if (!passwordLabels.isEmpty()) {
            body.append("<br><br><b>").append("\uD83D\uDD12").append(' ')
                    .append(escapeHtml(Messages.getMessage("transfer.confirm.passwords.title")))
                    .append("</b><ul>");
            for (String label : passwordLabels) {
                body.append("<li>").append(escapeHtml(label)).append("</li>");
            }
            body.append("</ul>");
        }

        // One entry per selected key file that backs at least one selected record. It lists the
        // exported records, then warns about other rows using the same key. For example, a key
        // used by A, B and C with only A selected gives exported [A] and also [B, C].
        StringBuilder keys = new StringBuilder();
        for (DirectoryListing keyFile : plan.getKeyFiles()) {
            if (!selection.containsKeyFile(keyFile)) {
                continue;
            }
            List<String> exported = keyFile.getEntries().stream()
                    .map(DirectoryListing.ListedEntry::getRow)
                    .filter(selection::containsRow)
                    .map(TransferRow::getLabel)
                    .distinct()
                    .toList();
            // A selected key file with no selected record behind it is left out of the summary.
            if (exported.isEmpty()) {
                continue;
            }
            List<String> also = keyFile.getRowLabels().stream()
                    .filter(name -> !exported.contains(name))
                    .toList();
            keys.append("<li><b>").append(escapeHtml(keyFile.getName())).append("</b><br>")
                    .append(escapeHtml(Messages.formatMessage("transfer.confirm.key.exported",
                            String.join(", ", exported))));
            if (!also.isEmpty()) {
                keys.append("<br>").append("\u26A0").append(' ')
                        .append(escapeHtml(Messages.formatMessage("transfer.confirm.key.also",
                                String.join(", ", also))));
            }
            keys.append("</li>");
        }
        if (!keys.isEmpty()) {
            // The spacer is added here only when there is no password section before it.
            body.append(passwordLabels.isEmpty() ? "<br><br>" : "")
                    .append("<b>").append("\uD83D\uDD11").append(' ')
                    .append(escapeHtml(Messages.getMessage("transfer.confirm.keys.title")))
                    .append("</b><ul>").append(keys).append("</ul>");
        }
        // The footer text closes the body whether or not either section was added.
        body.append(escapeHtml(Messages.getMessage("transfer.confirm.footer")))
                .append("</body></html>");

        return TransferDialogs.confirm(dialog,
                Messages.getMessage("transfer.confirm.title"),
                body.toString(),
                Messages.getMessage("common.save"));
    }

    /**
     * Builds one line per problem, prefixed with its category title. Each kind gets its own
     * message, and every piece is escaped because the error label renders HTML.
     */
    private void showFailure(ExportException failure) {
        StringBuilder body = new StringBuilder("<html>")
                .append(escapeHtml(Messages.getMessage("transfer.export.failed.intro")));
        for (ExportException.ExportProblem problem : failure.getProblems()) {
            String line = switch (problem.getKind()) {
                case PASSWORD_UNREADABLE -> Messages.formatMessage(
                        "transfer.export.failed.password", problem.getRowLabel());
                case KEY_FILE_UNREADABLE -> Messages.formatMessage(
                        "transfer.export.failed.key", problem.getRowLabel());
                case SECRET_IN_FIELD -> Messages.formatMessage(
                        "transfer.export.failed.leak", problem.getRowLabel(), problem.getDetail());
            };
            body.append("<br>").append(escapeHtml(problem.getCategoryTitle() + " / " + line));
        }
        body.append("<br><br>").append(escapeHtml(Messages.getMessage("transfer.export.failed.hint")))
                .append("</html>");
        TransferDialogs.showError(dialog, body.toString());
    }

    /**
     * Starts in the chooser's current directory with the name the export file suggests for today's
     * date. The loop reopens the chooser when the user declines to replace an existing file, and
     * returns null on cancel.
     */
    private Path chooseFile(ExportFile file) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(Messages.getMessage("transfer.export.chooser"));
        chooser.setFileFilter(new FileNameExtensionFilter(
                Messages.getMessage("transfer.file.filter"),
                "json", "nuclrx"));
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(),
                file.fileName(LocalDate.now())));
        while (true) {
            if (chooser.showSaveDialog(dialog) != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            Path target = chooser.getSelectedFile().toPath();
            // The name is lowercased with the root locale before the check, so a typed extension
            // in any case is accepted, as long as extension() is lowercase.
            String name = target.getFileName().toString().toLowerCase(Locale.ROOT);
            if (!name.endsWith(file.extension())) {
                // Appends the extension to the typed name; for example, backup becomes backup plus
                // the export's extension.
                target = target.resolveSibling(target.getFileName() + file.extension());
            }
            if (Files.exists(target)
                    && !TransferDialogs.confirm(dialog,
                    Messages.getMessage("transfer.export.title"),
                    Messages.formatMessage("transfer.export.replace", target.getFileName()),
                    Messages.getMessage("transfer.export.replace.yes"))) {
                continue;
            }
            return target;
        }
    }

    /**
     * Escaping the ampersand first keeps it from escaping the entities added by the next two
     * replacements again.
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ------------------------------------------------------------------
    // The visible list.

    private enum RowKind {CATEGORY, PLUGIN, RECORD, KEY}

    /**
     * One visible line. category is always set; plugin is set for plugin, record and key rows;
     * record is set only for record rows and key only for key rows. The fields a kind does not use
     * stay null.
     */
    private static final class ListRow {
        final RowKind kind;
        final String category;
        final ExportCandidate plugin;
        final TransferRow record;
        final DirectoryListing key;

        ListRow(RowKind kind, String category, ExportCandidate plugin,
                TransferRow record, DirectoryListing key) {
            this.kind = kind;
            this.category = category;
            this.plugin = plugin;
            this.record = record;
            this.key = key;
        }

        static ListRow category(String category) {
            return new ListRow(RowKind.CATEGORY, category, null, null, null);
        }

        static ListRow plugin(String category, ExportCandidate plugin) {
            return new ListRow(RowKind.PLUGIN, category, plugin, null, null);
        }

        static ListRow record(String category, ExportCandidate plugin, TransferRow record) {
            return new ListRow(RowKind.RECORD, category, plugin, record, null);
        }

        static ListRow key(String category, ExportCandidate plugin, DirectoryListing key) {
            return new ListRow(RowKind.KEY, category, plugin, null, key);
        }
    }

    /**
     * Holds no data of its own: each cell is read live from rows and the selection, so firing an
     * update is enough to show any change.
     */
    private final class RowTableModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public String getColumnName(int column) {
            // Column 0, the check box column, has an empty header.
            return switch (column) {
                case 1 -> Messages.getMessage("transfer.column.name");
                case 2 -> Messages.getMessage("transfer.column.detail");
                case 3 -> Messages.getMessage("transfer.column.password");
                default -> "";
            };
        }

        @Override
        public Object getValueAt(int rowIndex, int column) {
            ListRow row = rows.get(rowIndex);
            return switch (column) {
                case 0 -> getState(row);
                case 1 -> switch (row.kind) {
                    case CATEGORY -> TransferDialogs.categoryLabel(row.category);
                    case PLUGIN -> row.plugin.getDescriptor().getTitle();
                    case RECORD -> row.record.getLabel();
                    case KEY -> Messages.formatMessage("transfer.export.key.line", row.key.getName());
                };
                case 2 -> describe(row);
                // Records without secrets and all other rows report NONE, so no box is drawn for
                // them.
                case 3 -> row.kind == RowKind.RECORD && row.record.isHasSecrets()
                        ? (selection.containsSecretRow(row.record)
                        ? TransferDialogs.CheckState.ON : TransferDialogs.CheckState.OFF)
                        : TransferDialogs.CheckState.NONE;
                default -> null;
            };
        }
    }

    /**
     * For a record, joins with two spaces the flags resolved from the plugin's routing fields,
     * dropping those that resolve to null. For a key row, it lists the rows that use the key.
     */
    private static String describe(ListRow row) {
        return switch (row.kind) {
            case RECORD -> row.plugin.getDescriptor().getFields().stream()
                    .filter(field -> field.getKind() == FieldKind.ROUTING)
                    .map(ExportField::getName)
                    .map(name -> TransferDialogs.resolveFlag(name, row.record.getFields().get(name)))
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("  "));
            case KEY -> Messages.formatMessage("transfer.export.key.used",
                    String.join(", ", row.key.getRowLabels()));
            default -> "";
        };
    }

    private TransferDialogs.CheckState getState(ListRow row) {
        return switch (row.kind) {
            case CATEGORY, PLUGIN -> {
                List<TransferRow> under = rowsUnder(row);
                long included = under.stream().filter(selection::containsRow).count();
                // A group with none selected is OFF, all selected ON, anything else PARTIAL; for
                // example, 2 of 3 records gives PARTIAL. An empty group counts zero and so shows
                // OFF.
                yield included == 0 ? TransferDialogs.CheckState.OFF
                        : included == under.size() ? TransferDialogs.CheckState.ON
                        : TransferDialogs.CheckState.PARTIAL;
            }
            case RECORD -> selection.containsRow(row.record)
                    ? TransferDialogs.CheckState.ON : TransferDialogs.CheckState.OFF;
            case KEY -> selection.containsKeyFile(row.key)
                    ? TransferDialogs.CheckState.ON : TransferDialogs.CheckState.OFF;
        };
    }

    /**
     * Styles the name column by row kind: the indent follows the category, plugin and item levels,
     * headers are bold, and key rows get an icon loaded once per styler.
     */
    private final class RowStyler implements TransferDialogs.IndentedCellRenderer.RowStyle {
        private final Icon icon = TransferDialogs.svgIcon("key-round");

        @Override
        public int indentLevel(int viewRow) {
            return switch (rows.get(viewRow).kind) {
                case CATEGORY -> 0;
                case PLUGIN -> 1;
                case RECORD, KEY -> 2;
            };
        }

        @Override
        public boolean isBold(int viewRow) {
            return rows.get(viewRow).kind == RowKind.CATEGORY;
        }

        /** No export row is shown dimmed. */
        @Override
        public boolean isDisabled(int viewRow) {
            return false;
        }

        @Override
        public Icon iconFor(int viewRow) {
            return rows.get(viewRow).kind == RowKind.KEY ? icon : null;
        }
    }
}
