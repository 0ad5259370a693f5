/*
 * Keeps a persistent list of journal entries, each with a plugin id, type, title, labels, new ids,
 * key file paths and keychain key names, stored as a JSON array in one file. Entries are loaded
 * lazily on first use, and every change is written back at once through persist, which writes a
 * sibling .tmp file and moves it over the journal. All public methods are synchronized on the
 * journal and share the cached list. If the file could not be parsed, the journal still works in
 * memory but never writes, so that file stays as it was.
 */
package dev.brivezo.commander.transfer;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Slf4j
public final class ImportJournal {

    private final Path file;
    private final ObjectMapper jsonMapper = new ObjectMapper();
    private List<JournalEntry> entries;
    /** The journal file could not be read; it is left as it is rather than overwritten. */
    private boolean unreadable;

    public ImportJournal(final Path file) {

        this.file = file;

    }

    /**
     * The new entry gets a random UUID id and empty key file and keychain lists. It is saved
     * before being returned so key files can be attached to it afterwards.
     */
    public synchronized JournalEntry addEntry(final String pluginId, final String type, final String title,
                                              final List<String> labels, final List<String> newIds) {

        final JournalEntry entry = new JournalEntry(UUID.randomUUID().toString(), pluginId, type, title,
                labels, newIds, List.of(), List.of());
        loadEntries().add(entry);
        persist();
        return entry;

    }

    /**
     * The entry must come from this journal's addEntry or getEntries: persist writes only the
     * cached list, and this method does not load it. Adding the same path twice stores it twice.
     */
    public synchronized void addKeyFile(final JournalEntry entry, final Path path) {

        entry.keyFiles.add(path.toString());
        persist();

    }

    public synchronized void removeKeyFile(final JournalEntry entry, final Path path) {

        // Removes only the first occurrence of the path string.
        entry.keyFiles.remove(path.toString());
        persist();

    }

    public synchronized void addKeychainKey(final JournalEntry entry, final String name) {

        entry.keychainKeys.add(name);
        persist();

    }

    public synchronized void removeEntry(final JournalEntry entry) {

        // Matches by id, so another instance with the same id is removed too; removing the last
        // entry makes persist delete the file.
        loadEntries().removeIf(existing -> existing.getId().equals(entry.getId()));
        persist();

    }

    public synchronized List<JournalEntry> getEntries() {

        // The list is a copy, but the entries inside are the live objects that addKeyFile and
        // addKeychainKey change.
        return List.copyOf(loadEntries());

    }

    private List<JournalEntry> loadEntries() {

        // The file is read at most once per journal; later changes on disk are not seen, and a
        // failed read still caches an empty list.
        if (this.entries == null) {
            this.entries = readEntries();
        }
        return this.entries;

    }

    private List<JournalEntry> readEntries() {

        final List<JournalEntry> result = new ArrayList<>();
        // A missing file means no entries and is not treated as unreadable.
        if (!Files.isRegularFile(this.file)) return result;
        try {
            // A top-level value that is not an array yields no entries without setting unreadable.
            if (this.jsonMapper.readValue(Files.readAllBytes(this.file), Object.class) instanceof final List<?> raw) {
                for (final Object item : raw) {
                    // Items that are not objects are skipped; missing strings become "" and
                    // missing lists become empty through the helpers.
                    if (!(item instanceof final Map<?, ?> map)) continue;
                    @SuppressWarnings("unchecked") final Map<String, Object> value = (Map<String, Object>) map;
                    result.add(new JournalEntry(
                            readString(value, "id"), readString(value, "pluginId"), readString(value, "type"),
                            readString(value, "title"), readStringList(value, "labels"), readStringList(value, "newIds"),
                            readStringList(value, "keyFiles"), readStringList(value, "keychainKeys")));
                }
            }
        } catch (final IOException | JacksonException e) {
            log.warn("Cannot read the import journal {}: {}", this.file, e.getMessage());
            this.unreadable = true;
        }
        return result;

    }

    private void persist() {

        if (this.unreadable) return;
        try {
            // An empty journal is stored as no file at all rather than an empty array.
            if (this.entries.isEmpty()) {
                Files.deleteIfExists(this.file);
                return;
            }
            final List<Object> raw = new ArrayList<>();
            for (final JournalEntry entry : this.entries) {
                final Map<String, Object> map = new LinkedHashMap<>();
                map.put("id", entry.getId());
                map.put("pluginId", entry.getPluginId());
                map.put("type", entry.getType());
                map.put("title", entry.getTitle());
                map.put("labels", entry.getLabels());
                map.put("newIds", entry.getNewIds());
                map.put("keyFiles", entry.getKeyFiles());
                map.put("keychainKeys", entry.getKeychainKeys());
                raw.add(map);
            }
            Files.createDirectories(this.file.toAbsolutePath().getParent());
            // The temp file sits beside the journal under a fixed name, so the move stays within
            // one directory; an atomic move is tried first.
            final Path temp = this.file.resolveSibling(this.file.getFileName() + ".tmp");
            Files.write(temp, this.jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(raw));
            try {
                Files.move(temp, this.file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (final AtomicMoveNotSupportedException e) {
                Files.move(temp, this.file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (final IOException | JacksonException e) {
            // A failed write is only logged; the in-memory change stays and goes out with the next
            // successful persist.
            log.warn("Cannot write the import journal {}: {}", this.file, e.getMessage());
        }

    }

    private static String readString(final Map<String, Object> map, final String key) {

        // Absent or non-string values read as "".
        return map.get(key) instanceof final String value ? value : "";

    }

    private static List<String> readStringList(final Map<String, Object> map, final String key) {

        final List<String> result = new ArrayList<>();
        // Non-string list items are dropped, and a non-list value gives an empty list.
        if (map.get(key) instanceof final List<?> raw) {
            for (final Object item : raw) {
                if (item instanceof final String value) result.add(value);
            }
        }
        return result;

    }

    /**
     * labels and newIds are fixed immutable copies; keyFiles and keychainKeys stay mutable, are
     * changed only through the journal's methods, and are handed out as copies.
     */
    @Getter
    public static final class JournalEntry {
        private final String id;
        private final String pluginId;
        private final String type;
        private final String title;
        private final List<String> labels;
        private final List<String> newIds;
        private final List<String> keyFiles;
        private final List<String> keychainKeys;

        JournalEntry(final String id, final String pluginId, final String type, final String title,
                     final List<String> labels, final List<String> newIds, final List<String> keyFiles,
                     final List<String> keychainKeys) {

            this.id = id;
            this.pluginId = pluginId;
            this.type = type;
            this.title = title;
            this.labels = List.copyOf(labels);
            this.newIds = List.copyOf(newIds);
            this.keyFiles = new ArrayList<>(keyFiles);
            this.keychainKeys = new ArrayList<>(keychainKeys);

        }

        public List<String> getKeyFiles() {

            return List.copyOf(this.keyFiles);

        }

        public List<String> getKeychainKeys() {

            return List.copyOf(this.keychainKeys);

        }

    }

}
