/*
 * Builds and shows a modal confirmation for installing a local plugin bundle and returns the
 * user's decision. It combines a heading naming the file and version, the plugin warning text in a
 * scrollable monospaced area, a grid of bundle details with the declared plugins, and a footer
 * with two checkboxes and Cancel/Install. Install stays disabled until the warning has been
 * scrolled to its end and the acknowledgement is ticked. confirm blocks in setVisible until the
 * dialog is disposed, then returns whatever the Install action stored, or the preset cancelled
 * choice.
 */
package dev.brivezo.commander.ui.pluginManagement;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.plugin.LocalPluginCandidate;
import dev.brivezo.commander.plugin.PluginInfo;
import dev.brivezo.commander.plugin.PluginMetadata;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;

public class LocalPluginWarningDialog {

    /**
     * Initial dialog size; minimumSize stops the user from shrinking it below 600×480.
     */
    private static final Dimension preferredSize = new Dimension(880, 720);
    private static final Dimension minimumSize = new Dimension(600, 480);

    /**
     * Meant for the event thread; a null owner leaves the dialog without an owner and
     * setLocationRelativeTo centres it on screen.
     */
    public Choice confirm(Window owner, PluginInfo pluginInfo, LocalPluginCandidate candidate) {
        JDialog dialog = new JDialog(owner, warningTitle(), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // A one-element array lets the Install lambda replace the result; it starts as cancelled,
        // so Cancel, Escape or the window close all return accepted false.
        Choice[] choice = {Choice.cancelled()};
        JCheckBox acknowledge = new JCheckBox(Messages.getMessage("plugins.local.warning.acknowledge"));
        acknowledge.setFont(acknowledge.getFont().deriveFont(Font.BOLD));

        JCheckBox autoReload = new JCheckBox(Messages.getMessage("plugins.local.warning.autoreload"));
        // Auto-reload starts ticked and is read only when Install is pressed.
        autoReload.setSelected(true);
        autoReload.setToolTipText(Messages.getMessage("plugins.local.warning.autoreload.tooltip"));

        JButton install = new JButton(Messages.getMessage("plugins.local.warning.install"));
        // Starts disabled; only refreshEnabled enables it.
        install.setEnabled(false);
        install.addActionListener(e -> {
            choice[0] = new Choice(true, autoReload.isSelected());
            dialog.dispose();
        });

        JButton cancel = new JButton(Messages.getMessage("common.cancel"));
        cancel.addActionListener(e -> dialog.dispose());

        JScrollPane scrollPane = createWarningPane(pluginInfo);
        // Install is only enabled once the warning has been scrolled to the
        // end and acknowledged.
        boolean[] reachedEnd = {false};
        // Rechecks both conditions each time; unticking the acknowledgement disables Install
        // again, but reachedEnd never returns to false once set.
        Runnable refreshEnabled = () -> install.setEnabled(reachedEnd[0] && acknowledge.isSelected());
        acknowledge.addActionListener(e -> refreshEnabled.run());

        JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
        verticalScrollBar.addAdjustmentListener(e -> {
            // The highest value the scrollbar can reach is its maximum minus the visible extent.
            // Example: maximum 1000 and visible 400 give 600, so a value of 596 or more counts as
            // the bottom.
            int maximum = verticalScrollBar.getMaximum() - verticalScrollBar.getVisibleAmount();
            // A few pixels of slack still count as reaching the bottom.
            if (verticalScrollBar.getValue() >= maximum - 4) {
                reachedEnd[0] = true;
                refreshEnabled.run();
            }
        });

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(12, 14, 10, 14));
        content.add(createHeader(pluginInfo, candidate), BorderLayout.NORTH);

        JPanel centre = new JPanel(new BorderLayout(0, 10));
        centre.setOpaque(false);
        centre.add(scrollPane, BorderLayout.CENTER);
        centre.add(buildBundleInfo(candidate), BorderLayout.SOUTH);
        content.add(centre, BorderLayout.CENTER);

        JPanel checkboxPanel = new JPanel();
        checkboxPanel.setLayout(new BoxLayout(checkboxPanel, BoxLayout.Y_AXIS));
        checkboxPanel.setOpaque(false);
        checkboxPanel.add(acknowledge);
        checkboxPanel.add(autoReload);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        buttons.add(cancel);
        buttons.add(install);

        JPanel footer = new JPanel(new BorderLayout(12, 8));
        footer.setOpaque(false);
        footer.add(checkboxPanel, BorderLayout.CENTER);
        footer.add(buttons, BorderLayout.EAST);
        content.add(footer, BorderLayout.SOUTH);

        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        dialog.getRootPane().getActionMap().put("cancel", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        // Enter triggers Cancel rather than Install.
        dialog.getRootPane().setDefaultButton(cancel);
        dialog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // Deferred with invokeLater so the viewport has its final size before the position
                // reset and the check for text that fits without scrolling.
                SwingUtilities.invokeLater(() -> {
                    // Reset to the top once the dialog is laid out.
                    scrollPane.getViewport().setViewPosition(new Point(0, 0));

                    // If nothing needs scrolling, the end already counts as reached.
                    if (verticalScrollBar.getVisibleAmount() >= verticalScrollBar.getMaximum()) {
                        reachedEnd[0] = true;
                        refreshEnabled.run();
                    }
                });
            }
        });
        dialog.setContentPane(content);
        // setSize instead of pack, so the dialog opens at 880×720 whatever the content's preferred
        // size.
        dialog.setSize(preferredSize);
        dialog.setMinimumSize(minimumSize);
        dialog.setLocationRelativeTo(owner);
        // Blocks here because the dialog is application modal, until one of the dispose calls
        // closes it.
        dialog.setVisible(true);
        return choice[0];
    }

    private JComponent createHeader(PluginInfo info, LocalPluginCandidate candidate) {
        JPanel panel = new JPanel(new BorderLayout(0, 4));
        panel.setOpaque(false);

        // The warning sign and warningColor set the heading apart; the colour falls back to the
        // label's own foreground.
        JLabel title = new JLabel("⚠  " + warningTitle());
        title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() + 4));
        title.setForeground(warningColor(title.getForeground()));
        panel.add(title, BorderLayout.NORTH);

        // A null version shows the unversioned text; a replacement bundle gets the replacing
        // subtitle with the same file name and version text.
        String versionText = info.version() == null
                ? Messages.getMessage("plugins.local.warning.unversioned")
                : Messages.formatMessage("plugins.local.warning.version", info.version());
        JLabel subtitle = new JLabel(candidate.isReplacement()
                ? Messages.formatMessage("plugins.local.warning.subtitle.replacing", candidate.fileName(), versionText)
                : Messages.formatMessage("plugins.local.warning.subtitle", candidate.fileName(), versionText));
        panel.add(subtitle, BorderLayout.CENTER);
        return panel;
    }

    private JScrollPane createWarningPane(PluginInfo pluginInfo) {
        // Line wrap is off, so long lines scroll horizontally; only vertical scrolling counts
        // towards unlocking Install.
        JTextArea text = new JTextArea(pluginInfo.text());
        text.setEditable(false);
        text.setLineWrap(false);
        text.setFont(monoFont());
        text.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        ((DefaultCaret) text.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        text.setCaretPosition(0);

        JScrollPane scrollPane = new JScrollPane(text);
        // Each scroll unit moves 16 pixels.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        return scrollPane;
    }

    /**
     * Rows are numbered with row++; the replacement row, added last, uses row without incrementing
     * because nothing follows it.
     */
    private JComponent buildBundleInfo(LocalPluginCandidate candidate) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(Messages.getMessage("plugins.local.bundle.title")),
                BorderFactory.createEmptyBorder(4, 8, 8, 8)));

        int row = 0;
        addRow(panel, row++, Messages.getMessage("plugins.local.bundle.from"), newLabel(candidate.source().toString()));
        addRow(panel, row++, Messages.getMessage("plugins.local.bundle.stored.as"), newLabel(candidate.fileName()));
        addRow(panel, row++, Messages.getMessage("plugins.local.bundle.size"), newLabel(formatSize(candidate.sizeBytes())));
        // Shown in the monospaced font like the warning text; its row label is a fixed string, not
        // a message key.
        JLabel digest = new JLabel(candidate.displayDigest());
        digest.setFont(monoFont());
        digest.setToolTipText(Messages.getMessage("plugins.local.bundle.digest.tooltip"));
        addRow(panel, row++, "SHA-256:", digest);

        // Every declaration field passes through escapeHtml before it enters the HTML label, so
        // markup in a name, id or licence shows as text. Each entry spans three lines: name,
        // version and id; type and class; author and licence. With no declarations, only the
        // unverified note remains.
        StringBuilder declares = new StringBuilder("<html>");
        for (PluginMetadata declaration : candidate.declarations()) {
            declares.append("<b>").append(escapeHtml(declaration.name())).append("</b> ")
                    .append(escapeHtml(declaration.version()))
                    .append(" &nbsp;<i>").append(escapeHtml(declaration.id())).append("</i><br>")
                    .append("&nbsp;&nbsp;&nbsp;").append(escapeHtml(String.valueOf(declaration.type())))
                    .append(" • ")
                    .append(Messages.formatMessage("plugins.local.bundle.class", escapeHtml(declaration.className())))
                    .append("<br>&nbsp;&nbsp;&nbsp;")
                    .append(Messages.formatMessage("plugins.local.bundle.author.licence",
                            escapeHtml(declaration.author()), escapeHtml(declaration.license())))
                    .append("<br>");
        }
        declares.append("<i>").append(Messages.getMessage("plugins.local.bundle.unverified.note")).append("</i></html>");
        addRow(panel, row++, Messages.getMessage("plugins.local.bundle.declares"), new JLabel(declares.toString()));

        if (candidate.isReplacement()) {
            // A null installedAt means no approval time is recorded, and the row shows the
            // unknown-replacement text instead.
            String installedAt = candidate.replaces().installedAt();
            JLabel replaces = newLabel(installedAt == null
                    ? Messages.getMessage("plugins.local.bundle.replaces.unknown")
                    : Messages.formatMessage("plugins.local.bundle.replaces.approved", installedAt));
            addRow(panel, row, Messages.getMessage("plugins.local.bundle.replaces"), replaces);
        }
        return panel;
    }

    /**
     * Column 0 holds the bold label anchored top-left; column 1 takes all spare width, so long
     * values such as the HTML declaration list stretch across the panel.
     */
    private static void addRow(JPanel panel, int row, String label, JComponent value) {
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = row;
        labelConstraints.anchor = GridBagConstraints.NORTHWEST;
        labelConstraints.insets = new Insets(2, 0, 2, 10);
        JLabel labelComponent = new JLabel(label);
        labelComponent.setFont(labelComponent.getFont().deriveFont(Font.BOLD));
        panel.add(labelComponent, labelConstraints);

        GridBagConstraints valueConstraints = new GridBagConstraints();
        valueConstraints.gridx = 1;
        valueConstraints.gridy = row;
        valueConstraints.weightx = 1d;
        valueConstraints.fill = GridBagConstraints.HORIZONTAL;
        valueConstraints.anchor = GridBagConstraints.NORTHWEST;
        valueConstraints.insets = new Insets(2, 0, 2, 0);
        panel.add(value, valueConstraints);
    }

    private static JLabel newLabel(String text) {
        return new JLabel(text);
    }

    /**
     * Thresholds are powers of 1024, with one decimal formatted in the default locale. Example:
     * 512 stays in bytes, 1536 gives 1.5 in KB, 3145728 gives 3.0 in MB.
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) {
            return Messages.formatMessage("plugins.local.size.bytes", String.valueOf(bytes));
        }
        if (bytes < 1024 * 1024) {
            return Messages.formatMessage("plugins.local.size.kb", String.format("%.1f", bytes / 1024d));
        }
        return Messages.formatMessage("plugins.local.size.mb", String.format("%.1f", bytes / (1024d * 1024d)));
    }

    private static String warningTitle() {
        return Messages.getMessage("plugins.local.warning.title");
    }

    private static String escapeHtml(String value) {
        // Null becomes empty; & is replaced first so the entities added for < and > are not
        // escaped again.
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The current look and feel may not define this key; when it is null the given colour is used.
     */
    private static Color warningColor(Color fallback) {
        Color warning = UIManager.getColor("Component.warning.focusedBorderColor");
        return warning != null ? warning : fallback;
    }

    /**
     * Takes the size from defaultFont, then Label.font, then 13 points when neither exists,
     * keeping the monospaced text in step with the surrounding UI.
     */
    private static Font monoFont() {
        Font base = UIManager.getFont("defaultFont");
        if (base == null) {
            base = UIManager.getFont("Label.font");
        }
        int size = base == null ? 13 : base.getSize();
        return new Font(Font.MONOSPACED, Font.PLAIN, size);
    }

    /**
     * The outcome of the warning dialog. The caller should only proceed with
     * installation when {@link #accepted} is {@code true}.
     */
    public record Choice(boolean accepted, boolean autoReload) {
        /**
         * Both flags false, the result when the dialog closes without Install.
         */
        static Choice cancelled() {
            return new Choice(false, false);
        }
    }

}
