/*
 * Gathers a system report on a background SwingWorker while a modal progress dialog with an
 * indeterminate bar and a Cancel button blocks the caller, then shows the text in a second modal
 * dialog. The worker is shared by the progress dialog's cancel paths and by the state listener in
 * showSystemInfo. Cancelling the worker or its finishing both move it to the DONE state, and the
 * listener then disposes the progress dialog. When the worker was not cancelled, the listener
 * opens the result dialog with a case-insensitive find bar, key bindings, a context menu and
 * copy/close buttons.
 */
package dev.brivezo.commander.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import dev.brivezo.commander.common.Messages;

public class SysInfoDialog {

	public void showSystemInfo(final JFrame parent) {
		SwingWorker<String, Void> worker = new SwingWorker<>() {
			@Override
			protected String doInBackground() {
				return gather();
			}

			private String gather() {
				return SystemInfoReport.buildReport();
			}
		};

		JDialog progressDialog = createProgressDialog(parent, worker);
		// The listener is registered before execute() so the DONE transition cannot be missed;
		// SwingWorker delivers these property events on the event dispatch thread.
		worker.addPropertyChangeListener(event -> {
			// Only the state change to DONE matters here; other property events such as progress
			// are ignored.
			if (!"state".equals(event.getPropertyName()) || worker.getState() != SwingWorker.StateValue.DONE) {
				return;
			}

			progressDialog.dispose();
			// A cancelled worker would throw CancellationException from get(), so it returns
			// before reading the result and no result dialog appears.
			if (worker.isCancelled()) {
				return;
			}

			String content;
			try {
				content = worker.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			} catch (ExecutionException e) {
				// A failure becomes report text instead of an error: the cause's message is used,
				// or its simple class name when the message is null, e.g. "NullPointerException".
				Throwable cause = e.getCause() != null ? e.getCause() : e;
				content = Messages.formatMessage("sysinfo.unavailable",
						cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName());
			}

			final String result = content;
			// Deferred so the modal result dialog's blocking setVisible call runs after this
			// listener returns rather than inside it.
			SwingUtilities.invokeLater(() -> showResultDialog(parent, result));
		});

		worker.execute();
		// Modal, so this call blocks until the DONE listener disposes the dialog.
		progressDialog.setVisible(true);
	}

	private JDialog createProgressDialog(JFrame parent, final SwingWorker<?, ?> worker) {
		JDialog dialog = new JDialog(parent, Messages.getMessage("sysinfo.title"), true);
		// Closing is routed through the windowClosing handler, which only cancels; the dialog
		// itself is disposed by the DONE listener.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		JPanel panel = new JPanel(new BorderLayout(0, 12));
		panel.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));

		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);

		JButton cancelButton = new JButton(Messages.getMessage("common.cancel"));
		cancelButton.addActionListener(e -> cancelWorker(worker));
		JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		southPanel.add(cancelButton);

		panel.add(new JLabel(Messages.getMessage("sysinfo.gathering")), BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		panel.add(southPanel, BorderLayout.SOUTH);

		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancelWorker(worker);
			}
		});
		bindAction(panel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel", e -> cancelWorker(worker));

		dialog.setContentPane(panel);
		dialog.getRootPane().setDefaultButton(cancelButton);
		dialog.pack();
		// Width is at least 380 while the height stays at the packed height.
		dialog.setMinimumSize(new Dimension(380, dialog.getHeight()));
		dialog.setLocationRelativeTo(parent);
		return dialog;
	}

	private void showResultDialog(JFrame parent, String content) {
		JDialog dialog = new JDialog(parent, Messages.getMessage("sysinfo.title"), true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JPanel root = new JPanel(new BorderLayout(0, 10));
		root.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

		JTextArea textArea = createTextArea(content);
		FindBar findBar = new FindBar(textArea);

		JPanel centerPanel = new JPanel(new BorderLayout(0, 8));
		centerPanel.add(findBar, BorderLayout.NORTH);
		centerPanel.add(new JScrollPane(textArea), BorderLayout.CENTER);

		root.add(centerPanel, BorderLayout.CENTER);
		root.add(createButtonPanel(dialog, content, findBar), BorderLayout.SOUTH);
		bindFindKeys(root, dialog, findBar);

		dialog.setContentPane(root);
		dialog.setSize(1240, 460);
		dialog.setMinimumSize(new Dimension(960, 320));
		dialog.setLocationRelativeTo(parent);
		// Queued before the blocking modal setVisible so focus goes to the text area once the
		// dialog is showing.
		SwingUtilities.invokeLater(textArea::requestFocusInWindow);
		dialog.setVisible(true);
	}

	private void cancelWorker(SwingWorker<?, ?> worker) {
		// Passing true also interrupts the thread running the report.
		worker.cancel(true);
	}

	private JTextArea createTextArea(String content) {
		JTextArea textArea = new JTextArea(content);
		textArea.setEditable(false);
		textArea.setLineWrap(false);
		// Keeps the text area's default font size and changes only the family to monospaced.
		textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, textArea.getFont().getSize()));
		textArea.setCaretPosition(0);
		textArea.setComponentPopupMenu(createContextMenu(textArea));
		return textArea;
	}

	private JPopupMenu createContextMenu(JTextArea textArea) {
		JPopupMenu menu = new JPopupMenu();

		JMenuItem copyItem = new JMenuItem(Messages.getMessage("common.copy"));
		copyItem.addActionListener(e -> textArea.copy());

		JMenuItem selectAllItem = new JMenuItem(Messages.getMessage("sysinfo.select.all"));
		selectAllItem.addActionListener(e -> {
			textArea.requestFocusInWindow();
			textArea.selectAll();
		});

		menu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Copy is enabled only when a non-empty selection exists, checked each time the
				// menu opens.
				copyItem.setEnabled(textArea.getSelectionStart() != textArea.getSelectionEnd());
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// no-op
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				// no-op
			}
		});

		menu.add(copyItem);
		menu.addSeparator();
		menu.add(selectAllItem);
		return menu;
	}

	private static JComponent createButtonPanel(JDialog dialog, String content, FindBar findBar) {
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));

		JButton findButton = new JButton(Messages.getMessage("sysinfo.find"));
		findButton.addActionListener(e -> findBar.openBar());
		buttonPanel.add(findButton);

		JButton copyButton = new JButton(Messages.getMessage("common.copy"));
		// Copies the full report regardless of the current selection.
		copyButton.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
				.setContents(new StringSelection(content), null));
		buttonPanel.add(copyButton);

		JButton closeButton = new JButton(Messages.getMessage("common.close"));
		closeButton.addActionListener(e -> dialog.dispose());
		buttonPanel.add(closeButton);
		dialog.getRootPane().setDefaultButton(closeButton);
		return buttonPanel;
	}

	/**
	 * Ctrl/Cmd+F opens the bar, F3 and Shift+F3 step through matches, and Esc is two-stage.
	 */
	private static void bindFindKeys(JComponent component, JDialog dialog, FindBar findBar) {
		bindAction(component,
				KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
				"openFind", event -> findBar.openBar());
		bindAction(component, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "findNext", event -> findBar.nextMatch());
		bindAction(component, KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK), "findPrev",
				event -> findBar.previousMatch());
		bindAction(component, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeOrHideFind", event -> {
			// The first Esc hides an open find bar; only when it is hidden does Esc close the
			// dialog.
			if (findBar.isVisible()) {
				findBar.closeBar();
			} else {
				dialog.dispose();
			}
		});
	}

	private static void bindAction(JComponent component, KeyStroke keyStroke, String actionKey,
			Consumer<Void> action) {
		// This condition makes the keys work while focus is in any descendant, such as the text
		// area or the search field.
		component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, actionKey);
		component.getActionMap().put(actionKey, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Consumer<Void> is only a no-argument callback here, so null is always passed.
				action.accept(null);
			}
		});
	}

	/**
	 * Case-insensitive, non-overlapping search over the target text area. matches holds [start,
	 * end) offsets in document order, and currentIndex points into it or is -1 when there is no
	 * current match.
	 */
	private static final class FindBar extends JPanel {
		private static final Color MATCH_COLOR = new Color(102, 102, 0);
		private static final Color CURRENT_MATCH_COLOR = new Color(204, 122, 0);

		private final JTextArea target;
		private final JTextField searchField = new JTextField(28);
		private final JLabel statusLabel = new JLabel(" ");
		private final Highlighter.HighlightPainter matchPainter = new DefaultHighlighter.DefaultHighlightPainter(MATCH_COLOR);
		private final Highlighter.HighlightPainter currentPainter = new DefaultHighlighter.DefaultHighlightPainter(CURRENT_MATCH_COLOR);
		private final List<int[]> matches = new ArrayList<>();
		private int currentIndex = -1;

		FindBar(JTextArea target) {
			super(new FlowLayout(FlowLayout.LEFT, 6, 2));
			this.target = target;
			// Hidden until openBar is called from the Find button or Ctrl/Cmd+F.
			setVisible(false);

			add(new JLabel("🔎"));
			add(searchField);

			JButton previousButton = new JButton("▲");
			JButton nextButton = new JButton("▼");
				previousButton.setToolTipText(Messages.getMessage("sysinfo.find.previous"));
				nextButton.setToolTipText(Messages.getMessage("sysinfo.find.next"));
			previousButton.addActionListener(e -> previousMatch());
			nextButton.addActionListener(e -> nextMatch());
			add(previousButton);
			add(nextButton);

			add(Box.createHorizontalStrut(6));
			add(statusLabel);

			// Every edit of the query reruns the whole search from scratch.
			searchField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					search();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					search();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					search();
				}
			});

			// Enter and Shift+Enter in the search field step forward and back, matching F3 and
			// Shift+F3.
			searchField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "next");
			searchField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "prev");
			searchField.getActionMap().put("next", createAction(event -> nextMatch()));
			searchField.getActionMap().put("prev", createAction(event -> previousMatch()));
		}

		void openBar() {
			setVisible(true);
			revalidate();
			searchField.requestFocusInWindow();
			searchField.selectAll();
		}

		void closeBar() {
			setVisible(false);
			// Highlights are removed but matches are kept, so a later F3 restores them through
			// highlightCurrent.
			clearHighlights();
			revalidate();
			target.requestFocusInWindow();
		}

		void nextMatch() {
			if (matches.isEmpty()) {
				return;
			}
			// Wraps forward: with 3 matches, index 2 becomes (2 + 1) % 3 = 0.
			currentIndex = (currentIndex + 1) % matches.size();
			highlightCurrent();
		}

		void previousMatch() {
			if (matches.isEmpty()) {
				return;
			}
			// Adding the size keeps the operand non-negative before modulo: index 0 with 3 matches
			// gives (0 - 1 + 3) % 3 = 2.
			currentIndex = (currentIndex - 1 + matches.size()) % matches.size();
			highlightCurrent();
		}

		private void search() {
			clearHighlights();
			matches.clear();
			// Resetting before the empty check leaves no stale matches when the query is cleared.
			currentIndex = -1;

			String query = searchField.getText();
			if (query.isEmpty()) {
				statusLabel.setText(" ");
				return;
			}

			String content = target.getText().toLowerCase(Locale.ROOT);
			String needle = query.toLowerCase(Locale.ROOT);
			Highlighter highlighter = target.getHighlighter();

			try {
				int from = 0;
				int found;
				while ((found = content.indexOf(needle, from)) >= 0) {
					int end = found + needle.length();
					highlighter.addHighlight(found, end, matchPainter);
					matches.add(new int[]{found, end});
					// Resuming at the end of the match keeps matches non-overlapping, e.g. "aa" in
					// "aaaa" yields spans [0,2] and [2,4].
					from = end;
				}
			} catch (BadLocationException ignored) {
				// no-op
			}

			if (matches.isEmpty()) {
				statusLabel.setText(Messages.getMessage("sysinfo.find.no.matches"));
			} else {
				// After a new search the first match becomes current and is scrolled into view.
				currentIndex = 0;
				highlightCurrent();
			}
		}

		private void highlightCurrent() {
			Highlighter highlighter = target.getHighlighter();
			// All highlights are redrawn so that only the span at currentIndex uses the
			// current-match colour.
			highlighter.removeAllHighlights();
			try {
				for (int i = 0; i < matches.size(); i++) {
					int[] span = matches.get(i);
					highlighter.addHighlight(span[0], span[1], i == currentIndex ? currentPainter : matchPainter);
				}
				int[] span = matches.get(currentIndex);
				target.setCaretPosition(span[0]);
				// Scrolls the caret's view rectangle into the viewport so the current match is
				// visible.
				Rectangle viewRect = target.modelToView2D(span[0]).getBounds();
				target.scrollRectToVisible(viewRect);
			} catch (BadLocationException ignored) {
				// no-op
			}
			// Status is 1-based, e.g. the third of five matches shows "3 / 5".
			statusLabel.setText((currentIndex + 1) + " / " + matches.size());
		}

		private void clearHighlights() {
			target.getHighlighter().removeAllHighlights();
		}

		private static AbstractAction createAction(Consumer<Void> action) {
			return new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					action.accept(null);
				}
			};
		}
	}
}
