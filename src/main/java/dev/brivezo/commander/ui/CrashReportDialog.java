/*
 * Shows a modal crash-report dialog and returns the user's decision as a Result once it closes.
 * showCrashReport creates the editable report area, the checkbox and the two buttons, and wires
 * their listeners to write into a one-element holder array before the build helpers lay them out.
 * Send, Don't send and Escape each store a Result and dispose the dialog. Closing from the window
 * frame leaves the initial declined result, with neverOfferAgain false whatever the checkbox
 * shows.
 */
package dev.brivezo.commander.ui;

import dev.brivezo.commander.common.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Modal dialog offered after an unhandled error. Shows the (editable) report and lets the user
 * choose whether to send it. Escape is treated as "Don't send".
 */
public final class CrashReportDialog {

    /**
     * @param send            {@code true} when the user chose to send (the, possibly edited, report
     *                        is in {@code report})
     * @param report          the text of the report as edited in the dialog; only meaningful when
     *                        {@code send} is {@code true}
     * @param neverOfferAgain the user's choice never to be offered crash reports again
     */
    public record Result(boolean send, String report, boolean neverOfferAgain) {
        /**
         * No report text is kept when the user declines, so report is null in every declined
         * result.
         */
        static Result declined(boolean never) {
            return new Result(false, null, never);
        }
    }

    /**
     * The class has only static methods, so no instances are created.
     */
    private CrashReportDialog() {
    }

    public static Result showCrashReport(Window owner, String report, String errorLine,
                                         String version, String os, String java) {
        // APPLICATION_MODAL blocks input to the application's other windows, and setVisible below
        // does not return until dispose runs.
        JDialog dialog = new JDialog(owner, Messages.getMessage("crash.title"), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // The 22 rows by 86 columns set the preferred size that pack uses. With wrapping off, long
        // lines scroll horizontally instead of breaking.
        JTextArea reportArea = new JTextArea(report, 22, 86);
        reportArea.setEditable(true);
        reportArea.setLineWrap(false);
        reportArea.setFont(monospacedFont(reportArea.getFont()));
        // Putting the caret at 0 makes the report open scrolled to its first line.
        reportArea.setCaretPosition(0);

        JCheckBox neverOfferBox = new JCheckBox(Messages.getMessage("crash.never.offer"));
        neverOfferBox.setToolTipText(Messages.getMessage("crash.never.offer.tooltip"));

        // The array lets the listeners, which can capture only effectively final locals, replace
        // the result. Its initial value is what the method returns when the frame's close button
        // ends the dialog.
        Result[] holder = new Result[]{Result.declined(false)};
        JButton sendButton = new JButton(Messages.getMessage("crash.send"));
        JButton declineButton = new JButton(Messages.getMessage("crash.dont.send"));
        sendButton.addActionListener(_ -> {
            // The text is read at click time, so any edits the user made in the area are what is
            // returned.
            holder[0] = new Result(true, reportArea.getText(), neverOfferBox.isSelected());
            dialog.dispose();
        });
        declineButton.addActionListener(_ -> {
            holder[0] = Result.declined(neverOfferBox.isSelected());
            dialog.dispose();
        });

        dialog.setContentPane(buildContent(reportArea, neverOfferBox, sendButton, declineButton,
                errorLine, version, os, java));
        dialog.getRootPane().setDefaultButton(sendButton);
        bindEscapeKey(dialog, declineButton, neverOfferBox, holder);

        dialog.pack();
        // This is set after pack; if the packed size is smaller than 720x480, the window is
        // enlarged to this minimum.
        dialog.setMinimumSize(new Dimension(720, 480));
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
        // This line runs only after one of the paths above has disposed the dialog and ended the
        // modal wait.
        return holder[0];
    }

    private static JPanel buildContent(JTextArea reportArea, JCheckBox neverOfferBox,
                                       JButton sendButton, JButton declineButton,
                                       String errorLine, String version, String os, String java) {
        JPanel content = new JPanel(new BorderLayout(0, 12));
        content.setBorder(BorderFactory.createEmptyBorder(16, 18, 14, 18));
        content.add(buildHeader(errorLine, version, os, java), BorderLayout.NORTH);

        JScrollPane reportScroll = new JScrollPane(reportArea,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        reportScroll.setBorder(BorderFactory.createTitledBorder(Messages.getMessage("crash.report.border")));
        content.add(reportScroll, BorderLayout.CENTER);

        content.add(buildButtonBar(neverOfferBox, sendButton, declineButton), BorderLayout.SOUTH);
        return content;
    }

    private static JPanel buildHeader(String errorLine, String version, String os, String java) {
        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));

        JLabel heading = new JLabel(Messages.getMessage("crash.heading"));
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, heading.getFont().getSize2D() + 2));
        // Every child of the header uses LEFT_ALIGNMENT, so BoxLayout lines them up on the left
        // edge instead of offsetting them from each other.
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);
        header.add(heading);

        header.add(Box.createVerticalStrut(6));
        JLabel explanation = new JLabel(Messages.getMessage("crash.explanation"));
        explanation.setAlignmentX(Component.LEFT_ALIGNMENT);
        header.add(explanation);

        header.add(Box.createVerticalStrut(10));
        // Zero rows with two columns lets the grid add one row per label and value pair, so the
        // four facts give four rows.
        JPanel facts = new JPanel(new GridLayout(0, 2, 10, 2));
        facts.setAlignmentX(Component.LEFT_ALIGNMENT);
        addFact(facts, Messages.getMessage("crash.fact.error"), errorLine);
        addFact(facts, Messages.getMessage("crash.fact.version"), version);
        addFact(facts, Messages.getMessage("crash.fact.system"), os);
        addFact(facts, "Java:", java);
        header.add(facts);
        return header;
    }

    private static void addFact(JPanel facts, String key, String value) {
        JLabel keyLabel = new JLabel(key);
        keyLabel.setFont(keyLabel.getFont().deriveFont(Font.BOLD));
        facts.add(keyLabel);
        // A null or blank value shows the localized unknown text, so no row is ever left empty.
        facts.add(new JLabel(value == null || value.isBlank() ? Messages.getMessage("crash.unknown") : value));
    }

    private static JPanel buildButtonBar(JCheckBox neverOfferBox, JButton sendButton, JButton declineButton) {
        JPanel bar = new JPanel(new BorderLayout());

        bar.add(neverOfferBox, BorderLayout.WEST);

        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        // The checkbox sits on the left; Don't send and Send sit on the right in that order, with
        // an 8-pixel gap between them.
        buttons.add(declineButton);
        buttons.add(Box.createHorizontalStrut(8));
        buttons.add(sendButton);
        bar.add(buttons, BorderLayout.EAST);
        return bar;
    }

    private static void bindEscapeKey(JDialog dialog, JButton declineButton,
                                      JCheckBox neverOfferBox, Result[] holder) {
        String action = "brivezo.crash.decline";
        // WHEN_IN_FOCUSED_WINDOW makes Escape work even while the focus is inside the report area.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), action);
        dialog.getRootPane().getActionMap().put(action, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // This matches the Don't send button, keeping the checkbox choice rather than
                // resetting it to false.
                holder[0] = Result.declined(neverOfferBox.isSelected());
                dialog.dispose();
            }
        });
        declineButton.setToolTipText(Messages.getMessage("crash.dont.send.tooltip"));
    }

    private static Font monospacedFont(Font uiFont) {
        Font uiDefaultFont = UIManager.getFont("TextArea.font");
        // The font size follows the text area's current font, or 12 when there is none, rounded to
        // a whole point; for example, 13.5 becomes 14.
        float size = uiFont != null ? uiFont.getSize2D() : 12f;
        Font mono = new Font(Font.MONOSPACED, Font.PLAIN, Math.round(size));
        return mono != null ? mono : (uiDefaultFont != null ? uiDefaultFont : uiFont);
    }
}
