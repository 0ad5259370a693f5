package dev.brivezo.commander.ui;

import java.awt.Component;

import dev.brivezo.commander.common.Messages;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public final class AnalyticsConsent {

    private AnalyticsConsent() {}

    /**
     * Shows the analytics consent dialog.
     *
     * @param parent parent component for the dialog
     * @return {@code true} if the user allowed analytics, {@code false} otherwise
     */
    public static boolean askConsent(Component parent) {
        JLabel message = new JLabel(Messages.getMessage("analytics.disclosure"));

        Object[] options = {
                Messages.getMessage("analytics.allow"),
                Messages.getMessage("analytics.decline")
        };

        // Decline is the initial value, so the preselected button withholds consent.
        int choice = JOptionPane.showOptionDialog(
                parent,
                message,
                Messages.getMessage("analytics.title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[1]
        );

        // With custom options the result is the chosen index; allow is index 0, equal to
        // YES_OPTION, and closing the dialog returns CLOSED_OPTION, which counts as declined.
        return choice == JOptionPane.YES_OPTION;
    }
}
