/*
 * Stand-in for the Brivezo plugin API (dev.brivezo.platform), which is not published anywhere.
 * Written from the calls that Brivezo Commander makes; compiled into the program so that
 * plugins loaded at run time link against it.
 */
package dev.brivezo.platform.plugin;

import java.util.List;

import lombok.Getter;

/**
 * An entry of a plugin's context menu: an action, a separator, or a submenu of children.
 */
@Getter
public class BrivezoContextMenuItem {

    private final String label;
    private final String actionType;
    private final boolean enabled;
    private final boolean separator;
    private final boolean destructive;
    private final List<BrivezoContextMenuItem> children;

    public BrivezoContextMenuItem(String label, String actionType, boolean enabled, boolean separator,
                                  boolean destructive, List<BrivezoContextMenuItem> children) {
        this.label = label;
        this.actionType = actionType;
        this.enabled = enabled;
        this.separator = separator;
        this.destructive = destructive;
        this.children = children == null ? List.of() : List.copyOf(children);
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }
}
