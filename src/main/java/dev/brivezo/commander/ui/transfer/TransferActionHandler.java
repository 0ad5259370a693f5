/*
 * Handles the export and import menu messages from the event bus and runs both flows on the Swing
 * event thread. start subscribes to the bus and stop unsubscribes. start also waits for the plugin
 * scanner to be ready, then offers to clean up any import left unfinished in the journal. Export
 * builds a plan behind a progress dialog and opens the export dialog when the plan has candidates.
 * Import picks a file, reads it within a size limit, decrypts it if needed and hands the bundle to
 * the import dialog.
 */
package dev.brivezo.commander.ui.transfer;

import com.google.inject.Inject;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.plugin.PluginScanner;
import dev.brivezo.commander.transfer.ExportPlan;
import dev.brivezo.commander.transfer.ExportService;
import dev.brivezo.commander.transfer.ImportBundle;
import dev.brivezo.commander.transfer.ImportJournal;
import dev.brivezo.commander.transfer.ImportService;
import dev.brivezo.commander.transfer.TransferException;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import lombok.extern.slf4j.Slf4j;

/**
 * Wires the Export / Import actions to their dialogs.
 */
@Slf4j
public final class TransferActionHandler implements BrivezoEventListener {

	private static final String MENU_EXPORT = "commander.transfer.export";
	private static final String MENU_IMPORT = "commander.transfer.import";

	private final BrivezoEventBus bus;
	private final ExportService transferService;
	private final ImportService importService;
	private final PluginScanner pluginScanner;
	/**
	 * Read and written only inside the action built by handleMessage, which always runs on the
	 * event dispatch thread, so it needs no locking; a request that arrives while it is true is
	 * dropped, not queued.
	 */
	private boolean busy;

	@Inject
	TransferActionHandler(BrivezoEventBus bus, ExportService transferService, ImportService importService,
			PluginScanner pluginScanner) {
		this.bus = bus;
		this.transferService = transferService;
		this.importService = importService;
		this.pluginScanner = pluginScanner;
	}

	@PostConstruct
	void start() {
		bus.subscribe(this);

		// when the plugin registry is ready, offer to deal with imports that did
		// not finish
		pluginScanner.whenReady().thenRun(() -> {
			// This runs on whichever thread completes whenReady, or on this one if it has already
			// completed, so the journal is read there and only the dialogs are moved to the event
			// thread.
			List<ImportJournal.JournalEntry> pending = importService.listPendingImports();
			if (!pending.isEmpty()) {
				SwingUtilities.invokeLater(() -> resumeInterrupted(pending));
			}
		});
	}

	@PreDestroy
	void stop() {
		bus.unsubscribe(this);
	}

	@Override
	public boolean isMessageSupported(String messageId) {
		// handleMessage treats any id other than the export id as an import, so it relies on this
		// check to receive only these two.
		return MENU_EXPORT.equals(messageId) || MENU_IMPORT.equals(messageId);
	}

	@Override
	public void handleMessage(Object source, String messageId, Map<String, Object> params,
			BrivezoPluginCallback callback) {
		// A null params map counts as empty; owner is the "owner" entry only when it is a
		// Component, otherwise null, which the dialogs then get as their parent.
		Map<String, Object> p = params == null ? Map.of() : params;
		Component owner = p.get("owner") instanceof Component c ? c : null;

		Runnable action = () -> {
			if (busy) {
				return; // a dialog is already on screen
			}
			busy = true;
			try {
				if (MENU_EXPORT.equals(messageId)) {
					runExport(owner);
				} else {
					runImport(owner);
				}
			} finally {
				// Reset in finally, so an exception thrown by the export or import flow still
				// frees the handler for the next request.
				busy = false;
			}
		};
		// On the event thread the action runs at once; from any other thread it is queued, so
		// every dialog and every busy check happens on the event thread.
		if (SwingUtilities.isEventDispatchThread()) {
			action.run();
		} else {
			SwingUtilities.invokeLater(action);
		}
	}

	// --- export -------------------------------------------------------------

	private void runExport(Component owner) {
		ExportPlan plan;
		try {
			// runWithProgress rethrows whatever createPlan threw; the user then sees only the
			// exception's class name, while the full trace goes to the log.
			plan = TransferDialogs.runWithProgress(owner, transferService::createPlan);
		} catch (Exception e) {
			log.error("Cannot prepare the export", e);
			TransferDialogs.showError(owner,
					Messages.formatMessage("transfer.error.io", e.getClass().getSimpleName()));
			return;
		}
		// A plan with no candidates ends with an info message instead of an empty export dialog.
		if (plan.getCandidates().isEmpty()) {
			TransferDialogs.showInfo(owner, Messages.getMessage("transfer.export.title"),
					Messages.getMessage("transfer.export.nothing"));
			return;
		}
		new TransferExportDialog(transferService, plan).show(owner);
	}

	// --- import -------------------------------------------------------------

	private void runImport(Component owner) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(Messages.getMessage("transfer.import.chooser"));
		chooser.setFileFilter(new FileNameExtensionFilter(Messages.getMessage("transfer.file.filter"),
				"json", "nuclrx"));
		// Any result other than approve, such as cancel, ends the import without a message.
		if (chooser.showOpenDialog(TransferDialogs.windowOf(owner)) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();

		byte[] bytes;
		try {
			Path path = file.toPath();
			// The size is checked before reading, so a file over 10485760 bytes is refused without
			// being loaded; a file of exactly that size passes. The TOO_LARGE exception exists
			// only to look up its message.
			if (Files.size(path) > 10485760L) { // 10 MiB
				TransferDialogs.showError(owner, TransferDialogs.errorMessage(
						new TransferException(TransferException.ErrorKind.TOO_LARGE, "")));
				return;
			}
			bytes = Files.readAllBytes(path);
		} catch (Exception e) {
			// Read failures show the exception's message, or the file itself when the message is
			// null.
			TransferDialogs.showError(owner, Messages.formatMessage("transfer.error.io",
					e.getMessage() == null ? file : e.getMessage()));
			return;
		}

		// A null bundle means the user cancelled or the error has already been shown.
		ImportBundle bundle = openImport(owner, bytes);
		if (bundle != null) {
			new TransferImportDialog(importService, bundle, file.getName()).show(owner);
		}
	}

	/**
	 * Decrypts when needed, re-asking on a wrong passphrase and reporting any other
	 * problem. A null result means nothing was opened.
	 */
	private ImportBundle openImport(Component owner, byte[] bytes) {
		String retryMessage = null;
		// Each pass prompts again when the bytes are encrypted. retryMessage is null on the first
		// pass; after a WRONG_PASSPHRASE_OR_DAMAGED failure it holds that error's text for the
		// next prompt. Cancelling the prompt returns null.
		while (true) {
			char[] passphrase = null;
			if (ImportService.isEncrypted(bytes)) {
				passphrase = PassphraseDialogs.promptPassphrase(owner, retryMessage);
				if (passphrase == null) {
					return null;
				}
			}
			try {
				// A final copy is needed for the lambda, because passphrase is reassigned on every
				// pass.
				final char[] secret = passphrase;
				return TransferDialogs.runWithProgress(owner, () -> importService.readArchive(bytes, secret));
			} catch (TransferException e) {
				if (e.getKind() == TransferException.ErrorKind.WRONG_PASSPHRASE_OR_DAMAGED) {
					retryMessage = TransferDialogs.errorMessage(e);
					continue;
				}
				log.info("Import refused: {}", e.getMessage());
				TransferDialogs.showError(owner, TransferDialogs.errorMessage(e));
				return null;
			} catch (Exception e) {
				log.error("Cannot open the import", e);
				TransferDialogs.showError(owner,
						Messages.formatMessage("transfer.error.io", e.getClass().getSimpleName()));
				return null;
			} finally {
				// wipe the passphrase once it is no longer needed
				if (passphrase != null) {
					// finally runs on success, on retry and on failure, so each passphrase array
					// is zeroed before the next prompt or return; readArchive has finished with it
					// by then.
					Arrays.fill(passphrase, '\0');
				}
			}
		}
	}

	// --- interrupted imports ----------------------------------------------

	/**
	 * Asks, for each unfinished import, whether to remove what it left behind or
	 * to keep it.
	 */
	private void resumeInterrupted(List<ImportJournal.JournalEntry> pending) {
		// No menu owner exists at startup, so the prompts are parented to the first showing frame,
		// or to null when none is showing.
		Component owner = activeFrame();
		for (ImportJournal.JournalEntry e : pending) {
			String details = describeInterrupted(e);
			// Both texts are HTML-escaped before newlines become <br>, so a label containing < or
			// & shows as written instead of being read as markup.
			String message = "<html>" + escapeHtml(
					Messages.getMessage("transfer.interrupted.intro")).replace("\n", "<br>")
					+ "<br><br>" + escapeHtml(details).replace("\n", "<br>") + "</html>";

			String optRemove = Messages.getMessage("transfer.interrupted.remove");
			String optKeep = Messages.getMessage("transfer.interrupted.keep");
			String optCopy = Messages.getMessage("transfer.interrupted.copy");
			int choice;
			while (true) {
				choice = JOptionPane.showOptionDialog(owner, message,
						Messages.getMessage("transfer.interrupted.title"), JOptionPane.DEFAULT_OPTION,
						JOptionPane.WARNING_MESSAGE, null, new Object[] { optRemove, optKeep, optCopy }, optKeep);
				// Indexes follow the options array: 0 remove, 1 keep, 2 copy. Copy puts the
				// details on the clipboard and shows the dialog again. Closing the dialog gives
				// -1, which matches neither branch below.
				if (choice != 2) {
					break;
				}
				// "copy the details" must not dismiss the dialog
				Toolkit.getDefaultToolkit().getSystemClipboard()
						.setContents(new StringSelection(details), null);
			}

			if (choice == 0) {
				// report whatever could not be removed
				List<String> remaining;
				try {
					// rollbackImport returns the items it could not remove; a thrown exception
					// becomes a one-item list holding its class name, so the same message reports
					// both cases.
					remaining = TransferDialogs.runWithProgress(owner, () -> importService.rollbackImport(e));
				} catch (Exception ex) {
					log.error("Cannot remove what an unfinished import left", ex);
					remaining = List.of(ex.getClass().getSimpleName());
				}
				if (!remaining.isEmpty()) {
					TransferDialogs.showError(owner, Messages.formatMessage("transfer.interrupted.remaining",
							String.join(", ", remaining)));
				}
			} else if (choice == 1) {
				// Keep calls forgetImport on the entry, and unlike remove no rollback runs.
				importService.forgetImport(e);
			}
			// closing the dialog leaves the journal untouched
		}
	}

	private static String describeInterrupted(ImportJournal.JournalEntry entry) {
		StringBuilder sb = new StringBuilder();
		StringBuilder connections = new StringBuilder();
		// Labels drive the loop and newIds are matched by index; a label with no id at its index
		// is shown bare. For labels [A, B] and newIds [x] the result is "A (x), B".
		for (int i = 0; i < entry.getLabels().size(); i++) {
			if (i > 0) {
				connections.append(", ");
			}
			connections.append(entry.getLabels().get(i));
			if (i < entry.getNewIds().size()) {
				connections.append(" (").append(entry.getNewIds().get(i)).append(")");
			}
		}
		sb.append(Messages.formatMessage("transfer.interrupted.entries", entry.getTitle(), connections));
		// Key files and keychain keys each get their own line only when non-empty;
		// resumeInterrupted later turns these newlines into <br>.
		if (!entry.getKeyFiles().isEmpty()) {
			sb.append('\n').append(Messages.formatMessage("transfer.interrupted.files",
					String.join(", ", entry.getKeyFiles())));
		}
		if (!entry.getKeychainKeys().isEmpty()) {
			sb.append('\n').append(Messages.formatMessage("transfer.interrupted.keys",
					String.join(", ", entry.getKeychainKeys())));
		}
		return sb.toString();
	}

	/** The first frame that is showing, or null. */
	private static Component activeFrame() {
		// Returns the first showing frame in the order Frame.getFrames lists them.
		for (Frame frame : Frame.getFrames()) {
			if (frame.isShowing()) {
				return frame;
			}
		}
		return null;
	}

	private static String escapeHtml(String text) {
		// & is replaced first, so the ampersands added by the later replacements are not escaped
		// again: "<" becomes "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
