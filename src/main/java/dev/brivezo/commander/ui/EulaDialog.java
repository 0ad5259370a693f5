package dev.brivezo.commander.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.service.Eula;

/**
 * Modal dialog that shows the end-user license agreement.
 *
 * <p>Two modes:
 * <ul>
 *     <li>{@link #showEula(Window, Eula)} — view-only.</li>
 *     <li>{@link #acceptEula(Window, Eula)} — blocking accept prompt.
 *         Returns {@code true} only when the user clicks Accept.</li>
 * </ul>
 *
 * <p>The body shows the text verbatim in a monospace, read-only text
 * area.
 */
public class EulaDialog {

    /**
     * The dialog opens at DEFAULT_SIZE and can be shrunk no smaller than MIN_SIZE.
     */
    private static final Dimension DEFAULT_SIZE = new Dimension(820, 660);
    private static final Dimension MIN_SIZE     = new Dimension(520, 400);

    /** View-only mode. Open the dialog with a single Close button. */
    public void showEula(Window parent, Eula eula) {
        // In view mode a null EULA shows a warning instead of the dialog. Accept mode returns
        // false without any message.
        if (eula == null) {
            JOptionPane.showMessageDialog(
                    parent,
                    Messages.getMessage("eula.unreadable"),
                    Messages.getMessage("eula.title"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        createDialog(parent, eula, /*acceptMode*/ false);
    }

    /**
     * Accept-mode blocking dialog. Returns {@code true} when the user
     * explicitly clicked Accept, {@code false} when they declined or
     * closed the window, or when there is no EULA.
     */
    public boolean acceptEula(Window parent, Eula eula) {
        if (eula == null) {
            return false;
        }
        return createDialog(parent, eula, /*acceptMode*/ true);
    }

    /** Builds and shows the dialog, returns the accept flag (always {@code false} in view mode). */
    private boolean createDialog(Window parent, Eula eula, boolean acceptMode) {
        JDialog dialog = new JDialog(parent, Messages.getMessage("eula.title"), Dialog.ModalityType.APPLICATION_MODAL);
        // Closing goes through the window listener, which only disposes, so accepted stays false.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // Track the user's verdict so we can return it after the dialog
        // blocking call returns. false = decline / closed, true = accept.
        final boolean[] accepted = { false };

        JScrollPane scroll = createTextPane(eula);

        JPanel root = new JPanel(new BorderLayout(0, 10));
        root.setBorder(BorderFactory.createEmptyBorder(12, 14, 10, 14));

        root.add(createHeader(eula, acceptMode), BorderLayout.NORTH);
        root.add(scroll, BorderLayout.CENTER);
        root.add(createButtonPanel(dialog, acceptMode, accepted), BorderLayout.SOUTH);

        // Esc = close (view mode) / decline (accept mode).
        // The WindowListener below treats both modes as decline.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "dismiss");
        // Dispose without touching accepted, so in accept mode Escape counts as a decline.
        dialog.getRootPane().getActionMap().put("dismiss", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });

        // Title-bar X does the same as the dismiss button.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dialog.dispose();
            }
        });

        // Reset scroll to top once the dialog is shown.
        dialog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // Deferred so the reset runs after the events queued by showing the dialog.
                SwingUtilities.invokeLater(() -> scroll.getViewport().setViewPosition(new Point(0, 0)));
            }
        });

        dialog.setContentPane(root);
        dialog.setSize(DEFAULT_SIZE);
        dialog.setMinimumSize(MIN_SIZE);
        dialog.setLocationRelativeTo(parent);
        // The dialog is application-modal, so this call blocks until dispose. accepted[0] is
        // therefore read only after the user's choice.
        dialog.setVisible(true);
        return accepted[0];
    }

    private JComponent createHeader(Eula eula, boolean acceptMode) {
        JPanel header = new JPanel(new BorderLayout(0, 4));
        header.setOpaque(false);

        JLabel title = new JLabel(Messages.getMessage("eula.title"));
        title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() + 3f));
        header.add(title, BorderLayout.NORTH);

        // A null version shows the "unversioned" text instead of formatting null.
        String versionText = eula.getVersion() == null
                ? Messages.getMessage("eula.unversioned")
                : Messages.formatMessage("eula.version", eula.getVersion());
        String subtitle = acceptMode
                ? Messages.formatMessage("eula.subtitle.accept", versionText)
                : Messages.formatMessage("eula.subtitle.view", versionText);

        JLabel subtitleLabel = new JLabel(subtitle);
        header.add(subtitleLabel, BorderLayout.CENTER);
        return header;
    }

    private JScrollPane createTextPane(Eula eula) {
        JTextArea text = new JTextArea(eula.getText());
        text.setEditable(false);
        text.setLineWrap(false);
        text.setFont(createMonoFont());
        text.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        // Keep the caret at the top so on open we see the title, not the tail.
        ((DefaultCaret) text.getCaret()).setUpdatePolicy(
                DefaultCaret.NEVER_UPDATE);
        text.setCaretPosition(0);

        JScrollPane scroll = new JScrollPane(text);
        // Scroll 16 pixels per unit step of the wheel or arrows.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        return scroll;
    }

    /**
     * acceptedJa is the one-element array from createDialog. Only the Accept button writes to it.
     */
    private JComponent createButtonPanel(JDialog dialog, boolean acceptMode, boolean[] acceptedJa) {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttonPanel.setOpaque(false);

        if (!acceptMode) {
            JButton closeButton = new JButton(Messages.getMessage("common.close"));
            closeButton.addActionListener(e -> dialog.dispose());
            buttonPanel.add(closeButton);
            // In view mode Enter presses Close.
            dialog.getRootPane().setDefaultButton(closeButton);
            return buttonPanel;
        }

        JButton declineButton = new JButton(Messages.getMessage("eula.decline"));
        declineButton.addActionListener(e -> dialog.dispose());

        JButton acceptButton = new JButton(Messages.getMessage("eula.accept"));
        acceptButton.addActionListener(e -> {
            acceptedJa[0] = true;
            dialog.dispose();
        });

        buttonPanel.add(declineButton);
        buttonPanel.add(acceptButton);
        // In accept mode Enter presses Accept, not Decline.
        dialog.getRootPane().setDefaultButton(acceptButton);
        return buttonPanel;
    }

    /**
     * Monospaced font sized after "defaultFont", then "Label.font",
     * else 13.
     */
    private static Font createMonoFont() {
        Font base = UIManager.getFont("defaultFont");
        if (base == null) base = UIManager.getFont("Label.font");
        // Only the size is taken from the look-and-feel font. The family is always monospaced.
        int size = base == null ? 13 : base.getSize();
        return new Font(Font.MONOSPACED, Font.PLAIN, size);
    }
}
