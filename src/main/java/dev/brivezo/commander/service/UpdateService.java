package dev.brivezo.commander.service;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.common.Version;
import dev.brivezo.commander.config.EventBus;
import dev.brivezo.commander.event.SettingChangedEvent;
import dev.brivezo.commander.plugin.SignatureVerifier;
import dev.brivezo.platform.BrivezoSettings;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

/**
 * How Brivezo Commander finds, downloads and verifies its own updates.
 *
 * <p>The feed is a plain URL carrying the latest version, and the artifact is fetched
 * from a configured URL template.
 *
 * <p>A download is refused unless it carries a detached signature that verifies
 * against the bundled certificate. Nothing is promoted to its final name until that
 * verification succeeds.
 */
@Slf4j
public class UpdateService {

    /** An abandoned partial download is discarded once it has sat untouched this long. */
    private static final Duration abandonedAge = Duration.ofHours(6);

    private static final Duration connectTimeout    = Duration.ofSeconds(10);
    private static final Duration versionFeedTimeout = Duration.ofSeconds(15);
    private static final Duration signatureTimeout  = Duration.ofSeconds(15);
    private static final Duration downloadTimeout   = Duration.ofMinutes(30);

    @Inject
    private AppVersion versionProvider;

    @Inject
    private BrivezoSettings settings;

    @Inject
    private Executor executor;

    /** The URL serving the latest released version. */
    @Inject
    @Named("commander.update.latest.version.url")
    private String versionUrl;

    /** The release artifact download URL; the {@code {version}} token is replaced. */
    @Inject
    @Named("commander.update.artifact.url")
    private String artifactUrl;

    @Inject
    private EventBus eventBus;

    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(connectTimeout)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private final AtomicReference<AvailableUpdate> pendingUpdate = new AtomicReference<>();

    /** Guards against two checks overlapping. */
    private final AtomicBoolean checkRunning = new AtomicBoolean();

    private final CopyOnWriteArrayList<Consumer<DownloadProgress>> progressListeners =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<AvailableUpdate>> readyListeners =
            new CopyOnWriteArrayList<>();

    private volatile DownloadProgress progress = DownloadProgress.idle();

    /** The artifact last checked against its signature, so an unchanged staged file
     *  is not verified again. */
    private volatile VerifiedArtifact verifiedArtifact;

    /** When the last check finished. */
    private volatile Instant lastCheckedAt;

    private ScheduledExecutorService scheduler;

    @PostConstruct
    public void start() {
        // The subscription is made even when no feed is configured. onSettingsChanged then does
        // nothing, because scheduler stays null.
        eventBus.subscribe(SettingChangedEvent.class, this::onSettingsChanged);

        if (versionUrl == null || versionUrl.isBlank()) {
            log.info("Update checking is disabled: no version feed is configured");
            return;
        }

        // A daemon thread, so the scheduler never keeps the JVM alive on exit.
        scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "update-check");
            thread.setDaemon(true);
            return thread;
        });

        long firstDelaySeconds = 10L;
        long periodSeconds = 3600L;

        // The delay is fixed. scheduledCheck only hands work to the executor, so the next tick
        // comes about 3600 s after the previous one, which the log below reports as 60 minutes.
        scheduler.scheduleWithFixedDelay(this::scheduledCheck,
                firstDelaySeconds, periodSeconds, TimeUnit.SECONDS);
        log.info("Update checks scheduled: first in {} seconds, then every {} minutes",
                firstDelaySeconds, periodSeconds / 60);
    }

    @PreDestroy
    public void stop() {
        if (scheduler != null) {
            // shutdownNow stops future ticks and interrupts the scheduler thread. Work already
            // handed to the executor still runs.
            scheduler.shutdownNow();
        }
    }

    /** Runs a check on the shared executor. */
    public CompletableFuture<UpdateCheckResult> checkForUpdateAsync() {
        return CompletableFuture.supplyAsync(this::performCheck, executor);
    }

    /**
     * Registers a progress listener. It is invoked immediately with the current
     * progress.
     *
     * <p>Later updates are delivered from a background thread: the caller is
     * responsible for marshalling onto the EDT.
     */
    public void addProgressListener(Consumer<DownloadProgress> listener) {
        progressListeners.add(listener);
        // The current value is delivered on the caller's thread, and a concurrent publish may
        // deliver a newer value before or after it.
        listener.accept(progress);
    }

    public void removeProgressListener(Consumer<DownloadProgress> listener) {
        progressListeners.remove(listener);
    }

    /**
     * Registers a listener fired once an update is downloaded and verified. If that has
     * already happened it fires immediately.
     *
     * <p>Later notifications are delivered from a background thread: marshal to the EDT
     * yourself before touching Swing.
     */
    public void addReadyListener(Consumer<AvailableUpdate> listener) {
        readyListeners.add(listener);
        AvailableUpdate pending = pendingUpdate.get();
        if (pending != null && pending.isDownloaded()) {
            // An immediate notification runs on the caller's thread and goes through the same
            // exception guard.
            notifyReadyListener(listener, pending);
        }
    }

    private void notifyReadyListener(Consumer<AvailableUpdate> listener, AvailableUpdate update) {
        try {
            listener.accept(update);
        } catch (Exception e) {
            log.warn("Update-ready listener failed: {}", e.getMessage());
        }
    }

    private void publishProgress(DownloadProgress value) {
        // The field is set before listeners are called, so a listener added meanwhile receives the
        // latest value.
        progress = value;
        for (Consumer<DownloadProgress> listener : progressListeners) {
            try {
                listener.accept(value);
            } catch (Exception e) {
                // A misbehaving listener must not abort the download feeding the rest.
                log.warn("Update download listener failed: {}", e.getMessage());
            }
        }
    }

    /** Whether the scheduled background checks run. */
    public boolean isAutoCheckEnabled() {
        // Automatic checks default to on when the setting has never been stored.
        return settings.getOrDefault("update", "autoCheckEnabled", true);
    }

    /** Where downloaded updates are staged. */
    public Path updatesDirectory() {
        return AppPaths.subdirectory("updates", "commander");
    }

    public void onSettingsChanged(SettingChangedEvent event) {
        if (event == null || !event.affects("update", "autoCheckEnabled")) {
            return;
        }
        // Only a switch to enabled triggers an immediate check. Disabling just makes later
        // scheduled ticks skip the check.
        if (Boolean.TRUE.equals(event.getValue()) && scheduler != null) {
            log.info("Automatic update checks enabled; checking now");
            checkForUpdateAsync();
        }
    }

    /** Prunes the updates directory, then checks for an update if automatic checks are enabled. */
    private void scheduledCheck() {
        // Pruning is handed to the executor on every tick, even when automatic checks are off.
        executor.execute(this::pruneUpdates);
        if (!isAutoCheckEnabled()) {
            log.debug("Skipping scheduled update check: automatic checks are disabled");
            return;
        }
        executor.execute(this::performCheck);
    }

    // ---------------------------------------------------------------------------------------------
    // Checking, downloading and verifying
    // ---------------------------------------------------------------------------------------------

    UpdateCheckResult performCheck() {
        Version current = versionProvider.parsedVersion().orElse(null);
        // The gate is taken after the current version is read, so a busy result can still report
        // that version. Only the caller that won the gate resets it in the finally.
        if (!checkRunning.compareAndSet(false, true)) {
            log.debug("An update check is already running");
            return UpdateCheckResult.busy(current);
        }
        try {
            if (current == null) {
                // With the running version unknown nothing can be compared, so the feed is never
                // contacted.
                return UpdateCheckResult.of(null,
                        Messages.getMessage("update.check.version.unknown"));
            }
            if (versionUrl == null || versionUrl.isBlank()) {
                return UpdateCheckResult.of(current,
                        Messages.getMessage("update.check.no.feed"));
            }

            Version latest = fetchLatestVersion();
            // An equal or older published version is not offered, so the feed never causes a
            // downgrade.
            if (!latest.isNewerThan(current)) {
                log.info("Commander {} is up to date (latest published is {})",
                        current.toTag(), latest.toTag());
                // Clear any stale offer left by an earlier check.
                pendingUpdate.set(null);
                return UpdateCheckResult.of(current);
            }

            log.info("Commander {} is available (running {})", latest.toTag(), current.toTag());
            AvailableUpdate update = prepareUpdate(latest);
            // The update is stored before listeners are walked. A listener registered concurrently
            // then either sees it in addReadyListener or is in the list being walked, so it is
            // never missed.
            pendingUpdate.set(update);
            if (update.isDownloaded()) {
                readyListeners.forEach(listener -> notifyReadyListener(listener, update));
            }
            return UpdateCheckResult.of(current, update);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return UpdateCheckResult.of(current, Messages.getMessage("update.check.interrupted"));
        } catch (Exception e) {
            log.warn("Update check against [{}] failed: {}", versionUrl, e.toString());
            // Some exceptions carry no message, and for those the result falls back to toString().
            return UpdateCheckResult.of(current, e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            // This is recorded on every outcome, including failures and an unknown running
            // version. The busy early return above is the only exception.
            lastCheckedAt = Instant.now();
            checkRunning.set(false);
        }
    }

    /**
     * Reads the feed: the whole body is the version the repository considers latest.
     */
    private Version fetchLatestVersion() throws IOException, InterruptedException {
        // The URL is trimmed here. A malformed URL makes URI.create throw
        // IllegalArgumentException, which performCheck records as a failed check.
        HttpRequest request = HttpRequest.newBuilder(URI.create(versionUrl.trim()))
                .timeout(versionFeedTimeout)
                .header("Accept", "text/plain")
                // Ask caches for a fresh copy of the feed.
                .header("Cache-Control", "no-cache")
                .GET()
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // Integer division keeps only the class of the status, so 200 and 204 pass while 304 and
        // 404 are refused.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Version feed returned HTTP " + response.statusCode());
        }

        // A null body is treated as empty. A body such as " 2.0 \n" is trimmed before the length
        // bound is applied.
        String text = response.body() == null ? "" : response.body().trim();
        // Anything empty or longer than 64 characters is not taken as a version.
        if (text.isEmpty() || text.length() > 64) {
            throw new IOException("Version feed did not return a version string");
        }
        return Version.parse(text)
                .orElseThrow(() -> new IOException("Unrecognised version in feed: " + text));
    }

    /** Downloads and stages an update; a failure is recorded in the result rather than
     *  failing the check. */
    private AvailableUpdate prepareUpdate(Version version) {
        String url = artifactUrlFor(version);
        if (url == null) {
            // Without a template the update is still offered, carrying a message instead of a
            // file.
            return new AvailableUpdate(version, null, null,
                    Messages.getMessage("update.download.no.url"), Instant.now());
        }
        try {
            Path downloaded = downloadArtifact(version, url);
            return new AvailableUpdate(version, url, downloaded, null, Instant.now());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new AvailableUpdate(version, url, null,
                    Messages.getMessage("update.download.interrupted"), Instant.now());
        } catch (Exception e) {
            log.warn("Failed to download update {} from [{}]: {}", version.toTag(), url, e.toString());
            return new AvailableUpdate(version, url, null,
                    e.getMessage() == null ? e.toString() : e.getMessage(), Instant.now());
        }
    }

    private String artifactUrlFor(Version version) {
        if (artifactUrl == null || artifactUrl.isBlank()) {
            return null;
        }
        // Every occurrence of the token is replaced with version.toString(), not toTag(). A
        // template without the token yields the same URL for every version.
        return artifactUrl.trim()
                .replace("{version}", version.toString());
    }

    /**
     * Downloads the artifact and its detached signature, and verifies both before
     * promoting the artifact to its final name.
     *
     * <p>Everything is written beside the destination and only renamed in once the
     * signature checks out, so a partial or unverified file never carries the final
     * name.
     */
    Path downloadArtifact(Version version, String downloadUrl)
            throws IOException, InterruptedException {
        Path dir = updatesDirectory();
        Files.createDirectories(dir);

        // The name uses version.toString(). Pruning only recognises the file if Version.parse
        // reads that text back through parseVersionFromFileName.
        String fileName = artifactFileName(version);
        Path destination = dir.resolve(fileName);
        Path signatureDestination = dir.resolve(fileName + ".sig");

        // A previous run may already have staged this version. It is kept only if it
        // verifies again; one that fails is deleted and downloaded anew.
        if (isStagedArtifactValid(destination, version)) {
            log.info("Update {} is already downloaded: {}", version.toTag(), destination);
            return destination;
        }

        HttpRequest request = HttpRequest.newBuilder(URI.create(downloadUrl))
                .timeout(downloadTimeout)
                .header("Accept", "application/octet-stream")
                .GET()
                .build();

        HttpResponse<InputStream> response =
                httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream body = response.body()) {
            if (response.statusCode() / 100 != 2) {
                throw new IOException("Download returned HTTP " + response.statusCode());
            }

            // A value of -1 means no Content-Length was sent, and the length check below is then
            // skipped.
            long expectedBytes = response.headers().firstValueAsLong("content-length").orElse(-1L);

            // A partial write beside the destination. It is always deleted afterwards,
            // and one left behind by a crash is reaped by pruneUpdates once abandoned.
            Path temporary = Files.createTempFile(dir, fileName + ".", ".part");
            try {
                publishProgress(new DownloadProgress(version, 0, expectedBytes));
                long received;
                try (OutputStream out = Files.newOutputStream(temporary)) {
                    received = copyWithProgress(body, out, version, expectedBytes);
                } finally {
                    // This sits in a finally, so listeners are returned to idle even when the copy
                    // throws.
                    publishProgress(DownloadProgress.idle());
                }

                // A body shorter than the declared length is rejected before the
                // signature check.
                if (expectedBytes >= 0 && received != expectedBytes) {
                    // The test is inequality, so a body longer than the declared length is refused
                    // too.
                    throw new IOException("Truncated download: expected "
                            + expectedBytes + " bytes but received " + received);
                }

                // Verify before promotion.
                byte[] signature = downloadSignature(response.uri());
                verifySignature(temporary, signature);
                // This runs after the signature check, so a correctly signed artifact of some
                // other release is still refused when it states a different version.
                verifyVersionInArtifact(temporary, version);

                // The signature is written before the artifact is promoted, so a promoted
                // artifact always has its signature beside it.
                Files.write(signatureDestination, signature);
                promoteFile(temporary, destination, signature);

                log.info("Downloaded update {} ({} bytes) to {}", version.toTag(), received, destination);
                return destination;
            } finally {
                // After a successful promotion the temporary file no longer exists and this delete
                // does nothing. On any failure it removes the partial file.
                deleteQuietly(temporary);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Pruning
    // ---------------------------------------------------------------------------------------------

    /**
     * Removes staged update artifacts other than the newest and the running jar, along
     * with their signatures, and reaps abandoned partial downloads and orphaned
     * signatures.
     */
    void pruneUpdates() {
        Path dir = updatesDirectory();
        if (!Files.isDirectory(dir)) {
            return;
        }

        try {
            List<Path> candidates;
            try (Stream<Path> listing = Files.list(dir)) {
                candidates = listing.filter(Files::isRegularFile).toList();
            }

            // Version-bearing artifacts: keep the newest, and the one running right now.
            List<Path> artifacts = candidates.stream()
                    .filter(path -> parseVersionFromFileName(fileNameOf(path)).isPresent())
                    .toList();

            // orElseThrow cannot fire here because every path in artifacts already parsed. newest
            // is null when the directory holds no artifacts.
            Path newest = artifacts.stream()
                    .max(Comparator.comparing(path -> parseVersionFromFileName(fileNameOf(path)).orElseThrow()))
                    .orElse(null);
            // When the running jar cannot be found this is null, and isSameFile returns false for
            // it, so only the newest is protected.
            Path running = ownJarPath();

            for (Path artifact : artifacts) {
                if (isSameFile(artifact, newest) || isSameFile(artifact, running)) {
                    continue;
                }
                log.info("Removing superseded update artifact [{}]", fileNameOf(artifact));
                deleteQuietly(artifact);
                deleteQuietly(dir.resolve(fileNameOf(artifact) + SIGNATURE_SUFFIX));
            }

            // Partial downloads and signatures orphaned from their artifact are reaped
            // only once abandoned.
            Instant abandonedBefore = Instant.now().minus(abandonedAge);
            for (Path candidate : candidates) {
                String name = fileNameOf(candidate);
                // The candidates list was taken before the first loop, so a signature it just
                // deleted can show up here as an orphan and reach the timestamp read below.
                boolean orphanSignature = name.endsWith(SIGNATURE_SUFFIX)
                        && !Files.exists(dir.resolve(
                                name.substring(0, name.length() - SIGNATURE_SUFFIX.length())));
                if (!name.endsWith(".part") && !orphanSignature) {
                    continue;
                }
                // Age is judged by last-modified time, so a file is reaped once it has gone
                // untouched for six hours.
                if (Files.getLastModifiedTime(candidate).toInstant().isBefore(abandonedBefore)) {
                    log.info("Removing abandoned update file [{}]", name);
                    deleteQuietly(candidate);
                }
            }
        } catch (IOException e) {
            log.warn("Could not prune the updates directory [{}]: {}", dir, e.getMessage());
        }
    }

    /** Recovers the version a staged artifact is named for, or empty for anything else. */
    static Optional<Version> parseVersionFromFileName(String fileName) {
        // The prefix and the ".jar" suffix are both required, so ".part" and ".sig" files never
        // count as artifacts.
        if (!fileName.startsWith("brivezo-") || !fileName.endsWith(".jar")) {
            return Optional.empty();
        }
        String tag = fileName.substring("brivezo-".length(), fileName.length() - ".jar".length());
        return Version.parse(tag);
    }

    /** The jar this instance runs from, or {@code null} when it cannot be determined
     *  (an unpackaged run, or a location that is not a file). */
    Path ownJarPath() {
        try {
            URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
            if (location == null) {
                return null;
            }
            // Path.of accepts only file-scheme URIs. Anything else throws and yields null. A class
            // directory from an unpackaged run is not a regular file, so it also yields null.
            Path path = Path.of(location.toURI());
            return Files.isRegularFile(path) ? path : null;
        } catch (Exception e) {
            log.debug("Could not determine the running jar location: {}", e.getMessage());
            return null;
        }
    }

    private static boolean isSameFile(Path first, Path second) {
        if (first == null || second == null) {
            return false;
        }
        try {
            return Files.isSameFile(first, second);
        } catch (IOException e) {
            // When the files cannot be compared on disk, for example because one has gone, the
            // absolute normalized paths are compared instead.
            return first.toAbsolutePath().normalize().equals(second.toAbsolutePath().normalize());
        }
    }

    private static String fileNameOf(Path path) {
        Path name = path.getFileName();
        return name == null ? "" : name.toString();
    }

    /**
     * Moves the verified download to its final name.
     *
     * <p>If the move fails while a file already stands at the destination, that file
     * was promoted by another instance; it is kept once its signature verifies.
     */
    private void promoteFile(Path source, Path destination, byte[] signature) throws IOException {
        try {
            Files.move(source, destination,
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
        } catch (FileSystemException e) {
            // The directory is shared: another instance's promoted file is kept if it
            // verifies.
            if (!Files.isRegularFile(destination)) {
                throw e;
            }
            log.info("Another instance promoted {} first; verifying and keeping it",
                    destination.getFileName());
            // If the other instance's file does not verify, the SecurityException propagates and
            // the caller's finally still deletes this instance's temporary file.
            verifySignature(destination, signature);
        }
    }

    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            log.warn("Could not remove [{}]: {}", path.getFileName(), e.getMessage());
        }
    }

    /** The detached signature is fetched from {@code <artifact>.sig}. */
    private byte[] downloadSignature(URI artifactUri) throws IOException, InterruptedException {
        return fetchSignature(URI.create(artifactUri.toString() + SIGNATURE_SUFFIX));
    }

    private byte[] fetchSignature(URI signatureUri) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(signatureUri)
                .timeout(signatureTimeout)
                .header("Accept", "application/octet-stream")
                .GET()
                .build();
        HttpResponse<InputStream> response =
                httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream body = response.body()) {
            if (response.statusCode() / 100 != 2) {
                throw new IOException("Signature download from [" + signatureUri
                        + "] returned HTTP " + response.statusCode());
            }
            // At most one byte past the limit is read, which is enough to tell an oversized body
            // apart. With 8192 as the limit, a read of 8193 bytes is refused, and a read of 8192
            // is accepted.
            byte[] signature = body.readNBytes(MAX_SIGNATURE_BYTES + 1);
            if (signature.length == 0 || signature.length > MAX_SIGNATURE_BYTES) {
                throw new IOException("Signature from [" + signatureUri
                        + "] has an implausible size");
            }
            return signature;
        }
    }

    /**
     * Decides whether a file already staged under its final name may be kept.
     *
     * <p>It may only once its signature and its stated version have been re-verified.
     * A file that fails verification is deleted along with its signature.
     *
     * <p>The artifact is re-verified only when its path, size or mtime differs from the
     * last one confirmed.
     */
    private boolean isStagedArtifactValid(Path artifact, Version version) {
        Path signature = artifact.resolveSibling(fileNameOf(artifact) + SIGNATURE_SUFFIX);
        try {
            // A missing or implausibly sized signature makes the file unusable without deleting
            // anything. The fresh download then overwrites it.
            if (!Files.isRegularFile(artifact) || !isPlausibleSignatureFile(signature)) {
                return false;
            }
            long size = Files.size(artifact);
            FileTime modified = Files.getLastModifiedTime(artifact);
            VerifiedArtifact memo = verifiedArtifact;
            // This is a single-slot memo. It is reused only when the path, the size and the mtime
            // all match, so any rewrite of the file forces a full re-verification.
            if (memo != null && memo.matches(artifact, size, modified)) {
                return true;
            }
            verifySignature(artifact, Files.readAllBytes(signature));
            verifyVersionInArtifact(artifact, version);
            verifiedArtifact = new VerifiedArtifact(artifact, size, modified);
            return true;
        } catch (SecurityException e) {
            log.warn("Staged update {} failed verification ({}); deleting and re-downloading",
                    fileNameOf(artifact), e.getMessage());
            deleteQuietly(artifact);
            deleteQuietly(signature);
            verifiedArtifact = null;
            return false;
        } catch (IOException e) {
            // An I/O failure is not evidence of tampering - never delete over it.
            log.warn("Could not check the staged update {}: {}", fileNameOf(artifact), e.getMessage());
            return false;
        }
    }

    private static boolean isPlausibleSignatureFile(Path signature) throws IOException {
        // A size of zero or one above MAX_SIGNATURE_BYTES rejects the file, the same bounds
        // fetchSignature applies.
        return Files.isRegularFile(signature)
                && Files.size(signature) > 0
                && Files.size(signature) <= MAX_SIGNATURE_BYTES;
    }

    /** A file just verified: which one, how big, and how recently written. */
    @Value
    private static class VerifiedArtifact {
        Path path;
        long size;
        FileTime modifiedAt;

        boolean matches(Path candidate, long candidateSize, FileTime candidateModified) {
            // All three must match. FileTime equality compares the stored instants.
            return path.equals(candidate)
                    && size == candidateSize
                    && modifiedAt.equals(candidateModified);
        }
    }

    /**
     * Verifies the artifact against the bundled signing certificate.
     *
     * <p>A download with no signature, or one that does not verify, is refused.
     */
    void verifySignature(Path artifact, byte[] signature) throws IOException {
        verifyDetachedSignature(artifact, signature, loadSigningCertificate());
    }

    /** Reads the bundled signing certificate. */
    byte[] loadSigningCertificate() throws IOException {
        // The leading slash resolves the resource from the classpath root rather than from this
        // class's package.
        try (InputStream in = UpdateService.class.getResourceAsStream(SIGNING_CERTIFICATE_RESOURCE)) {
            if (in == null) {
                throw new SecurityException(
                        "Signing certificate is missing: " + SIGNING_CERTIFICATE_RESOURCE);
            }
            return in.readAllBytes();
        }
    }

    /**
     * Verifies the artifact against a specific certificate; an artifact whose signature
     * does not verify is refused.
     */
    static void verifyDetachedSignature(Path artifact, byte[] signature, byte[] signingCertificate) {
        boolean verified;
        try {
            // Any exception from the verifier is rethrown as a SecurityException, so callers treat
            // it exactly like a signature that does not verify.
            verified = SignatureVerifier.verify(artifact, signature, signingCertificate);
        } catch (Exception e) {
            throw new SecurityException(
                    "Signature verification failed for " + artifact.getFileName() + ": " + e.getMessage(), e);
        }
        if (!verified) {
            throw new SecurityException(
                    "Artifact is not signed by the Brivezo key: " + artifact.getFileName());
        }
        log.info("Verified detached signature of {}", artifact.getFileName());
    }

    /** The entry inside the artifact that states its version. */
    private static final String CORE_APP_PROPERTIES = "dev/brivezo/commander/app.properties";

    /**
     * Confirms that the artifact itself reports the version the feed promised, reading
     * it from the jar's own {@code app.properties}.
     */
    static void verifyVersionInArtifact(Path artifact, Version expected) throws IOException {
        final String stated;
        try (JarFile jar = new JarFile(artifact.toFile())) {
            ZipEntry entry = jar.getEntry(CORE_APP_PROPERTIES);
            if (entry == null) {
                // Refused, not skipped: an artifact we cannot read our version out of
                // is an artifact we cannot tell is ours.
                throw new SecurityException(
                        "Artifact carries no " + CORE_APP_PROPERTIES
                                + "; its version cannot be confirmed");
            }
            Properties properties = new Properties();
            try (InputStream in = jar.getInputStream(entry)) {
                properties.load(in);
            }
            // A missing "version" key reads as empty text. Whatever text is read must parse and
            // compare equal to the expected version, otherwise the artifact is refused.
            stated = properties.getProperty("version", "").trim();
        }

        Version found = Version.parse(stated).orElse(null);
        if (found == null || found.compareVersions(expected) != 0) {
            throw new SecurityException(
                    "Artifact reports version [" + stated + "] but " + expected.toTag()
                            + " was requested");
        }
    }

    private static final String SIGNATURE_SUFFIX = ".sig";

    private static final String SIGNING_CERTIFICATE_RESOURCE = "/dev/brivezo/key/brivezo-cert.pem";

    /** Upper bound on the size of a detached signature. */
    private static final int MAX_SIGNATURE_BYTES = 8192;

    private long copyWithProgress(InputStream body, OutputStream out, Version version, long totalBytes)
            throws IOException {
        // The body is copied in 64 KiB chunks.
        byte[] buffer = new byte[65536];
        long received = 0;
        int read;
        long lastPublished = System.nanoTime();
        while ((read = body.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            received += read;
            // Throttled: progress is published at most once every 100 ms.
            long now = System.nanoTime();
            // 100_000_000 ns is 100 ms.
            if (now - lastPublished >= 100_000_000L) {
                publishProgress(new DownloadProgress(version, received, totalBytes));
                lastPublished = now;
            }
        }
        // This final publish runs unconditionally, so listeners see the full count even when the
        // last chunk arrived within 100 ms of the previous publish.
        publishProgress(new DownloadProgress(version, received, totalBytes));
        return received;
    }

    /** The artifact file name for a version: {@code brivezo-<version>.jar}. */
    static String artifactFileName(Version version) {
        return "brivezo-" + version + ".jar";
    }
}
