/*
 * Stand-in for the Brivezo plugin API (dev.brivezo.platform), which is not published anywhere.
 * Written from the calls that Brivezo Commander makes; compiled into the program so that
 * plugins loaded at run time link against it.
 */
package dev.brivezo.platform.plugin;

import java.util.Map;

/**
 * Progress, results and questions that a plugin reports back while it performs an action.
 * Every method has a do-nothing default, so a caller overrides only what it listens to.
 */
public interface BrivezoPluginCallback {

    default void onStart(String message) {
    }

    default void onProgress(long current, long total) {
    }

    default void onComplete() {
    }

    default void onError(String message, Exception exception) {
    }

    default boolean isCancelled() {
        return false;
    }

    default void onResult(Map<String, Object> result) {
    }

    default void onOutput(String text) {
    }

    /** Asks the user to confirm a step; false when nobody can be asked. */
    default boolean confirm(String title, String detail, String hint) {
        return false;
    }
}
