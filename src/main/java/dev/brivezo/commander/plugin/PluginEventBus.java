package dev.brivezo.commander.plugin;

import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

/**
 * The message bus shared by the host and its plugins. A message goes, on the emitting thread,
 * to every listener that supports its type, together with its sender (plugins are told apart by
 * the sender's class loader). A failing listener does not stop the others.
 */
@Slf4j
public class PluginEventBus implements BrivezoEventBus {

    /**
     * Copy-on-write, so listeners may subscribe or unsubscribe during emit. The running emit keeps
     * its snapshot.
     */
    private final List<BrivezoEventListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void emit(String type) {
        // No source, no callback and empty data.
        emit(null, type, Map.of(), null);
    }

    @Override
    public void emit(Object source, String type, Map<String, Object> data) {
        emit(source, type, data, null);
    }

    @Override
    public void emit(Object source, String type, Map<String, Object> data, BrivezoPluginCallback callback) {
        for (BrivezoEventListener listener : listeners) {
            try {
                // isMessageSupported is inside the try too, so its failure also skips only this
                // listener.
                if (listener.isMessageSupported(type)) {
                    listener.handleMessage(source, type, data, callback);
                }
            } catch (RuntimeException e) {
                log.warn("Listener {} failed on [{}]: {}", listener.getClass().getName(), type, e.toString(), e);
            }
        }
    }

    @Override
    public synchronized void subscribe(BrivezoEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unsubscribe(BrivezoEventListener listener) {
        listeners.remove(listener);
    }
}
