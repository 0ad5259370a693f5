package dev.brivezo.commander.ui.settings;

import com.google.inject.Inject;

import dev.brivezo.commander.common.SettingDescriptor;
import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.service.SettingsRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.View;

import lombok.extern.slf4j.Slf4j;

/**
 * Dialog for editing settings. Shows the settings registered with {@link SettingsRegistry},
 * optionally filtered by a search term typed into the search bar.
 *
 * <p>Open with {@link #show(JFrame)}.
 */
@Slf4j
public class SettingsDialog {

    @Inject
    private SettingsRegistry settingsService;

    /**
     * Shows the settings dialog as a modal window over {@code owner}.
     *
     * @param owner the frame to centre on
     */
    public void show(JFrame owner) {
        // A new view is made for each show, so no search or rows carry over between openings.
        new SettingsDialogView(owner).buildDialog();
    }

    /** Per-show view holding the dialog, the result list and Swing component references. */
    private final class SettingsDialogView {

        private final JFrame owner;
        private final JDialog dialog;
        private final JTextField searchField = new JTextField();
        private final JPanel resultsPanel = new ScrollableContentPanel();
        private final JLabel noMatchLabel = new JLabel(Messages.getMessage("settings.dialog.no.match"), SwingConstants.CENTER);
        /** Viewport used for sizing the wrapped description text so it never has to be truncated. */
        private JViewport viewport;
        /** Viewport width the rows were last laid out for; resizes close to this are ignored. */
        private int viewportWidthAtLayout;

        private SettingsDialogView(JFrame owner) {
            this.owner = owner;
            dialog = new JDialog(owner, Messages.getMessage("settings.dialog.title"), true);
        }

        private void buildDialog() {
            // Closing the window disposes the dialog, which ends the blocking setVisible call.
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            JPanel content = new JPanel(new BorderLayout(0, 10));
            content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            content.add(createSearchBar(), BorderLayout.NORTH);
            content.add(createResultsPane(), BorderLayout.CENTER);
            content.add(createButtonBar(), BorderLayout.SOUTH);
            bindEscapeKey(content);
            dialog.setContentPane(content);
            dialog.setSize(820, 520);
            // The first fill runs before the dialog is shown, so widths come from the dialog-size
            // fallback until the viewport is laid out.
            refreshResults();
            dialog.setLocationRelativeTo(owner);
            // This is queued because setVisible below does not return until the dialog closes. The
            // modal event loop runs the request.
            SwingUtilities.invokeLater(searchField::requestFocusInWindow); // runs once the modal dialog shows
            dialog.setVisible(true); // blocking, modal
        }

        /** Builds the search bar: a "Search:" label and the search field. */
        private JComponent createSearchBar() {
            JPanel bar = new JPanel(new BorderLayout(8, 0));

            JLabel label = new JLabel(Messages.getMessage("settings.dialog.search"));
            bar.add(label, BorderLayout.WEST);

            searchField.putClientProperty("JTextField.placeholderText", Messages.getMessage("settings.dialog.search.placeholder"));
            searchField.getDocument().addDocumentListener(new DocumentListener() {
                // Every edit rebuilds the whole list from a new search.
                @Override public void insertUpdate(DocumentEvent e) { refreshResults(); }
                @Override public void removeUpdate(DocumentEvent e) { refreshResults(); }
                @Override public void changedUpdate(DocumentEvent e) { refreshResults(); }
            });
            bar.add(searchField, BorderLayout.CENTER);

            return bar;
        }

        /** Builds the scrollable, single-column list of categories and matching settings. */
        private JComponent createResultsPane() {
            resultsPanel.setLayout(new BoxLayout(resultsPanel, BoxLayout.Y_AXIS));
            JScrollPane scrollPane = new JScrollPane(resultsPanel,
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.getVerticalScrollBar().setUnitIncrement(16);
            viewport = scrollPane.getViewport();

            // Re-wrap descriptions when the viewport width changes to a meaningfully new value.
            // Resizes that stay close to the width we last laid out for are ignored, so the
            // relayout that the viewport itself triggers (as its scrollbar appears/disappears)
            // does not keep rebuilding the rows.
            viewport.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // A zero width means the viewport is not laid out yet. A change under 16
                    // pixels, such as a scrollbar appearing, keeps the current rows.
                    if (viewport.getWidth() > 0
                            && Math.abs(viewport.getWidth() - viewportWidthAtLayout) >= 16) {
                        refreshResults();
                    }
                }
            });

            return scrollPane;
        }

        /** Binds the Escape key on {@code component} to close the dialog. */
        private void bindEscapeKey(JComponent component) {
            // Escape closes the dialog wherever focus is inside the content pane.
            component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeSettings");
            component.getActionMap().put("closeSettings", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                }
            });
        }

        /** Builds the close button bar anchored at the bottom. */
        private JComponent createButtonBar() {
            JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            JButton close = new JButton(Messages.getMessage("common.close"));
            close.addActionListener(e -> dialog.dispose());
            bar.add(close);
            return bar;
        }

        /** Rebuilds the result rows from the current search term. */
        private void refreshResults() {
            // The no-match label is reused, and removeAll detaches it before it may be added
            // again.
            resultsPanel.removeAll();
            // Snapshot the width the rows are laid out for, so componentResized can ignore the
            // resizes that a layout pass itself causes (e.g. a scrollbar appearing and shrinking
            // the viewport).
            viewportWidthAtLayout = viewportWidth();
            List<SettingDescriptor> matches = settingsService.search(searchField.getText());
            if (matches.isEmpty()) {
                noMatchLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
                resultsPanel.add(Box.createVerticalStrut(24));
                resultsPanel.add(noMatchLabel);
            } else {
                // Starting at null means the first setting always gets a header.
                String currentCategory = null;
                for (SettingDescriptor setting : matches) {
                    // A header is added only where the category differs from the previous
                    // setting's. Matches must come grouped by category, or the same category gets
                    // a second header.
                    if (!setting.category().equals(currentCategory)) {
                        currentCategory = setting.category();
                        resultsPanel.add(createCategoryHeader(currentCategory));
                    }
                    resultsPanel.add(createSettingRow(setting));
                }
            }
            resultsPanel.add(Box.createVerticalGlue());
            resultsPanel.revalidate();
            resultsPanel.repaint();
        }

        /** Builds a full-width category header row. */
        private JComponent createCategoryHeader(String category) {
            JLabel header = new JLabel(category);
            header.setFont(header.getFont().deriveFont(Font.BOLD));
            header.setBorder(BorderFactory.createEmptyBorder(10, 2, 4, 2));
            header.setAlignmentX(Component.LEFT_ALIGNMENT);
            JPanel row = new JPanel(new BorderLayout());
            // The height is capped at the label plus its 10 + 4 border, so the box layout never
            // gives a header extra height.
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, header.getPreferredSize().height + 14));
            row.add(header, BorderLayout.WEST);
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            return row;
        }

        /** Builds a full-width setting row: label and hint on the left, the value editor on the right. */
        private JComponent createSettingRow(SettingDescriptor setting) {
            JPanel row = new JPanel(new BorderLayout(12, 0)) {
                @Override
                public Dimension getMaximumSize() {
                    // The maximum height is pinned to the preferred height, so the vertical box
                    // never stretches a row. The width is left unbounded so the row spans the
                    // viewport.
                    return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
                }
            };
            row.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
            row.setAlignmentX(Component.LEFT_ALIGNMENT);

            JComponent editor = createEditor(setting);
            // The editor is built first because its width decides how much room the description
            // gets.
            int textWidth = computeTextWidth(editor.getPreferredSize().width);

            JPanel leftColumn = new JPanel();
            leftColumn.setOpaque(false);
            leftColumn.setLayout(new BoxLayout(leftColumn, BoxLayout.Y_AXIS));
            JLabel title = new JLabel(setting.label());
            title.setFont(title.getFont().deriveFont(Font.BOLD));
            title.setAlignmentX(Component.LEFT_ALIGNMENT);
            leftColumn.add(title);
            // A null or blank description adds no hint line.
            if (setting.description() != null && !setting.description().isBlank()) {
                WrappingTextArea hint = new WrappingTextArea(setting.description(), textWidth);
                hint.setForeground(hintColor());
                hint.setAlignmentX(Component.LEFT_ALIGNMENT);
                leftColumn.add(hint);
            }
            row.add(leftColumn, BorderLayout.CENTER);

            JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
            right.setOpaque(false);
            right.add(editor);
            row.add(right, BorderLayout.EAST);
            return row;
        }

        /**
         * Width available for a setting description: the viewport width minus the editor and a
         * fixed allowance for the row padding and gaps, but never less than 220.
         */
        private int computeTextWidth(int editorWidth) {
            // For example, a 700 viewport with an 80 editor gives 700 - 80 - 44 = 576. A 300
            // viewport with a 200 editor would give 56, so it is raised to 220.
            return Math.max(220, viewportWidth() - editorWidth - 44);
        }

        /** Current usable width of the results viewport, or a sane default before it is laid out. */
        private int viewportWidth() {
            if (viewport != null && viewport.getWidth() > 0) {
                return viewport.getWidth();
            }
            // Before the first layout the dialog width stands in. At the 820 set in buildDialog
            // this gives 792.
            return Math.max(220, dialog.getWidth() - 28);
        }

        /** Creates the value editor appropriate to the setting type, wired to push changes back. */
        private JComponent createEditor(SettingDescriptor setting) {
            Object current = settingsService.getValue(setting);
            return switch (setting.type()) {
                case BOOLEAN -> createCheckBox(setting, current);
                case INTEGER -> createSpinner(setting, current);
                case ENUM -> createComboBox(setting, current);
                case STRING -> createTextField(setting, current);
            };
        }

        private JComponent createCheckBox(SettingDescriptor setting, Object current) {
            JCheckBox box = new JCheckBox();
            box.setSelected(Boolean.TRUE.equals(current));
            // Any value other than Boolean.TRUE, including null, shows as unchecked.
            box.addActionListener(e -> settingsService.setValue(setting, Boolean.valueOf(box.isSelected())));
            return box;
        }

        private JComponent createSpinner(SettingDescriptor setting, Object current) {
            // A stored value that is not a Number falls back to the default, which must itself be
            // a Number.
            int value = current instanceof Number n ? n.intValue() : ((Number) setting.defaultValue()).intValue();
            Integer min = setting.min();
            Integer max = setting.max();
            // A null min or max leaves that side unbounded. SpinnerNumberModel rejects a value
            // outside min..max with IllegalArgumentException.
            SpinnerNumberModel model = new SpinnerNumberModel(Integer.valueOf(value), min, max, Integer.valueOf(1));
            JSpinner spinner = new JSpinner(model);
            // Keep the spinner narrow rather than letting it stretch.
            spinner.setPreferredSize(new Dimension(80, spinner.getPreferredSize().height));
            // Every step of the spinner writes a value, not only the final one.
            spinner.addChangeListener(e -> settingsService.setValue(setting, Integer.valueOf(model.getNumber().intValue())));
            return spinner;
        }

        private JComponent createComboBox(SettingDescriptor setting, Object current) {
            JComboBox<String> combo = new JComboBox<>(setting.options().toArray(new String[0]));
            // Show each option as a localized label while the stored value stays the identifier key.
            combo.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                              boolean isSelected, boolean cellHasFocus) {
                    return super.getListCellRendererComponent(
                            list, setting.optionLabel((String) value), index, isSelected, cellHasFocus);
                }
            });
            // A value not in the options leaves the uneditable combo on its current item, which is
            // the first option.
            combo.setSelectedItem(current == null ? setting.defaultValue() : current.toString());
            // This listener is added after the initial selection, so opening the dialog writes
            // nothing back.
            combo.addActionListener(e -> settingsService.setValue(setting, combo.getSelectedItem()));
            return combo;
        }

        private JComponent createTextField(SettingDescriptor setting, Object current) {
            // A null value shows an empty field.
            JTextField field = new JTextField(current == null ? "" : current.toString());
            field.setPreferredSize(new Dimension(200, field.getPreferredSize().height));
            // Both Enter and focus loss commit, so the same text may be written twice.
            Runnable commit = () -> settingsService.setValue(setting, field.getText());
            field.addActionListener(e -> commit.run());
            field.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    commit.run();
                }
            });
            return field;
        }

        /** Secondary text colour derived from the look-and-feel foreground colour. */
        private Color hintColor() {
            Color base = new JLabel().getForeground();
            // Alpha 160 of 255 dims the hint against the label colour.
            return new Color(base.getRed(), base.getGreen(), base.getBlue(), 160);
        }

        /**
         * The rows stack in a single column: the inner panel tracks the viewport width so each
         * row spans the full width and the value sits on the right, while the height follows the
         * content and vertical scrolling is allowed.
         */
        private final class ScrollableContentPanel extends JPanel implements Scrollable {

            @Override
            public Dimension getPreferredScrollableViewportSize() {
                return getPreferredSize();
            }

            @Override
            public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
                return 16;
            }

            @Override
            public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
                // One block scrolls a full visible page.
                return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
            }

            @Override
            public boolean getScrollableTracksViewportWidth() {
                // The panel always takes the viewport width, so rows wrap instead of scrolling
                // sideways.
                return true;
            }

            @Override
            public boolean getScrollableTracksViewportHeight() {
                // The height follows the rows, so vertical scrolling appears once they outgrow the
                // viewport.
                return false;
            }
        }

        /**
         * A read-only, borderless, transparent text area that wraps long text onto multiple lines
         * instead of truncating it with an ellipsis. It reports a preferred height based on
         * {@code wrapWidth} so the vertical box layout gives the rows enough vertical room to
         * show every line, and it fills the width of its column.
         */
        private static final class WrappingTextArea extends JTextArea {

            private final int wrapWidth;

            private WrappingTextArea(String text, int wrapWidth) {
                super(text);
                this.wrapWidth = wrapWidth;
                setEditable(false);
                setFocusable(false);
                // Without a highlighter, selected text shows no highlight.
                setHighlighter(null);
                setLineWrap(true);
                setWrapStyleWord(true);
                setOpaque(false);
                setBorder(BorderFactory.createEmptyBorder());
                // The label font keeps the hint in the same style as the titles.
                setFont(UIManager.getFont("Label.font"));
            }

            @Override
            public Dimension getPreferredSize() {
                // The real width is used once the area has been laid out. Before that the width
                // passed in at construction is used, so the first layout already reserves enough
                // lines.
                int width = getWidth() > 0 ? getWidth() : wrapWidth;
                Insets insets = getInsets();
                View rootView = getUI().getRootView(this);
                // The height is unbounded so the root view wraps only by width. The width is
                // clamped to at least 1 so narrow insets never pass zero or a negative span.
                rootView.setSize(Math.max(1, width - insets.left - insets.right), Integer.MAX_VALUE);
                int height = (int) Math.ceil(rootView.getPreferredSpan(View.Y_AXIS)) + insets.top + insets.bottom;
                // The preferred width stays at wrapWidth while the height follows the current
                // width, so the column's layout is not pushed wider by the text.
                return new Dimension(wrapWidth, height);
            }

            @Override
            public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }

            @Override
            public void setBounds(int x, int y, int width, int height) {
                // Relayout only when the width really changes. The new width changes how the text
                // wraps, so the preferred height must be computed again. Revalidating on every
                // move would trigger needless layout passes.
                boolean widthChanged = width != getWidth();
                super.setBounds(x, y, width, height);
                if (widthChanged) {
                    revalidate();
                }
            }
        }
    }
}
