/*
 * Checks a JSON plugin feed against the installed plugin bundles, and stages newer or missing core
 * bundles to take effect at the next start. Every public entry point does its work on the injected
 * executor. check() fetches and parses the feed into the volatile feed list, then
 * refreshLastCheckResult groups the installed plugins by bundle path, classifies each group
 * against the feed and stores the outcome as lastCheckResult. Updating and core provisioning both
 * go through installer.install and then record the family's version in staged; availability and
 * update consult staged, so a staged bundle reports a pending restart instead of being offered
 * again.
 */
package dev.brivezo.commander.service;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.common.Version;
import dev.brivezo.commander.plugin.PluginBlacklist;
import dev.brivezo.commander.plugin.PluginInstaller;
import dev.brivezo.commander.plugin.PluginMetadata;
import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.commander.plugin.PluginScanner;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Plugin updates and the installing of missing core plugins, from the plugin feed at
 * {@code plugin.update.url} (app.properties; blank means no feed, and a check then fails).
 *
 * <p>The feed answers a GET with JSON:
 * <pre>
 * {"bundles": [
 *   {"family": "core-fs",                                 bundle name, also its file name: [A-Za-z0-9._-]+
 *    "name": "Local Files",                               shown to the user
 *    "version": "1.2.0",                                  version the bundle's plugin.json declares
 *    "platformSdkVersion": "1.0",                         plugin API it needs (major version must be 1)
 *    "plugins": ["dev.brivezo.plugin.core.panel.fs"],     plugin ids it declares
 *    "url": "http://127.0.0.1:18480/plugins/files/core-fs-1.2.0.zip"}
 * ]}
 * </pre>
 * The zip is a plugin bundle (plugin.json and jars); {@code <url>.sig} holds the raw signature of the
 * zip, made with the key of {@code /dev/brivezo/key/brivezo-cert.pem} and that certificate's
 * signature algorithm. Updates are staged and take effect at the next start.
 */
@Slf4j
public class PluginUpdateService {

    /** Major version of the plugin API this program offers. */
    static final int PLATFORM_SDK_MAJOR = 1;

    /**
     * When null or blank, check() fails with a message before sending any request.
     */
    @Inject
    @Named("plugin.update.url")
    private String feedUrl;
    /**
     * Every asynchronous method and retryProvisioning runs its work on this executor.
     */
    @Inject
    private Executor executor;
    @Inject
    private ObjectMapper objectMapper;
    @Inject
    private SettingsStore settings;
    @Inject
    private PluginRegistry registry;
    @Inject
    private PluginScanner scanner;
    @Inject
    private PluginBlacklist blacklist;
    @Inject
    private PluginInstaller installer;

    /**
     * The connect timeout applies to each connection; check() adds a 15-second timeout per request
     * on top of it.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Copy-on-write, so a listener added while a result is being delivered does not disturb the
     * iteration in progress.
     */
    private final List<Consumer<PluginUpdateCheckResult>> listeners = new CopyOnWriteArrayList<>();
    /** Staged bundle versions by family. */
    private final Map<String, String> staged = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole only after a feed parses successfully, so a failed check leaves the
     * previous list. It is empty until the first success, and until then bundleFor finds nothing
     * and retryProvisioning does nothing.
     */
    private volatile List<Bundle> feed = List.of();
    /**
     * Written only by refreshLastCheckResult, so a failed check never replaces it.
     */
    private volatile PluginUpdateCheckResult lastCheckResult;
    /**
     * Stays null until provisioning has produced at least one result.
     */
    private volatile CorePluginProvisioningBatchResult provisioningResult;

    /** One published bundle of the feed. */
    record Bundle(String family, String name, String version, String platformSdkVersion, List<String> plugins,
                  String url) {
    }

    /** Checks once the plugins are loaded, when automatic checks are on. */
    @PostConstruct
    public void start() {
        // Defaults to on when the setting was never stored.
        if (isAutoCheckEnabled()) {
            // Waits for the scanner so that the registry comparisons see the loaded plugins rather
            // than an empty registry.
            scanner.whenReady().thenRun(this::checkForUpdates);
        }
    }

    public boolean isAutoCheckEnabled() {
        return settings.getOrDefault("update", "pluginAutoCheckEnabled", true);
    }

    /** The last successful check. */
    public Optional<PluginUpdateCheckResult> getLastCheckResult() {
        return Optional.ofNullable(lastCheckResult);
    }

    public Optional<CorePluginProvisioningBatchResult> getProvisioningResult() {
        return Optional.ofNullable(provisioningResult);
    }

    public void addCheckListener(Consumer<PluginUpdateCheckResult> listener) {
        listeners.add(listener);
    }

    /**
     * Reads the feed and compares it with the installed bundles; then, when that setting is on,
     * installs the missing core plugins.
     */
    public CompletableFuture<PluginUpdateCheckResult> checkForUpdates() {
        return CompletableFuture.supplyAsync(() -> {
            PluginUpdateCheckResult result = check();
            // Listeners run on the executor thread and also receive failed results.
            listeners.forEach(listener -> listener.accept(result));
            // Provisioning needs the feed that was just fetched, so it runs only after a
            // successful check; the setting defaults to on.
            if (!result.failed() && settings.getOrDefault("update", "pluginAutoInstallCoreEnabled", true)) {
                provisionCorePlugins();
            }
            return result;
        }, executor);
    }

    /** Stages the newer version of the plugin's bundle. */
    public CompletableFuture<PluginUpdateResult> updatePlugin(String pluginId) {
        return CompletableFuture.supplyAsync(() -> {
            // Reuses the last successful check and fetches only when none exists yet, so the feed
            // may be as old as that check.
            PluginUpdateCheckResult check = lastCheckResult == null ? check() : lastCheckResult;
            if (check.failed()) {
                // The plugin id stands in for the name, since no metadata has been looked up at
                // this point.
                return new PluginUpdateResult(pluginId, pluginId, null, PluginUpdateResult.UpdateStatus.FAILED,
                        check.error());
            }
            PluginUpdateResult result = update(pluginId);
            // Refreshing after staging makes this bundle show as PENDING_RESTART in
            // lastCheckResult.
            refreshLastCheckResult();
            return result;
        }, executor);
    }

    /** Checks, then stages every bundle with an update on offer. */
    public CompletableFuture<PluginUpdateBatchResult> updateAll() {
        return CompletableFuture.supplyAsync(() -> {
            // Unlike updatePlugin, this always fetches the feed again.
            PluginUpdateCheckResult check = check();
            if (check.failed()) {
                // A single result with null ids stands for the whole batch, so failedCount reports
                // 1.
                return new PluginUpdateBatchResult(List.of(new PluginUpdateResult(null, null, null,
                        PluginUpdateResult.UpdateStatus.FAILED, check.error())));
            }
            List<PluginUpdateResult> results = new ArrayList<>();
            // If two installed paths match the same feed family, the second update finds that
            // version in staged and reports UPDATED without installing it again.
            for (PluginUpdateAvailability availability : check.available()) {
                results.add(update(availability.pluginId()));
            }
            refreshLastCheckResult();
            return new PluginUpdateBatchResult(results);
        }, executor);
    }

    /** Tries the core plugin bundle of this family again. */
    public void retryProvisioning(String family) {
        // Looks the family up in the feed of the last successful check; an unknown family produces
        // no result. Unlike provisionCorePlugins, it does not skip families that are already
        // installed, staged or blacklisted.
        executor.execute(() -> feed.stream()
                .filter(bundle -> bundle.family().equals(family))
                .findFirst()
                .ifPresent(bundle -> {
                    CorePluginProvisioningResult result = provision(bundle);
                    List<CorePluginProvisioningResult> results = new ArrayList<>();
                    // Keeps the other families' earlier results and drops this family's old one,
                    // so each family appears once in the new batch.
                    if (provisioningResult != null) {
                        provisioningResult.results().stream()
                                .filter(previous -> !previous.family().equals(family))
                                .forEach(results::add);
                    }
                    results.add(result);
                    provisioningResult = new CorePluginProvisioningBatchResult(results, Instant.now());
                }));
    }

    private PluginUpdateCheckResult check() {
        if (feedUrl == null || feedUrl.isBlank()) {
            return PluginUpdateCheckResult.failure(Messages.getMessage("plugins.update.feed.missing"));
        }
        try {
            // A malformed URL makes URI.create throw, and the generic catch below reports that as
            // a failed check.
            HttpRequest request = HttpRequest.newBuilder(URI.create(feedUrl.trim()))
                    .timeout(Duration.ofSeconds(15))
                    .header("Accept", "application/json")
                    .GET()
                    .build();
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // Turning a non-2xx status into an IOException reports it like a transport error, with
            // a message such as "HTTP 404".
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new IOException("HTTP " + response.statusCode());
            }
            // The feed is assigned only after parseFeed returns, so an invalid body keeps the old
            // feed.
            feed = parseFeed(objectMapper.readTree(response.body()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the executor thread before returning the failure.
            Thread.currentThread().interrupt();
            return PluginUpdateCheckResult.failure(e.toString());
        } catch (Exception e) {
            log.warn("Plugin update check against [{}] failed: {}", feedUrl, e.toString());
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            return PluginUpdateCheckResult.failure(
                    Messages.formatMessage("plugins.update.check.failed", String.valueOf(e.getMessage())));
        }
        return refreshLastCheckResult();
    }

    static List<Bundle> parseFeed(JsonNode root) throws IOException {
        // A missing root or a missing or non-array 'bundles' fails the whole check, whereas bad
        // entries are only skipped.
        JsonNode bundles = root == null ? null : root.get("bundles");
        if (bundles == null || !bundles.isArray()) {
            throw new IOException("The plugin feed has no 'bundles' array");
        }
        List<Bundle> result = new ArrayList<>();
        for (JsonNode node : bundles) {
            List<String> plugins = new ArrayList<>();
            // path() yields a missing node when "plugins" is absent, so the list stays empty and
            // the entry is skipped below.
            node.path("plugins").forEach(id -> plugins.add(id.asString()));
            Bundle bundle = new Bundle(text(node, "family"), text(node, "name"), text(node, "version"),
                    text(node, "platformSdkVersion"), List.copyOf(plugins), text(node, "url"));
            // Entries need a family, a version, a url and at least one plugin id; name and
            // platformSdkVersion may still be null.
            if (bundle.family() == null || bundle.version() == null || bundle.url() == null || plugins.isEmpty()) {
                log.warn("Skipped an incomplete plugin feed entry: {}", node);
                continue;
            }
            result.add(bundle);
        }
        return result;
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        // Absent, non-string and blank values all become null; other values are trimmed.
        return value == null || !value.isString() || value.asString().isBlank() ? null : value.asString().trim();
    }

    /** Compares the installed bundles (all but local ones) with the feed and keeps the result. */
    private PluginUpdateCheckResult refreshLastCheckResult() {
        // Keyed by install path, so a bundle declaring several plugins yields one availability
        // entry; LinkedHashMap keeps the registry's order.
        Map<Path, List<PluginMetadata>> bundles = new LinkedHashMap<>();
        for (PluginMetadata metadata : registry.getPluginMetadata()) {
            // Local plugins and plugins without a known path are left out of the comparison.
            if (!registry.isLocalPlugin(metadata.id())) {
                registry.getPluginPath(metadata.id()).ifPresent(path ->
                        bundles.computeIfAbsent(path, p -> new ArrayList<>()).add(metadata));
            }
        }
        List<PluginUpdateAvailability> plugins = new ArrayList<>();
        for (List<PluginMetadata> declared : bundles.values()) {
            List<String> ids = declared.stream().map(PluginMetadata::id).toList();
            // When installed ids [a, b] match a feed bundle that lists [b], the entry is keyed by
            // b; orElseThrow cannot fire because bundleFor matched on a shared id.
            Bundle bundle = bundleFor(ids).orElse(null);
            PluginMetadata installed = bundle == null ? declared.getFirst() : declared.stream()
                    .filter(metadata -> bundle.plugins().contains(metadata.id()))
                    .findFirst().orElseThrow();
            plugins.add(availability(installed, bundle));
        }
        PluginUpdateCheckResult result = new PluginUpdateCheckResult(false, null, List.copyOf(plugins));
        lastCheckResult = result;
        return result;
    }

    private PluginUpdateAvailability availability(PluginMetadata installed, Bundle bundle) {
        String name = installed.name();
        if (bundle == null) {
            return new PluginUpdateAvailability(installed.id(), name, installed.version(), null,
                    PluginUpdateAvailability.Status.NOT_PUBLISHED, Messages.getMessage("plugins.update.not.published"));
        }
        // Checked before isNewer, because the installed version stays old until the restart and
        // would otherwise be offered again.
        if (bundle.version().equals(staged.get(bundle.family()))) {
            return new PluginUpdateAvailability(installed.id(), name, installed.version(), bundle.version(),
                    PluginUpdateAvailability.Status.PENDING_RESTART,
                    Messages.formatMessage("plugins.update.pending.restart", bundle.version()));
        }
        if (PluginRegistry.isNewer(bundle.version(), installed.version())) {
            return new PluginUpdateAvailability(installed.id(), name, installed.version(), bundle.version(),
                    PluginUpdateAvailability.Status.UPDATE_AVAILABLE,
                    Messages.formatMessage("plugins.update.available", name, bundle.version()));
        }
        return new PluginUpdateAvailability(installed.id(), name, installed.version(), bundle.version(),
                PluginUpdateAvailability.Status.UP_TO_DATE,
                Messages.formatMessage("plugins.card.up.to.date.tooltip", installed.version()));
    }

    private PluginUpdateResult update(String pluginId) {
        PluginMetadata installed = registry.metadataById(pluginId);
        // Resolves the bundle from this one id only, which is the first feed bundle listing it.
        Bundle bundle = bundleFor(List.of(pluginId)).orElse(null);
        String name = installed == null ? pluginId : installed.name();
        if (installed == null || bundle == null || registry.isLocalPlugin(pluginId)) {
            return new PluginUpdateResult(pluginId, name, null, PluginUpdateResult.UpdateStatus.NOT_PUBLISHED,
                    Messages.formatMessage("plugins.update.not.published.message", name));
        }
        // The same version is already staged, so it reports success without downloading again.
        if (bundle.version().equals(staged.get(bundle.family()))) {
            return new PluginUpdateResult(pluginId, name, bundle.version(), PluginUpdateResult.UpdateStatus.UPDATED, null);
        }
        if (!PluginRegistry.isNewer(bundle.version(), installed.version())) {
            return new PluginUpdateResult(pluginId, name, bundle.version(), PluginUpdateResult.UpdateStatus.UP_TO_DATE,
                    Messages.formatMessage("plugins.card.up.to.date.tooltip", installed.version()));
        }
        // Compatibility is checked only once the bundle is known to be newer; an incompatible
        // bundle fails rather than being skipped.
        if (!isCompatible(bundle.platformSdkVersion())) {
            return new PluginUpdateResult(pluginId, name, bundle.version(), PluginUpdateResult.UpdateStatus.FAILED,
                    Messages.formatMessage("plugins.update.incompatible", name, bundle.version()));
        }
        try {
            installer.install(bundle.family(), bundle.url(), bundle.version(), bundle.plugins());
            // The family is recorded only after install returns normally, so a failed install
            // leaves it eligible to be offered again.
            staged.put(bundle.family(), bundle.version());
            return new PluginUpdateResult(pluginId, name, bundle.version(), PluginUpdateResult.UpdateStatus.UPDATED, null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return failedUpdate(pluginId, name, bundle, e);
        } catch (IOException | RuntimeException e) {
            log.warn("Updating plugin [{}] failed: {}", pluginId, e.toString());
            return failedUpdate(pluginId, name, bundle, e);
        }
    }

    private static PluginUpdateResult failedUpdate(String pluginId, String name, Bundle bundle, Exception e) {
        return new PluginUpdateResult(pluginId, name, bundle.version(), PluginUpdateResult.UpdateStatus.FAILED,
                Messages.formatMessage("plugins.update.failed.message", name, String.valueOf(e.getMessage())));
    }

    /** Installs the feed's core plugin bundles of which no plugin is installed yet. */
    private void provisionCorePlugins() {
        List<CorePluginProvisioningResult> results = new ArrayList<>();
        for (Bundle bundle : feed) {
            // For example, a bundle with one core id, no installed ids and none blacklisted is
            // provisioned, unless its family is already staged.
            boolean core = bundle.plugins().stream().anyMatch(id -> id.startsWith(PluginRegistry.CORE_PREFIX));
            boolean missing = bundle.plugins().stream().allMatch(id -> registry.metadataById(id) == null);
            boolean blocked = bundle.plugins().stream().anyMatch(registry::isBlacklisted);
            if (core && missing && !blocked && !staged.containsKey(bundle.family())) {
                results.add(provision(bundle));
            }
        }
        // An empty round keeps the previous provisioning result rather than clearing it.
        if (!results.isEmpty()) {
            provisioningResult = new CorePluginProvisioningBatchResult(results, Instant.now());
        }
    }

    private CorePluginProvisioningResult provision(Bundle bundle) {
        CorePluginProvisioningResult.Outcome outcome;
        // The checks run in order: incompatible API first, then an unavailable blacklist, and only
        // then an install.
        if (!isCompatible(bundle.platformSdkVersion())) {
            outcome = CorePluginProvisioningResult.Outcome.INCOMPATIBLE;
        } else if (blacklist.getStatus() == PluginBlacklist.BlacklistStatus.FAILED) {
            outcome = CorePluginProvisioningResult.Outcome.BLACKLIST_UNAVAILABLE;
        } else {
            outcome = stage(bundle);
        }
        log.info("Core plugin bundle {} {}: {}", bundle.family(), bundle.version(), outcome);
        return new CorePluginProvisioningResult(bundle.family(), bundle.name(), bundle.version(), outcome);
    }

    private CorePluginProvisioningResult.Outcome stage(Bundle bundle) {
        try {
            installer.install(bundle.family(), bundle.url(), bundle.version(), bundle.plugins());
            staged.put(bundle.family(), bundle.version());
            return CorePluginProvisioningResult.Outcome.INSTALLED;
        } catch (SecurityException e) {
            log.warn("Core plugin bundle {} rejected: {}", bundle.family(), e.getMessage());
            return CorePluginProvisioningResult.Outcome.IDENTITY_REJECTED;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return CorePluginProvisioningResult.Outcome.DEFERRED;
        } catch (IOException | RuntimeException e) {
            log.warn("Core plugin bundle {} could not be installed: {}", bundle.family(), e.toString());
            return CorePluginProvisioningResult.Outcome.DEFERRED;
        }
    }

    private Optional<Bundle> bundleFor(List<String> pluginIds) {
        // When several bundles share one of the ids, the first in feed order wins.
        return feed.stream().filter(bundle -> !Collections.disjoint(bundle.plugins(), pluginIds)).findFirst();
    }

    static boolean isCompatible(String platformSdkVersion) {
        // A version that does not parse counts as incompatible; for example "1.4" passes and "2.0"
        // does not.
        return Version.parse(platformSdkVersion).map(version -> version.getMajor() == PLATFORM_SDK_MAJOR).orElse(false);
    }
}
