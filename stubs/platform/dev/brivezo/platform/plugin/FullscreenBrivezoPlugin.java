/*
 * Stand-in for the Brivezo plugin API (dev.brivezo.platform), which is not published anywhere.
 * Written from the calls that Brivezo Commander makes; compiled into the program so that
 * plugins loaded at run time link against it.
 */
package dev.brivezo.platform.plugin;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;

/**
 * A plugin that shows one resource over the whole window, as a viewer or an editor.
 */
public interface FullscreenBrivezoPlugin extends BaseBrivezoPlugin {

    /** What a fullscreen plugin is declared for. */
    enum Role { Viewer, Editor }

    /** Opens the resource; false when it cannot be shown. */
    boolean openResource(BrivezoResource resource, AtomicBoolean cancelled);

    JComponent panel();

    default List<BrivezoMenuResource> menuItems(BrivezoResource resource) {
        return List.of();
    }
}
