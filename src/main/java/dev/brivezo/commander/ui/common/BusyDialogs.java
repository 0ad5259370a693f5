/*
 * Shows a small rounded busy overlay while a task runs off the event dispatch thread, then returns
 * the task's result or rethrows its failure to the caller. On the EDT, runWithBusyDialog disables
 * the owner window, starts the task on a virtual thread and blocks in a secondary event loop,
 * which keeps repaints and timers running. The dialog appears only if the task is still running
 * after 200 ms. Completion is posted back to the EDT, which tears the dialog down and exits the
 * loop. BusyPanel paints the translucent card, and its embedded Spinner animates while the dialog
 * is displayed.
 */
package dev.brivezo.commander.ui.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import lombok.extern.slf4j.Slf4j;

import dev.brivezo.commander.common.Messages;

/**
 * Shared helpers for short-lived Swing busy dialogs.
 * Uses a secondary event loop so callbacks keep running without a nested modal dialog.
 */
@Slf4j
public final class BusyDialogs {

    private BusyDialogs() {
    }

    /**
     * Off the EDT there is no UI to keep alive, so the task simply runs on the calling thread. On
     * the EDT the call does not return until the task finishes. An unchecked exception is rethrown
     * as is, and any other Throwable arrives wrapped in a RuntimeException. A null result and a
     * missing parent are both allowed.
     */
    public static <T> T runWithBusyDialog(Component parent, String text, Supplier<T> task) {
        if (!SwingUtilities.isEventDispatchThread()) {
            return task.get();
        }

        Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        JDialog dialog = createDialog(owner, text);

        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<RuntimeException> error = new AtomicReference<>();
        AtomicBoolean completed = new AtomicBoolean(false);
        SecondaryLoop loop = Toolkit.getDefaultToolkit()
                .getSystemEventQueue()
                .createSecondaryLoop();
        // The 200 ms delay keeps fast tasks from flashing a dialog. The completed check stops a
        // late tick from showing a dialog that has already been disposed.
        Timer showTimer = new Timer(200, event -> {
            if (!completed.get()) {
                dialog.setVisible(true);
            }
        });
        showTimer.setRepeats(false);

        // Disabling the owner blocks input to it while the secondary loop keeps dispatching
        // events, taking the place of a modal dialog.
        if (owner != null) {
            owner.setEnabled(false);
        }

        Thread.ofVirtual().start(() -> {
            try {
                result.set(task.get());
            } catch (RuntimeException ex) {
                error.set(ex);
            } catch (Throwable ex) {
                error.set(new RuntimeException(ex));
            } finally {
                // Cleanup runs on the EDT in the finally block, so the owner is re-enabled and the
                // loop exits even when the task throws. Setting completed before loop.exit makes
                // the result and error visible before enter returns.
                SwingUtilities.invokeLater(() -> {
                    completed.set(true);
                    showTimer.stop();
                    dialog.dispose();
                    if (owner != null) {
                        owner.setEnabled(true);
                    }
                    loop.exit();
                });
            }
        });

        showTimer.start();
        // Blocks this EDT handler while still pumping events, until the completion callback calls
        // exit.
        loop.enter();

        RuntimeException failure = error.get();
        if (failure != null) {
            throw failure;
        }
        return result.get();
    }

    private static JDialog createDialog(Window owner, String text) {
        JDialog dialog = new JDialog(owner);
        dialog.setUndecorated(true);
        // A non-focusable window leaves keyboard focus where it was.
        dialog.setFocusableWindowState(false);
        try {
            // Window.setBackground with a non-opaque color can throw where per-pixel translucency
            // is unsupported. The dialog then keeps its default opaque background.
            dialog.setBackground(new Color(0, 0, 0, 0));
        } catch (Exception ignored) {
        }
        dialog.setContentPane(new BusyPanel(text));
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        return dialog;
    }

    /**
     * Darkens the look-and-feel panel color to 92% and makes it slightly translucent. For example,
     * the fallback (38, 40, 44) becomes (35, 37, 40) at alpha 240.
     */
    private static Color panelBackground() {
        Color base = uiColorOr("Panel.background", new Color(38, 40, 44));
        return withAlpha(
                new Color(
                        Math.round(base.getRed() * 0.92f),
                        Math.round(base.getGreen() * 0.92f),
                        Math.round(base.getBlue() * 0.92f)
                ),
                240
        );
    }

    private static Color uiColorOr(String key, Color fallback) {
        Color color = UIManager.getColor(key);
        return color != null ? color : fallback;
    }

    /**
     * Clamps alpha to 0..255, so out-of-range values cannot make the Color constructor throw.
     */
    private static Color withAlpha(Color color, int alpha) {
        return new Color(
                color.getRed(),
                color.getGreen(),
                color.getBlue(),
                Math.max(0, Math.min(255, alpha))
        );
    }

    /**
     * Non-opaque so the corners outside the rounded rectangle stay transparent. The card itself is
     * drawn in paintComponent.
     */
    private static final class BusyPanel extends JPanel {
        private final Color background = panelBackground();
        private final Color accentBorder = withAlpha(
                uiColorOr("Component.accentColor", uiColorOr("Component.focusColor", new Color(88, 157, 246))),
                70
        );
        private final Spinner spinner = new Spinner();

        private BusyPanel(String text) {
            super(new BorderLayout(0, 14));
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(26, 44, 26, 44));

            JPanel spinnerWrap = new JPanel(new GridBagLayout());
            spinnerWrap.setOpaque(false);
            spinnerWrap.add(spinner);
            add(spinnerWrap, BorderLayout.CENTER);

            JLabel label = new JLabel(text == null || text.isBlank() ? Messages.getMessage("status.loading") : text, SwingConstants.CENTER);
            label.setForeground(uiColorOr("Label.foreground", new Color(210, 210, 210)));
            label.setFont(label.getFont().deriveFont(Font.PLAIN, 13f));
            add(label, BorderLayout.SOUTH);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(background);
            // The fill uses the full size, and the outline uses width and height minus 1 so the
            // one-pixel stroke stays inside the bounds.
            g.fillRoundRect(0, 0, getWidth(), getHeight(), 18, 18);
            g.setColor(accentBorder);
            g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 18, 18);
            g.dispose();
            super.paintComponent(graphics);
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            // Enforces a minimum card size of 250 by 128 so short labels still give a roomy
            // overlay.
            return new Dimension(Math.max(250, size.width), Math.max(128, size.height));
        }
    }
}
