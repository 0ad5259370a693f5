/*
 * Stand-in for the Brivezo plugin API (dev.brivezo.platform), which is not published anywhere.
 * Written from the calls that Brivezo Commander makes; compiled into the program so that
 * plugins loaded at run time link against it.
 */
package dev.brivezo.platform.plugin;

import lombok.Getter;

/**
 * A command a plugin offers on the function-key bar: its label, its key (such as "F5" or
 * "Ctrl+F3") and the action type sent back to the plugin when it is pressed.
 */
@Getter
public class BrivezoMenuResource {

    private final String name;
    private final String functionKey;
    private final String eventType;

    public BrivezoMenuResource(String name, String functionKey, String eventType) {
        this.name = name;
        this.functionKey = functionKey;
        this.eventType = eventType;
    }
}
