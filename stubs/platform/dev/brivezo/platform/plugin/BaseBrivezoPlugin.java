/*
 * Stand-in for the Brivezo plugin API (dev.brivezo.platform), which is not published anywhere.
 * Written from the calls that Brivezo Commander makes; compiled into the program so that
 * plugins loaded at run time link against it.
 */
package dev.brivezo.platform.plugin;

import dev.brivezo.platform.BrivezoThemeScheme;

import java.util.List;
import java.util.Map;

/**
 * What every plugin offers the host. A plugin class has a public no-argument constructor;
 * the host then calls {@link #initialize(BrivezoPluginContext)} once.
 */
public interface BaseBrivezoPlugin {

    /** The kind of screen a plugin provides. */
    enum Type { FilePanel, Fullscreen }

    /** Who made a plugin. */
    enum Developer { Official, Community }

    /** Called once after construction with the host's context. */
    default void initialize(BrivezoPluginContext context) {
    }

    /**
     * Performs {@code actionType}. Results are put into {@code data} (when it is mutable) and/or
     * reported through the callback.
     */
    void act(BaseBrivezoPlugin sender, String actionType, List<BrivezoResource> selected, BrivezoResource focused,
             Map<String, Object> data, BrivezoPluginCallback callback);

    BrivezoResource getCurrentResource();

    boolean supports(BrivezoResource resource);

    default void closeResource() {
    }

    default void unload() {
    }

    void onFocusGained();

    void onFocusLost();

    boolean isFocused();

    default void updateTheme(BrivezoThemeScheme scheme) {
    }

    default String getWindowTitle() {
        return null;
    }

    default List<BrivezoContextMenuItem> contextMenuItems(BrivezoResource focused, List<BrivezoResource> selected) {
        return List.of();
    }

    default FilePanelBrivezoPlugin asFilePanel() {
        return (FilePanelBrivezoPlugin) this;
    }

    default FullscreenBrivezoPlugin asFullscreen() {
        return (FullscreenBrivezoPlugin) this;
    }
}
