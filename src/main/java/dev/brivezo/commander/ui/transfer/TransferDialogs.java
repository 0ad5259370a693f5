package dev.brivezo.commander.ui.transfer;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.transfer.TransferException;
import dev.brivezo.commander.ui.common.BusyDialogs;

import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Small UI helpers shared by the export and import dialogs.
 */
final class TransferDialogs {

	private TransferDialogs() {
	}

	static Window windowOf(Component parent) {
		if (parent == null) {
			return null;
		}
		// A Window is returned itself. getWindowAncestor would walk past it to its owner.
		if (parent instanceof Window window) {
			return window;
		}
		return SwingUtilities.getWindowAncestor(parent);
	}

	/**
	 * Binds Escape to dispose the dialog.
	 */
	static void bindEscapeToClose(JDialog dialog) {
		JRootPane root = dialog.getRootPane();
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the dialog has focus.
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
		root.getActionMap().put("close", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
	}

	/**
	 * Loads a bundled SVG at {@code icons/<name>.svg} and recolors it with the
	 * current {@code Label.foreground}.
	 *
	 * @param name file name without extension
	 */
	static Icon svgIcon(String name) {
		FlatSVGIcon icon = new FlatSVGIcon("icons/" + name + ".svg", 14, 14);
		icon.setColorFilter(new FlatSVGIcon.ColorFilter(
				c -> UIManager.getColor("Label.foreground")));
		return icon;
	}

	/**
	 * Resolves a boolean key=value flag: {@code true} -> {@code trueText},
	 * any other non-blank value -> that value, absent/empty/"false" -> {@code null}.
	 */
	static String resolveFlag(String trueText, String flag) {
		// For example, "TRUE" gives trueText, "yes" gives "yes", and " " or "False" give null.
		if (flag == null || flag.isBlank() || "false".equalsIgnoreCase(flag)) {
			return null;
		}
		return "true".equalsIgnoreCase(flag) ? trueText : flag;
	}

	/** Formats an ISO instant for display, passing anything unparseable through. */
	static String formatTimestamp(String iso) {
		// Null gives an empty string. A value that Instant.parse rejects, such as one without an
		// offset, is returned unchanged.
		if (iso == null) {
			return "";
		}
		try {
			return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
					.withLocale(Messages.getLocale())
					.format(java.time.Instant.parse(iso).atZone(java.time.ZoneId.systemDefault()));
		} catch (RuntimeException e) {
			return iso;
		}
	}

	/** Look up a bundle-supplied category label, falling back to the raw id. */
	static String categoryLabel(String category) {
		String key = "transfer.category." + category;
		return Messages.hasKey(key) ? Messages.getMessage(key) : category;
	}

	static String errorMessage(TransferException e) {
		// Locale.ROOT keeps the lowercasing independent of the default locale.
		// WRONG_PASSPHRASE_OR_DAMAGED maps to "transfer.error.wrong_passphrase_or_damaged".
		return Messages.getMessage("transfer.error." + e.getKind().name().toLowerCase(java.util.Locale.ROOT));
	}

	static void showError(Component parent, String message) {
		JOptionPane.showMessageDialog(windowOf(parent), message,
				Messages.getMessage("transfer.error.title"), JOptionPane.WARNING_MESSAGE);
	}

	static void showInfo(Component parent, String title, Object message) {
		JOptionPane.showMessageDialog(windowOf(parent), message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	static boolean confirm(Component parent, String title, Object message, String okButton) {
		String cancel = Messages.getMessage("common.cancel");
		int choice = JOptionPane.showOptionDialog(windowOf(parent), message, title,
				JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null,
				new Object[] { cancel, okButton }, cancel);
		// Cancel is option 0 and the default. Closing the dialog gives -1, so only the OK button
		// yields true.
		return choice == 1;
	}

	/**
	 * Runs {@code task} behind a busy dialog and re-throws the exception the task
	 * threw, if any.
	 */
	static <T> T runWithProgress(Component parent, WorkingTask<T> task) throws Exception {
		// The task's exception is captured and re-thrown here with its own type, so callers can
		// catch a TransferException. A task that returns null normally yields null.
		AtomicReference<Exception> failure = new AtomicReference<>();
		T result = BusyDialogs.runWithBusyDialog(parent, Messages.getMessage("transfer.working"), () -> {
			try {
				return task.call();
			} catch (Exception e) {
				failure.set(e);
				return null;
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result;
	}

	/**
	 * Selection state of a row in an export/import list. A group can be
	 * {@link #PARTIAL}; {@link #NONE} is for rows that have no checkbox at all.
	 */
	enum CheckState {
		NONE, OFF, ON, PARTIAL
	}

	@FunctionalInterface
	interface WorkingTask<T> extends Callable<T> {
	}

	/**
	 * Paints {@link CheckState} values as a checkbox; {@link CheckState#NONE}
	 * shows as an empty cell.
	 */
	static final class CheckBoxCellRenderer implements TableCellRenderer {
		private final JCheckBox checkBox = new JCheckBox();
		private final JLabel label = new JLabel();

		CheckBoxCellRenderer() {
			checkBox.setHorizontalAlignment(JCheckBox.CENTER);
			checkBox.setBorderPainted(false);
			// Without opacity, the background set for selection would not be painted.
			label.setOpaque(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
				int row, int column) {
			// NONE and any value that is not a CheckState fall through to the empty label.
			if (value instanceof CheckState state && state != CheckState.NONE) {
				// PARTIAL counts as selected, and the client property below marks it as
				// indeterminate.
				checkBox.setSelected(state != CheckState.OFF);
				// "third state" for partial, so FlatLaf draws the indeterminate square
				checkBox.putClientProperty("JButton.selectedState",
						state == CheckState.PARTIAL ? "indeterminate" : null);
				checkBox.setOpaque(true);
				checkBox.setBackground(selected ? table.getSelectionBackground() : table.getBackground());
				return checkBox;
			}
			label.setBackground(selected ? table.getSelectionBackground() : table.getBackground());
			return label;
		}
	}

	/** Indents, restyles and greys out rows without disturbing selection colors. */
	static final class IndentedCellRenderer extends DefaultTableCellRenderer {
		private final RowStyle indent;

		IndentedCellRenderer(RowStyle indent) {
			this.indent = indent;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
				boolean focus, int row, int column) {
			// setForeground also keeps the colour for unselected rows: clear the grey of an earlier row
			setForeground(null);
			// Focus is forced to false so no focus highlight appears. The border is replaced on
			// the next line anyway.
			super.getTableCellRendererComponent(table, value, selected, false, row, column);
			// Each level adds 18 px to a 6 px base. For example, level 2 gives a left inset of 42
			// px.
			setBorder(BorderFactory.createEmptyBorder(0, 6 + 18 * indent.indentLevel(row), 0, 4));
			setFont(getFont().deriveFont(indent.isBold(row) ? Font.BOLD : Font.PLAIN));
			setIcon(indent.iconFor(row));
			// Greying is skipped on selected rows so the selection foreground stays readable.
			if (indent.isDisabled(row) && !selected) {
				setForeground(UIManager.getColor("Label.disabledForeground"));
			}
			return this;
		}

		/** Per-row styling: indent level, bold, greyed out and icon. */
		interface RowStyle {
			int indentLevel(int row);

			boolean isBold(int row);

			boolean isDisabled(int row);

			Icon iconFor(int row);
		}
	}
}
