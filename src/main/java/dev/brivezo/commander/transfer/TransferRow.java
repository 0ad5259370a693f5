package dev.brivezo.commander.transfer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * One row as a plugin read it out of its own app. Carries no credentials: {@code hasSecrets} only tells whether the plugin holds any for it.
 */
@Getter
public final class TransferRow {

    private final String rowId;
    private final String label;

    /** The path values the plugin reported. */
    @Getter(AccessLevel.NONE)
    private final List<String> paths;

    private final Map<String, String> fields;
    private final boolean hasSecrets;

    public TransferRow(String rowId, String label, List<String> paths, Map<String, String> fields, boolean hasSecrets) {
        this.rowId = rowId;
        this.label = label;
        // Copies, so later changes to the caller's list or map never reach the row. Field order is
        // kept as given.
        this.paths = List.copyOf(paths);
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
        this.hasSecrets = hasSecrets;
    }

    @Override
    public String toString() {
        return rowId + " (" + label + ")";
    }
}
