/*
 * Renders each file-table cell. Marked entries and folders appear in bold, and marked rows use the
 * panel state's mark colours. In the active panel, the cursor row gets a three-pixel stripe at the
 * left edge of the first column. Colours come from the controller's panel state, which is read on
 * every call. The derived fonts and the stripe border are cached across calls and rebuilt only
 * when the table font or the cursor bar colour changes. During a drag, the row under the drop
 * location is painted with the look-and-feel's drop background.
 */
package dev.brivezo.commander.ui.filePanel.view;

import dev.brivezo.commander.ui.filePanel.FilePanel;
import dev.brivezo.commander.ui.filePanel.controller.FilePanelController;
import dev.brivezo.commander.ui.filePanel.model.FilePanelModel;
import dev.brivezo.commander.ui.filePanel.model.FileTableModel;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.table.DefaultTableCellRenderer;

public final class FileTableCellRenderer extends DefaultTableCellRenderer {

    private FilePanelController controller;
    private Border border;
    private Color stripeColor;
    private Font lastFont;
    private Font boldFont;
    private Font plainFont;

    public FileTableCellRenderer(FilePanelController controller) {
        this.controller = controller;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column) {
        // Resets the stored unselected background so the superclass falls back to the table's own
        // background. One renderer component paints every cell, so a colour set for an earlier
        // cell would otherwise carry over.
        setBackground(null);

        var dropLocation = table.getDropLocation();
        boolean dropTarget = dropLocation != null && dropLocation.getRow() == row;
        // A row under the drop location that is not itself selected is drawn as unselected and
        // unfocused, so only the drop background set below marks it.
        if (dropTarget && !table.isCellSelected(row, column)) {
            isSelected = false;
            hasFocus = false;
        }

        Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        FilePanel panel = (FilePanel) SwingUtilities.getAncestorOfClass(FilePanel.class, table);

        FileTableModel model = (FileTableModel) table.getModel();
        // The view row is converted to a model index before lookup, so sorting or filtering the
        // table does not pick the wrong resource.
        BrivezoResource resource = model.getResourceAt(table.convertRowIndexToModel(row));
        FilePanelModel state = controller.getPanelState();
        boolean marked = state.getSelection().isSelected(resource);
        comp.setFont(pickFont(table.getFont(), marked || resource.isFolder()));
        // A table outside any FilePanel counts as inactive, and its foreground is then left to the
        // superclass.
        boolean active = panel != null && panel.isActive();

        if (comp instanceof JLabel label) {
            // Only a column whose header is exactly "Size" is right-aligned; every other column is
            // left-aligned.
            label.setHorizontalAlignment("Size".equals(table.getColumnName(column))
                    ? SwingConstants.RIGHT
                    : SwingConstants.LEFT);
            if (isSelected) {
                label.setBackground(state.getSelectionColor(active, marked));
            } else if (marked) {
                label.setBackground(state.getMarkBackgroundColor());
            }

            // The mark colour wins over the file colour. An unmarked selected row in the active
            // panel keeps the superclass's selection foreground.
            if (marked) {
                label.setForeground(state.getMarkColor());
            } else if (panel != null && (!isSelected || !active)) {
                label.setForeground(state.getFileColor(resource));
            }

            if (dropTarget) {
                // The drop background is applied last so it overrides the selection and mark
                // backgrounds. When the look-and-feel defines none, the active selection colour is
                // used instead.
                Color dropBg = UIManager.getColor("Table.dropCellBackground");
                label.setBackground(dropBg != null ? dropBg : state.getSelectionColor(true, marked));
            }
        }

        if (isSelected && active && column == 0 && comp instanceof JComponent jc) {
            // The stripe wraps the existing border, so the superclass's focus border still paints.
            // The stripe has zero insets and does not shift the text.
            jc.setBorder(new CompoundBorder(stripeBorder(state.getCursorBarColor()), jc.getBorder()));
        }

        return comp;
    }

    /**
     * Fonts are compared by identity: a new Font object rebuilds both derived fonts even if it is
     * equal to the old one, while the same object reuses them.
     */
    private Font pickFont(Font base, boolean bold) {
        if (base != lastFont) {
            lastFont = base;
            boldFont = base.deriveFont(Font.BOLD);
            plainFont = base.deriveFont(Font.PLAIN);
        }
        return bold ? boldFont : plainFont;
    }

    private Border stripeBorder(Color color) {
        // One border object is reused while the cursor colour stays equal; a different colour
        // replaces it.
        if (border == null || !color.equals(stripeColor)) {
            stripeColor = color;
            border = new StripeBorder(color);
        }
        return border;
    }

    /**
     * A zero-inset, non-opaque border that paints only a 3-pixel-wide bar down the left edge of
     * the component.
     */
    private static final class StripeBorder implements Border {
        private static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);
        private final Color color;

        private StripeBorder(Color color) {
            this.color = color;
        }

        @Override
        public Insets getBorderInsets(Component c) {
            return EMPTY_INSETS;
        }

        @Override
        public boolean isBorderOpaque() {
            return false;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            g.setColor(color);
            g.fillRect(x, y, 3, height);
        }
    }
}
