/*
 * Provides a modal Swing dialog for browsing, editing, previewing and saving themes, backed by an
 * injected ThemeService and EventBus. Each call to show builds a fresh inner dialog object, which
 * fills the theme list from the service and loads the selected theme into the name, base, font and
 * colour fields. Every field change rebuilds a scheme from the form and publishes it as a preview
 * ThemeChangedEvent, while an updatingForm flag keeps programmatic form loads from sending one
 * preview per field. Buttons call the service to create, duplicate, delete, save or activate, then
 * re-select by the returned id. Closing the window publishes the service's active scheme again, so
 * unsaved previews are undone.
 */
package dev.brivezo.commander.ui.theme;

import com.google.inject.Inject;

import dev.brivezo.commander.common.FontSettings;
import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.common.ThemeSettings;
import dev.brivezo.commander.config.EventBus;
import dev.brivezo.commander.event.ThemeChangedEvent;
import dev.brivezo.commander.service.ThemeService;
import dev.brivezo.platform.BrivezoThemeScheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import lombok.extern.slf4j.Slf4j;

/**
 * Описание: Theme manager and editor: pick a theme from a list, edit base
 * L&F and font settings, override individual colours with a colour picker,
 * save the result, and set it as the active theme. A live preview reuses
 * the app-wide {@link ThemeChangedEvent} path — edits show up immediately.
 *
 * Functionality:
 *     - List of available themes (built-in + user-saved) with active marker.
 *     - Form: name, base skin, font family/size, and a colour override list.
 *     - Create / duplicate / delete / save / set active.
 *     - Live preview via a non-persistent ThemeChangedEvent while editing.
 */
@Slf4j
public class ThemeEditor {

	/** Keys always listed first in the colour editor, when the scheme or
	 *  UIManager has a value for them. */
	private static final List<String> COLOR_KEYS = List.of(
		"Panel.background",
		"Panel.foreground",
		"Table.background",
		"Table.foreground",
		"Table.selectionBackground",
		"Table.selectionForeground",
		"Table.gridColor",
		"TableHeader.background",
		"TableHeader.foreground",
		"List.background",
		"List.foreground",
		"List.selectionBackground",
		"List.selectionForeground",
		"MenuBar.background",
		"MenuBar.foreground",
		"TextField.background",
		"TextField.foreground",
		"Component.focusColor",
		"Component.linkColor");

	/**
	 * Field-injected, so both services are null until the injector has populated this instance;
	 * show must not be called before that.
	 */
	@Inject
	private ThemeService themeService;
	@Inject
	private EventBus eventBus;

	/**
	 * Each call creates a new dialog with its own form state; because the dialog is modal, this
	 * returns only after the user closes it.
	 */
	public void show(JFrame owner) {
		new ThemeEditorDialog(owner).open();
	}

	/**
	 * Holds all per-opening state (list model, form widgets, overrides, selection); the listeners
	 * it registers read and write these fields on the event thread.
	 */
	private final class ThemeEditorDialog {

		private final JFrame owner;
		private final JDialog dialog;
		/**
		 * Refilled from scratch by selectTheme after every create, duplicate, delete or save, so
		 * the list always matches the service.
		 */
		private final DefaultListModel<ThemeService.ThemeSummary> listModel = new DefaultListModel<>();
		private final JList<ThemeService.ThemeSummary> themeList = new JList<>(listModel);

		private final JTextField nameField = new JTextField();
		/**
		 * Maps each friendly base-skin label to the value stored in the scheme; buildScheme reads
		 * label to value, and selectBase searches the reverse way.
		 */
		private final LinkedHashMap<String, String> baseOptions = ThemeSettings.getThemeOptions();
		/** Friendly base-skin labels, the keys of {@link #baseOptions}. */
		private final JComboBox<String> baseCombo =
			new JComboBox<>(baseOptions.keySet().toArray(String[]::new));
		/**
		 * Starts with the installed font families; selectFont may insert a scheme's family at
		 * index 0 when it is not installed.
		 */
		private final JComboBox<String> fontCombo =
			new JComboBox<>(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		/**
		 * Range 8 to 32 points in steps of 1, starting at FontSettings.DEFAULT_SIZE until a theme
		 * is loaded.
		 */
		private final JSpinner sizeSpinner = new JSpinner(new SpinnerNumberModel(FontSettings.DEFAULT_SIZE, 8, 32, 1));

		private final JPanel colorsPanel = new JPanel();
		private final JButton duplicateButton = new JButton(Messages.getMessage("theme.button.duplicate"));
		private final JButton deleteButton = new JButton(Messages.getMessage("common.delete"));
		private final JButton setActiveButton = new JButton(Messages.getMessage("theme.button.set.active"));
		private final JButton saveButton = new JButton(Messages.getMessage("common.save"));

		/** Ordered colour overrides currently shown in the form. */
		private final LinkedHashMap<String, String> colorOverrides = new LinkedHashMap<>();

		/**
		 * Id of the theme loaded into the form; null until the first successful selection, and
		 * every action method returns early while it is null.
		 */
		private String selectedId;
		/**
		 * True only while loadSelectedTheme writes the widgets; their listeners fire then, and
		 * onFormChanged checks this flag so no preview is sent per field.
		 */
		private boolean updatingForm;

		private ThemeEditorDialog(JFrame owner) {
			this.owner = owner;
			// The third argument makes the dialog modal, which is why setVisible at the end of
			// open blocks.
			this.dialog = new JDialog(owner, Messages.getMessage("theme.dialog.title"), true);
		}

		private void open() {
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

			JPanel root = new JPanel(new BorderLayout(12, 12));
			root.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			root.add(createListPanel(), BorderLayout.WEST);
			root.add(createFormPanel(), BorderLayout.CENTER);
			root.add(createButtonPanel(), BorderLayout.SOUTH);

			// Selecting before the dialog becomes visible triggers the list listener, so the form
			// and a first preview are ready when the window appears.
			selectTheme(themeService.activeThemeId());

			dialog.setContentPane(root);
			dialog.setSize(820, 560);
			dialog.setLocationRelativeTo(owner);

			// WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever child component holds
			// focus.
			root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeThemes");
			root.getActionMap().put("closeThemes", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent event) {
					dialog.dispose();
				}
			});
			// windowClosed fires for every dispose path here, including Escape, Close, activation
			// and the window's close button, so the active scheme is always re-published after a
			// preview.
			dialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent event) {
					// Re-publish the real active scheme so any previews revert.
					eventBus.publish(new ThemeChangedEvent(
						ThemeEditor.this, themeService.activeScheme()));
				}
			});

			// Blocks until the dialog is disposed because the dialog is modal.
			dialog.setVisible(true);
		}

		// ── Layout construction ──────────────────────────────────────────

		private JPanel createListPanel() {
			// Width is fixed at 240 and the height of 0 lets BorderLayout stretch the panel
			// vertically.
			JPanel panel = new JPanel(new BorderLayout(0, 8));
			panel.setPreferredSize(new Dimension(240, 0));

			themeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			themeList.setCellRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index,
															  boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					ThemeService.ThemeSummary summary = (ThemeService.ThemeSummary) value;
					// Built-in themes get a localized suffix and the active one a trailing star,
					// for example a read-only active theme renders as its name, the suffix, then
					// two spaces and a star.
					String text = summary.name() + (summary.readOnly()
						? Messages.getMessage("theme.list.builtin.suffix") : "");
					if (summary.active()) {
						text += "  \u2605";
					}
					setText(text);
					return this;
				}
			});
			themeList.addListSelectionListener(event -> {
				// Ignores intermediate events during a mouse drag so the theme is loaded once per
				// final selection.
				if (!event.getValueIsAdjusting()) {
					loadSelectedTheme();
				}
			});
			panel.add(new JLabel(Messages.getMessage("theme.list.label")), BorderLayout.NORTH);
			panel.add(new JScrollPane(themeList), BorderLayout.CENTER);

			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
			JButton newButton = new JButton(Messages.getMessage("theme.button.new"));
			newButton.addActionListener(event -> createTheme());
			duplicateButton.addActionListener(event -> duplicateTheme());
			deleteButton.addActionListener(event -> deleteTheme());
			buttons.add(newButton);
			buttons.add(duplicateButton);
			buttons.add(deleteButton);
			panel.add(buttons, BorderLayout.SOUTH);

			return panel;
		}

		private JPanel createFormPanel() {
			JPanel panel = new JPanel(new BorderLayout(0, 10));

			JPanel top = new JPanel();
			top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));

			JPanel nameRow = new JPanel(new BorderLayout(8, 0));
			nameRow.add(new JLabel(Messages.getMessage("theme.label.name")), BorderLayout.WEST);
			// Every insert, remove or attribute change in the name text triggers a preview, so
			// typing one character sends one preview event.
			nameField.getDocument().addDocumentListener(new RunnableDocumentListener(this::onFormChanged));
			nameRow.add(nameField, BorderLayout.CENTER);
			top.add(nameRow);
			top.add(Box.createVerticalStrut(8));

			JPanel baseRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
			baseRow.add(new JLabel(Messages.getMessage("theme.label.base")));
			baseCombo.setPreferredSize(new Dimension(260, baseCombo.getPreferredSize().height));
			baseCombo.addActionListener(event -> onFormChanged());
			baseRow.add(baseCombo);
			top.add(baseRow);

			JPanel fontRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
			fontRow.add(new JLabel(Messages.getMessage("theme.label.font")));
			fontCombo.setPreferredSize(new Dimension(220, fontCombo.getPreferredSize().height));
			fontCombo.addActionListener(event -> onFormChanged());
			sizeSpinner.addChangeListener(event -> onFormChanged());
			fontRow.add(fontCombo);
			fontRow.add(new JLabel(Messages.getMessage("theme.label.size")));
			fontRow.add(sizeSpinner);
			top.add(fontRow);

			panel.add(top, BorderLayout.NORTH);

			colorsPanel.setLayout(new BoxLayout(colorsPanel, BoxLayout.Y_AXIS));
			JScrollPane colorsScroll = new JScrollPane(colorsPanel);
			colorsScroll.setBorder(BorderFactory.createTitledBorder(
				Messages.getMessage("theme.colors.title")));
			colorsScroll.getVerticalScrollBar().setUnitIncrement(16);
			panel.add(colorsScroll, BorderLayout.CENTER);

			return panel;
		}

		private JPanel createButtonPanel() {
			JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
			setActiveButton.addActionListener(event -> activateTheme());
			saveButton.addActionListener(event -> saveTheme());
			JButton closeButton = new JButton(Messages.getMessage("common.close"));
			closeButton.addActionListener(event -> dialog.dispose());
			panel.add(setActiveButton);
			panel.add(saveButton);
			panel.add(closeButton);
			return panel;
		}

		// ── Selection + form loading ─────────────────────────────────────

		/** Populate the list from the service and select {@code themeId}. */
		private void selectTheme(String themeId) {
			// Clearing the model and re-selecting fires the selection listener, which reloads the
			// form from the service.
			listModel.clear();
			int index = 0;
			List<ThemeService.ThemeSummary> items = themeService.listThemes();
			for (int i = 0; i < items.size(); i++) {
				listModel.addElement(items.get(i));
				if (items.get(i).id().equals(themeId)) {
					// If no summary matches themeId (for example a null id), index stays 0 and the
					// first theme is selected.
					index = i;
				}
			}
			// setSelectedIndex on an empty list is skipped; the form then keeps whatever it last
			// showed.
			if (!listModel.isEmpty()) {
				themeList.setSelectedIndex(index);
			}
		}

		private void loadSelectedTheme() {
			ThemeService.ThemeSummary summary = themeList.getSelectedValue();
			if (summary == null) {
				return;
			}
			// Set before the scheme lookup, so a summary with no scheme still becomes the target
			// of later actions even though the form is left unchanged.
			selectedId = summary.id();
			BrivezoThemeScheme scheme = themeService.findScheme(selectedId);
			if (scheme == null) {
				return;
			}

			updatingForm = true;
			try {
				nameField.setText(scheme.getName());
				selectBase(ThemeSettings.getBaseLaf(scheme));
				selectFont(FontSettings.getFontFamily(scheme));
				sizeSpinner.setValue(FontSettings.getFontSize(scheme));

				// Keeps every uiDefaults entry except font and base-L&F keys; those are shown in
				// their own widgets and merged back in buildScheme.
				colorOverrides.clear();
				scheme.getUiDefaults().forEach((key, value) -> {
					if (!FontSettings.isFontKey(key) && !ThemeSettings.isBaseLafKey(key)) {
						colorOverrides.put(key, value);
					}
				});

				// Only the button state is set here; deleteTheme repeats the built-in check
				// against the service.
				deleteButton.setEnabled(!summary.readOnly());
			} finally {
				updatingForm = false;
			}

			// Runs once after the flag is cleared, so the whole loaded theme is previewed in a
			// single event.
			previewTheme();
			// The preview is installed on a later event-thread turn; read its colours after it.
			SwingUtilities.invokeLater(this::rebuildColorRows);
		}

		private void rebuildColorRows() {
			colorsPanel.removeAll();

			// Curated keys first (in a fixed order), then the scheme's remaining
			// uiDefaults keys, sorted; font/base-L&F keys were filtered out earlier.
			var keysInOrder = new java.util.LinkedHashSet<String>(COLOR_KEYS);
			// The LinkedHashSet drops duplicates, so an override for a curated key keeps its
			// curated position; overrides for Button.background and Panel.background give the
			// curated keys first, then Button.background.
			colorOverrides.keySet().stream().sorted().forEach(keysInOrder::add);

			for (String key : keysInOrder) {
				// Display the override first, otherwise the currently-installed
				// theme's value from UIManager; keys with neither are skipped.
				String value = colorOverrides.get(key);
				if (value == null) {
					value = defaultColorOf(key);
				}
				if (value == null) {
					continue;
				}
				// Overrides always produce a row; a curated key without an override shows only if
				// the installed look and feel defines that colour.
				colorsPanel.add(createColorRow(key, value));
			}

			colorsPanel.revalidate();
			colorsPanel.repaint();
		}

		/** The live UIManager value for {@code key}, as hex, or null if unset. */
		private String defaultColorOf(String key) {
			java.awt.Color current = UIManager.getColor(key);
			return current == null ? null : toHex(current);
		}

		private JPanel createColorRow(String key, String value) {
			JPanel row = new JPanel(new BorderLayout(8, 0));
			// Unbounded width with a 32-pixel cap stops BoxLayout from stretching rows vertically
			// to fill the scroll pane.
			row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
			row.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

			JLabel label = new JLabel(key);
			label.setPreferredSize(new Dimension(260, 24));
			row.add(label, BorderLayout.CENTER);

			JButton swatch = new JButton(value);
			swatch.setPreferredSize(new Dimension(120, 24));
			// An override that Color.decode cannot read is shown as gray while the button text
			// keeps the raw string.
			swatch.setBackground(parseColor(value));
			swatch.setOpaque(true);
			swatch.addActionListener(event -> {
				// The picker opens at the latest chosen colour for this key, not the value the row
				// was built with.
				Color chosen = JColorChooser.showDialog(dialog,
					Messages.formatMessage("theme.color.choose", key),
					parseColor(colorOverrides.getOrDefault(key, value)));
				if (chosen != null) {
					String hex = toHex(chosen);
					// Choosing a colour for a row that came from UIManager turns it into an
					// override, so it is included in the next preview and save.
					colorOverrides.put(key, hex);
					swatch.setText(hex);
					swatch.setBackground(chosen);
					onFormChanged();
				}
			});
			row.add(swatch, BorderLayout.EAST);
			return row;
		}

		// ── Live preview ─────────────────────────────────────────────────

		private void onFormChanged() {
			if (updatingForm) {
				return;
			}
			previewTheme();
		}

		/** Apply the current form state as a preview, without persisting. */
		private void previewTheme() {
			eventBus.publish(new ThemeChangedEvent(ThemeEditor.this, buildScheme(), true));
		}

		/** Build a scheme snapshot from the current form state. */
		private BrivezoThemeScheme buildScheme() {
			// Font settings are merged into the colour overrides first, then the base L&F value
			// from the label chosen in the combo.
			Map<String, String> uiDefaults = FontSettings.withFontSettings(colorOverrides,
				(String) fontCombo.getSelectedItem(),
				(Integer) sizeSpinner.getValue());
			uiDefaults = ThemeSettings.withBaseLaf(uiDefaults,
				baseOptions.get(baseCombo.getSelectedItem()));

			// A blank name falls back to a localized placeholder; other names are trimmed, so "
			// Dark " is saved as "Dark".
			String name = nameField.getText().isBlank()
				? Messages.getMessage("theme.unnamed") : nameField.getText().trim();
			return new BrivezoThemeScheme(name, uiDefaults);
		}

		// ── Actions ──────────────────────────────────────────────────────

		private void createTheme() {
			String name = JOptionPane.showInputDialog(dialog,
				Messages.getMessage("theme.new.prompt"),
				Messages.getMessage("theme.new.title"),
				JOptionPane.PLAIN_MESSAGE);
			// A cancelled prompt returns null, and a blank entry is treated the same way, so
			// nothing is created.
			if (name == null || name.isBlank()) {
				return;
			}
			// The new theme is created from the trimmed name, and the returned id is re-selected
			// so the list and form show it.
			String id = themeService.duplicateBuiltIn(name.trim());
			selectTheme(id);
		}

		private void duplicateTheme() {
			if (selectedId == null) {
				return;
			}
			// Proposes a copy name built from the current name field, which may hold unsaved
			// edits, not the stored name.
			String suggested = Messages.formatMessage("theme.copy.name", nameField.getText());
			String name = JOptionPane.showInputDialog(dialog,
				Messages.getMessage("theme.duplicate.prompt"), suggested);
			if (name == null || name.isBlank()) {
				return;
			}
			String id = themeService.duplicateScheme(selectedId, name.trim());
			selectTheme(id);
		}

		private void deleteTheme() {
			// Built-in themes cannot be deleted even if the button was somehow enabled.
			if (selectedId == null || themeService.isBuiltIn(selectedId)) {
				return;
			}
			int confirm = JOptionPane.showConfirmDialog(dialog,
				Messages.formatMessage("theme.delete.confirm", nameField.getText()),
				Messages.getMessage("theme.delete.title"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE);
			if (confirm == JOptionPane.YES_OPTION) {
				themeService.deleteTheme(selectedId);
				// After deletion the list falls back to the active theme, or to the first entry if
				// that id is no longer listed.
				selectTheme(themeService.activeThemeId());
			}
		}

		private void activateTheme() {
			if (selectedId == null) {
				return;
			}
			themeService.activate(selectedId);
			// Disposing fires windowClosed, which publishes the newly activated scheme.
			dialog.dispose();
		}

		private void saveTheme() {
			if (selectedId == null) {
				return;
			}
			// Read before saving, since a built-in is saved under a new id; the flag decides
			// whether to tell the user a copy was made.
			boolean savingAsCopy = themeService.isBuiltIn(selectedId);
			String id = themeService.saveScheme(selectedId, buildScheme());
			// Re-select to reflect any name change and the resolved id.
			selectTheme(id);
			if (savingAsCopy) {
				JOptionPane.showMessageDialog(dialog,
					Messages.getMessage("theme.saved.copy.message"),
					Messages.getMessage("theme.saved.copy.title"),
					JOptionPane.INFORMATION_MESSAGE);
			}
		}

		// ── Form helpers ─────────────────────────────────────────────────

		private void selectFont(String font) {
			// The cast relies on the combo having been built from an array, which gives it a
			// DefaultComboBoxModel.
			DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) fontCombo.getModel();
			if (model.getIndexOf(font) < 0) {
				// A non-editable JComboBox ignores setSelectedItem for items not in its model, so
				// a missing family is inserted first to be selectable.
				model.insertElementAt(font, 0);
			}
			fontCombo.setSelectedItem(font);
		}

		/** Select the friendly label whose persistence value is {@code laf} (no-op if none). */
		private void selectBase(String laf) {
			for (Map.Entry<String, String> option : baseOptions.entrySet()) {
				// When no option matches, the combo keeps its previous selection, which may belong
				// to the theme loaded before.
				if (option.getValue().equals(laf)) {
					baseCombo.setSelectedItem(option.getKey());
					return;
				}
			}
		}

		private Color parseColor(String value) {
			try {
				// Color.decode accepts hex strings such as "#ff8000" as well as decimal and octal
				// integers.
				return Color.decode(value);
			} catch (NumberFormatException e) {
				return Color.GRAY;
			}
		}

		private String toHex(Color color) {
			// Alpha is dropped; Color(255, 128, 0) becomes "#ff8000", always seven lowercase
			// characters.
			return String.format("#%02x%02x%02x",
				color.getRed(), color.getGreen(), color.getBlue());
		}
	}

	/** Functional DocumentListener that routes every change through one action. */
	private static final class RunnableDocumentListener implements DocumentListener {
		/**
		 * Run for every kind of document change, with the event ignored.
		 */
		private final Runnable action;

		private RunnableDocumentListener(Runnable action) {
			this.action = action;
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			action.run();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			action.run();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			// Attribute changes also trigger the action, although a plain text field seldom sends
			// them.
			action.run();
		}
	}
}
