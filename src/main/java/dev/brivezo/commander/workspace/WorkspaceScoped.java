package dev.brivezo.commander.workspace;

/**
 * Marks an object (panel, plugin or view) as belonging to a particular
 * workspace.
 *
 * <p>An object that does not implement this interface is treated by
 * {@link WorkspaceScope#matches(Object)} as belonging to the currently
 * <em>active</em> workspace.
 */
public interface WorkspaceScoped {

	/**
	 * The id of the workspace this object belongs to, or {@code null} if the
	 * object is workspace-independent.
	 *
	 * @return the owning workspace id, or {@code null}
	 */
	String workspaceId();

	/**
	 * Resolves the owning workspace id of {@code value}, or {@code null} if it is
	 * not workspace-scoped (or explicitly global).
	 *
	 * @param value the possibly workspace-scoped object
	 * @return the owning workspace id, or {@code null}
	 */
	static String workspaceIdOf(Object value) {
		// instanceof is false for null, so a null value yields null instead of throwing.
		return value instanceof WorkspaceScoped scoped ? scoped.workspaceId() : null;
	}
}
