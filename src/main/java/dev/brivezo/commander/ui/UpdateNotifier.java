/*
 * Shows at most one modeless notice at a time, for a downloaded newer Commander release and for
 * plugin updates not yet announced. Listeners registered in start store results on the event
 * thread and call scheduleCheck, which arms a single reusable Swing timer. Each tick recomputes
 * what is pending. It stops when nothing remains, waits while no window is active or a modal
 * dialog shows, and otherwise marks everything as announced before opening the dialog. While
 * noticeDialog is set, scheduling is suppressed. Closing the notice clears it and rearms the timer
 * if new results arrived meanwhile.
 */
package dev.brivezo.commander.ui;

import com.google.inject.Inject;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.service.AppVersion;
import dev.brivezo.commander.service.AvailableUpdate;
import dev.brivezo.commander.service.PluginUpdateAvailability;
import dev.brivezo.commander.service.PluginUpdateBatchResult;
import dev.brivezo.commander.service.PluginUpdateCheckResult;
import dev.brivezo.commander.service.PluginUpdateNotifier;
import dev.brivezo.commander.service.PluginUpdateService;
import dev.brivezo.commander.service.UpdateService;
import dev.brivezo.commander.ui.pluginManagement.PluginManagerView;

import jakarta.annotation.PostConstruct;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateNotifier {

    private static final Logger LOG = LoggerFactory.getLogger(UpdateNotifier.class);

    @Inject
    private UpdateService commanderUpdates;
    @Inject
    private PluginUpdateService pluginUpdates;
    /**
     * Used here as the record of which Commander versions and plugin updates were already
     * announced, so they are shown once.
     */
    @Inject
    private PluginUpdateNotifier updateSettings;
    @Inject
    private AppVersion versionSource;
    @Inject
    private PluginManagerView pluginManager;

    /**
     * The last ready Commander update. It is kept even after being announced;
     * pendingCommanderUpdate filters it each time.
     */
    private AvailableUpdate pendingCommanderUpdate;
    /**
     * The last successful plugin check. It is set by the listener and also by
     * pendingPluginUpdates, and its full available list is passed when marking plugins announced.
     */
    private PluginUpdateCheckResult pendingPluginResult;
    /**
     * Created on first use and reused by later schedules.
     */
    private Timer timer;
    /**
     * Non-null only while a notice is open.
     */
    private JDialog noticeDialog;

    /**
     * Both listeners hand their work to invokeLater, so all fields below are read and written only
     * on the event dispatch thread.
     */
    @PostConstruct
    public void start() {
        commanderUpdates.addReadyListener(update ->
                SwingUtilities.invokeLater(() -> {
                    pendingCommanderUpdate = update;
                    scheduleCheck();
                })
        );
        pluginUpdates.addCheckListener(result ->
                SwingUtilities.invokeLater(() -> {
                    // A failed check keeps any earlier result.
                    if (!result.failed()) {
                        pendingPluginResult = result;
                        scheduleCheck();
                    }
                })
        );
    }

    /**
     * Does nothing while a notice is showing. Each call restarts the countdown, so a burst of
     * results pushes the first check to ten seconds after the last one. Later ticks come every
     * five seconds until checkForUpdates stops the timer.
     */
    private void scheduleCheck() {
        if (noticeDialog != null) {
            return;
        }
        if (timer == null) {
            timer = new Timer(10_000, e -> checkForUpdates());
            // Replaces the constructor's delay as the repeat interval, while the initial delay
            // below stays at ten seconds.
            timer.setDelay(5_000);
        }
        // Wait before the first check, then poll until the notice can be shown.
        timer.setInitialDelay(10_000);
        timer.restart();
    }

    /**
     * Each tick recomputes both lists, so items announced elsewhere in the meantime drop out.
     */
    private void checkForUpdates() {
        AvailableUpdate commanderUpdate = pendingCommanderUpdate();
        List<PluginUpdateAvailability> pluginUpdates = pendingPluginUpdates();
        // Nothing to show: polling ends until a listener or a closed notice calls scheduleCheck
        // again.
        if (commanderUpdate == null && pluginUpdates.isEmpty()) {
            timer.stop();
            return;
        }

        Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        // With no focused application window, or a modal dialog open, this returns with the timer
        // still running, so the check retries on the next tick.
        if (active == null || !active.isShowing() || isModalDialogOpen()) {
            return;
        }

        // The timer is stopped and items are marked announced before the dialog opens, so no later
        // tick or rearm shows them again.
        timer.stop();
        if (commanderUpdate != null) {
            updateSettings.markCommanderAnnounced(commanderUpdate.getVersion());
        }
        if (!pluginUpdates.isEmpty()) {
            // pendingPluginResult is non-null here, because pendingPluginUpdates assigned it just
            // before returning a non-empty list.
            updateSettings.markPluginsAnnounced(pluginUpdates, pendingPluginResult.available());
        }
        showNotice(active, commanderUpdate, pluginUpdates);
    }

    /**
     * Returns the stored update only if it is downloaded, strictly newer than the running version,
     * and not yet announced. An unparsable running version makes orElse(false) treat it as not
     * newer, so nothing is announced.
     */
    private AvailableUpdate pendingCommanderUpdate() {
        if (pendingCommanderUpdate == null || !pendingCommanderUpdate.isDownloaded()) {
            return null;
        }
        boolean newer = versionSource.parsedVersion()
                .map(current -> pendingCommanderUpdate.getVersion().isNewerThan(current))
                .orElse(false);
        return newer && !updateSettings.isCommanderAnnounced(pendingCommanderUpdate.getVersion())
                ? pendingCommanderUpdate
                : null;
    }

    /**
     * Prefers the service's latest result over the one the listener stored. An absent or failed
     * result yields an empty list. For example, three available updates with one already announced
     * return two.
     */
    private List<PluginUpdateAvailability> pendingPluginUpdates() {
        PluginUpdateCheckResult latest = pluginUpdates.getLastCheckResult()
                .orElse(pendingPluginResult);
        if (latest == null || latest.failed()) {
            return List.of();
        }
        pendingPluginResult = latest;
        return latest.available().stream()
                .filter(update -> !updateSettings.isPluginAnnounced(update))
                .toList();
    }

    /**
     * Window.getWindows includes hidden windows, so only modal dialogs that are actually showing
     * count.
     */
    private static boolean isModalDialogOpen() {
        for (Window window : Window.getWindows()) {
            if (window instanceof Dialog dialog && dialog.isModal() && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private void showNotice(Window owner, AvailableUpdate commanderUpdate,
                            List<PluginUpdateAvailability> pluginUpdates) {
        LOG.info("Announcing updates: Commander {}, {} plugin update(s)",
                commanderUpdate == null ? "-" : commanderUpdate.getVersion().toString(), pluginUpdates.size());
        // Modeless, so the user can keep working behind it. DISPOSE_ON_CLOSE makes the window
        // close fire windowClosed, like the buttons and Escape do.
        JDialog dialog = new JDialog(owner, Messages.getMessage("update.notify.title"),
                Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        // The bottom row carries the actions; each section's own action (a Commander release
        // page, the plugin manager) is offered here only while that section is displayed.
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        if (commanderUpdate != null) {
            content.add(boldLabel(Messages.formatMessage("update.notify.commander.ready",
                    commanderUpdate.getVersion().toString())));
            content.add(plainLabel(Messages.formatMessage("update.notify.commander.restart",
                    versionSource.displayVersion())));
            JButton releaseNotes = new JButton(Messages.getMessage("update.notify.release.notes"));
            releaseNotes.addActionListener(e -> openReleaseNotes(dialog));
            actions.add(releaseNotes);
        }
        if (!pluginUpdates.isEmpty()) {
            if (commanderUpdate != null) {
                // The strut only separates the two sections when both are present.
                content.add(Box.createVerticalStrut(14));
            }
            // Exactly one update uses the singular message; otherwise the count is formatted in,
            // e.g. 3 gives the plural text with "3".
            content.add(boldLabel(pluginUpdates.size() == 1
                    ? Messages.getMessage("update.notify.plugins.one")
                    : Messages.formatMessage("update.notify.plugins.many",
                    String.valueOf(pluginUpdates.size()))));
            content.add(plainLabel(pluginListText(pluginUpdates)));
            // Kept in a variable because runPluginUpdate rewrites this label with the batch
            // outcome.
            JLabel batchRestart = plainLabel(Messages.getMessage("update.notify.plugins.restart"));
            content.add(batchRestart);

            JButton managePlugins = new JButton(Messages.getMessage("update.notify.plugins.manage"));
            managePlugins.addActionListener(e -> {
                // The notice is disposed before the plugin manager opens. ownerFrame may return
                // null if no JFrame is found.
                dialog.dispose();
                pluginManager.showDialog(ownerFrame(owner));
            });
            actions.add(managePlugins);

            JButton updatePlugins = new JButton(Messages.getMessage("update.notify.plugins.update"));
            updatePlugins.addActionListener(e -> runPluginUpdate(updatePlugins, batchRestart, dialog));
            actions.add(updatePlugins);
        }

        JButton closeButton = new JButton(Messages.getMessage("common.close"));
        closeButton.addActionListener(e -> dialog.dispose());
        actions.add(closeButton);

        JPanel layout = new JPanel(new BorderLayout(0, 16));
        layout.setBorder(BorderFactory.createEmptyBorder(16, 18, 14, 18));
        layout.add(content, BorderLayout.CENTER);
        layout.add(actions, BorderLayout.SOUTH);
        // WHEN_IN_FOCUSED_WINDOW lets Escape close the notice whichever component inside it has
        // focus.
        layout.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeUpdateNotice");
        layout.getActionMap().put("closeUpdateNotice", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                dialog.dispose();
            }
        });
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                // Cleared first, otherwise scheduleCheck would still see an open notice and return
                // without arming the timer.
                noticeDialog = null;
                // New background results may have arrived while the notice was visible.
                if (pendingCommanderUpdate() != null || !pendingPluginUpdates().isEmpty()) {
                    scheduleCheck();
                }
            }
        });
        dialog.setContentPane(layout);
        // Enter triggers Close unless another button has focus.
        dialog.getRootPane().setDefaultButton(closeButton);
        dialog.pack();
        dialog.setResizable(false);
        dialog.setLocationRelativeTo(owner);
        // Assigned before the modeless dialog is shown, so results arriving while it is visible do
        // not schedule another check.
        noticeDialog = dialog;
        dialog.setVisible(true);
    }

    /**
     * Installs every pending plugin update. Disables the button for the duration, then
     * restores its label and rewrites the restart hint with the outcome.
     */
    private void runPluginUpdate(JButton updateButton, JLabel restartHint, JDialog dialog) {
        // The button stays disabled while updateAll runs. Its completion is handed to invokeLater,
        // so the labels are updated on the event thread.
        updateButton.setEnabled(false);
        updateButton.setText(Messages.getMessage("plugins.update.updating"));
        pluginUpdates.updateAll().whenComplete((batch, error) -> SwingUtilities.invokeLater(() -> {
            // After dispose the dialog is no longer displayable, so the outcome is dropped.
            if (!dialog.isDisplayable()) {
                // The dialog was closed mid-batch; there is nothing left to report in.
                return;
            }
            updateButton.setText(Messages.getMessage("update.notify.plugins.update"));
            restartHint.setText(wrapHtml(batchSummary(batch, error)));
            // Retrying is offered only when nothing was installed.
            updateButton.setEnabled(error != null || batch == null || batch.updatedCount() == 0);
            // Repacks so the dialog fits the new summary text, which may be longer than the hint
            // it replaced.
            dialog.pack();
        }));
    }

    /**
     * An exception or null batch counts as failure. With nothing installed, the text is the
     * failure message if any failed, else "none". Otherwise the installed count is reported, with
     * any failures appended; e.g. 2 installed and 1 failed gives the plural installed text with
     * "2" followed by the singular failed text.
     */
    private static String batchSummary(PluginUpdateBatchResult batch, Throwable error) {
        if (error != null || batch == null) {
            return Messages.getMessage("update.notify.plugins.failed");
        }
        long updated = batch.updatedCount();
        long failed = batch.failedCount();
        if (updated == 0) {
            return failed > 0
                    ? Messages.getMessage("update.notify.plugins.failed")
                    : Messages.getMessage("plugins.update.batch.none");
        }
        String summary = updated == 1
                ? Messages.getMessage("plugins.update.batch.installed.one")
                : Messages.formatMessage("plugins.update.batch.installed.many",
                String.valueOf(updated));
        if (failed > 0) {
            summary += " " + (failed == 1
                    ? Messages.getMessage("plugins.update.batch.failed.one")
                    : Messages.formatMessage("plugins.update.batch.failed.many",
                    String.valueOf(failed)));
        }
        return summary;
    }

    private static String pluginListText(List<PluginUpdateAvailability> updates) {
        StringBuilder text = new StringBuilder();
        // At most eight entries are listed, one per line. For 11 updates, eight are shown and a
        // "more" line reports 3.
        int shown = Math.min(updates.size(), 8);
        for (int index = 0; index < shown; index++) {
            PluginUpdateAvailability update = updates.get(index);
            if (index > 0) {
                text.append('\n');
            }
            text.append("• ").append(update.pluginName()).append("  ")
                    .append(update.currentVersion()).append(" → ").append(update.availableVersion());
        }
        if (updates.size() > shown) {
            text.append('\n').append(Messages.formatMessage(
                    "update.notify.plugins.more", String.valueOf(updates.size() - shown)));
        }
        return text.toString();
    }

    private static final String RELEASES_PAGE = "https://updates.example/releases";

    /**
     * A missing browse capability is turned into an exception, so it shares the same path as
     * browse failures: a log line and an error dialog over the notice.
     */
    private void openReleaseNotes(Window owner) {
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                throw new UnsupportedOperationException("Desktop browsing is not supported");
            }
            Desktop.getDesktop().browse(URI.create(RELEASES_PAGE));
        } catch (Exception e) {
            LOG.warn("Could not open {}: {}", RELEASES_PAGE, e.toString());
            JOptionPane.showMessageDialog(owner,
                    Messages.formatMessage("main.url.open.failed", RELEASES_PAGE),
                    Messages.getMessage("update.notify.title"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Walks the owner chain from the given window to the first JFrame. If none is found, it takes
     * the first showing JFrame among all frames, and returns null if there is neither.
     */
    private static JFrame ownerFrame(Window fallback) {
        for (Window window = fallback; window != null; window = window.getOwner()) {
            if (window instanceof JFrame frame) {
                return frame;
            }
        }
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof JFrame candidate && frame.isShowing()) {
                return candidate;
            }
        }
        return null;
    }

    private static JLabel boldLabel(String html) {
        JLabel label = new JLabel(wrapHtml(html));
        label.setFont(label.getFont().deriveFont(Font.BOLD, label.getFont().getSize2D() + 1f));
        label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
        return label;
    }

    private static JLabel plainLabel(String html) {
        JLabel label = new JLabel(wrapHtml(html));
        label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
        return label;
    }

    /**
     * Escapes the text so message text and plugin names show literally rather than as HTML.
     * Ampersands are replaced first, since doing them later would re-escape the entities just
     * added. Newlines become line breaks, and the fixed 380px width makes long text wrap.
     */
    private static String wrapHtml(String html) {
        return "<html><div style='width:380px'>" + html
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\n", "<br>")
                + "</div></html>";
    }
}
