/*
 * Shows a placeholder while the main view is restored: a bold title naming the path, a hint and a
 * button, revealed after a short delay. The button or Escape anywhere in the window runs the
 * onShowPanels callback once. startAutoShow swaps in a locked final title and runs its own
 * callback after a pause, and cancel stops both timers and drops the callback so nothing fires
 * later. Swing timers and key actions fire on the event thread.
 */
package dev.brivezo.commander.ui.main;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.UIManager;

import dev.brivezo.commander.common.Messages;

final class RestoringPanel extends JPanel {

    private final JPanel buttonPanel = new JPanel();
    private final JLabel titleLabel = new JLabel();
    private final JLabel hintLabel = new JLabel();
    private final JButton showPanelsButton = new JButton(Messages.getMessage("main.restoring.show.panels"));
    /**
     * Reveals the contents 250 ms after construction unless startAutoShow or cancel stops it
     * first.
     */
    private final Timer showDelayTimer;
    private Timer autoShowTimer;
    /**
     * Set by startAutoShow so that later setTitle calls cannot overwrite the final title.
     */
    private boolean titleLocked;
    /**
     * Cleared before it runs and by cancel, so each assigned callback fires at most once.
     */
    private Runnable onShowPanels;
    private String currentTitle = "";

    RestoringPanel(String title, Runnable onShowPanels) {
        super(new GridBagLayout());
        this.onShowPanels = onShowPanels;
        setOpaque(true);
        setBackground(UIManager.getColor("Panel.background"));

        // Bold, four points above the label's default size, so 13 becomes 17.
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 4));
        titleLabel.setAlignmentX(CENTER_ALIGNMENT);
        setTitle(title);

        // The look and feel may not define this key; when it is null the default foreground stays.
        Color hintColor = UIManager.getColor("Label.disabledForeground");
        if (hintColor != null) {
            hintLabel.setForeground(hintColor);
        }
        hintLabel.setText(Messages.getMessage("main.restoring.hint"));
        hintLabel.setAlignmentX(CENTER_ALIGNMENT);

        showPanelsButton.setAlignmentX(CENTER_ALIGNMENT);
        showPanelsButton.addActionListener(event -> fireShowPanels());

        buttonPanel.setOpaque(false);
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
        buttonPanel.add(titleLabel);
        buttonPanel.add(Box.createVerticalStrut(8));
        buttonPanel.add(hintLabel);
        buttonPanel.add(Box.createVerticalStrut(16));
        buttonPanel.add(showPanelsButton);
        buttonPanel.setVisible(false);
        add(buttonPanel);

        InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getActionMap();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "brivezo.restoring.showPanels");
        actionMap.put("brivezo.restoring.showPanels", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                fireShowPanels();
            }
        });

        showDelayTimer = new Timer(250, event -> buttonPanel.setVisible(true));
        showDelayTimer.setRepeats(false);
        showDelayTimer.start();
    }

    void setTitle(String path) {
        if (!titleLocked) {
            applyTitleText(Messages.formatMessage("main.restoring.title", path));
        }
    }

    /**
     * Replaces & first so the entities added for < and > are not escaped again; a path like a<b>c
     * then shows literally. The fixed 560px width wraps long titles inside the centred block.
     */
    private void applyTitleText(String title) {
        currentTitle = title == null ? "" : title;
        String escaped = currentTitle
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;");
        titleLabel.setText("<html><div style='text-align:center; width:560px'>" + escaped + "</div></html>");
    }

    /**
     * Shows the contents at once and stops any earlier auto-show timer, so only the newest one can
     * fire; after 2500 ms, or sooner via the button or Escape, autoOnShowPanels runs once.
     */
    void startAutoShow(String finalTitle, Runnable autoOnShowPanels) {
        titleLocked = true;
        showDelayTimer.stop();
        this.onShowPanels = autoOnShowPanels;
        applyTitleText(finalTitle);
        hintLabel.setText(Messages.getMessage("main.restoring.showing.panels"));
        buttonPanel.setVisible(true);

        if (autoShowTimer != null) {
            autoShowTimer.stop();
        }
        autoShowTimer = new Timer(2500, event -> fireShowPanels());
        autoShowTimer.setRepeats(false);
        autoShowTimer.start();
    }

    void focusButton() {
        showPanelsButton.requestFocusInWindow();
    }

    void cancel() {
        showDelayTimer.stop();
        if (autoShowTimer != null) {
            autoShowTimer.stop();
        }
        onShowPanels = null;
    }

    /**
     * Copies and clears the field before running, so a timer firing after a click finds null and
     * does nothing.
     */
    private void fireShowPanels() {
        Runnable runnable = onShowPanels;
        onShowPanels = null;
        if (runnable != null) {
            runnable.run();
        }
    }
}
