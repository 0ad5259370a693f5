package dev.brivezo.commander.workspace;

import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Everything one entry contributes to a workspace event, as replies to a request.
 *
 * <p>Restoring asks the plugin ({@code workspace.restore.state}) and reads its result from the
 * exchange. Saving reads the same way: the host asks ({@code workspace.save.state}) and reads the
 * state from the exchange afterwards. A plugin that never answers contributes nothing: its save
 * reply is silent and its restore reply is unsupported.</p>
 *
 * <p>An entry can also be restored via {@link #reopen}, which reopens the file it points at
 * instead of replaying its saved state. Both paths answer the host the same way &mdash;
 * {@link RestoreReply}.</p>
 */
@Slf4j
public final class WorkspaceEntryProtocol {

	private final WorkspaceScope workspace;

	public WorkspaceEntryProtocol(WorkspaceScope workspace) {
		this.workspace = workspace;
	}

	/**
	 * Asks the entry's plugin to restore, and reads its reply.
	 *
	 * @param plugin the registered plugin holding the entry
	 * @param entry  the entry being restored
	 * @return the plugin's reply; {@link RestoreDisposition#FAILED} when the plugin threw or answered
	 * with something unrecognised, {@link RestoreDisposition#UNSUPPORTED} when it did not answer.
	 */
	public RestoreReply restore(BaseBrivezoPlugin plugin, WorkspaceLayout.Entry entry) {
		// Each call gets a fresh map. The plugin answers by writing into it, and the host reads
		// those keys back after act returns.
		Map<String, Object> ctx = buildContext(entry.getEntryId());
		ctx.put("workspace.state", entry.getPluginState());
		ctx.put("workspace.state.version", entry.getPluginStateVersion());
		ctx.put("workspace.plugin.version", entry.getPluginVersion());
		// LinkageError is caught as well, so a plugin with broken classes cannot abort the
		// restore. Any throw becomes FAILED.
		try {
			plugin.act(null, "workspace.restore.state", List.of(), null, ctx, null);
		} catch (RuntimeException | LinkageError ex) {
			log.warn("Plugin [{}] failed to restore entry {} in workspace {}: {}",
					entry.getPluginId(), entry.getEntryId(), workspace.getId(), ex.toString());
			return RestoreReply.of(RestoreDisposition.FAILED);
		}
		Object outcome = ctx.get("workspace.restore.result");
		// A missing key and an explicit null both count as no answer.
		if (outcome == null) {
			return RestoreReply.of(RestoreDisposition.UNSUPPORTED);
		}
		if (!(outcome instanceof String word)) {
			log.warn("Plugin [{}] answered a restore with {}, which is not a result; treating it as failed",
					entry.getPluginId(), outcome.getClass().getName());
			return RestoreReply.of(RestoreDisposition.FAILED);
		}
		// The result word is matched case-insensitively, so "Restored" counts as "restored".
		return switch (word.toLowerCase(Locale.ROOT)) {
			// A resource or selection of any other type is dropped to null rather than failing the
			// restore.
			case "restored" -> new RestoreReply(RestoreDisposition.RESTORED,
					ctx.get("workspace.restore.resource") instanceof BrivezoResource resource ? resource : null,
					ctx.get("workspace.restore.selection") instanceof BrivezoResource selection ? selection : null);
			case "skip" -> RestoreReply.of(RestoreDisposition.SKIP);
			case "failed" -> RestoreReply.of(RestoreDisposition.FAILED);
			default -> {
				log.warn("Plugin [{}] answered a restore with unknown result '{}'; treating it as failed",
						entry.getPluginId(), word);
				yield RestoreReply.of(RestoreDisposition.FAILED);
			}
		};
	}

	/**
	 * Restores an entry by reopening the file its view state names as {@code location} and asking
	 * the plugin, through {@link BaseBrivezoPlugin#supports}, whether it accepts that file.
	 *
	 * @param plugin the live plugin, when the caller found one; otherwise {@code null}
	 * @param entry  the entry being reopened
	 * @return {@link RestoreDisposition#RESTORED} with the reopened file, or
	 * {@link RestoreDisposition#UNSUPPORTED} whenever the entry cannot be reopened (no plugin, no
	 * location, a missing file, one the plugin refuses, failed opening).
	 */
	public static RestoreReply reopen(BaseBrivezoPlugin plugin, WorkspaceLayout.Entry entry) {
		if (plugin == null || entry == null) {
			return RestoreReply.of(RestoreDisposition.UNSUPPORTED);
		}
		Object location = entry.getViewState().get("location");
		// Only a non-blank string location can be reopened. Any other value in the view state
		// yields UNSUPPORTED.
		if (!(location instanceof String path) || path.isBlank()) {
			return RestoreReply.of(RestoreDisposition.UNSUPPORTED);
		}
		// Unlike restore, every failure here is reported as UNSUPPORTED, never FAILED.
		try {
			// An unparsable path throws InvalidPathException, a RuntimeException, which the catch
			// below turns into UNSUPPORTED.
			Path file = Path.of(path);
			// This is false both for a missing file and for a directory.
			if (!Files.isRegularFile(file)) {
				log.info("Not reopening [{}] on {}: the file is no longer there", entry.getPluginId(), path);
				return RestoreReply.of(RestoreDisposition.UNSUPPORTED);
			}
			OpenedFile document = OpenedFile.open(file);
			if (!plugin.supports(document)) {
				log.info("Not reopening [{}] on {}: the plugin no longer accepts it", entry.getPluginId(), path);
				return RestoreReply.of(RestoreDisposition.UNSUPPORTED);
			}
			return new RestoreReply(RestoreDisposition.RESTORED, document, null);
		} catch (IOException | RuntimeException | LinkageError ex) {
			log.warn("Could not reopen [{}] on {}: {}", entry.getPluginId(), path, ex.toString());
			return RestoreReply.of(RestoreDisposition.UNSUPPORTED);
		}
	}

	/**
	 * Asks the plugin for the entry's saved state, and reads the answer from what the plugin
	 * wrote into the exchange.
	 *
	 * @param plugin  the registered plugin holding the entry
	 * @param entryId the entry being saved
	 * @param pluginId the plugin id the state is keyed under, for diagnostics
	 * @return the reply.
	 */
	public CaptureReply capture(BaseBrivezoPlugin plugin, String entryId, String pluginId) {
		Map<String, Object> ctx = buildContext(entryId);
		try {
			plugin.act(null, "workspace.save.state", List.of(), null, ctx, null);
		} catch (RuntimeException | LinkageError ex) {
			log.warn("Plugin [{}] failed to save entry {} in workspace {}: {}",
					pluginId, entryId, workspace.getId(), ex.toString());
			// REFUSED tells the caller to keep the entry's previous state.
			return CaptureReply.of(CaptureOutcome.REFUSED);
		}
		return captureFrom(ctx, pluginId);
	}

	/**
	 * Reads a save answer out of a context that was already filled; a {@code null} context
	 * counts as silent.
	 */
	public static CaptureReply captureState(Map<String, Object> ctx, String pluginId) {
		// This reads a context that was already handed to the plugin elsewhere, so it calls no act
		// and needs no workspace.
		return ctx == null ? CaptureReply.of(CaptureOutcome.SILENT) : captureFrom(ctx, pluginId);
	}

	/**
	 * Reads the plugin's answer out of the context it was asked with &mdash; whether it
	 * answered, and what it answered.
	 */
	private static CaptureReply captureFrom(Map<String, Object> ctx, String pluginId) {
		// This uses containsKey, not get: only an absent key means silence. A key the plugin set
		// goes on to validation.
		if (!ctx.containsKey("workspace.state")) {
			return CaptureReply.of(CaptureOutcome.SILENT);
		}
		Object offered = ctx.get("workspace.state");
		if (!WorkspaceStore.isJsonValue(offered)) {
			log.warn("Plugin [{}] offered workspace state of type {}, which cannot be persisted; keeping its previous state",
					pluginId, offered.getClass().getName());
			return CaptureReply.of(CaptureOutcome.REFUSED);
		}
		// Any Number is accepted and truncated by intValue, so 2L or 2.9 become 2. A missing or
		// non-numeric version gives null.
		Integer version = ctx.get("workspace.state.version") instanceof Number number ? number.intValue() : null;
		// Keep a deep copy of the offered state rather than the plugin's own object.
		return new CaptureReply(CaptureOutcome.CAPTURED, WorkspaceLayout.deepCopy(offered), version);
	}

	/**
	 * These are the identity keys shared by restore and save. Restore adds its state keys on top.
	 */
	private Map<String, Object> buildContext(String entryId) {
		Map<String, Object> ctx = new HashMap<>();
		ctx.put("workspace.id", workspace.getId());
		ctx.put("workspace.name", workspace.getName());
		ctx.put("workspace.entry.id", entryId);
		return ctx;
	}

	/** What the plugin did with the restore, reduced to the host's vocabulary. */
	public enum RestoreDisposition {
		/** The plugin did not answer, or the entry could not be reopened. */
		UNSUPPORTED,
		/** The plugin restored: the reply carries the resource and selection it named, if any. */
		RESTORED,
		/** The plugin asked to skip the entry. */
		SKIP,
		/** The plugin threw, or answered with something outside the vocabulary. */
		FAILED
	}

	/**
	 * A restore outcome. For {@link RestoreDisposition#RESTORED} both resources may be null.
	 *
	 * @param resource  the resource the plugin brought, when it named one
	 * @param selection what the plugin's view holds selected
	 */
	public record RestoreReply(RestoreDisposition disposition, BrivezoResource resource, BrivezoResource selection) {
		static RestoreReply of(RestoreDisposition disposition) {
			return new RestoreReply(disposition, null, null);
		}
	}

	/**
	 * How the plugin answered a save request.
	 */
	public enum CaptureOutcome {
		/** The plugin offered state that can be persisted. */
		CAPTURED,
		/** The plugin offered no state. */
		SILENT,
		/** The plugin threw, or offered state that cannot be persisted; the previous state is kept. */
		REFUSED
	}

	/**
	 * A capture outcome.
	 *
	 * @param state         the plugin's document for {@link CaptureOutcome#CAPTURED}, otherwise nothing
	 * @param stateVersion  the version the plugin tagged it with, or null
	 */
	public record CaptureReply(CaptureOutcome outcome, Object state, Integer stateVersion) {
		static CaptureReply of(CaptureOutcome outcome) {
			return new CaptureReply(outcome, null, null);
		}
	}
}
