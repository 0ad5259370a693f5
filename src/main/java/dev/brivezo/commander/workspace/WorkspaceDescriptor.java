/*
 * Holds a workspace's id, name, accent and panels-window flag. Lombok generates the accessors,
 * equals and hashCode. Fields a constructor does not set stay null or false.
 */
package dev.brivezo.commander.workspace;

import lombok.Data;

@Data
public final class WorkspaceDescriptor {

    private String id;
    private String name;
    private String accent;
    private boolean panelsWindow;

    public WorkspaceDescriptor() {
    }

    public WorkspaceDescriptor(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public WorkspaceDescriptor(String id, String name, String accent) {
        this.id = id;
        this.name = name;
        this.accent = accent;
    }
}
