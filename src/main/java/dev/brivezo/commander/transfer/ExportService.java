/*
 * Builds an export in two stages. createPlan asks each catalogued plugin for its transfer
 * categories, snapshots their rows and finds the private key files those rows reference.
 * encodeExport then turns the rows kept by a TransferSelection into an ExportDocument, embedding
 * selected key files and reading selected secrets. Problems are collected across every row and
 * thrown together before any JSON is produced, and the JSON is encrypted with the passphrase only
 * when the document holds key material. writeExport puts the final bytes at the target through a
 * temporary file in the same directory.
 */
package dev.brivezo.commander.transfer;

import com.google.inject.Inject;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import dev.brivezo.commander.service.AppVersion;

@Slf4j
public final class ExportService {

    private final PluginCatalog sources;
    private final PluginTransferClient client;
    private final ExportJsonCodec codec;
    private final String appName;
    private final Clock clock;

    /**
     * Uses the default client and codec, a UTC clock and an app name built from the trimmed
     * version.
     */
    @Inject
    public ExportService(final PluginCatalog sources, final AppVersion appVersion) {

        this(sources, new PluginTransferClient(), new ExportJsonCodec(),
                "Brivezo Commander " + appVersion.trimmedVersion(), Clock.systemUTC());

    }

    /**
     * Lets code in this package supply every collaborator; a fixed Clock makes the export
     * timestamp predictable.
     */
    ExportService(final PluginCatalog sources,
                  final PluginTransferClient client,
                  final ExportJsonCodec codec,
                  final String appName,
                  final Clock clock) {

        this.sources = sources;
        this.client = client;
        this.codec = codec;
        this.appName = appName;
        this.clock = clock;

    }

    public ExportPlan createPlan() {

        final List<ExportCandidate> candidates = new ArrayList<>();
        final List<String> skipped = new ArrayList<>();
        for (final var entry : this.sources.getEntries()) {
            for (final TransferCategory category : this.client.describeTransfers(entry.getId(), entry.getPlugin())) {
                // A failing snapshot drops only that category; its title goes into skipped and the
                // loop carries on with the rest.
                try {
                    candidates.add(new ExportCandidate(category, entry.getPlugin(),
                            this.client.snapshot(category, entry.getPlugin())));
                } catch (final TransferException e) {
                    log.warn("Leaving {} out of the export: {}", category, e.getMessage());
                    skipped.add(category.getTitle());
                }
            }
        }
        // Orders by type, then by title ignoring case, so "alpha" comes before "Beta" within one
        // type. Sorting first also fixes the order in which collectKeyFiles meets rows and key
        // files.
        candidates.sort(Comparator.comparing((ExportCandidate c) -> c.getDescriptor().getType())
                .thenComparing(c -> c.getDescriptor().getTitle(), String.CASE_INSENSITIVE_ORDER));
        return new ExportPlan(candidates, collectKeyFiles(candidates), skipped);

    }

    /**
     * True when any selected row carries secrets, or when a selected key file is referenced by at
     * least one selected row. A selected key file whose rows are all deselected does not count.
     */
    public static boolean needsEncryption(final ExportPlan exportPlan, final TransferSelection filter) {

        for (final ExportCandidate candidate : exportPlan.getCandidates()) {
            for (final TransferRow record : candidate.getRecords()) {
                if (filter.containsSecretRow(record)) {
                    return true;
                }
            }
        }
        return exportPlan.getKeyFiles().stream().anyMatch(keyFile -> filter.containsKeyFile(keyFile)
                && keyFile.getEntries().stream().anyMatch(entry -> filter.containsRow(entry.getRow())));

    }

    @SneakyThrows
    public ExportFile encodeExport(final ExportPlan exportPlan,
                                   final TransferSelection filter,
                                   final char[] passphrase) {

        final List<ExportException.ExportProblem> problems = new ArrayList<>();
        final List<ExportDocument.ExportSection> sections = new ArrayList<>();

        for (final var candidate : exportPlan.getCandidates()) {
            final List<TransferRow> records = candidate.getRecords().stream()
                    .filter(row -> filter.containsRow(row))
                    .toList();
            // A category with no selected rows produces no section at all.
            if (records.isEmpty()) continue;
            final TransferCategory category = candidate.getDescriptor();
            final List<ExportDocument.ExportItem> rowList = new ArrayList<>();
            final List<ExportDocument.ExportFile> files = new ArrayList<>();
            // Maps each key file embedded in this section to its alias. The map is rebuilt per
            // section, so aliases restart at k1 and a key file shared by two sections is embedded
            // in each.
            final IdentityHashMap<DirectoryListing, String> placed = new IdentityHashMap<>();
            final Set<DirectoryListing> unreadable =
                    Collections.newSetFromMap(new IdentityHashMap<>());

            int n = 0;
            for (final TransferRow record : records) {
                final Map<String, String> fields = new LinkedHashMap<>(record.getFields());
                for (final var field : category.getFields()) {
                    if (field.getKind() != FieldKind.PRIVATE_KEY_PATH) continue;
                    final DirectoryListing keyFile = exportPlan.findKeyFile(record, field.getName());
                    if (keyFile == null || !filter.containsKeyFile(keyFile)) continue;
                    // Only the first row that hits an unreadable key file adds a problem; later
                    // rows skip it and keep the field's local value.
                    if (unreadable.contains(keyFile)) continue;
                    String alias = placed.get(keyFile);
                    if (alias == null) {
                        final byte[] key = readKeyFile(keyFile.getPath());
                        if (key == null) {
                            unreadable.add(keyFile);
                            problems.add(new ExportException.ExportProblem(category.getTitle(), record.getLabel(),
                                    ExportException.ProblemKind.KEY_FILE_UNREADABLE, null));
                            continue;
                        }
                        // The alias counts the files already placed: the first embedded file is
                        // k1, the second k2.
                        alias = "k" + (placed.size() + 1);
                        placed.put(keyFile, alias);
                        files.add(new ExportDocument.ExportFile(alias, keyFile.getName(), key));
                    }
                    // The field now refers to the embedded key file instead of a local path
                    fields.put(field.getName(), "@" + alias);
                }
                // Runs on the fields after key paths were replaced by aliases, so only the
                // outgoing values are checked.
                for (final String field : findEmbeddedSecrets(candidate, fields)) {
                    problems.add(new ExportException.ExportProblem(category.getTitle(), record.getLabel(),
                            ExportException.ProblemKind.SECRET_IN_FIELD, field));
                }
                // Rows not selected for secrets keep this empty map.
                Map<String, String> secrets = Map.of();
                if (filter.containsSecretRow(record)) {
                    try {
                        secrets = this.client.readSecrets(category, candidate.getPlugin(), record.getRowId());
                    } catch (final TransferException e) {
                        log.warn("Cannot read the secrets of {} in {}: {}", record.getRowId(), category, e.getMessage());
                    }
                    // A thrown error and an empty result both end up as PASSWORD_UNREADABLE; the
                    // exception itself is only logged.
                    if (secrets.isEmpty()) {
                        problems.add(new ExportException.ExportProblem(category.getTitle(), record.getLabel(),
                                ExportException.ProblemKind.PASSWORD_UNREADABLE, null));
                    }
                }
                // Items are numbered from 1 within each section, in selected row order.
                rowList.add(new ExportDocument.ExportItem(String.valueOf(++n), fields, secrets));
            }
            sections.add(new ExportDocument.ExportSection(category.getPluginName(), category.getType(),
                    category.getVersion(), category.getTitle(), rowList, files));
        }

        // Any problem in any section stops the export here, before a document or JSON exists.
        if (!problems.isEmpty()) throw new ExportException(problems);

        final ExportDocument document = new ExportDocument(this.appName,
                Instant.now(this.clock).truncatedTo(ChronoUnit.SECONDS).toString(), sections);
        // Whether to encrypt follows the document's own key material, not needsEncryption.
        final boolean protect = document.hasKeyMaterial();
        final byte[] json = this.codec.toJson(document);
        // Decodes the bytes just produced with the same flag and discards the result, so this only
        // matters if decoding throws.
        this.codec.fromJson(json, protect);
        if (!protect) return new ExportFile(json, false);
        // A null or empty passphrase is rejected only when the export must be encrypted.
        if (passphrase == null || passphrase.length == 0) {
            throw new TransferException(TransferException.ErrorKind.EMPTY_PASSPHRASE,
                    "An export with secrets needs a passphrase");
        }
        try {
            return new ExportFile(ExportCrypto.encrypt(json, passphrase), true);
        } finally {
            Arrays.fill(json, (byte) 0);
        }

    }

    /**
     * Writes to a temp file in the target's directory, then moves it over the target, trying an
     * atomic move first and falling back to a plain replace. The finally removes the temp file if
     * writing or moving failed; after a successful move it finds nothing. IO errors escape
     * unchecked through SneakyThrows.
     */
    @SneakyThrows
    public void writeExport(final Path target, final ExportFile file) {

        final Path temp = Files.createTempFile(target.toAbsolutePath().getParent(), ".brivezo-export-", ".tmp");
        try {
            Files.write(temp, file.getBytes());
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (final AtomicMoveNotSupportedException e) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }

    }

    /**
     * Merges SecretDetector's keys with the field names the plugin reports, keeping only names
     * present in fields and dropping duplicates, detector results first. If the plugin check fails
     * it is logged and the detector's list alone is returned.
     */
    private List<String> findEmbeddedSecrets(final ExportCandidate candidate, final Map<String, String> fields) {

        final List<String> result = new ArrayList<>(SecretDetector.secretKeys(fields));
        try {
            for (final String field : this.client.findEmbeddedSecrets(candidate.getDescriptor(),
                    candidate.getPlugin(), fields)) {
                if (fields.containsKey(field) && !result.contains(field)) result.add(field);
            }
        } catch (final TransferException e) {
            log.warn("{} could not check a row for embedded secrets: {}",
                    candidate.getDescriptor(), e.getMessage());
        }
        return result;

    }

    /**
     * Builds one DirectoryListing per resolved real path, shared by every row and field that
     * reference it, in first-seen order. Files that cannot be read are left out and, not being
     * cached, are read again at each later reference. Resolving real paths lets two spellings of
     * the same file merge into one listing.
     */
    private static List<DirectoryListing> collectKeyFiles(final List<ExportCandidate> candidates) {

        final Map<Path, DirectoryListing> byPath = new LinkedHashMap<>();
        for (final ExportCandidate candidate : candidates) {
            final List<ExportField> keyFields = candidate.getDescriptor().getFields().stream()
                    .filter(field -> field.getKind() == FieldKind.PRIVATE_KEY_PATH)
                    .toList();
            // Categories without any private key path field are skipped.
            if (keyFields.isEmpty()) continue;
            for (final TransferRow record : candidate.getRecords()) {
                for (final ExportField field : keyFields) {
                    final Path path = resolveKeyPath(record.getFields().get(field.getName()));
                    if (path == null) continue;
                    DirectoryListing entry = byPath.get(path);
                    if (entry == null) {
                        final byte[] bytes = readKeyFile(path);
                        if (bytes == null) continue;
                        entry = new DirectoryListing(path,
                                EncryptedKeyDetector.isEncryptedKey(path.getFileName().toString(), bytes));
                        byPath.put(path, entry);
                    }
                    entry.addEntry(candidate, record, field.getName());
                }
            }
        }
        return List.copyOf(byPath.values());

    }

    /**
     * Returns the real path of an existing regular file, with symbolic links resolved, or null for
     * a null, blank or invalid value, a non-regular file or any access failure. Surrounding
     * whitespace is stripped first.
     */
    private static Path resolveKeyPath(final String value) {

        if (value == null || value.isBlank()) return null;
        try {
            final Path path = Path.of(value.strip());
            if (!Files.isRegularFile(path)) return null;
            return path.toRealPath();
        } catch (final InvalidPathException | IOException | SecurityException e) {
            return null;
        }

    }

    private static byte[] readKeyFile(final Path path) {

        try {
            final long size = Files.size(path);
            // Limits key files to 1 to 65536 bytes: a file of exactly 65536 bytes passes, 65537
            // does not.
            if (size == 0 || size > 65536L) return null;
            final byte[] bytes = Files.readAllBytes(path);
            // Checks the limits again on the bytes actually read, since the file can change
            // between the size call and the read.
            return bytes.length != 0 && bytes.length <= 65536 ? bytes : null;
        } catch (final IOException | SecurityException e) {
            return null;
        }

    }

}
