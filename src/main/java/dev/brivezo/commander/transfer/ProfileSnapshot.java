/*
 * Pairs a new id with copies of its string values and paths, each held in an unmodifiable map that
 * keeps insertion order; the snapshot prints as that id.
 */
package dev.brivezo.commander.transfer;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public final class ProfileSnapshot {

    private final String newId;
    private final Map<String, String> values;
    private final Map<String, Path> paths;

    public ProfileSnapshot(final String newId, final Map<String, String> values, final Map<String, Path> paths) {

        this.newId = newId;
        // Copying into a LinkedHashMap keeps the caller's iteration order and detaches the
        // snapshot from later changes to the caller's maps.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        this.paths = Collections.unmodifiableMap(new LinkedHashMap<>(paths));

    }

    @Override
    public String toString() {

        return this.newId;

    }

}
