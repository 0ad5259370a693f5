/*
 * Stand-in for the Brivezo plugin API (dev.brivezo.platform), which is not published anywhere.
 * Written from the calls that Brivezo Commander makes; compiled into the program so that
 * plugins loaded at run time link against it.
 */
package dev.brivezo.platform.events;

import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import java.util.Map;

/**
 * Message bus shared by the host and its plugins. The sender is passed to each listener.
 */
public interface BrivezoEventBus {

    void emit(String type);

    void emit(Object source, String type, Map<String, Object> data);

    void emit(Object source, String type, Map<String, Object> data, BrivezoPluginCallback callback);

    void subscribe(BrivezoEventListener listener);

    void unsubscribe(BrivezoEventListener listener);
}
