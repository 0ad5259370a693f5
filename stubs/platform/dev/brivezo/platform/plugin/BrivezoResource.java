/*
 * Stand-in for the Brivezo plugin API (dev.brivezo.platform), which is not published anywhere.
 * Written from the calls that Brivezo Commander makes; compiled into the program so that
 * plugins loaded at run time link against it.
 */
package dev.brivezo.platform.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * One entry a plugin shows or opens: a file, a folder, a connection, and so on.
 * Plugins fill the fields; {@code metadata} carries plugin-specific columns and flags.
 */
@Getter
@Setter
public class BrivezoResource {

    private String uuid;
    private String name;
    private Path path;
    private boolean folder;
    private boolean hidden;
    private boolean system;
    private long length;
    private LocalDateTime lastAccessDateTime;
    private LocalDateTime lastModifiedDateTime;
    private LocalDateTime createdDateTime;
    private Map<String, Object> metadata = new LinkedHashMap<>();

    /** The metadata value under {@code key}, or {@code defaultValue} when absent or of another type. */
    @SuppressWarnings("unchecked")
    public <T> T getMetadata(String key, T defaultValue) {
        Object value = metadata.get(key);
        if (value == null || (defaultValue != null && !defaultValue.getClass().isInstance(value))) {
            return defaultValue;
        }
        return (T) value;
    }

    /** The content of the resource; by default the local file at {@link #getPath()}. */
    public InputStream openInputStream() throws IOException {
        return Files.newInputStream(path);
    }
}
