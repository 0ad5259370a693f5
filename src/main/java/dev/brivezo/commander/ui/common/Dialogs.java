package dev.brivezo.commander.ui.common;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Message dialogs that may be asked for from any thread; they are always shown on the Swing
 * event thread.
 */
public final class Dialogs {

    private Dialogs() {
    }

    /** Shows an error; the same dialog as {@link #showMessage}. */
    public static void showError(Component parent, String message, String title, int messageType) {
        showMessage(parent, message, title, messageType);
    }

    /** Shows a message of the given {@link JOptionPane} type. */
    public static void showMessage(Component parent, String message, String title, int messageType) {
        if (SwingUtilities.isEventDispatchThread()) {
            // On the event thread the call blocks until the dialog is closed.
            JOptionPane.showMessageDialog(parent, message, title, messageType);
        } else {
            // From any other thread the dialog is queued, and this call returns at once without
            // waiting for the user.
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent, message, title, messageType));
        }
    }
}
