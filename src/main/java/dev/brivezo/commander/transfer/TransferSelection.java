package dev.brivezo.commander.transfer;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Commander's transfer buffer: the rows its user picked, the ones among them whose secrets go along, and the chosen key files.
 *
 * <p>All sets compare by identity.
 */
public final class TransferSelection {

    /**
     * Identity sets: the same row read again in a new snapshot is a new object and does not match
     * the old selection.
     */
    private final Set<TransferRow> allRows = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Kept a subset of allRows: addSecretRow adds to both, and removeRow removes from both.
     */
    private final Set<TransferRow> secretRows = Collections.newSetFromMap(new IdentityHashMap<>());

    private final Set<DirectoryListing> keyFiles = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Adds a row without its secrets. */
    public void addRow(TransferRow row) {
        allRows.add(row);
    }

    /** Removes a row, together with its secrets. */
    public void removeRow(TransferRow row) {
        allRows.remove(row);
        secretRows.remove(row);
    }

    /** Adds a row together with its secrets; the row must have some. */
    public void addSecretRow(TransferRow row) {
        // Checked before either set changes, so a refused call leaves the selection as it was.
        if (!row.isHasSecrets()) {
            throw new IllegalArgumentException("Row " + row.getRowId() + " has no secrets");
        }
        allRows.add(row);
        secretRows.add(row);
    }

    public void removeSecretRow(TransferRow row) {
        // The row stays selected; only its secrets stop going along.
        secretRows.remove(row);
    }

    public void addKeyFile(DirectoryListing keyFile) {
        keyFiles.add(keyFile);
    }

    public void removeKeyFile(DirectoryListing keyFile) {
        keyFiles.remove(keyFile);
    }

    public boolean containsRow(TransferRow row) {
        return allRows.contains(row);
    }

    public boolean containsSecretRow(TransferRow row) {
        return secretRows.contains(row);
    }

    public boolean containsKeyFile(DirectoryListing keyFile) {
        return keyFiles.contains(keyFile);
    }

    public boolean isEmpty() {
        // Only rows count. Key files alone do not make the selection non-empty.
        return allRows.isEmpty();
    }
}
