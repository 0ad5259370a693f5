/*
 * Two modal passphrase prompts: one sets a new export passphrase typed twice, the other asks for
 * the passphrase of an encrypted export, optionally with an error note above the form. Each builds
 * a GridBagLayout form once, arranges for the field to take focus when shown, then loops over
 * JOptionPane until the user cancels (returning null) or gives acceptable input; bad input shows
 * an error and reopens the same form. Character arrays read from the fields are zero-filled on
 * every path that does not hand them back, and a returned array belongs to the caller.
 */
package dev.brivezo.commander.ui.transfer;

import dev.brivezo.commander.common.Messages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class PassphraseDialogs {

    private PassphraseDialogs() {
    }

    /**
     * Asks for a new export passphrase and its confirmation by typing it twice.
     *
     * @return the passphrase, or {@code null} when the user cancelled
     */
    static char[] promptNewPassphrase(Component parent) {
        JPasswordField first = new JPasswordField(24);
        JPasswordField second = new JPasswordField(24);
        JLabel hint = new JLabel(Messages.getMessage("transfer.passphrase.hint"));
        hint.setForeground(UIManager.getColor("Label.disabledForeground"));

        // Shared by all three document events so any edit, including deletion, re-evaluates the
        // hint.
        DocumentListener updateHint = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                refresh();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                refresh();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                refresh();
            }

            private void refresh() {
                int length = first.getDocument().getLength();
                // Only a non-empty passphrase under 12 characters shows the short warning: length
                // 5 warns, length 0 or 12 shows the normal hint, since an empty entry is rejected
                // separately on OK.
                hint.setText(length > 0 && length < 12
                        ? Messages.getMessage("transfer.passphrase.short")
                        : Messages.getMessage("transfer.passphrase.hint"));
            }
        };
        // Only the first field is watched; the repeat field never changes the hint.
        first.getDocument().addDocumentListener(updateHint);

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints cell = new GridBagConstraints();
        cell.insets = new Insets(2, 0, 2, 6);
        cell.anchor = GridBagConstraints.WEST;
        cell.gridx = 0;
        cell.gridy = 0;
        cell.gridwidth = 2;
        form.add(new JLabel(Messages.getMessage("transfer.passphrase.new.intro")), cell);

        cell.gridwidth = 1;
        cell.gridy++;
        form.add(new JLabel(Messages.getMessage("transfer.passphrase.label")), cell);
        cell.gridx = 1;
        // fillHorizontal works on a copy, so the shared constraints keep no fill for the label
        // cells added after it.
        form.add(lockMinimumSize(first), fillHorizontal(cell));
        cell.gridx = 0;
        cell.gridy++;
        form.add(new JLabel(Messages.getMessage("transfer.passphrase.repeat")), cell);
        cell.gridx = 1;
        form.add(lockMinimumSize(second), fillHorizontal(cell));
        cell.gridx = 0;
        cell.gridy++;
        cell.gridwidth = 2;
        form.add(hint, cell);

        // Type straight into the passphrase field each time the dialog opens.
        focusOnShow(first);

        // The form and its fields are reused on each pass, so after a rejected attempt the dialog
        // reopens with the fields still holding what was typed.
        for (;;) {
            int choice = JOptionPane.showConfirmDialog(TransferDialogs.windowOf(parent), form,
                    Messages.getMessage("transfer.passphrase.new.title"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            // getPassword hands out fresh arrays, so both are read before the choice is checked
            // and the cancel path can wipe them too.
            char[] passphrase = first.getPassword();
            char[] repeat = second.getPassword();
            if (choice != JOptionPane.OK_OPTION) {
                Arrays.fill(passphrase, '\0');
                Arrays.fill(repeat, '\0');
                return null;
            }
            // An empty first entry reports "empty" whatever the repeat holds; otherwise equal
            // arrays mean success and anything else, for example "abc" against "abd", reports a
            // mismatch.
            String mismatch = passphrase.length == 0
                    ? Messages.getMessage("transfer.passphrase.empty")
                    : Arrays.equals(passphrase, repeat)
                            ? null : Messages.getMessage("transfer.passphrase.mismatch");
            // The repeat copy is not needed on any outcome, so it is wiped before branching.
            Arrays.fill(repeat, '\0');
            if (mismatch == null) {
                // The caller owns the returned array; clear the field copies.
                first.setText("");
                second.setText("");
                return passphrase;
            }
            // Only the local copy is wiped here; the error is shown and the loop reopens the
            // dialog.
            Arrays.fill(passphrase, '\0');
            TransferDialogs.showError(parent, mismatch);
        }
    }

    /**
     * Asks for the passphrase of an encrypted export.
     *
     * @return the passphrase, or {@code null} when the user cancelled
     */
    static char[] promptPassphrase(Component parent, String error) {
        JPasswordField passphrase = new JPasswordField(24);
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints cell = new GridBagConstraints();
        cell.insets = new Insets(2, 0, 2, 6);
        cell.anchor = GridBagConstraints.WEST;
        cell.gridx = 0;
        cell.gridy = 0;
        cell.gridwidth = 2;
        // With an error the note takes grid row 0, pushing the intro to row 1 and the label and
        // field to row 2.
        if (error != null) {
            JLabel note = new JLabel(error);
            note.setForeground(UIManager.getColor("Component.error.focusedBorderColor"));
            form.add(note, cell);
            cell.gridy++;
        }
        form.add(new JLabel(Messages.getMessage("transfer.passphrase.open.intro")), cell);
        cell.gridy++;
        cell.gridwidth = 1;
        form.add(new JLabel(Messages.getMessage("transfer.passphrase.label")), cell);
        cell.gridx = 1;
        form.add(lockMinimumSize(passphrase), fillHorizontal(cell));

        // Type straight into the passphrase field each time the dialog opens.
        focusOnShow(passphrase);
        for (;;) {
            int choice = JOptionPane.showConfirmDialog(TransferDialogs.windowOf(parent), form,
                    Messages.getMessage("transfer.passphrase.open.title"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            char[] entered = passphrase.getPassword();
            // The field is emptied right after reading, so every reopening starts blank and no
            // text stays in the field after return.
            passphrase.setText("");
            if (choice != JOptionPane.OK_OPTION) {
                Arrays.fill(entered, '\0');
                return null;
            }
            // An empty OK is not returned; it shows the "empty" error and the loop asks again.
            if (entered.length > 0) {
                return entered;
            }
            TransferDialogs.showError(parent, Messages.getMessage("transfer.passphrase.empty"));
        }
    }

    /** Keeps the field from shrinking below its preferred size in the grid. */
    private static JPasswordField lockMinimumSize(JPasswordField field) {
        // The preferred size comes from the 24 columns given at construction.
        field.setMinimumSize(field.getPreferredSize());
        return field;
    }

    /**
     * Clones the constraints so the caller's shared object stays unchanged; weightx 1 gives the
     * field column all extra horizontal space.
     */
    private static GridBagConstraints fillHorizontal(GridBagConstraints cell) {
        GridBagConstraints copy = (GridBagConstraints) cell.clone();
        copy.fill = GridBagConstraints.HORIZONTAL;
        copy.weightx = 1;
        return copy;
    }

    private static void focusOnShow(JPasswordField field) {
        field.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                // ancestorAdded fires when the field joins a dialog; deferring the request lets it
                // run after the option pane has set its own initial focus.
                SwingUtilities.invokeLater(field::requestFocusInWindow);
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
            }
        });
    }
}
