package dev.brivezo.commander.event;

import java.util.Objects;

import lombok.Getter;

/**
 * A setting was changed through the settings UI: its namespace (scope), key and new value.
 */
@Getter
public final class SettingChangedEvent {

	private final Object source;
	private final String scope;
	private final String key;
	private final Object value;

	public SettingChangedEvent(Object source, String namespace, String key, Object value) {
		this.source = source;
		// The namespace is stored as scope, so getScope returns it and matches compares against
		// it.
		this.scope = namespace;
		this.key = key;
		this.value = value;
	}

	/** Same as {@link #getValue()}. */
	public Object value() {
		return value;
	}

	/** Whether this event is about the setting {@code key} of {@code namespace}. */
	public boolean matches(String namespace, String key) {
		// Objects.equals lets a null scope or key match only null.
		return Objects.equals(scope, namespace) && Objects.equals(this.key, key);
	}

	/** Same as {@link #matches(String, String)}. */
	public boolean affects(String namespace, String key) {
		return matches(namespace, key);
	}
}
