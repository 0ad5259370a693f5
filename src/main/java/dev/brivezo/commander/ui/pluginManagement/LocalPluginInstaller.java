/*
 * Gates local plugin installation on developer mode and a loaded PluginInfo before any file is
 * picked. Work moves between threads: inspection and installation run as executor tasks, and their
 * outcomes, with cursor resets, dialogs and the refresh callback, are posted back to the Swing
 * event thread with invokeLater. The owner window shows a wait cursor from the start of inspection
 * until its result, success or failure, is handled on the event thread.
 */
package dev.brivezo.commander.ui.pluginManagement;

import com.google.inject.Inject;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.plugin.LocalPluginCandidate;
import dev.brivezo.commander.plugin.LocalPluginException;
import dev.brivezo.commander.plugin.LocalPluginManager;
import dev.brivezo.commander.plugin.LocalPluginResult;
import dev.brivezo.commander.plugin.PluginInfo;
import dev.brivezo.commander.ui.common.Dialogs;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.nio.file.Path;
import java.util.concurrent.Executor;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import lombok.extern.slf4j.Slf4j;

/**
 * Coordinates installing a local (non-marketplace) plugin: picks a zip,
 * inspects it on the executor, shows the {@link #warningDialog warning
 * confirmation}, and only when it is accepted hands the bundle to
 * {@link LocalPluginManager}.
 */
@Slf4j
public class LocalPluginInstaller {

    /**
     * The three injected fields must be set before install is called; the executor keeps
     * inspection and installation off the event thread.
     */
    @Inject
    private Executor executor;

    @Inject
    private LocalPluginManager pluginManager;

    @Inject
    private LocalPluginWarningDialog warningDialog;

    /**
     * Opens dialogs directly, so it belongs on the event thread; it returns once inspection is
     * queued, not when installation ends. refreshPlugins may be null and runs only after a
     * successful install.
     */
    public void install(Component parent, Runnable refreshPlugins) {
        if (!pluginManager.isDevModeEnabled()) {
            Dialogs.showMessage(parent,
                    Messages.getMessage("plugins.local.devmode.required.message"),
                    Messages.getMessage("plugins.local.devmode.required.title"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // The confirmation dialog shows this object's text, so without it installation stops here.
        PluginInfo pluginInfo = pluginManager.loadPluginInfo();
        if (pluginInfo == null) {
            Dialogs.showMessage(parent,
                    Messages.getMessage("plugins.local.warning.missing"),
                    Messages.getMessage("plugins.local.cannot.install.title"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(Messages.getMessage("plugins.local.chooser.title"));
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // With the accept-all filter off, the zip filter is the only filter offered.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(new FileNameExtensionFilter(Messages.getMessage("plugins.local.chooser.filter"), "zip"));

        // Cancel, closing the chooser or an error all return without further action.
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        Path picked = chooser.getSelectedFile().toPath();
        log.info("Inspecting local plugin bundle [{}]", picked);
        inspectBundle(parent, pluginInfo, picked, refreshPlugins);
    }

    private void inspectBundle(Component parent, PluginInfo pluginInfo, Path picked, Runnable refreshPlugins) {
        // Null when parent has no window ancestor; setBusy then does nothing.
        Window owner = SwingUtilities.getWindowAncestor(parent);
        setBusy(owner, true);
        executor.execute(() -> {
            LocalPluginCandidate candidate;
            // A LocalPluginException is the expected refusal, and its message is shown as a
            // warning; any other RuntimeException is logged with its stack trace and shown as an
            // error. Both paths restore the cursor before the dialog.
            try {
                candidate = pluginManager.inspect(picked);
            } catch (LocalPluginException refusal) {
                log.info("Refused local plugin bundle [{}]: {}", picked, refusal.getMessage());
                SwingUtilities.invokeLater(() -> {
                    setBusy(owner, false);
                    Dialogs.showMessage(parent,
                            refusal.getMessage(),
                            Messages.getMessage("plugins.local.not.installed.title"),
                            JOptionPane.WARNING_MESSAGE);
                });
                return;
            } catch (RuntimeException runtimeError) {
                log.error("Failed to inspect local plugin bundle [{}]: {}", picked, runtimeError.toString(), runtimeError);
                SwingUtilities.invokeLater(() -> {
                    setBusy(owner, false);
                    Dialogs.showMessage(parent,
                            Messages.formatMessage("plugins.local.inspect.failed", runtimeError.toString()),
                            Messages.getMessage("plugins.local.not.installed.title"),
                            JOptionPane.ERROR_MESSAGE);
                });
                return;
            }
            // The modal confirmation must open on the event thread, so it is posted there after
            // the cursor is reset.
            SwingUtilities.invokeLater(() -> {
                setBusy(owner, false);
                confirmAndInstall(parent, owner, pluginInfo, candidate, refreshPlugins);
            });
        });
    }

    private void confirmAndInstall(Component parent, Window owner, PluginInfo pluginInfo,
                                   LocalPluginCandidate candidate, Runnable refreshPlugins) {
        // Blocks until the modal dialog closes; any close other than Install gives accepted false.
        LocalPluginWarningDialog.Choice choice = warningDialog.confirm(owner, pluginInfo, candidate);
        if (!choice.accepted()) {
            log.info("Local plugin bundle [{}] was not approved", candidate.fileName());
            return;
        }

        // prepareInstall runs before install on each accepted attempt, both on the executor
        // thread. On the event thread the refresh runs before the result message, and the title
        // and icon follow result.succeeded().
        executor.execute(() -> {
            pluginManager.prepareInstall();
            LocalPluginResult result = pluginManager.install(candidate, choice.autoReload());
            SwingUtilities.invokeLater(() -> {
                if (result.succeeded() && refreshPlugins != null) {
                    refreshPlugins.run();
                }
                Dialogs.showMessage(parent,
                        result.message(),
                        result.succeeded()
                                ? Messages.getMessage("plugins.local.installed.title")
                                : Messages.getMessage("plugins.local.not.installed.title"),
                        result.succeeded()
                                ? JOptionPane.INFORMATION_MESSAGE
                                : JOptionPane.ERROR_MESSAGE);
            });
        });
    }

    /**
     * A null owner is skipped.
     */
    private static void setBusy(Window owner, boolean busy) {
        if (owner != null) {
            owner.setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
        }
    }
}
