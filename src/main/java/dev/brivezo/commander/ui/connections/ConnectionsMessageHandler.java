/*
 * Opens the connections dialog when a single event-bus message arrives, using an optional owner
 * component and plugin id from the message parameters. Subscription follows the container
 * lifecycle through the PostConstruct and PreDestroy hooks. The dialog is always shown on the
 * Swing event thread, and the open flag keeps a request that arrives while it is showing from
 * opening another.
 */
package dev.brivezo.commander.ui.connections;

import com.google.inject.Inject;

import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.awt.Component;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Opens the connections dialog when the {@code MESSAGE_ID} message arrives
 * on the {@link BrivezoEventBus}.
 */
public final class ConnectionsMessageHandler implements BrivezoEventListener {

    private static final String MESSAGE_ID = "commander.connections.manage";

    private final BrivezoEventBus eventBus;
    private final PluginRegistry registry;
    /**
     * Touched only on the event thread inside show. Because the modal dialog keeps pumping events,
     * a nested request during it sees true and returns.
     */
    private boolean open;

    @Inject
    ConnectionsMessageHandler(BrivezoEventBus eventBus, PluginRegistry registry) {
        this.eventBus = eventBus;
        this.registry = registry;
    }

    @PostConstruct
    void subscribe() {
        eventBus.subscribe(this);
    }

    @PreDestroy
    void unsubscribe() {
        eventBus.unsubscribe(this);
    }

    @Override
    public boolean isMessageSupported(String messageId) {
        return MESSAGE_ID.equals(messageId);
    }

    @Override
    public void handleMessage(Object fromComponent, String messageId, Map<String, Object> params, BrivezoPluginCallback callback) {
        // A null map counts as empty, and values of the wrong type are treated as absent.
        Map<String, Object> parameters = params == null ? Map.of() : params;
        Component owner = parameters.get("owner") instanceof Component component ? component : null;
        String pluginId = parameters.get("pluginId") instanceof String id ? id : null;
        Runnable show = () -> {
            if (open) {
                return;
            }
            open = true;
            try {
                new ConnectionsDialog(registry).show(owner, pluginId);
            } finally {
                open = false;
            }
        };
        // Runs at once on the event thread; from any other thread it is queued there instead.
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }
}
