package dev.brivezo.commander.workspace;

import java.util.Objects;

/**
 * Identity + scope of one workspace.
 * <p>
 * Every workspace gets its own scope instance, which provides scope-aware
 * storage keys via {@link #scopedKey(String)}.
 */
public final class WorkspaceScope {

	private final String id;
	/**
	 * Volatile makes each field's writes visible across threads. Updates to several fields
	 * together are not atomic.
	 */
	private volatile String name;
	private volatile String accentId;
	private volatile boolean active;
	private volatile boolean locked;

	/**
	 * Creates a scope for the workspace with the given id and display name.
	 *
	 * @param id   the stable workspace id; must not be {@code null}
	 * @param name the display name; may be {@code null}
	 */
	public WorkspaceScope(String id, String name) {
		this.id = Objects.requireNonNull(id, "workspace id");
		this.name = name;
	}

	/** The workspace id, which never changes. */
	public String getId() {
		return id;
	}

	/** The current display name. */
	public String getName() {
		return name;
	}

	/** Updates the display name. */
	public void setName(String name) {
		this.name = name;
	}

	/** The id of the accent colour, or {@code null}. */
	public String getAccentId() {
		return accentId;
	}

	/** Sets the accent colour by id, or {@code null}. */
	public void setAccentId(String accentId) {
		this.accentId = accentId;
	}

	/** Whether this workspace is the currently active one. */
	public boolean isActive() {
		return active;
	}

	/** Whether this workspace is locked. */
	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/** Marks this workspace active/inactive. */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Returns a key namespaced to this workspace. The reserved {@code default}
	 * workspace keeps the plain key.
	 *
	 * @param baseKey the unscoped key
	 * @return the workspace-scoped key
	 */
	public String scopedKey(String baseKey) {
		// For example, id "abc" and baseKey "panel" give "panel.workspace.abc". For "default" the
		// result is just "panel".
		return isDefault() ? baseKey : baseKey + ".workspace." + id;
	}

	/** True for the reserved default workspace. */
	public boolean isDefault() {
		return "default".equals(id);
	}

	/**
	 * Whether {@code component}'s owning workspace is this one. Components that do
	 * not report a workspace belong to the active workspace.
	 */
	public boolean matches(Object component) {
		String owner = WorkspaceScoped.workspaceIdOf(component);
		// An unscoped component matches whichever scope is currently active, so with no active
		// scope it matches none.
		return owner == null ? active : id.equals(owner);
	}

	@Override
	public String toString() {
		return "WorkspaceScope[" + id + " '" + name + "'" + (active ? ", active]" : "]");
	}
}
