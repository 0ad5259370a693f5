/*
 * Stand-in for the Brivezo plugin API (dev.brivezo.platform), which is not published anywhere.
 * Written from the calls that Brivezo Commander makes; compiled into the program so that
 * plugins loaded at run time link against it.
 */
package dev.brivezo.platform.events;

import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import java.util.Map;

/**
 * Receives the messages of a {@link BrivezoEventBus} whose type it supports.
 */
public interface BrivezoEventListener {

    boolean isMessageSupported(String type);

    void handleMessage(Object source, String type, Map<String, Object> data, BrivezoPluginCallback callback);
}
