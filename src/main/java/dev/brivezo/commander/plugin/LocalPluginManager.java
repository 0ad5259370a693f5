/*
 * Manages plugin zips installed outside the signed feed, and only while developer mode is on. A
 * bundle is shown to the user through loadPluginInfo and inspect, then installed with install, and
 * can later be removed with uninstall. Approval records are kept as one list in the settings; they
 * tie each stored file to the SHA-256 the user accepted and to the plugin ids it declares. install
 * and uninstall change the registry at once, while approvedBundles decides at start which stored
 * files may load and refills the notices list that getNotices reports.
 */
package dev.brivezo.commander.plugin;

import com.google.inject.Inject;
import com.google.inject.Provider;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.service.AppPaths;
import dev.brivezo.commander.service.SettingsStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;

import tools.jackson.databind.ObjectMapper;

/**
 * Local (unverified) plugins, a developer-mode feature: inspects a zip bundle, installs it into
 * {@code <home>/plugins/local} with an approval record kept in the settings
 * ({@code localPlugins/records}), loads it, and uninstalls it. At start only approved bundles whose
 * SHA-256 still matches are loaded; an "auto reload" bundle is first refreshed from its source zip.
 */
@Slf4j
public class LocalPluginManager {

    /**
     * Settings section and key holding the approval records; records() reads them and
     * saveRecords() writes them, always as a whole list.
     */
    private static final String SECTION = "localPlugins";
    private static final String RECORDS = "records";
    private static final String WARNING_RESOURCE = "/dev/brivezo/commander/plugin/local-plugin-warning.txt";

    @Inject
    private SettingsStore settings;
    @Inject
    private ObjectMapper objectMapper;
    @Inject
    private PluginDescriptorReader descriptorReader;
    @Inject
    private PluginRegistry registry;
    @Inject
    private Provider<PluginScanner> scanner;

    /**
     * Rebuilt by each approvedBundles call; getNotices hands out immutable snapshots of it.
     */
    private final List<String> notices = new CopyOnWriteArrayList<>();

    public boolean isDevModeEnabled() {
        return settings.isDeveloperModeOn();
    }

    /** The warning text the user must read before installing, or null when it is missing. */
    public PluginInfo loadPluginInfo() {
        try (InputStream in = LocalPluginManager.class.getResourceAsStream(WARNING_RESOURCE)) {
            // getResourceAsStream gives null rather than throwing when the resource is absent, so
            // a missing warning yields null instead of an exception.
            if (in == null) {
                log.error("Local plugin warning is missing: {}", WARNING_RESOURCE);
                return null;
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (text.startsWith("Version: ")) {
                int end = text.indexOf('\n');
                // Nine is the length of the "Version: " prefix; for "Version: 3 \nRead this" the
                // version is "3" and the text is "Read this".
                return new PluginInfo(text.substring(9, end).trim(), text.substring(end + 1));
            }
            return new PluginInfo(null, text);
        } catch (IOException e) {
            log.error("Could not read the local plugin warning: {}", e.toString());
            return null;
        }
    }

    /** Reads a zip bundle's declarations and digest; refuses what cannot be installed. */
    public LocalPluginCandidate inspect(Path zip) throws LocalPluginException {
        // Checked before touching the file, so nothing is read outside developer mode.
        if (!isDevModeEnabled()) {
            throw new LocalPluginException(Messages.getMessage("plugins.local.devmode.required.message"));
        }
        if (!PluginScanner.isZip(zip)) {
            throw new LocalPluginException(Messages.formatMessage("plugins.local.refused.not.zip", String.valueOf(zip)));
        }
        List<PluginMetadata> declarations;
        try (ZipFile file = new ZipFile(zip.toFile())) {
            declarations = descriptorReader.readBundle(PluginScanner.manifestBytes(file), zip);
            // The LocalPluginException thrown here is not an IOException, so it passes the catch
            // below unchanged with its own message.
            if (file.stream().noneMatch(entry -> entry.getName().endsWith(".jar"))) {
                throw new LocalPluginException(Messages.getMessage("plugins.local.refused.no.jar"));
            }
        } catch (IOException e) {
            throw new LocalPluginException(Messages.formatMessage("plugins.local.refused.invalid", e.getMessage()), e);
        }
        for (PluginMetadata declaration : declarations) {
            // An id already loaded from a non-local source refuses the bundle; an id loaded from a
            // local bundle is allowed, since installing replaces that bundle.
            if (registry.metadataById(declaration.id()) != null && !registry.isLocalPlugin(declaration.id())) {
                throw new LocalPluginException(Messages.formatMessage("plugins.local.refused.clash", declaration.id()));
            }
        }
        String fileName = zip.getFileName().toString();
        List<String> ids = declarations.stream().map(PluginMetadata::id).toList();
        // The first record with the same file name or sharing any plugin id is the one replaced; a
        // record for a.zip declaring [x, y] is replaced by b.zip declaring [y].
        LocalPluginRecord replaces = records().stream()
                .filter(record -> record.fileName().equals(fileName)
                        || !Collections.disjoint(record.pluginIds(), ids))
                .findFirst().orElse(null);
        try {
            // The absolute path is stored as the record's source, so auto reload finds it
            // regardless of the working directory.
            return new LocalPluginCandidate(zip.toAbsolutePath(), fileName, Files.size(zip),
                    PluginScanner.sha256(zip), declarations, replaces);
        } catch (IOException e) {
            throw new LocalPluginException(Messages.formatMessage("plugins.local.refused.invalid", e.getMessage()), e);
        }
    }

    /** Makes sure the folder local plugins are installed into exists. */
    public void prepareInstall() {
        try {
            // Does nothing when the folder exists; a failure is only logged, and install will then
            // fail when it creates its temporary file.
            Files.createDirectories(directory());
        } catch (IOException e) {
            log.warn("Could not create {}: {}", directory(), e.toString());
        }
    }

    /** Copies the approved bundle in (it must still have the inspected digest), records and loads it. */
    public LocalPluginResult install(LocalPluginCandidate candidate, boolean autoReload) {
        // Checked again because install is a separate call from inspect, and developer mode can
        // change in between.
        if (!isDevModeEnabled()) {
            return new LocalPluginResult(false, Messages.getMessage("plugins.local.devmode.required.message"));
        }
        Path partial = null;
        try {
            Path target = directory().resolve(candidate.fileName());
            // The bundle is copied to a temporary file first, so an installed file of the same
            // name is not overwritten until the digest is confirmed.
            partial = Files.createTempFile(directory(), "install", ".part");
            Files.copy(candidate.source(), partial, StandardCopyOption.REPLACE_EXISTING);
            // The digest is recomputed on the copy; if the source changed since inspect, the copy
            // is discarded and the install is refused.
            if (!PluginScanner.sha256(partial).equals(candidate.sha256())) {
                Files.delete(partial);
                return new LocalPluginResult(false,
                        Messages.formatMessage("plugins.local.install.changed", candidate.fileName()));
            }
            // records() returns an unmodifiable list, so a mutable copy is edited and saved.
            List<LocalPluginRecord> records = new ArrayList<>(records());
            LocalPluginRecord replaced = candidate.replaces();
            if (replaced != null) {
                registry.remove(replaced.pluginIds());
                records.removeIf(record -> record.fileName().equals(replaced.fileName()));
                // The old file is deleted only under a different name, because a file of the same
                // name is overwritten by the move below.
                if (!replaced.fileName().equals(candidate.fileName())) {
                    Files.deleteIfExists(directory().resolve(replaced.fileName()));
                }
            }
            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
            records.add(new LocalPluginRecord(candidate.fileName(), candidate.sha256(), autoReload,
                    Instant.now().toString(), candidate.source().toString(),
                    candidate.declarations().stream().map(PluginMetadata::id).toList()));
            // Saved before loading, so the approval and the file stay even when the scanner loads
            // nothing and the result reports a failure.
            saveRecords(records);
            log.info("Installed local plugin bundle {} ({})", candidate.fileName(), candidate.sha256());
            if (scanner.get().loadBundle(target, true).isEmpty()) {
                return new LocalPluginResult(false,
                        Messages.formatMessage("plugins.local.install.not.loaded", candidate.fileName()));
            }
            return new LocalPluginResult(true,
                    Messages.formatMessage("plugins.local.installed.message", candidate.fileName()));
        } catch (IOException e) {
            log.error("Could not install local plugin {}: {}", candidate.fileName(), e.toString(), e);
            if (partial != null) {
                FileUtils.deleteQuietly(partial.toFile()); // gone already once it was moved into place
            }
            return new LocalPluginResult(false,
                    Messages.formatMessage("plugins.local.install.failed", e.getMessage()));
        }
    }

    /** Unloads and deletes the local bundle declaring the plugin, and forgets its approval. */
    public LocalPluginResult uninstall(String id) {
        // Any plugin id of a bundle finds its record, and all ids of that bundle are removed
        // below, not just the given one.
        LocalPluginRecord record = findRecord(id);
        if (record == null) {
            return new LocalPluginResult(false, Messages.formatMessage("plugins.local.uninstall.unknown", id));
        }
        registry.remove(record.pluginIds());
        List<LocalPluginRecord> records = new ArrayList<>(records());
        records.removeIf(candidate -> candidate.fileName().equals(record.fileName()));
        // The approval is dropped before the files are deleted, so a failed deletion leaves files
        // that approvedBundles never loads again.
        saveRecords(records);
        try {
            Files.deleteIfExists(directory().resolve(record.fileName()));
            // Also removes the folder under plugins/unpacked named after the bundle's digest.
            FileUtils.deleteDirectory(AppPaths.resolve("plugins", "unpacked", record.sha256()).toFile());
        } catch (IOException e) {
            log.warn("Could not delete the files of {}: {}", record.fileName(), e.toString());
        }
        log.info("Uninstalled local plugin bundle {}", record.fileName());
        return new LocalPluginResult(true, Messages.formatMessage("plugins.local.uninstalled", record.fileName()));
    }

    /** What happened to the local plugins at start (not loaded, reloaded), for the plugin manager. */
    public List<String> getNotices() {
        return List.copyOf(notices);
    }

    public LocalPluginRecord findRecord(String id) {
        // Returns the first record whose ids contain the given id, or null when none does.
        return records().stream().filter(record -> record.pluginIds().contains(id)).findFirst().orElse(null);
    }

    /**
     * The installed bundles to load: none outside developer mode, otherwise those whose digest
     * matches their approval (after refreshing "auto reload" bundles from their source).
     */
    List<Path> approvedBundles() {
        // Cleared first, so the notices describe only the latest run.
        notices.clear();
        List<LocalPluginRecord> records = new ArrayList<>(records());
        if (records.isEmpty()) {
            return List.of();
        }
        if (!isDevModeEnabled()) {
            // Outside developer mode nothing is loaded, and a single notice gives the number of
            // approved bundles.
            notices.add(Messages.formatMessage("plugins.local.notice.devmode", String.valueOf(records.size())));
            return List.of();
        }
        List<Path> bundles = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            LocalPluginRecord record = records.get(i);
            Path zip = directory().resolve(record.fileName());
            try {
                // Auto reload applies only when a source path is recorded and is still a zip;
                // otherwise the installed copy is checked as it is.
                if (record.autoReload() && record.source() != null && PluginScanner.isZip(Path.of(record.source()))) {
                    Path source = Path.of(record.source());
                    String digest = PluginScanner.sha256(source);
                    if (!digest.equals(record.sha256())) {
                        // A changed source overwrites the installed file, and the approval moves
                        // to the new digest and is saved at once, so the check below passes for
                        // the refreshed file.
                        Files.copy(source, zip, StandardCopyOption.REPLACE_EXISTING);
                        record = new LocalPluginRecord(record.fileName(), digest, true, Instant.now().toString(),
                                record.source(), record.pluginIds());
                        records.set(i, record);
                        saveRecords(records);
                        notices.add(Messages.formatMessage("plugins.local.notice.reloaded", record.fileName()));
                    }
                }
                // Each bundle ends in one of three ways: a missing file or a digest that differs
                // from the approval adds a notice, and only a match is loaded. An IOException on
                // one record adds a notice and the loop goes on to the next record.
                if (!Files.isRegularFile(zip)) {
                    notices.add(Messages.formatMessage("plugins.local.notice.missing", record.fileName()));
                } else if (!PluginScanner.sha256(zip).equals(record.sha256())) {
                    notices.add(Messages.formatMessage("plugins.local.notice.changed", record.fileName()));
                } else {
                    bundles.add(zip);
                }
            } catch (IOException e) {
                notices.add(Messages.formatMessage("plugins.local.notice.failed", record.fileName(), e.getMessage()));
            }
        }
        return bundles;
    }

    private static Path directory() {
        return AppPaths.resolve("plugins", "local");
    }

    private List<LocalPluginRecord> records() {
        List<?> stored = settings.getOrDefault(SECTION, RECORDS, List.of());
        // Stored entries are plain values; convertValue maps each back to a LocalPluginRecord, and
        // the resulting list is unmodifiable.
        return stored.stream().map(value -> objectMapper.convertValue(value, LocalPluginRecord.class)).toList();
    }

    private void saveRecords(List<LocalPluginRecord> records) {
        // An immutable copy is stored, so later edits to the caller's list do not reach the
        // settings.
        settings.set(SECTION, RECORDS, List.copyOf(records));
    }
}
