package dev.brivezo.commander.transfer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

/**
 * A local private-key file that rows of the export point to, with those rows. Compared by identity.
 */
public final class DirectoryListing {

    @Getter
    private final Path path;
    private final boolean encrypted;
    private final List<ListedEntry> entries = new ArrayList<>();

    public DirectoryListing(Path path, boolean encrypted) {
        this.path = path;
        this.encrypted = encrypted;
    }

    /** The file name of the key file. */
    public String getName() {
        return path.getFileName().toString();
    }

    /** Whether the key file is itself protected by a passphrase. */
    public boolean isEncrypted() {
        return encrypted;
    }

    public List<ListedEntry> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    /** Records that {@code row} of {@code candidate} points to this key file in {@code fieldName}. */
    public void addEntry(ExportCandidate candidate, TransferRow row, String fieldName) {
        entries.add(new ListedEntry(row, fieldName));
    }

    /** The labels of the rows pointing to this key file, each once. */
    public List<String> getRowLabels() {
        return entries.stream().map(entry -> entry.getRow().getLabel()).distinct().toList();
    }

    /**
     * One row pointing to the key file, and the field it does so in.
     */
    @Getter
    public static final class ListedEntry {
        private final TransferRow row;
        private final String fieldName;

        ListedEntry(TransferRow row, String fieldName) {
            this.row = row;
            this.fieldName = fieldName;
        }
    }
}
