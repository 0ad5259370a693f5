/*
 * Wraps one loaded plugin with its Swing component and metadata, and passes focus, visibility,
 * open and unload requests on to the plugin. When the component is a FilePanel, the same requests
 * also reach that panel. Lombok generates the accessors. The uuid is fixed when the object is
 * built and has no setter. Visibility changes and opened resources are handled only for file-panel
 * plugins; other plugins ignore them.
 */
package dev.brivezo.commander.plugin;

import dev.brivezo.commander.ui.filePanel.FilePanel;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.awt.Component;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j

public class PluginWrapper {

    private Component panel;
    private BaseBrivezoPlugin plugin;
    private PluginMetadata metadata;
    @Setter(AccessLevel.NONE)
    private String uuid = UUID.randomUUID().toString();
    private boolean visible = false;

    /**
     * A call with the current value returns early, so a file-panel plugin hears about visibility
     * only on a real change, with the new state under the "visible" key.
     */
    public void setVisible(boolean visible) {
        if (this.visible == visible) {
            return;
        }
        this.visible = visible;
        if (plugin instanceof FilePanelBrivezoPlugin) {
            plugin.act(null, "filepanel.visibility.changed", List.of(), null, Map.of("visible", visible), null);
        }
    }

    /**
     * Throws ClassCastException if the panel is any other kind of component.
     */
    public FilePanel getFilePanel() {
        return (FilePanel) panel;
    }

    public void unload() {
        log.info("Unloading plugin: {}", plugin.getClass().getName());
        this.plugin.unload();
    }

    public boolean open(BrivezoResource resource, AtomicBoolean cancelled) {
        return openWith(resource, cancelled, null);
    }

    /**
     * Only file-panel plugins open resources here, through the panel's resource view. The false
     * result means nothing was opened. withResource is null when reached through open.
     */
    public boolean openWith(BrivezoResource resource, AtomicBoolean cancelled, BrivezoResource withResource) {
        log.info("Opening resource in plugin {}: {}", plugin.getClass().getName(), resource);
        if (plugin instanceof FilePanelBrivezoPlugin) {
            getFilePanel().getResourceView().open(resource, withResource);
            return true;
        }
        return false;
    }

    public void focusGained() {
        plugin.onFocusGained();
        if (panel instanceof FilePanel filePanel) {
            filePanel.setActive(true);

            // The nested invokeLater defers focusing the content by two event-dispatch passes.
            // This lets events already queued, and any events they queue in turn, be handled
            // first.
            SwingUtilities.invokeLater(() -> {
                SwingUtilities.invokeLater(filePanel::focusContent);
            });
        }
    }

    public void focusGainedSilently() {
        plugin.onFocusGained();
        if (panel instanceof FilePanel filePanel) {
            // Uses the two-argument setActive with false and does not move keyboard focus into the
            // content, unlike focusGained.
            filePanel.setActive(true, false);
        }
    }

    public boolean isFocused() {
        return plugin.isFocused();
    }

    public void focusLost() {
        plugin.onFocusLost();
        if (panel instanceof FilePanel filePanel) {
            filePanel.setActive(false);
        }
    }

    public BrivezoResource getCurrentResource() {
        return plugin.getCurrentResource();
    }

    public String getId() {
        return metadata.id();
    }

    public String getName() {
        return metadata.name();
    }
}
