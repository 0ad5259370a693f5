/*
 * Stand-in for the Brivezo plugin API (dev.brivezo.platform), which is not published anywhere.
 * Written from the calls that Brivezo Commander makes; compiled into the program so that
 * plugins loaded at run time link against it.
 */
package dev.brivezo.platform;

/**
 * Settings that plugins and the host read and write: values kept by section and key.
 */
public interface BrivezoSettings {

    /** The stored value (a JSON-like value: Map, List, String, Boolean, Number) or null. */
    Object get(String section, String key);

    /** The stored value converted to the type of {@code defaultValue}, or {@code defaultValue} when none is stored. */
    <T> T getOrDefault(String section, String key, T defaultValue);

    /** Stores a value and writes it through. */
    void set(String section, String key, Object value);
}
