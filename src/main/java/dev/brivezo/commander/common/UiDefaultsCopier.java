package dev.brivezo.commander.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Takes ordered, read-only copies of theme UI-default maps, so a scheme never shares a map
 * that someone else may still change.
 */
public final class UiDefaultsCopier {

    private UiDefaultsCopier() {
    }

    /** An unmodifiable copy keeping the entry order; entries with a null key or value are dropped. */
    public static Map<String, String> copy(Map<String, String> source) {
        // Keeps the source's iteration order. A null source gives an empty map.
        Map<String, String> result = new LinkedHashMap<>();
        if (source != null) {
            source.forEach((key, value) -> {
                if (key != null && value != null) {
                    result.put(key, value);
                }
            });
        }
        // Wraps a map that only this method held, so the copy cannot change later.
        return Collections.unmodifiableMap(result);
    }
}
