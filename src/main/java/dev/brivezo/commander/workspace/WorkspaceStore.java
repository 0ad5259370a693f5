package dev.brivezo.commander.workspace;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Isolated key/value state store for one workspace, bound per workspace in
 * {@link WorkspaceModule}.
 */
@Slf4j
public final class WorkspaceStore {

	private final WorkspaceScope scope;
	private final Map<String, Object> state = new LinkedHashMap<>();

	public WorkspaceStore(WorkspaceScope scope) {
		this.scope = scope;
	}

	/**
	 * Replaces all state with the given snapshot; {@code null} just clears it.
	 *
	 * @param newState the snapshot to load
	 */
	public synchronized void replaceState(Map<String, Object> newState) {
		// Cleared before the null check, so null leaves the store empty.
		state.clear();
		if (newState == null) {
			return;
		}
		// Shallow copy: nested maps and lists stay shared with the caller's map.
		state.putAll(newState);
	}

	/**
	 * Returns a copy of the stored state.
	 *
	 * @return a copy of the stored state
	 */
	public synchronized Map<String, Object> snapshot() {
		// Shallow: nested values are shared with the store.
		return new LinkedHashMap<>(state);
	}

	/** True if the value (recursively) consists only of JSON-serializable types. */
	static boolean isJsonValue(Object value) {
		// Null counts as JSON null. Map keys must be Strings at every level.
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
			return true;
		}
		if (value instanceof Map<?, ?> map) {
			return map.entrySet().stream()
					.allMatch(e -> e.getKey() instanceof String && isJsonValue(e.getValue()));
		}
		if (value instanceof List<?> list) {
			return list.stream().allMatch(WorkspaceStore::isJsonValue);
		}
		return false;
	}
}
