/*
 * Builds and runs a modal Swing dialog that lists registered plugins as cards. A search field
 * filters the cards, and the dialog has controls to enable or disable plugins, update them,
 * uninstall local ones and install new local ones. showDialog lays out the window and starts an
 * asynchronous update check. That result, and every later update outcome, goes into a per-dialog
 * availability map, followed by a full rebuild of the card list through one shared refresh
 * runnable. Each asynchronous service result is handled inside SwingUtilities.invokeLater. A
 * nested icon class draws a colored circle holding the plugin's initial.
 */
package dev.brivezo.commander.ui.pluginManagement;

import com.google.inject.Inject;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.plugin.LocalPluginManager;
import dev.brivezo.commander.plugin.LocalPluginRecord;
import dev.brivezo.commander.plugin.LocalPluginResult;
import dev.brivezo.commander.plugin.PluginMetadata;
import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.commander.service.CorePluginProvisioningBatchResult;
import dev.brivezo.commander.service.CorePluginProvisioningResult;
import dev.brivezo.commander.service.PluginUpdateAvailability;
import dev.brivezo.commander.service.PluginUpdateBatchResult;
import dev.brivezo.commander.service.PluginUpdateCheckResult;
import dev.brivezo.commander.service.PluginUpdateNotifier;
import dev.brivezo.commander.service.PluginUpdateResult;
import dev.brivezo.commander.service.PluginUpdateService;
import dev.brivezo.commander.ui.common.Dialogs;
import dev.brivezo.platform.events.BrivezoEventBus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import lombok.extern.slf4j.Slf4j;

/**
 * Keeps no per-dialog state in fields, only injected services. The list panel, availability map
 * and refresh runnable are created inside showDialog and passed down, so each call builds an
 * independent dialog.
 */
@Slf4j
public class PluginManagerView {

    /**
     * Services are filled by Guice field injection. An instance built with new instead of through
     * the injector has null fields and fails on first use.
     */
    @Inject
    private PluginRegistry pluginRegistry;
    @Inject
    private BrivezoEventBus eventBus;
    @Inject
    private PluginUpdateService updateService;
    @Inject
    private PluginUpdateNotifier updateNotifier;
    @Inject
    private LocalPluginManager localPluginManager;
    @Inject
    private LocalPluginInstaller localPluginInstaller;

    /**
     * Builds the dialog from top to bottom (search and notices, scrolling card list, buttons and
     * provisioning row), starts the update check and then shows the dialog. Because the dialog is
     * modal, setVisible blocks until the dialog closes, so the check has to start before that
     * call. Its callback still runs on the event thread while the modal dialog is open.
     */
    public void showDialog(JFrame parent) {
        var dialog = new JDialog(parent, Messages.get("plugins.manager.title"), true);
        // Disposing rather than hiding makes isDisplayable return false. The update-check callback
        // tests this to skip its work once the dialog is gone.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        var panel = new JPanel(new BorderLayout(0, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        var listPanel = new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));

        var searchField = new JTextField();
        // These client properties only take effect under a look and feel that reads them; other
        // look and feels ignore them.
        searchField.putClientProperty("JTextField.placeholderText", Messages.get("plugins.manager.search.placeholder"));
        searchField.putClientProperty("JTextField.showClearButton", true);

        var searchPanel = new JPanel(new BorderLayout(8, 0));
        var searchLabel = new JLabel(Messages.get("plugins.manager.find"));
        searchLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
        searchPanel.add(searchLabel, BorderLayout.WEST);
        searchPanel.add(searchField, BorderLayout.CENTER);
        var topPanel = new JPanel(new BorderLayout(0, 8));
        topPanel.add(searchPanel, BorderLayout.CENTER);
        // The notice row is added only when the local plugin manager reports at least one notice.
        createLocalNoticePanel().ifPresent(notice -> topPanel.add(notice, BorderLayout.SOUTH));
        panel.add(topPanel, BorderLayout.NORTH);

        // One map per dialog, keyed by plugin id and shared by every card and callback. Entries
        // are put and overwritten but never removed, so a plugin missing from a later check keeps
        // its earlier status.
        var updateAvailability = new ConcurrentHashMap<String, PluginUpdateAvailability>();
        // A cached result from an earlier check fills the map right away, so cards show their
        // badges before the new check returns.
        updateService.getLastCheckResult().ifPresent(cached -> {
            indexAvailability(updateAvailability, cached);
            notifyUpdates(cached);
        });
        // Cards need the refresh runnable to trigger a rebuild, and the rebuild itself needs that
        // same runnable, so a one-element array holder breaks the self-reference a lambda cannot
        // express directly. The rebuild reads the search field on each run, so every rebuild keeps
        // the current filter.
        final Runnable[] refreshRef = new Runnable[1];
        Runnable refresh = () -> refreshRef[0].run();
        refreshRef[0] = () ->
                refreshPluginList(listPanel, searchField.getText(), updateAvailability, refresh);
        // The first build uses an empty filter because the field is still empty at this point.
        refreshPluginList(listPanel, "", updateAvailability, refresh);
        // Every insert, removal or attribute change rebuilds the whole card list. Typing "git" one
        // letter at a time triggers three rebuilds.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                refreshList();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                refreshList();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                refreshList();
            }

            private void refreshList() {
                refresh.run();
            }
        });

        var scrollPane = new JScrollPane(listPanel);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // Scrolls 16 pixels per unit step so the card list moves at a usable speed.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        panel.add(scrollPane, BorderLayout.CENTER);

        // Focus goes to the search field once the window is open, so typing filters the list
        // immediately.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                searchField.requestFocusInWindow();
            }
        });

        var bottomRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        var updateAllButton = new JButton(Messages.get("plugins.manager.update.all"));
        // The starting status text depends only on whether automatic checks are on. The check
        // below replaces it when it finishes, whatever that setting is.
        var statusLabel = new JLabel(updateService.isAutoCheckEnabled() ? Messages.get("plugins.manager.checking") : Messages.get("plugins.manager.checking.auto.off"));
        updateAllButton.addActionListener(ev -> runUpdateAll(updateAllButton, panel, updateAvailability, refresh));
        var closeButton = new JButton(Messages.get("common.close"));
        closeButton.addActionListener(e -> dialog.dispose());
        var installLocalButton = new JButton(Messages.get("plugins.manager.install.local"));
        // Installing from a local file is offered only in dev mode. Otherwise the button stays
        // visible but disabled, with a tooltip giving the reason.
        if (localPluginManager.isDevModeEnabled()) {
            installLocalButton.setToolTipText(Messages.get("plugins.manager.install.local.tooltip"));
            installLocalButton.addActionListener(e ->
                    localPluginInstaller.install(panel, refresh));
        } else {
            installLocalButton.setEnabled(false);
            installLocalButton.setToolTipText(
                    Messages.get("plugins.manager.install.local.requires.dev"));
        }
        bottomRow.add(installLocalButton);
        bottomRow.add(updateAllButton);
        bottomRow.add(closeButton);
        var bottomPanel = new JPanel(new BorderLayout(12, 0));
        bottomPanel.add(statusLabel, BorderLayout.WEST);
        bottomPanel.add(bottomRow, BorderLayout.EAST);
        // The provisioning row sits below the buttons and appears only when a provisioning summary
        // exists.
        createProvisioningPanel(panel).ifPresent(provisioning -> bottomPanel.add(provisioning, BorderLayout.SOUTH));
        panel.add(bottomPanel, BorderLayout.SOUTH);

        // WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever child has focus, including
        // the search field.
        var rootMap = panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        rootMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closePluginManagement");
        panel.getActionMap().put("closePluginManagement", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });

        // whenComplete runs on whatever thread completes the future, so all handling is moved onto
        // the event thread before any component is touched.
        updateService.checkForUpdates().whenComplete((result, error) -> SwingUtilities.invokeLater(() -> {
            // The user may close the dialog before the check finishes. In that case the disposed
            // components are left alone.
            if (!dialog.isDisplayable()) {
                return;
            }
            // A thrown error, a null result and a result marked failed are all handled the same
            // way. The message comes from the exception, or else from result.error(). It can be
            // null, which clears the tooltip.
            if (error != null || result == null || result.failed()) {
                String message = error != null ? error.getMessage()
                        : result == null ? null : result.error();
                log.debug("Plugin update check failed: {}", message);
                statusLabel.setText(Messages.get("plugins.manager.check.failed"));
                statusLabel.setToolTipText(message);
                return;
            }
            // On success the code indexes the results, marks the updates announced, shows a
            // summary and rebuilds the list so badges and update buttons match the new data.
            indexAvailability(updateAvailability, result);
            notifyUpdates(result);
            statusLabel.setText(summarizeUpdateCheck(result));
            statusLabel.setToolTipText(null);
            refresh.run();
        }));

        dialog.setContentPane(panel);
        dialog.setSize(1075, 520);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    /**
     * Failed results are skipped, so a failed check never marks anything as announced.
     */
    private void notifyUpdates(PluginUpdateCheckResult result) {
        if (!result.failed()) {
            updateNotifier.markPluginsAnnounced(result.available(), result.available());
        }
    }

    /**
     * Each notice is escaped before being joined with bulleted line breaks, so text containing <
     * or & shows literally instead of being read as markup. Returns empty when there are no
     * notices, which drops the row entirely.
     */
    private Optional<JComponent> createLocalNoticePanel() {
        var notices = localPluginManager.getNotices();
        if (notices.isEmpty()) {
            return Optional.empty();
        }
        var html = new StringBuilder("<html><b>")
                .append(escapeHtml(Messages.get("plugins.manager.local.notice")))
                .append("</b>");
        for (String notice : notices) {
            html.append("<br>• ").append(escapeHtml(notice));
        }
        html.append("</html>");
        var label = new JLabel(html.toString());
        label.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(6, 8, 6, 8)
        ));
        return Optional.of(label);
    }

    /**
     * Builds the provisioning summary row shown near the bottom of the manager, or empty when there
     * is no summary. When some core plugin was rejected or is incompatible, also offers a retry action.
     */
    private Optional<JComponent> createProvisioningPanel(JComponent parent) {
        // A missing batch and a batch without a summary both mean there is nothing to show.
        CorePluginProvisioningBatchResult batch = updateService.getProvisioningResult()
                .orElse(null);
        String summary = batch == null ? null : batch.summary();
        if (summary == null) {
            return Optional.empty();
        }

        var row = new JPanel(new BorderLayout(8, 0));
        row.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        row.add(new JLabel(summary), BorderLayout.WEST);

        // The failed list is computed once, when the row is built: rejected identities first, then
        // incompatible ones. The retry button works from this snapshot, not from fresh
        // provisioning results.
        var failed = new ArrayList<CorePluginProvisioningResult>();
        failed.addAll(batch.with(CorePluginProvisioningResult.Outcome.IDENTITY_REJECTED));
        failed.addAll(batch.with(CorePluginProvisioningResult.Outcome.INCOMPATIBLE));
        if (!failed.isEmpty()) {
            var retry = new JButton(Messages.get("plugins.manager.provisioning.retry"));
            retry.setToolTipText(Messages.get("plugins.manager.provisioning.retry.tooltip"));
            retry.addActionListener(ev -> {
                for (var provisioning : failed) {
                    updateService.retryProvisioning(provisioning.family());
                }
                // After one use the button stays disabled until the dialog is opened again,
                // because this row is built only once per showDialog call.
                retry.setEnabled(false);
                Dialogs.showMessage(parent,
                        Messages.get("plugins.manager.provisioning.retry.done"),
                        Messages.get("plugins.manager.provisioning.retry.title"),
                        JOptionPane.INFORMATION_MESSAGE);
            });
            row.add(retry, BorderLayout.EAST);
        }
        return Optional.of(row);
    }

    /**
     * Confirms and uninstalls a local plugin, refreshes the list and then reports the outcome.
     */
    private void confirmUninstall(PluginMetadata metadata, Component parent, Runnable refresh) {
        int answer = JOptionPane.showConfirmDialog(parent,
                Messages.format("plugins.manager.uninstall.confirm", String.valueOf(metadata.name())),
                Messages.get("plugins.manager.uninstall.title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        // Uninstall is called directly from the action listener, so it runs on the event thread
        // and blocks it until the manager returns.
        LocalPluginResult result = localPluginManager.uninstall(metadata.id());
        // Rebuilding before the message dialog opens means the removed card is already gone behind
        // it.
        refresh.run();
        Dialogs.showMessage(parent,
                result.message(),
                result.succeeded() ? Messages.get("plugins.manager.uninstall.done.title")
                        : Messages.get("plugins.manager.uninstall.failed.title"),
                result.succeeded() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Rebuilds the whole list from the registry. Plugins are sorted by name ignoring case,
     * filtered by the search text, and each match gets a card followed by an 8-pixel gap. Null
     * metadata or a null name sorts as an empty string, so such entries come first.
     */
    private void refreshPluginList(JPanel listPanel, String searchText, Map<String, PluginUpdateAvailability> availability, Runnable refresh) {
        listPanel.removeAll();
        var plugins = pluginRegistry.getPluginMetadata().stream()
                .sorted(Comparator.comparing(metadata -> metadata == null || metadata.name() == null
                        ? ""
                        : metadata.name(), String.CASE_INSENSITIVE_ORDER))
                .toList();
        // The text is normalized once, so matchesFilter and containsIgnoreCase compare against
        // lowercase text. For example, " Git " becomes "git".
        String normalizedSearch = searchText == null ? "" : searchText.trim().toLowerCase();
        var filteredPlugins = plugins.stream()
                .filter(metadata -> matchesFilter(metadata, normalizedSearch))
                .toList();

        // Two separate empty messages: nothing registered, or nothing matching. In the no-match
        // branch the search text cannot be null or blank, because a blank filter matches every
        // plugin, so calling trim is safe.
        if (plugins.isEmpty()) {
            listPanel.add(createAlignedLabel(Messages.get("plugins.manager.empty")));
        } else if (filteredPlugins.isEmpty()) {
            listPanel.add(createAlignedLabel(Messages.format("plugins.manager.no.match", searchText.trim())));
        } else {
            for (PluginMetadata metadata : filteredPlugins) {
                listPanel.add(createPluginCard(metadata, availability, refresh));
                listPanel.add(Box.createVerticalStrut(8));
            }
        }

        // removeAll and add do not lay out again on their own. revalidate recomputes the layout,
        // and repaint clears the pixels of the old cards.
        listPanel.revalidate();
        listPanel.repaint();
    }

    /**
     * Expects searchText already trimmed and lowercased. An empty filter matches everything,
     * including null metadata, which otherwise never matches. A match is a substring of name, id
     * or description; for example, "tool" matches a plugin named "GitTools".
     */
    private boolean matchesFilter(PluginMetadata metadata, String searchText) {
        if (searchText.isEmpty()) {
            return true;
        }
        if (metadata == null) {
            return false;
        }
        return containsIgnoreCase(metadata.name(), searchText)
                || containsIgnoreCase(metadata.id(), searchText)
                || containsIgnoreCase(metadata.description(), searchText);
    }

    /**
     * Only the value is lowercased here, so searchText must already be lowercase or "Git" would
     * never match. Null fields never match.
     */
    private boolean containsIgnoreCase(String value, String searchText) {
        return value != null && value.toLowerCase().contains(searchText);
    }

    /**
     * Left alignment matches the cards, so BoxLayout does not shift the message against them.
     */
    private JLabel createAlignedLabel(String text) {
        var label = new JLabel(text);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    /**
     * Builds one card from metadata that may be null. Most displayed fields fall back to localized
     * placeholders, and the plugin id decides which controls are active. Registry and availability
     * state is read when the card is built, so the card stays current only until the next rebuild.
     * The exception is the enable toggle, which re-reads the registry on each click.
     */
    private JPanel createPluginCard(PluginMetadata metadata, Map<String, PluginUpdateAvailability> availability, Runnable refresh) {
        String displayName = metadata != null && metadata.name() != null ? metadata.name() : Messages.get("plugins.card.unnamed");
        String displayVersion = metadata != null ? metadata.version() + "" : Messages.get("plugins.card.unknown.version");
        String displayAuthor = metadata != null && metadata.author() != null ? metadata.author() : Messages.get("plugins.card.unknown.author");
        String displayType = metadata != null && metadata.type() != null ? metadata.type().name() : Messages.get("plugins.card.unknown.type");
        String displayLicense = metadata != null && metadata.license() != null ? metadata.license() : Messages.get("plugins.card.unknown.license");
        // Uses a non-blank page URL first, then a non-blank website. A null result means the link
        // label shows placeholder text with no click action.
        String displayPageUrl = metadata != null && metadata.pageUrl() != null && !metadata.pageUrl().isBlank()
                ? metadata.pageUrl()
                : metadata != null && metadata.website() != null && !metadata.website().isBlank()
                ? metadata.website()
                : null;
        String displayDescription = metadata != null && metadata.description() != null ? metadata.description() : Messages.get("plugins.card.no.description");

        var card = new JPanel(new BorderLayout(12, 0));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)
        ));

        String pluginId = metadata != null ? metadata.id() : null;
        boolean localPlugin = pluginId != null && pluginRegistry.isLocalPlugin(pluginId);
        // A local plugin may have no record. In that case createLocalBadge adds nothing.
        LocalPluginRecord localRecord = localPlugin
                ? localPluginManager.findRecord(pluginId)
                : null;

        var infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));

        var titleLabel = new JLabel(displayName + "  v" + displayVersion);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 2f));
        // The plugin id seeds the icon color, so the same plugin keeps its color across rebuilds.
        // The letter comes from the display name.
        titleLabel.setIcon(new InitialsIcon(pluginId, displayName, 26));
        titleLabel.setIconTextGap(10);
        infoPanel.add(titleLabel);
        // Looks up by id first, then falls back to matching the plugin's file path.
        PluginUpdateAvailability plAvailability = findAvailability(pluginId, availability);
        // A badge appears only for an available update or for an installed update waiting for a
        // restart. If both flags are true, the available-update text is shown.
        if (plAvailability != null && (plAvailability.updateAvailable() || plAvailability.pendingRestart())) {
            infoPanel.add(Box.createVerticalStrut(4));
            String badge = plAvailability.updateAvailable()
                    ? Messages.format("plugins.card.badge.available", escapeHtml(plAvailability.availableVersion()))
                    : Messages.format("plugins.card.badge.installed", escapeHtml(plAvailability.availableVersion()));
            infoPanel.add(new JLabel("<html><span style='color:#32c766;'>" + badge + "</span></html>"));
        }
        if (localPlugin) {
            infoPanel.add(Box.createVerticalStrut(4));
            infoPanel.add(new JLabel("<html><span style='color:#e0913c;'>"
                    + Messages.get("plugins.card.unverified")
                    + createLocalBadge(localRecord)
                    + "</span></html>"));
        }
        infoPanel.add(Box.createVerticalStrut(4));
        String typeCell = escapeHtml(displayType);
        // developer() is compared through String.valueOf, so a null developer becomes text that is
        // not "Official" instead of throwing.
        if (metadata != null && "Official".equals(String.valueOf(metadata.developer()))) {
            typeCell += " <span style='color:#32c766;'>&#10003;</span>";
        }
        infoPanel.add(new JLabel("<html><b>" + escapeHtml(Messages.get("plugins.card.author")) + "</b> "
                + escapeHtml(displayAuthor)
                + "    <b>" + escapeHtml(Messages.get("plugins.card.type")) + "</b> " + typeCell + "</html>"));
        infoPanel.add(Box.createVerticalStrut(4));
        infoPanel.add(createInfoLabel(Messages.get("plugins.card.license"), displayLicense));
        infoPanel.add(Box.createVerticalStrut(4));
        // The fixed body width makes a long description wrap instead of widening the card.
        infoPanel.add(new JLabel("<html><body style='width:650px'><b>" + escapeHtml(Messages.get("plugins.card.description"))
                + "</b> " + escapeHtml(displayDescription) + "</body></html>"));
        infoPanel.add(Box.createVerticalStrut(4));
        infoPanel.add(createLinkLabel(Messages.get("plugins.card.url"), displayPageUrl));

        // Kept so the title text can be rebuilt each time the enabled state changes.
        String baseTitle = displayName + "  v" + displayVersion;
        Color activeTitleColor = titleLabel.getForeground();
        Color inactiveTitleColor = new Color(0x9A, 0x9A, 0x9A);

        var toggleButton = new JButton();
        var buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        buttonPanel.add(toggleButton);

        var updateButton = new JButton(Messages.get("plugins.card.update"));
        buttonPanel.add(updateButton);

        // Three cases for the update button. Without an id it stays disabled with no action. Local
        // plugins get it disabled plus an uninstall button. All other plugins are styled from
        // their availability and wired to run an update.
        if (pluginId == null) {
            updateButton.setEnabled(false);
        } else if (localPlugin) {
            // Local plugins are not updated from here; they can be uninstalled instead.
            updateButton.setEnabled(false);
            updateButton.setToolTipText(Messages.get("plugins.card.update.local.tooltip"));

            var uninstallButton = new JButton(Messages.get("plugins.card.uninstall"));
            uninstallButton.setToolTipText(Messages.get("plugins.card.uninstall.tooltip"));
            uninstallButton.addActionListener(ev ->
                    confirmUninstall(metadata, card, refresh));
            buttonPanel.add(uninstallButton);
        } else {
            applyUpdateState(updateButton, plAvailability);
            updateButton.addActionListener(ev ->
                    runPluginUpdate(updateButton, metadata, card, availability, refresh));
        }

        // Core plugins cannot be toggled here. The button keeps the disable label but is disabled,
        // with an explanatory tooltip.
        boolean locked = pluginId != null && pluginRegistry.isCorePlugin(pluginId);
        if (locked) {
            toggleButton.setText(Messages.get("plugins.card.disable"));
            toggleButton.setEnabled(false);
            toggleButton.setToolTipText(Messages.get("plugins.card.core.tooltip"));
        } else if (pluginId == null) {
            toggleButton.setText(Messages.get("plugins.card.disable"));
            toggleButton.setEnabled(false);
        } else {
            // Re-reads the enabled and blacklisted state from the registry on each run. An active
            // plugin shows the plain title. An inactive one uses the blacklisted form if
            // blacklisted, otherwise the disabled form, and its title turns gray. The tooltip is
            // set only for blacklisted plugins and cleared for all others.
            Runnable applyState = () -> {
                boolean active = pluginRegistry.isEnabled(pluginId);
                toggleButton.setText(active ? Messages.get("plugins.card.disable") : Messages.get("plugins.card.enable"));
                boolean blacklisted = pluginRegistry.isBlacklisted(pluginId);
                titleLabel.setText(active
                        ? baseTitle
                        : blacklisted
                        ? Messages.format("plugins.card.title.blacklisted", baseTitle)
                        : Messages.format("plugins.card.title.disabled", baseTitle));
                titleLabel.setForeground(active ? activeTitleColor : inactiveTitleColor);
                toggleButton.setToolTipText(blacklisted
                        ? Messages.get("plugins.card.blacklisted.tooltip")
                        : null);
            };
            applyState.run();

            toggleButton.addActionListener(e -> {
                // The direction is taken from the registry at click time, not from the button
                // label, so a stale label cannot flip the plugin the wrong way.
                boolean enabling = !pluginRegistry.isEnabled(pluginId);
                // Enabling a blacklisted plugin is refused: the card is resynced, a warning is
                // shown and no event is emitted. Disabling a blacklisted plugin still goes
                // through.
                if (enabling && pluginRegistry.isBlacklisted(pluginId)) {
                    applyState.run();
                    Dialogs.showMessage(card,
                            Messages.format("plugins.card.blacklisted.message", displayName),
                            Messages.get("plugins.card.blacklisted.title"),
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
                String action = enabling ? "plugin.enable" : "plugin.disable";
                // The change is requested through the event bus, not applied to the registry here.
                // applyState then re-reads the registry, so the card shows whatever state the
                // registry reports at that moment.
                eventBus.emit(this, action, Map.of("pluginId", pluginId));
                applyState.run();
                // The title text and button label may change width, so the card is laid out again.
                card.revalidate();
                card.repaint();
            });
        }

        card.add(infoPanel, BorderLayout.CENTER);
        card.add(buttonPanel, BorderLayout.SOUTH);
        return card;
    }

    /**
     * Restyles the per-plugin update button for the given availability; does nothing when the
     * availability is unknown.
     */
    private void applyUpdateState(JButton updateButton, PluginUpdateAvailability plAvailability) {
        if (plAvailability == null) {
            return;
        }
        // UPDATE_AVAILABLE leaves the button enabled. Pending restart, up to date and not
        // published all disable it. Any other status keeps the default label and enabled state and
        // only sets the tooltip.
        switch (plAvailability.status()) {
            case UPDATE_AVAILABLE -> {
                updateButton.setText(Messages.format("plugins.card.update.to", String.valueOf(plAvailability.availableVersion())));
                updateButton.setToolTipText(plAvailability.message());
            }
            case PENDING_RESTART -> {
                updateButton.setText(Messages.get("plugins.card.restart.required"));
                updateButton.setEnabled(false);
                updateButton.setToolTipText(plAvailability.message());
            }
            case UP_TO_DATE -> {
                updateButton.setText(Messages.get("plugins.card.up.to.date"));
                updateButton.setEnabled(false);
                updateButton.setToolTipText(Messages.format("plugins.card.up.to.date.tooltip", String.valueOf(plAvailability.currentVersion())));
            }
            case NOT_PUBLISHED -> {
                updateButton.setEnabled(false);
                updateButton.setToolTipText(plAvailability.message());
            }
            default -> updateButton.setToolTipText(plAvailability.message());
        }
    }

    /**
     * Looks up by plugin id first. If that fails, it looks for an entry whose own plugin id
     * resolves to the same plugin file path, which covers a check result that names the installed
     * plugin under a different id. This fallback scans every entry and asks the registry for each
     * path. With several matches it returns whichever the map iterates first. A null id or unknown
     * path returns null.
     */
    private PluginUpdateAvailability findAvailability(String pluginId,
                                                      Map<String, PluginUpdateAvailability> availability) {
        if (pluginId == null) {
            return null;
        }
        PluginUpdateAvailability direct = availability.get(pluginId);
        if (direct != null) {
            return direct;
        }
        Path path = pluginRegistry.getPluginPath(pluginId).orElse(null);
        if (path == null) {
            return null;
        }
        for (PluginUpdateAvailability candidate : availability.values()) {
            if (path.equals(pluginRegistry.getPluginPath(candidate.pluginId()).orElse(null))) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Stores each result entry under its plugin id, replacing any earlier entry with the same id.
     * Entries without an id are skipped.
     */
    private static void indexAvailability(Map<String, PluginUpdateAvailability> availability,
                                          PluginUpdateCheckResult result) {
        for (PluginUpdateAvailability update : result.plugins()) {
            if (update.pluginId() != null) {
                availability.put(update.pluginId(), update);
            }
        }
    }

    /**
     * Chooses singular or plural text. A count of 0 gives the none message, 1 gives the single
     * message, and 3 gives the many message filled with "3".
     */
    private static String summarizeUpdateCheck(PluginUpdateCheckResult result) {
        long available = result.availableCount();
        if (available == 0) {
            return Messages.get("plugins.update.summary.none");
        }
        return available == 1
                ? Messages.get("plugins.update.summary.one")
                : Messages.format("plugins.update.summary.many", String.valueOf(available));
    }

    /**
     * Disables the button and shows progress before the asynchronous update starts, then handles
     * the outcome on the event thread.
     */
    private void runPluginUpdate(JButton updateButton, PluginMetadata metadata, Component parent,
                                 Map<String, PluginUpdateAvailability> availability, Runnable refresh) {
        updateButton.setEnabled(false);
        updateButton.setText(Messages.get("plugins.update.updating"));
        // This listener is only attached when the plugin id is non-null, so metadata and its id
        // are present here.
        updateService.updatePlugin(metadata.id()).whenComplete((result, error) ->
                SwingUtilities.invokeLater(() -> {
                    // On an exception the button is restored so the user can try again.
                    if (error != null) {
                        updateButton.setEnabled(true);
                        updateButton.setText(Messages.get("plugins.card.update"));
                        Dialogs.showMessage(parent, describeError(error),
                                Messages.get("plugins.update.failed.title"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // A successful install leaves the button disabled and showing that a restart
                    // is required; any other outcome re-enables it. If a cached check result
                    // exists, the list is then rebuilt and this card replaced, so these button
                    // changes last only until that refresh.
                    updateButton.setEnabled(!result.updated());
                    updateButton.setText(result.updated() ? Messages.get("plugins.card.restart.required") : Messages.get("plugins.card.update"));
                    updateService.getLastCheckResult().ifPresent(fresh -> {
                        indexAvailability(availability, fresh);
                        refresh.run();
                    });
                    // The result dialog opens after the rebuild, so the list behind it already
                    // reflects the update.
                    showUpdateResult(parent, result);
                }));
    }

    private void runUpdateAll(JButton updateAllButton, Component parent,
                              Map<String, PluginUpdateAvailability> availability, Runnable refresh) {
        updateAllButton.setEnabled(false);
        updateAllButton.setText(Messages.get("plugins.update.updating"));
        updateService.updateAll().whenComplete((batch, error) ->
                SwingUtilities.invokeLater(() -> {
                    // The button is restored and availability reindexed on both success and
                    // failure, so progress from a failed batch still shows in the list.
                    updateAllButton.setEnabled(true);
                    updateAllButton.setText(Messages.get("plugins.manager.update.all"));
                    updateService.getLastCheckResult().ifPresent(fresh -> {
                        indexAvailability(availability, fresh);
                        refresh.run();
                    });
                    if (error != null) {
                        Dialogs.showMessage(parent, describeError(error),
                                Messages.get("plugins.update.failed.title"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    showBatchResult(parent, batch);
                }));
    }

    private void showUpdateResult(Component parent, PluginUpdateResult result) {
        String title;
        int messageType;
        // The status picks the dialog title and icon. A status outside the four handled ones
        // throws IllegalStateException on the event thread.
        switch (result.status()) {
            case UPDATED -> {
                title = Messages.get("plugins.update.updated.title");
                messageType = JOptionPane.INFORMATION_MESSAGE;
            }
            case UP_TO_DATE -> {
                title = Messages.get("plugins.update.none.title");
                messageType = JOptionPane.INFORMATION_MESSAGE;
            }
            case NOT_PUBLISHED -> {
                title = Messages.get("plugins.update.unavailable.title");
                messageType = JOptionPane.INFORMATION_MESSAGE;
            }
            case FAILED -> {
                title = Messages.get("plugins.update.failed.title");
                messageType = JOptionPane.ERROR_MESSAGE;
            }
            default -> throw new IllegalStateException("Unhandled plugin update status: " + result.status());
        }

        // When updated() is true the text is the formatted installed message with name and
        // version; otherwise it is the service's own message.
        String message = result.updated()
                ? Messages.format("plugins.update.installed.message", String.valueOf(result.pluginName()), String.valueOf(result.availableVersion()))
                : result.message();

        Dialogs.showMessage(parent, message, title, messageType);
    }

    /**
     * Three outcomes: some plugins updated, none updated but some failed, or nothing happened.
     * With 2 updated and 1 failed, the text is the many-installed message, a blank line, then the
     * single-failed message, shown as a warning. With 2 updated and none failed, it is shown as
     * information.
     */
    private void showBatchResult(Component parent, PluginUpdateBatchResult batch) {
        long updated = batch.updatedCount();
        long failed = batch.failedCount();

        if (updated > 0) {
            String base = updated == 1
                    ? Messages.get("plugins.update.batch.installed.one")
                    : Messages.format("plugins.update.batch.installed.many", String.valueOf(updated));

            String message = base;
            if (failed > 0) {
                message += "\n\n" + (failed == 1
                        ? Messages.get("plugins.update.batch.failed.one")
                        : Messages.format("plugins.update.batch.failed.many", String.valueOf(failed)));
            }

            Dialogs.showMessage(parent, message,
                    Messages.get("plugins.update.batch.title"), failed > 0
                            ? JOptionPane.WARNING_MESSAGE
                            : JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // With nothing updated, the message of the first FAILED result is shown. If failedCount is
        // positive but no result has FAILED status, the generic check-failed text is used instead.
        if (failed > 0) {
            String firstError = batch.results().stream()
                    .filter(r -> r.status() == PluginUpdateResult.UpdateStatus.FAILED)
                    .map(PluginUpdateResult::message)
                    .findFirst()
                    .orElseGet(() -> Messages.get("plugins.update.batch.check.failed"));
            Dialogs.showMessage(parent, firstError,
                    Messages.get("plugins.update.failed.title"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        Dialogs.showMessage(parent, Messages.get("plugins.update.batch.none"),
                Messages.get("plugins.update.batch.title"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Unwraps one level of cause, because the exception passed to whenComplete can be a
     * CompletionException wrapping the real failure. Any exception with a cause is unwrapped this
     * way. Uses the message unless it is null or blank, in which case it falls back to the
     * exception's toString.
     */
    private String describeError(Throwable error) {
        Throwable root = error.getCause() == null ? error : error.getCause();
        return root.getMessage() != null && !root.getMessage().isBlank()
                ? root.getMessage()
                : root.toString();
    }

    /**
     * Returns HTML for a second line under the unverified notice: an indented file name, the
     * shortened SHA-256 and, when auto-reload is on, its tag. A null record gives an empty string,
     * so only the notice shows.
     */
    private String createLocalBadge(LocalPluginRecord record) {
        if (record == null) {
            return "";
        }
        var badge = new StringBuilder();
        badge.append("<br>&nbsp;&nbsp;&nbsp;")
                .append(escapeHtml(record.fileName()))
                .append(" • SHA-256 ")
                .append(escapeHtml(shortenHash(record.sha256())));
        if (record.autoReload()) {
            badge.append(" • ").append(escapeHtml(Messages.get("plugins.card.local.autoreload")));
        }
        return badge.toString();
    }

    /**
     * Hashes of 16 characters or fewer are returned unchanged, and null becomes the text "null". A
     * 64-character hex digest becomes its first 16 characters followed by an ellipsis.
     */
    private static String shortenHash(String hash) {
        if (hash == null || hash.length() <= 16) {
            return String.valueOf(hash);
        }
        return hash.substring(0, 16) + "…";
    }

    /**
     * Both arguments must be non-null because escapeHtml calls methods on them. The card's
     * fallbacks make sure of this.
     */
    private JLabel createInfoLabel(String key, String value) {
        return new JLabel("<html><b>" + escapeHtml(key) + "</b> " + escapeHtml(value) + "</html>");
    }

    /**
     * With no URL, the placeholder text keeps the link styling but gets no hand cursor or click
     * handler. Otherwise a click opens the unescaped URL in the system browser. A malformed URL
     * from URI.create, an unsupported Desktop or a failed browse are all caught and logged as
     * warnings.
     */
    private JLabel createLinkLabel(String key, String url) {
        String safeUrl = escapeHtml(url == null ? Messages.get("plugins.card.no.url") : url);
        var label = new JLabel("<html><b>" + escapeHtml(key)
                + "</b> <span style='color:#4ea1ff;text-decoration:underline;'>"
                + safeUrl
                + "</span></html>");
        if (url == null) {
            return label;
        }

        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    Desktop.getDesktop().browse(URI.create(url));
                } catch (Exception ex) {
                    log.warn("Failed to open plugin URL {}: {}", url, ex.getMessage());
                }
            }
        });
        return label;
    }

    /**
     * Replaces & first so the ampersands in the &lt; and &gt; entities it inserts are not escaped
     * again. A null value throws NullPointerException.
     */
    private String escapeHtml(String value) {
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * Square icon of the given size that paints a filled circle in a color derived from the seed,
     * with one capital letter centered on it in a contrasting color. The letter and both colors
     * are fixed at construction.
     */
    private static final class InitialsIcon implements Icon {
        private final int size;
        private final String initial;
        private final Color background;
        private final Color foreground;

        InitialsIcon(String seed, String displayName, int size) {
            this.size = size;
            this.initial = pickInitial(displayName, seed);
            this.background = colorFor(seed);
            this.foreground = textColorFor(background);
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Works on a copy of the Graphics so the hints, color and font set here do not carry
            // into the label's later painting. The copy is disposed in finally even if drawing
            // throws.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

                g2.setColor(background);
                g2.fillOval(x, y, size, size);

                g2.setColor(foreground);
                var base = c != null ? c.getFont() : g2.getFont();
                // The letter is bold at half the icon size; a 26-pixel icon gets a 13-point font.
                Font font = base.deriveFont(Font.BOLD, size * 0.5f);
                g2.setFont(font);
                FontMetrics fm = g2.getFontMetrics();
                // The letter is centered horizontally by its advance width. Vertically, the line
                // box is centered and the ascent added to find the baseline. For size 26, line
                // height 16 and ascent 12, the baseline is y + 5 + 12, which is y + 17.
                int textX = x + (size - fm.stringWidth(initial)) / 2;
                int textY = y + (size - fm.getHeight()) / 2 + fm.getAscent();
                g2.drawString(initial, textX, textY);
            } finally {
                g2.dispose();
            }
        }

        /**
         * The display name wins unless it is null or blank, then the seed is used; "?" is returned
         * when both are empty. Leading spaces are trimmed first, so "  git" gives "G".
         */
        private static String pickInitial(String displayName, String seed) {
            String source = displayName != null && !displayName.isBlank() ? displayName : seed;
            if (source == null || source.isBlank()) {
                return "?";
            }
            String trimmed = source.trim();
            return trimmed.substring(0, 1).toUpperCase();
        }

        /**
         * floorMod keeps the hue non-negative even for a negative hashCode: -7 maps to 353, a hue
         * of about 0.98. A null seed gives hue 0. Saturation and brightness are fixed, so only the
         * hue varies between plugins.
         */
        private static Color colorFor(String seed) {
            int hash = seed == null ? 0 : seed.hashCode();
            float hue = Math.floorMod(hash, 360) / 360f;
            return Color.getHSBColor(hue, 0.55f, 0.7f);
        }

        private static Color textColorFor(Color bg) {
            // Weighted luma on a 0 to 1 scale picks dark text on light circles and white
            // otherwise. For a hue of 60/360 the background is about (178, 178, 80), giving a luma
            // near 0.65, so the text is dark.
            double luma = (0.299 * bg.getRed() + 0.587 * bg.getGreen() + 0.114 * bg.getBlue()) / 255.0;
            return luma > 0.6 ? new Color(32, 32, 32) : Color.WHITE;
        }
    }

}
