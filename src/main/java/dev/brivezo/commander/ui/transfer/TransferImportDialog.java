/*
 * Modal dialog where the user picks which settings rows of an import bundle to import. The
 * constructor flattens the bundle's sections into one list of entries: a category header whenever
 * the section type changes, a plugin header per section, and setting rows only for ready sections.
 * That list backs a three-column table (check state, name, detail) whose renderers and model all
 * index into it; clicks, double-clicks and Space toggle entries in the shared RowSelection, and
 * every change repaints all rows and enables Import only while something is selected. Import runs
 * the importer behind a progress dialog, then shows an HTML summary and closes.
 */
package dev.brivezo.commander.ui.transfer;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.transfer.FieldKind;
import dev.brivezo.commander.transfer.ImportBundle;
import dev.brivezo.commander.transfer.ImportPlanItem;
import dev.brivezo.commander.transfer.ImportResult;
import dev.brivezo.commander.transfer.ImportService;
import dev.brivezo.commander.transfer.PreviewRow;
import dev.brivezo.commander.transfer.RowSelection;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import lombok.extern.slf4j.Slf4j;

@Slf4j
final class TransferImportDialog {

    /**
     * Tree level of a flattened entry, used for indenting, bold headers and which toggle rule
     * applies.
     */
    private enum ItemKind {
        CATEGORY, PLUGIN, ROW
    }

    /**
     * One flattened dialog row: a category group header, a plugin header or a
     * single settings row. Built once from the import bundle and never mutated.
     */
    private static final class ListEntry {
        final ItemKind kind;
        final String category;
        final ImportPlanItem plugin; // null for group headers
        final PreviewRow row;        // null for group/plugin headers

        ListEntry(ItemKind kind, String category, ImportPlanItem plugin, PreviewRow row) {
            this.kind = kind;
            this.category = category;
            this.plugin = plugin;
            this.row = row;
        }
    }

    /**
     * The row list is filled once in the constructor; table row indexes map straight onto it
     * because no sorter or filter is installed.
     */
    private final ImportService importer;
    private final ImportBundle bundle;
    private final String origin;
    private final RowSelection selection;
    private final List<ListEntry> rows = new ArrayList<>();

    /**
     * These stay null until show runs, so refresh and the listeners that call it only work after
     * show.
     */
    private JDialog dialog;
    private RowTableModel model;
    private JButton importButton;

    TransferImportDialog(ImportService importer, ImportBundle bundle, String origin) {
        this.importer = importer;
        this.bundle = bundle;
        this.origin = origin;
        // The starting selection comes from the plan before any entry is built.
        this.selection = RowSelection.fromPlan(bundle);

        String lastCategory = null;
        for (ImportPlanItem plan : bundle.getSections()) {
            // A header is added only when the type differs from the previous section, so sections
            // of one type must be adjacent to share a header; types A, A, B, A yield headers A, B,
            // A.
            if (!plan.getType().equals(lastCategory)) {
                lastCategory = plan.getType();
                rows.add(new ListEntry(ItemKind.CATEGORY, lastCategory, null, null));
            }
            rows.add(new ListEntry(ItemKind.PLUGIN, lastCategory, plan, null));
            // Sections that are not ready still get a plugin header but no rows, so their check
            // state is NONE.
            if (plan.isReady()) {
                for (PreviewRow row : plan.getRows()) {
                    rows.add(new ListEntry(ItemKind.ROW, lastCategory, plan, row));
                }
            }
        }
    }

    void show(Component parent) {
        Window owner = TransferDialogs.windowOf(parent);
        // Application modality makes setVisible at the end block until the dialog is disposed.
        dialog = new JDialog(owner, Messages.getMessage("transfer.import.title"),
                Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        TransferDialogs.bindEscapeToClose(dialog);

        model = new RowTableModel();
        JTable table = new JTable(model);
        // Rows are at least 24 pixels high, taller if the look and feel default is larger.
        table.setRowHeight(Math.max(table.getRowHeight(), 24));
        table.setShowGrid(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        table.getColumnModel().getColumn(0).setMaxWidth(36);
        table.getColumnModel().getColumn(0).setCellRenderer(new TransferDialogs.CheckBoxCellRenderer());
        table.getColumnModel().getColumn(1).setPreferredWidth(300);
        table.getColumnModel().getColumn(2).setPreferredWidth(460);
        // Name column: indent rows under their category/plugin parents.
        table.getColumnModel().getColumn(1)
                .setCellRenderer(new TransferDialogs.IndentedCellRenderer(new RowVisuals()));
        // Detail column: full label + paths on hover (the column is wide).
        table.getColumnModel().getColumn(2).setCellRenderer(new TooltipCellRenderer());
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                int r = table.rowAtPoint(event.getPoint());
                int c = table.columnAtPoint(event.getPoint());
                // A single click toggles only in the check column; elsewhere a double-click is
                // needed, so plain selection clicks do not change the import set.
                if (r >= 0 && (c == 0 || event.getClickCount() == 2)) {
                    toggle(rows.get(r));
                }
            }
        });
        // Space toggles the currently selected table row, mirroring the check column click.
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
        table.getActionMap().put("toggle", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                int r = table.getSelectedRow();
                if (r >= 0) {
                    toggle(rows.get(r));
                }
            }
        });

        JButton allButton = new JButton(Messages.getMessage("transfer.all"));
        allButton.addActionListener(event -> {
            // Only ready sections are expanded, so rows of sections without listed rows are never
            // touched.
            expandablePlugins().forEach(plan -> selection.selectUnlocked(plan.getRows()));
            refresh();
        });
        JButton noneButton = new JButton(Messages.getMessage("transfer.none"));
        noneButton.addActionListener(event -> {
            // None clears the whole selection, including rows the All button would not add.
            selection.clearSelection();
            refresh();
        });

        JPanel header = new JPanel(new BorderLayout(0, 8));
        // Without an app name only the origin is shown; otherwise the origin, app and formatted
        // creation time go into one message.
        String headline = bundle.getApp() == null
                ? origin
                : Messages.formatMessage("transfer.import.from", origin, bundle.getApp(),
                        TransferDialogs.formatTimestamp(bundle.getCreated()));
        header.add(new JLabel(headline), BorderLayout.NORTH);
        JPanel shortcuts = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        shortcuts.add(allButton);
        shortcuts.add(Box.createHorizontalStrut(6));
        shortcuts.add(noneButton);
        header.add(shortcuts, BorderLayout.SOUTH);

        JButton cancelButton = new JButton(Messages.getMessage("common.cancel"));
        cancelButton.addActionListener(event -> dialog.dispose());
        importButton = new JButton(Messages.getMessage("transfer.import.button"));
        importButton.addActionListener(event -> runImport());

        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 0));
        buttonRow.add(cancelButton);
        buttonRow.add(importButton);
        JPanel footer = new JPanel(new BorderLayout(0, 8));
        // The nothing-to-import note depends only on there being no ready section, not on the
        // current selection.
        if (expandablePlugins().isEmpty()) {
            footer.add(new JLabel(Messages.getMessage("transfer.import.nothing")), BorderLayout.NORTH);
        }
        footer.add(buttonRow, BorderLayout.SOUTH);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(header, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(820, 420));
        content.add(scroll, BorderLayout.CENTER);
        content.add(footer, BorderLayout.SOUTH);

        dialog.setContentPane(content);
        // Called before pack so the Import button starts in the right enabled state.
        refresh();
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setVisible(true);
    }

    private List<ImportPlanItem> expandablePlugins() {
        return bundle.getSections().stream().filter(ImportPlanItem::isReady).toList();
    }

    /** Settings rows belonging to one category or plugin entry. */
    private List<PreviewRow> rowsUnder(ListEntry headerEntry) {
        // Category headers collect rows by category string, so split headers of one type cover the
        // same rows; plugin headers match by identity of the plan item.
        return rows.stream()
                .filter(r -> r.kind == ItemKind.ROW
                        && (headerEntry.kind == ItemKind.CATEGORY
                                ? r.category.equals(headerEntry.category)
                                : r.plugin == headerEntry.plugin))
                .map(r -> r.row)
                .toList();
    }

    /**
     * Header toggles act on all rows below: if any is selected they are all deselected, otherwise
     * they go through selectUnlocked. A plugin with 3 rows, 1 selected, is cleared by one click
     * and refilled by the next.
     */
    private void toggle(ListEntry entry) {
        if (entry.kind == ItemKind.ROW) {
            if (selection.isSelected(entry.row)) {
                selection.deselect(entry.row);
            } else {
                selection.select(entry.row);
            }
        } else {
            List<PreviewRow> under = rowsUnder(entry);
            if (under.stream().anyMatch(selection::isSelected)) {
                selection.deselectAll(under);
            } else {
                selection.selectUnlocked(under);
            }
        }
        refresh();
    }

    private void refresh() {
        // All rows are fired because one toggle can change the check state of a row and of its
        // plugin and category headers; Math.max keeps the range valid when the list is empty.
        model.fireTableRowsUpdated(0, Math.max(0, rows.size() - 1));
        importButton.setEnabled(!selection.isEmpty());
    }

    private void runImport() {
        ImportResult result;
        try {
            result = TransferDialogs.runWithProgress(dialog,
                    () -> importer.importRows(bundle, selection));
        } catch (Exception e) {
            log.error("Import failed", e);
            TransferDialogs.showError(dialog,
                    Messages.formatMessage("transfer.error.io", e.getClass().getSimpleName()));
            return;
        }
        TransferDialogs.showInfo(dialog, Messages.getMessage("transfer.summary.title"), summaryHtml(result));
        dialog.dispose();
    }

    /**
     * Lines are: total imported, then per item its error, key file paths and secret outcomes, and
     * finally a leftovers note after a blank line. Every message is escaped because it goes into
     * HTML, so a name like "a<b" shows as "a&lt;b".
     */
    static String summaryHtml(ImportResult result) {
        StringBuilder html = new StringBuilder("<html>")
                .append(escapeHtml(Messages.formatMessage("transfer.summary.imported", result.getTotalCount())));
        for (ImportResult.ImportItem item : result.getItems()) {
            if (item.getError() != null) {
                html.append("<br>").append(escapeHtml(Messages.formatMessage("transfer.summary.failed",
                        item.getName(), TransferDialogs.errorMessage(item.getError()))));
            }
            for (Path path : item.getPaths()) {
                html.append("<br>").append(escapeHtml(Messages.formatMessage("transfer.summary.key.file", path)));
            }
            for (ImportResult.SecretOutcome secret : item.getSecrets()) {
                // A switch expression over the enum with no default must cover every status, so
                // adding a status fails compilation until a message is chosen.
                String key = switch (secret.getStatus()) {
                    case SAVED_WITHOUT_PASSWORD -> "transfer.summary.without.password";
                    case FILE_PASSWORD_KEPT -> "transfer.summary.file.password.kept";
                    case NOT_STORED -> "transfer.summary.not.stored";
                };
                html.append("<br>").append(escapeHtml(Messages.formatMessage(key, secret.getName())));
            }
        }
        if (result.hasLeftovers()) {
            html.append("<br><br>").append(escapeHtml(Messages.getMessage("transfer.summary.leftovers")));
        }
        return html.append("</html>").toString();
    }

    private static String escapeHtml(String text) {
        // Ampersands are replaced first so the entities produced by the later replacements are not
        // escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String detailText(ListEntry entry) {
        // Headers have no detail; only setting rows list their fields.
        if (entry.kind != ItemKind.ROW) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (PreviewRow.PreviewField field : entry.row.getFields()) {
            String display = switch (field.getKind()) {
                // Custom-target key: show where it will actually be placed.
                case PRIVATE_KEY_PATH -> field.getDetail() != null
                        ? Messages.formatMessage("transfer.import.key.to", importer.keyFilePath(field.getDetail()))
                        : field.getValue() + (field.isMasked()
                                ? " (" + Messages.getMessage("transfer.import.not.found") + ")" : "");
                case PATH -> field.getValue()
                        + (field.isMasked() ? " (" + Messages.getMessage("transfer.import.not.found") + ")" : "");
                case RUNS_CODE -> Messages.formatMessage("transfer.import.runs.code", field.getValue());
                default -> TransferDialogs.resolveFlag(field.getName(), field.getValue());
            };
            parts.add(display);
        }
        // Any null part is dropped so the join shows no "null" text or empty separator.
        parts.removeIf(Objects::isNull);
        // The tooltip renderer splits on this exact separator to put each part on its own line.
        return String.join("  |  ", parts);
    }

    private String nameText(ListEntry entry) {
        return switch (entry.kind) {
            case CATEGORY -> TransferDialogs.categoryLabel(entry.category);
            case PLUGIN -> {
                // The count is the section's row total even though rows of sections that are not
                // ready are not listed in the table.
                int count = entry.plugin.getRows().size();
                yield switch (entry.plugin.getStatus()) {
                    case READY -> entry.plugin.displayName();
                    case MISSING_PLUGIN -> Messages.formatMessage("transfer.import.status.missing",
                            entry.plugin.displayName(), count);
                    case NEWER_VERSION -> Messages.formatMessage("transfer.import.status.newer",
                            entry.plugin.displayName(), count);
                    case UNKNOWN_CATEGORY -> Messages.formatMessage("transfer.import.status.unknown",
                            entry.plugin.displayName(), count);
                    case INVALID -> Messages.formatMessage("transfer.import.status.invalid",
                            entry.plugin.displayName(), count);
                };
            }
            case ROW -> entry.row.getLabel();
        };
    }

    /**
     * Headers summarize the rows below: NONE with no rows, OFF with none selected, ON with all
     * selected, PARTIAL otherwise; 2 of 5 selected gives PARTIAL.
     */
    private TransferDialogs.CheckState checkState(ListEntry entry) {
        if (entry.kind == ItemKind.ROW) {
            return selection.isSelected(entry.row) ? TransferDialogs.CheckState.ON : TransferDialogs.CheckState.OFF;
        }
        List<PreviewRow> under = rowsUnder(entry);
        if (under.isEmpty()) {
            return TransferDialogs.CheckState.NONE;
        }
        long selected = under.stream().filter(selection::isSelected).count();
        if (selected == 0) {
            return TransferDialogs.CheckState.OFF;
        }
        return selected == under.size() ? TransferDialogs.CheckState.ON : TransferDialogs.CheckState.PARTIAL;
    }

    /** Shows the full cell text as a tooltip, one detail part per line. */
    private static final class TooltipCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
                boolean focused, int row, int column) {
            // Focus is passed as false so the detail cell never draws a focus border.
            super.getTableCellRendererComponent(table, value, selected, false, row, column);
            String text = value == null ? "" : value.toString();
            // Empty text yields a null tooltip, which shows none; "a  |  b" becomes
            // "<html>a<br>b</html>", escaping first so only the inserted breaks are markup.
            setToolTipText(text.isEmpty() ? null
                    : "<html>" + escapeHtml(text).replace("  |  ", "<br>") + "</html>");
            return this;
        }
    }

    /** Per-tree-level styling: categories bold, unavailable plugins dimmed, settings rows with icons. */
    private final class RowVisuals implements TransferDialogs.IndentedCellRenderer.RowStyle {

        /**
         * Icons are loaded once per renderer instance rather than on every paint.
         */
        private final Icon lockIcon = TransferDialogs.svgIcon("lock");
        private final Icon keyIcon = TransferDialogs.svgIcon("key-round");
        private final Icon warningIcon = TransferDialogs.svgIcon("triangle-alert");

        @Override
        public int indentLevel(int modelRow) {
            return switch (rows.get(modelRow).kind) {
                case CATEGORY -> 0;
                case PLUGIN -> 1;
                case ROW -> 2;
            };
        }

        @Override
        public boolean isBold(int modelRow) {
            return rows.get(modelRow).kind == ItemKind.CATEGORY;
        }

        @Override
        public boolean isDisabled(int modelRow) {
            ListEntry entry = rows.get(modelRow);
            return entry.kind == ItemKind.PLUGIN && !entry.plugin.isReady();
        }

        @Override
        public Icon iconFor(int modelRow) {
            ListEntry entry = rows.get(modelRow);
            if (entry.kind != ItemKind.ROW) {
                return null;
            }
            // A locked row shows the warning icon even when it also has a custom key or secrets; a
            // custom key wins over the secrets lock.
            if (entry.row.isLocked()) {
                return warningIcon;
            }
            boolean customKey = entry.row.getFields().stream().anyMatch(
                    f -> f.getKind() == FieldKind.PRIVATE_KEY_PATH
                            && f.getDetail() != null);
            return customKey ? keyIcon : (entry.row.isHasSecrets() ? lockIcon : null);
        }
    }

    /**
     * Read-only model, since AbstractTableModel reports no cell as editable; changes go through
     * toggle and refresh.
     */
    private final class RowTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            return switch (column) {
                case 1 -> Messages.getMessage("transfer.column.name");
                case 2 -> Messages.getMessage("transfer.column.detail");
                // The check column gets an empty header.
                default -> "";
            };
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            ListEntry entry = rows.get(rowIndex);
            return switch (columnIndex) {
                case 0 -> checkState(entry);
                case 1 -> nameText(entry);
                case 2 -> detailText(entry);
                default -> null;
            };
        }
    }
}
