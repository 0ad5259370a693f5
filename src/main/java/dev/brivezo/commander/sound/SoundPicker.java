/*
 * Builds the Swing dialogs for choosing a sound id and for managing the user library. chooseEntry
 * loops on an option dialog; its Manage button opens the modal manageLibrary, and the next pass
 * rebuilds the list from SoundLibrary so imports, renames and deletes show up. Both dialogs
 * preview through SoundManager and call stopPreview once the dialog closes. In the manager, rename
 * and delete go through applyToEditable, which refuses built-in entries.
 */
package dev.brivezo.commander.sound;

import dev.brivezo.commander.common.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

final class SoundPicker {

	private final SoundLibrary library;
	private final SoundManager player;

	SoundPicker(final SoundLibrary library, final SoundManager player) {
		this.library = library;
		this.player = player;
	}

	/**
	 * Returns the chosen id, or null on cancel, on window close or when nothing is selected. With
	 * allowSilent, a silent pseudo-entry is put at the top of a fresh list on every pass.
	 */
	String chooseEntry(final Component parent, final String title, final String selectedId, final boolean allowSilent) {
		while (true) {
			List<SoundEntry> entries = new ArrayList<>(library.allEntries());
			if (allowSilent) {
				entries.add(0, silentEntry());
			}

			JList<SoundEntry> list = buildList(entries);
			// Preselects the entry matching selectedId. If none matches, for example a null or
			// deleted id, the first row is selected instead.
			entries.stream()
					.filter(entry -> entry.id().equals(selectedId))
					.findFirst()
					.ifPresent(entry -> list.setSelectedValue(entry, true));
			if (list.getSelectedIndex() < 0 && !entries.isEmpty()) {
				list.setSelectedIndex(0);
			}

			JButton previewBtn = new JButton(Messages.getMessage("sound.preview"));
			previewBtn.addActionListener(e -> {
				SoundEntry selected = list.getSelectedValue();
				if (selected != null) {
					player.startPreview(selected.id());
				}
			});

			JPanel top = new JPanel(new BorderLayout(8, 8));
			top.add(new JScrollPane(list), BorderLayout.CENTER);
			JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			actions.add(previewBtn);
			top.add(actions, BorderLayout.SOUTH);
			top.setPreferredSize(new Dimension(430, 300));

			Object[] options = {
					Messages.getMessage("sound.select.button"),
					Messages.getMessage("sound.select.manage"),
					Messages.getMessage("common.cancel")
			};
			// The result is the option index: 0 for Select (YES_OPTION), 1 for Manage (NO_OPTION),
			// and 2 for Cancel or -1 on window close, both of which fall through to null.
			int result = JOptionPane.showOptionDialog(parent, top, title,
					JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
					null, options, options[0]);
			// Stops any preview the dialog started, whichever button ended it.
			player.stopPreview();

			if (result == JOptionPane.YES_OPTION) {
				SoundEntry selected = list.getSelectedValue();
				return selected == null ? null : selected.id();
			}
			if (result == JOptionPane.NO_OPTION) {
				// manageLibrary blocks until its dialog is closed. The loop then re-reads the
				// library, and the selection falls back to selectedId rather than the row the user
				// had highlighted.
				manageLibrary(parent);
				continue;
			}
			return null;
		}
	}

	void manageLibrary(final Component parent) {
		// Application-modal, so setVisible at the end blocks until the dialog is disposed.
		JDialog dialog = new JDialog(parent == null ? null : SwingUtilities.getWindowAncestor(parent),
				Messages.getMessage("sound.library.title"), Dialog.ModalityType.APPLICATION_MODAL);
		DefaultListModel<SoundEntry> model = new DefaultListModel<>();
		JList<SoundEntry> list = new JList<>(model);
		list.setCellRenderer(entryRenderer());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Clears and refills the model from the library and selects the first row; import, rename
		// and delete all run it after a change.
		Runnable reload = () -> {
			model.clear();
			library.allEntries().forEach(model::addElement);
			if (!model.isEmpty()) {
				list.setSelectedIndex(0);
			}
		};
		reload.run();

		JButton preview = new JButton(Messages.getMessage("sound.preview"));
		preview.addActionListener(e -> applyToSelected(list, entry -> player.startPreview(entry.id())));

		JButton importBtn = new JButton(Messages.getMessage("sound.library.import"));
		importBtn.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			// The filter only narrows what the chooser shows; the real checks are in
			// SoundLibrary.importFile, whose IOException message is shown as is.
			chooser.setFileFilter(new FileNameExtensionFilter(Messages.getMessage("sound.library.import.filter"), "wav"));
			if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			try {
				SoundEntry imported = library.importFile(chooser.getSelectedFile().toPath());
				reload.run();
				// Selects the newly imported entry after the reload so the user sees it.
				list.setSelectedValue(imported, true);
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(dialog, ex.getMessage(),
						Messages.getMessage("sound.library.import.title"), JOptionPane.ERROR_MESSAGE);
			}
		});

		JButton rename = new JButton(Messages.getMessage("sound.library.rename"));
		rename.addActionListener(e -> applyToEditable(list, dialog, entry -> {
			String next = JOptionPane.showInputDialog(dialog,
					Messages.getMessage("sound.library.rename.prompt"), entry.name());
			// Cancel returns null and a blank answer is ignored; the library strips the accepted
			// name.
			if (next == null || next.isBlank()) {
				return;
			}
			library.rename(entry.id(), next);
			reload.run();
		}));

		JButton delete = new JButton(Messages.getMessage("common.delete"));
		delete.addActionListener(e -> applyToEditable(list, dialog, entry -> {
			int confirm = JOptionPane.showConfirmDialog(dialog,
					Messages.formatMessage("sound.library.delete.confirm", entry.name()),
					Messages.getMessage("sound.library.delete.title"), JOptionPane.OK_CANCEL_OPTION);
			if (confirm != JOptionPane.OK_OPTION) {
				return;
			}
			try {
				// The sound is unloaded from the player before its file is deleted.
				player.unload(entry.id());
				library.delete(entry.id());
				reload.run();
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(dialog, ex.getMessage(),
						Messages.getMessage("sound.library.delete.title"), JOptionPane.ERROR_MESSAGE);
			}
		}));

		JButton close = new JButton(Messages.getMessage("common.close"));
		close.addActionListener(e -> dialog.dispose());

		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		bottom.add(preview);
		bottom.add(importBtn);
		bottom.add(rename);
		bottom.add(delete);
		bottom.add(close);

		dialog.add(new JScrollPane(list), BorderLayout.CENTER);
		dialog.add(bottom, BorderLayout.SOUTH);
		// Escape runs the same dispose as the Close button.
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
		dialog.getRootPane().getActionMap().put("close", new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				dialog.dispose();
			}
		});
		dialog.setMinimumSize(new Dimension(620, 380));
		dialog.setSize(680, 440);
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
		// Reached only after the modal dialog closes; stops any preview started from it.
		player.stopPreview();
	}

	private static JList<SoundEntry> buildList(final List<SoundEntry> entries) {
		DefaultListModel<SoundEntry> model = new DefaultListModel<>();
		entries.forEach(model::addElement);
		JList<SoundEntry> list = new JList<>(model);
		list.setCellRenderer(entryRenderer());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		return list;
	}

	/**
	 * Appends the built-in suffix to built-in names. The silent entry is flagged built-in, so it
	 * gets the suffix as well.
	 */
	private static DefaultListCellRenderer entryRenderer() {
		return new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(final JList<?> list, final Object value,
			                                              final int index, final boolean selected,
			                                              final boolean focus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
				if (value instanceof SoundEntry entry) {
					label.setText(entry.name() + (entry.builtIn()
							? Messages.getMessage("sound.library.builtin.suffix") : ""));
				}
				return label;
			}
		};
	}

	private static void applyToSelected(final JList<SoundEntry> list, final Consumer<SoundEntry> consumer) {
		SoundEntry selected = list.getSelectedValue();
		if (selected != null) {
			consumer.accept(selected);
		}
	}

	/**
	 * Shows a read-only notice instead of calling the consumer when a built-in is selected;
	 * without a selection it does nothing.
	 */
	private static void applyToEditable(final JList<SoundEntry> list, final Component parent,
	                                    final Consumer<SoundEntry> consumer) {
		SoundEntry selected = list.getSelectedValue();
		if (selected == null) {
			return;
		}
		if (selected.builtIn()) {
			JOptionPane.showMessageDialog(parent,
					Messages.getMessage("sound.library.builtin.readonly"),
					Messages.getMessage("sound.library.title"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		consumer.accept(selected);
	}

	/**
	 * Flagged built-in so it cannot be edited. Its placeholder file is never read in this class.
	 */
	private static SoundEntry silentEntry() {
		return new SoundEntry("brivezo:silent", Messages.getMessage("sound.silent"),
				SilentHolder.PLACEHOLDER_FILE, true);
	}

	/**
	 * Holder class, so the placeholder path is created only on the first call to silentEntry.
	 */
	private static final class SilentHolder {
		private static final Path PLACEHOLDER_FILE = Path.of(".");
	}
}
