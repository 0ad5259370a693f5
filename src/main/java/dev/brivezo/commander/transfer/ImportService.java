/*
 * Reads export files into per-section import plans, then creates the selected rows through their
 * plugins. readArchive decrypts when needed, parses, and has planSection ask each plugin for its
 * transfer categories once per call, turning every item into a preview row or marking the whole
 * section unavailable. importRows passes only ready sections and selected rows to importSection.
 * That method records new ids in the journal before anything is written, saves key files, applies
 * the profiles, stores secrets, and then drops the entry. On a TransferException, rollbackImport
 * removes what the journal lists; writeKeyFile and storeSecrets add to the same entry as they go.
 */
package dev.brivezo.commander.transfer;

import com.google.inject.Inject;

import dev.brivezo.commander.service.AppPaths;
import dev.brivezo.commander.service.CredentialService;
import dev.brivezo.platform.BrivezoCredentialException;
import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

/**
 * Opens export files and hands their rows back to the plugins. Every import is written to the
 * {@link ImportJournal} while it runs, so that one cut short can be removed or kept at the next start.
 */
@Slf4j
public final class ImportService {

    private final PluginCatalog catalog;
    private final PluginTransferClient client;
    /**
     * One codec serves every read; it is given whether the bytes came out of decryption.
     */
    private final ExportJsonCodec codec = new ExportJsonCodec();
    /**
     * Maps a plugin id or name to its keychain store; rollback passes the journal's plugin id,
     * storeSecrets the category's plugin name.
     */
    private final Function<String, BrivezoCredentialStore> credentials;
    private final ImportJournal journal;
    /**
     * Embedded key files are saved here; writeKeyFile creates the directory on first use.
     */
    private final Path keyDirectory;

    @Inject
    public ImportService(final PluginCatalog catalog, final CredentialService credentials) {

        // The journal lives in the config directory and the key files in the data directory's
        // "keys" folder.
        this(catalog, new PluginTransferClient(), credentials::createStore,
                new ImportJournal(AppPaths.resolve("config", "import-journal.json")), AppPaths.dataDir("keys"));

    }

    /**
     * Lets every collaborator be passed in, including the transfer client, keychain lookup,
     * journal and key directory.
     */
    ImportService(final PluginCatalog catalog,
                  final PluginTransferClient client,
                  final Function<String, BrivezoCredentialStore> credentials,
                  final ImportJournal journal,
                  final Path keyDirectory) {

        this.catalog = catalog;
        this.client = client;
        this.credentials = credentials;
        this.journal = journal;
        this.keyDirectory = keyDirectory;

    }

    public static boolean isEncrypted(final byte[] bytes) {

        return ExportCrypto.isEncrypted(bytes);

    }

    /**
     * Decrypts and reads an export, and works out what each of its sections can become here.
     *
     * @param passphrase the passphrase of an encrypted file; unused for a plain one
     */
    public ImportBundle readArchive(final byte[] bytes, final char[] passphrase) throws TransferException {

        final ExportDocument document;
        if (isEncrypted(bytes)) {
            // A missing or empty passphrase is refused before any decryption is tried.
            if (passphrase == null || passphrase.length == 0) {
                throw new TransferException(TransferException.ErrorKind.EMPTY_PASSPHRASE,
                        "An encrypted export needs its passphrase");
            }
            final byte[] json = ExportCrypto.decrypt(bytes, passphrase);
            try {
                // The flag is true only on this decrypted path and false for a plain file.
                document = this.codec.fromJson(json, true);
            } finally {
                // Zeroes the decrypted JSON whether parsing succeeds or throws, so the plaintext
                // does not stay in memory.
                Arrays.fill(json, (byte) 0);
            }
        } else {
            document = this.codec.fromJson(bytes, false);
        }
        // Caches each plugin's categories by plugin id, so a plugin with several sections is asked
        // only once per read.
        final Map<String, List<TransferCategory>> described = new HashMap<>();
        final List<ImportPlanItem> sections = new ArrayList<>();
        for (final ExportDocument.ExportSection section : document.getSections()) {
            sections.add(planSection(section, described));
        }
        return new ImportBundle(document.getApp(), document.getCreated(), sections);

    }

    /** Where an embedded key file of this name is saved on import. */
    public Path keyFilePath(final String fileName) {

        // No check is made on the name here; writeKeyFile picks a free variant when this path is
        // taken.
        return this.keyDirectory.resolve(fileName);

    }

    /**
     * Creates the selected rows in their plugins, saves their key files and stores their secrets.
     */
    public ImportResult importRows(final ImportBundle bundle, final RowSelection selection) {

        final ImportResult result = new ImportResult();
        for (final ImportPlanItem section : bundle.getSections()) {
            // Missing-plugin, unknown, newer or invalid sections are skipped. A ready section with
            // no selected row adds no item to the result.
            if (!section.isReady()) continue;
            final List<PreviewRow> rows = section.getRows().stream().filter(selection::isSelected).toList();
            if (!rows.isEmpty()) importSection(section, rows, result);
        }
        return result;

    }

    /** The imports that were cut short and are still in the journal. */
    public List<ImportJournal.JournalEntry> listPendingImports() {

        return this.journal.getEntries();

    }

    /**
     * Removes what an unfinished import created: its rows, key files and keychain entries.
     *
     * @return what could not be removed; when nothing is left the entry leaves the journal
     */
    public List<String> rollbackImport(final ImportJournal.JournalEntry entry) {

        // Each of the three steps runs even when an earlier one fails; every failure adds a line
        // to the returned list.
        final List<String> remaining = new ArrayList<>();
        try {
            final PluginCatalog.PluginEntry target = this.catalog.findEntry(entry.getPluginId());
            if (target == null) {
                throw new TransferException(TransferException.ErrorKind.PROVIDER_FAILED,
                        "Plugin " + entry.getPluginId() + " is not loaded");
            }
            // An unloaded plugin is reported through the same catch as a failed removal, so its
            // rows count as remaining.
            this.client.removeRows(entry.getPluginId(), target.getPlugin(), entry.getType(), entry.getNewIds());
        } catch (final TransferException e) {
            log.warn("Cannot remove the rows of import {}: {}", entry.getId(), e.getMessage());
            remaining.add(entry.getTitle() + ": " + String.join(", ", entry.getLabels()));
        }
        for (final String file : entry.getKeyFiles()) {
            try {
                Files.deleteIfExists(Path.of(file));
                // Each deleted file leaves the entry at once, so a later retry only tries the
                // files still listed. deleteIfExists counts an already-missing file as removed.
                this.journal.removeKeyFile(entry, Path.of(file));
            } catch (final IOException | InvalidPathException e) {
                log.warn("Cannot delete the imported key file {}: {}", file, e.getMessage());
                remaining.add(file);
            }
        }
        for (final String key : entry.getKeychainKeys()) {
            try {
                // Keychain keys stay in the entry after deletion, so a retry deletes every listed
                // key again.
                this.credentials.apply(entry.getPluginId()).delete(key);
            } catch (final BrivezoCredentialException | RuntimeException e) {
                log.warn("Cannot delete the imported keychain entry {}: {}", key, e.getMessage());
                remaining.add(key);
            }
        }
        // Only a complete rollback clears the entry; otherwise it stays for the next start.
        if (remaining.isEmpty()) this.journal.removeEntry(entry);
        return remaining;

    }

    /** Keeps what an unfinished import created and drops it from the journal. */
    public void forgetImport(final ImportJournal.JournalEntry entry) {

        // Nothing created is deleted; only the journal record goes.
        this.journal.removeEntry(entry);

    }

    // --- reading ----------------------------------------------------------------------------------------

    private ImportPlanItem planSection(final ExportDocument.ExportSection section,
                                       final Map<String, List<TransferCategory>> described) {

        // The section names its plugin by the id the catalog is searched with; no match means no
        // category or plugin in the plan.
        final PluginCatalog.PluginEntry entry = this.catalog.findEntry(section.getPluginName());
        if (entry == null) return unavailable(section, ImportPlanItem.ImportStatus.MISSING_PLUGIN, null, null);
        // Takes the first category whose type equals the section's type.
        final TransferCategory category = described
                .computeIfAbsent(entry.getId(), id -> this.client.describeTransfers(id, entry.getPlugin()))
                .stream().filter(c -> c.getType().equals(section.getType())).findFirst().orElse(null);
        if (category == null) {
            return unavailable(section, ImportPlanItem.ImportStatus.UNKNOWN_CATEGORY, null, entry.getPlugin());
        }
        // An older or equal section version is accepted. Section version 3 against category
        // version 2 gives NEWER_VERSION.
        if (section.getVersion() > category.getVersion()) {
            return unavailable(section, ImportPlanItem.ImportStatus.NEWER_VERSION, category, entry.getPlugin());
        }
        final List<PreviewRow> rows = new ArrayList<>();
        for (final ExportDocument.ExportItem item : section.getItems()) {
            final PreviewRow row = preview(section, category, item);
            // One row that does not fit makes the whole section INVALID.
            if (row == null) return unavailable(section, ImportPlanItem.ImportStatus.INVALID, category, entry.getPlugin());
            rows.add(row);
        }
        return new ImportPlanItem(section, ImportPlanItem.ImportStatus.READY, category, entry.getPlugin(), rows);

    }

    /** The preview of one row, or {@code null} when the row does not fit its category. */
    private static PreviewRow preview(final ExportDocument.ExportSection section, final TransferCategory category,
                                      final ExportDocument.ExportItem item) {

        // Every secret key in the row must name a field the category declares secret.
        if (!item.getSecrets().keySet().stream().allMatch(category::isSecret)) return null;
        final List<PreviewRow.PreviewField> fields = new ArrayList<>();
        boolean locked = false;
        for (final Map.Entry<String, String> value : item.getFields().entrySet()) {
            final ExportField field = category.findField(value.getKey());
            // An unknown field, or a secret field carried among the plain values, rejects the row.
            if (field == null || field.isSecret()) return null;
            final String text = value.getValue();
            // Blank values are left out of the preview only; the record keeps them for the import.
            if (text.isBlank()) continue;
            String detail = null;
            boolean masked = false;
            // "@alias" names a file embedded in the section. The detail it sets is what
            // importSection later uses to know a key file must be written.
            if (field.getKind() == FieldKind.PRIVATE_KEY_PATH && text.startsWith("@")) {
                final ExportDocument.ExportFile file = fileOf(section, text);
                if (file == null) return null;
                detail = file.getFileName();
            } else if (field.getKind() == FieldKind.PATH || field.getKind() == FieldKind.PRIVATE_KEY_PATH) {
                // A path that does not exist on this machine is shown masked.
                masked = !existsLocally(text);
            } else if (field.getKind() == FieldKind.RUNS_CODE) {
                // One code-running field locks the whole row.
                locked = true;
            }
            fields.add(new PreviewRow.PreviewField(field.getName(), field.getKind(), text, masked, detail));
        }
        return new PreviewRow(item, labelOf(category, item), fields, !item.getSecrets().isEmpty(), locked);

    }

    /** A section that cannot be imported; its rows only count. */
    private static ImportPlanItem unavailable(final ExportDocument.ExportSection section,
                                              final ImportPlanItem.ImportStatus status,
                                              final TransferCategory category,
                                              final BaseBrivezoPlugin plugin) {

        // Rows here are labelled by their item id, show no fields, and are always locked.
        final List<PreviewRow> rows = section.getItems().stream()
                .map(item -> new PreviewRow(item, item.getId(), List.of(), !item.getSecrets().isEmpty(), true))
                .toList();
        return new ImportPlanItem(section, status, category, plugin, rows);

    }

    /** The first plain or routing value in the category's order, else the row's number. */
    private static String labelOf(final TransferCategory category, final ExportDocument.ExportItem item) {

        // With no such value, item 7 is labelled "#7".
        for (final ExportField field : category.getFields()) {
            final String value = item.getFields().get(field.getName());
            if ((field.getKind() == FieldKind.PLAIN || field.getKind() == FieldKind.ROUTING)
                    && value != null && !value.isBlank()) {
                return value;
            }
        }
        return "#" + item.getId();

    }

    private static ExportDocument.ExportFile fileOf(final ExportDocument.ExportSection section, final String reference) {

        return section.getFiles().stream()
                .filter(file -> reference.equals("@" + file.getAlias()))
                .findFirst().orElse(null);

    }

    private static boolean existsLocally(final String path) {

        try {
            // Surrounding whitespace is stripped. An invalid path or a denied check counts as
            // absent, so the field is masked.
            return Files.exists(Path.of(path.strip()));
        } catch (final InvalidPathException | SecurityException e) {
            return false;
        }

    }

    // --- importing --------------------------------------------------------------------------------------

    private void importSection(final ImportPlanItem section, final List<PreviewRow> rows, final ImportResult result) {

        final TransferCategory category = section.getDescriptor();
        final ImportResult.ImportItem item = result.addItem(section.displayName());
        // One random id per row, made before anything is written so the journal can name every row
        // to remove.
        final List<String> newIds = rows.stream().map(row -> UUID.randomUUID().toString()).toList();
        // Recorded first, so any later failure or crash leaves a record that rollback can act on.
        final ImportJournal.JournalEntry entry = this.journal.addEntry(category.getPluginName(), category.getType(),
                section.displayName(), rows.stream().map(PreviewRow::getLabel).toList(), newIds);
        try {
            // Keyed by the "@alias" reference, so a key file shared by several rows of the section
            // is written once.
            final Map<String, Path> written = new HashMap<>();
            final List<ProfileSnapshot> profiles = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                final Map<String, Path> keyFiles = new LinkedHashMap<>();
                for (final PreviewRow.PreviewField field : rows.get(i).getFields()) {
                    // Only fields with a detail refer to an embedded file.
                    if (field.getDetail() == null) continue;
                    Path path = written.get(field.getValue());
                    if (path == null) {
                        path = writeKeyFile(fileOf(section.getSection(), field.getValue()), entry);
                        written.put(field.getValue(), path);
                        item.addPath(path);
                    }
                    // The plugin gets the alias without its "@", mapped to the saved path.
                    keyFiles.put(field.getValue().substring(1), path);
                }
                // The profile takes the record's full fields, not the preview's filtered ones.
                profiles.add(new ProfileSnapshot(newIds.get(i), rows.get(i).getRecord().getFields(), keyFiles));
            }
            // The returned map is keyed by new row id and holds secrets the plugin gives back.
            final Map<String, Map<String, String>> recovered = this.client.apply(category, section.getPlugin(), profiles);
            // The count is set only once the plugin has applied every row.
            item.setCount(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                final Map<String, String> secrets = new LinkedHashMap<>(rows.get(i).getRecord().getSecrets());
                // Secrets from the file win; a recovered secret is added only under a name the
                // file lacks.
                recovered.getOrDefault(newIds.get(i), Map.of()).forEach(secrets::putIfAbsent);
                if (!secrets.isEmpty()) {
                    // Keychain failures change the row's password status but do not throw, so they
                    // never roll back the section.
                    item.addSecret(rows.get(i).getLabel(), storeSecrets(category, newIds.get(i), secrets, entry));
                }
            }
            // Success keeps everything created and drops only the journal record.
            this.journal.removeEntry(entry);
        } catch (final TransferException e) {
            log.warn("Import of {} failed: {}", category, e.getMessage());
            // A key-file or plugin failure undoes the whole section's rows, files and secrets.
            item.setError(e);
            // What could not be taken back stays in the journal; the summary says so.
            if (!rollbackImport(entry).isEmpty()) result.markLeftovers();
        }

    }

    /** Saves an embedded key file readable by its owner only, never over another file. */
    private Path writeKeyFile(final ExportDocument.ExportFile file, final ImportJournal.JournalEntry entry)
            throws TransferException {

        try {
            // POSIX permissions are applied only where the file system supports them.
            final boolean posix = this.keyDirectory.getFileSystem().supportedFileAttributeViews().contains("posix");
            // Parents get default permissions; only the keys directory itself is made owner-only.
            Files.createDirectories(this.keyDirectory.toAbsolutePath().getParent());
            try {
                // A directory that already exists keeps the permissions it has.
                Files.createDirectory(this.keyDirectory, posix
                        ? new FileAttribute<?>[] {PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------"))}
                        : new FileAttribute<?>[0]);
            } catch (final FileAlreadyExistsException e) {
                // made by an earlier import
            }
            Path target = keyFilePath(file.getFileName());
            // Links are not followed. An identical regular file is reused; otherwise a numbered
            // name is tried, e.g. "id.pem" becomes "id-2.pem", then "id-3.pem".
            for (int n = 2; Files.exists(target, LinkOption.NOFOLLOW_LINKS); n++) {
                if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                        && Arrays.equals(Files.readAllBytes(target), file.getBytes())) {
                    // A reused file is not added to the journal, so rollback leaves it in place.
                    return target;
                }
                final int dot = file.getFileName().lastIndexOf('.');
                // With no dot after the first character, the number goes at the end, e.g. "key"
                // becomes "key-2" and ".key" becomes ".key-2".
                target = keyFilePath(dot > 0
                        ? file.getFileName().substring(0, dot) + "-" + n + file.getFileName().substring(dot)
                        : file.getFileName() + "-" + n);
            }
            // Journalled before writing, so a half-written file is still removed on rollback.
            this.journal.addKeyFile(entry, target);
            // CREATE_NEW fails instead of overwriting a file that appeared after the name was
            // chosen.
            try (SeekableByteChannel channel = Files.newByteChannel(target,
                    EnumSet.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE), posix
                            ? new FileAttribute<?>[] {PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))}
                            : new FileAttribute<?>[0])) {
                channel.write(ByteBuffer.wrap(file.getBytes()));
            }
            return target;
        } catch (final IOException | RuntimeException e) {
            // Any failure becomes KEY_FILE_UNWRITABLE, which makes importSection roll the section
            // back.
            throw new TransferException(TransferException.ErrorKind.KEY_FILE_UNWRITABLE,
                    "Cannot save the key file " + file.getFileName() + ": " + e.getMessage(), e);
        }

    }

    /** Stores one row's secrets in the keychain under {@code <newId><credentialSuffix>}. */
    private ImportResult.PasswordStatus storeSecrets(final TransferCategory category, final String newId,
                                                     final Map<String, String> secrets,
                                                     final ImportJournal.JournalEntry entry) {

        // The status stays FILE_PASSWORD_KEPT unless a store fails; the last failure decides it.
        ImportResult.PasswordStatus status = ImportResult.PasswordStatus.FILE_PASSWORD_KEPT;
        for (final Map.Entry<String, String> secret : secrets.entrySet()) {
            // The account is the new row id followed by the field's credential suffix.
            final String account = newId + category.findField(secret.getKey()).getCredentialSuffix();
            try {
                final BrivezoCredentialStore store = this.credentials.apply(category.getPluginName());
                // Journalled before the write, so a partly stored secret is still deleted on
                // rollback.
                this.journal.addKeychainKey(entry, account);
                store.set(account, secret.getValue());
            } catch (final BrivezoCredentialException e) {
                log.warn("Cannot store {} of {}: {}", secret.getKey(), newId, e.getMessage());
                // An unavailable keychain gives SAVED_WITHOUT_PASSWORD; any other failure reason
                // gives NOT_STORED.
                status = e.getReason() == BrivezoCredentialException.Reason.UNAVAILABLE
                        ? ImportResult.PasswordStatus.SAVED_WITHOUT_PASSWORD : ImportResult.PasswordStatus.NOT_STORED;
            } catch (final RuntimeException e) {
                log.warn("Cannot store {} of {}: {}", secret.getKey(), newId, e.getMessage());
                status = ImportResult.PasswordStatus.NOT_STORED;
            }
        }
        return status;

    }

}
