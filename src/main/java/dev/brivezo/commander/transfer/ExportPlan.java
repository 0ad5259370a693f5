/*
 * Holds the sorted export candidates, the key files their rows point at, and the titles of
 * categories left out, each as an immutable copy. Both lookups compare rows by identity, so they
 * only find the exact TransferRow instances held by the candidates.
 */
package dev.brivezo.commander.transfer;

import java.util.List;

import lombok.Getter;

@Getter
public final class ExportPlan {

    private final List<ExportCandidate> candidates;
    private final List<DirectoryListing> keyFiles;
    private final List<String> skipped;

    public ExportPlan(final List<ExportCandidate> candidates, final List<DirectoryListing> keyFiles,
                      final List<String> skipped) {

        this.candidates = List.copyOf(candidates);
        this.keyFiles = List.copyOf(keyFiles);
        this.skipped = List.copyOf(skipped);

    }

    public DirectoryListing findKeyFile(final TransferRow row, final String field) {

        for (final DirectoryListing entry : this.keyFiles) {
            for (final DirectoryListing.ListedEntry referencer : entry.getEntries()) {
                // The first key file in keyFiles order with a matching row and field name wins.
                if (referencer.getRow() == row && referencer.getFieldName().equals(field)) return entry;
            }
        }
        // Null means no listed key file is referenced by this row through this field.
        return null;

    }

    public List<DirectoryListing> keyFilesFor(final TransferRow row) {

        // Keeps every key file that the row references through any field, in keyFiles order.
        return this.keyFiles.stream()
                .filter(entry -> entry.getEntries().stream().anyMatch(referencer -> referencer.getRow() == row))
                .toList();

    }

}
