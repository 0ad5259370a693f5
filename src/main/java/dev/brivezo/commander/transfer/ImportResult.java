/*
 * Collects the outcome of an import as one ImportItem per name, in the order added, each with a
 * row count, an optional error, paths and a password status per secret. Every mutator is
 * package-private, so only code in this package fills it in, and callers outside get read-only
 * views of the lists. The leftovers flag is set by markLeftovers and is never cleared.
 */
package dev.brivezo.commander.transfer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;

@Getter
public final class ImportResult {

    public enum PasswordStatus {
        SAVED_WITHOUT_PASSWORD,
        FILE_PASSWORD_KEPT,
        NOT_STORED
    }

    @Getter
    public static final class SecretOutcome {
        private final String name;
        private final PasswordStatus status;

        SecretOutcome(final String name, final PasswordStatus status) {
            this.name = name;
            this.status = status;
        }

    }

    @Getter
    public static final class ImportItem {
        private final String name;
        private int count;
        private TransferException error;
        private final List<Path> paths = new ArrayList<>();
        private final List<SecretOutcome> secrets = new ArrayList<>();

        ImportItem(final String name) {
            this.name = name;
        }

        void setCount(final int count) { this.count = count; }

        void setError(final TransferException error) { this.error = error; }

        void addPath(final Path path) { this.paths.add(path); }

        void addSecret(final String name, final PasswordStatus status) {

            this.secrets.add(new SecretOutcome(name, status));

        }

        public List<Path> getPaths() {

            // The view is unmodifiable but not a copy, so it shows paths added later.
            return Collections.unmodifiableList(this.paths);

        }

        public List<SecretOutcome> getSecrets() {

            return Collections.unmodifiableList(this.secrets);

        }
    }

    private final List<ImportItem> items = new ArrayList<>();
    /**
     * Lombok's getter is suppressed so the flag is read only as hasLeftovers.
     */
    @Getter(AccessLevel.NONE) // read through hasLeftovers()
    private boolean leftovers;

    ImportItem addItem(final String name) {

        final ImportItem item = new ImportItem(name);
        this.items.add(item);
        return item;

    }

    void markLeftovers() { this.leftovers = true; }

    public List<ImportItem> getItems() {

        return Collections.unmodifiableList(this.items);

    }

    public int getTotalCount() {

        // Sums every item's count, including items that also carry an error; a count never set
        // adds 0.
        return this.items.stream().mapToInt(ImportItem::getCount).sum();

    }

    public boolean hasLeftovers() { return this.leftovers; }

}
