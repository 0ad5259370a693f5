/*
 * Checks, on the Swing event thread, that the indented cell renderer greys out only the rows its
 * style marks disabled. A greyed-out row must not leave its colour on the next row that the same
 * renderer component draws.
 */
package dev.brivezo.commander.ui.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** How the export and import dialogs draw their rows. */
class TransferDialogsTest {

    @Test
    void aGreyedOutRowLeavesTheRowsAfterItInTheTablesColour() throws Exception {
        // invokeAndWait rethrows a failed assertion from the event thread as an
        // InvocationTargetException, so a failure there still fails the test.
        SwingUtilities.invokeAndWait(() -> {
            JTable table = new JTable(2, 1);
            var renderer = new TransferDialogs.IndentedCellRenderer(new TransferDialogs.IndentedCellRenderer.RowStyle() {
                @Override
                public int indentLevel(int row) {
                    return 0;
                }

                @Override
                public boolean isBold(int row) {
                    return false;
                }

                @Override
                public boolean isDisabled(int row) {
                    // Only row 0 is disabled, and row 1 is a plain row drawn right after it.
                    return row == 0;
                }

                @Override
                public Icon iconFor(int row) {
                    return null;
                }
            });
            assertNotEquals(table.getForeground(),
                    renderer.getTableCellRendererComponent(table, "gone", false, false, 0, 0).getForeground());
            // Row 1 is rendered after row 0 on purpose: this call has to undo the foreground that
            // the call for row 0 changed.
            assertEquals(table.getForeground(),
                    renderer.getTableCellRendererComponent(table, "Connections", false, false, 1, 0).getForeground());
        });
    }
}
