/*
 * Fetches a remote plugin blacklist once the initial plugin scan finishes and checks the response
 * body against a signature header using a bundled PEM certificate. It then parses plugin ids out
 * of the JSON and hands them to the plugin registry, and shows a warning dialog when the registry
 * reports blocked plugins. The outcome of the latest attempt is kept in a volatile status field
 * written by start and refresh. getStatus reuses a REFRESHED or NOT_CONFIGURED result and
 * otherwise runs a fresh, blocking refresh on the caller's thread.
 */
package dev.brivezo.commander.plugin;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.ui.common.Dialogs;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

@Slf4j
public class PluginBlacklist {

    /**
     * NOT_CONFIGURED covers both a missing URL and a certificate that could not be loaded; FAILED
     * covers network, HTTP, signature and parsing errors.
     */
    public enum BlacklistStatus { REFRESHED, FAILED, NOT_CONFIGURED }

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);

    @Inject private Executor executor;
    @Inject private ObjectMapper objectMapper;
    @Inject private PluginRegistry pluginRegistry;
    @Inject private PluginScanner pluginScanner;
    @Inject @Named("plugin.blacklist.url") private String blacklistUrl;

    private HttpClient httpClient = HttpClient.newBuilder()
        .connectTimeout(CONNECT_TIMEOUT)
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();
    /**
     * Cached PEM bytes, set only after a successful read, so a failed load is retried on the next
     * refresh.
     */
    private byte[] certificate;
    /**
     * Null until start or a refresh sets it; volatile because the executor thread writes it while
     * other threads read it through getStatus.
     */
    private volatile BlacklistStatus status;

    @PostConstruct
    public void start() {
        if (!isConfigured()) {
            log.info("Plugin blacklist URL is not configured");
            status = BlacklistStatus.NOT_CONFIGURED;
            return;
        }
        // The first refresh runs on the injected executor after the scanner's ready future
        // completes, whether it completed normally or with an error.
        pluginScanner.whenReady().whenCompleteAsync((scan, error) -> {
            if (error != null) {
                log.warn("Initial plugin scan did not complete successfully; checking blacklist anyway");
            }
            refresh();
        }, executor);
    }

    private boolean isConfigured() {
        return blacklistUrl != null && !blacklistUrl.isBlank();
    }

    public BlacklistStatus getStatus() {
        // A null or FAILED status falls through to a synchronous refresh, which does network I/O
        // on the calling thread.
        if (status == BlacklistStatus.REFRESHED || status == BlacklistStatus.NOT_CONFIGURED) {
            return status;
        }
        return refresh();
    }

    private boolean loadCertificate() {
        if (certificate != null) {
            return true;
        }
        try (InputStream stream = getClass().getResourceAsStream("/dev/brivezo/key/brivezo-cert.pem")) {
            if (stream == null) {
                log.error("Plugin blacklist certificate is missing: {}", "/dev/brivezo/key/brivezo-cert.pem");
                return false;
            }
            certificate = stream.readAllBytes();
            return true;
        } catch (IOException e) {
            log.error("Failed to load plugin blacklist certificate: {}", e.getMessage(), e);
            return false;
        }
    }

    BlacklistStatus refresh() {
        // A certificate that cannot be loaded is reported as NOT_CONFIGURED rather than FAILED, so
        // getStatus will not retry it later.
        if (!isConfigured() || !loadCertificate()) {
            return updateStatus(BlacklistStatus.NOT_CONFIGURED);
        }
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(blacklistUrl.trim()))
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "application/json")
                .GET()
                .build();
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // Only 2xx responses are accepted; a 304 or 404, for example, sets FAILED without
            // reading the body.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                log.warn("Plugin blacklist request returned HTTP {}", response.statusCode());
                return updateStatus(BlacklistStatus.FAILED);
            }

            String signature = response.headers().firstValue("x-brivezo-signature")
                .orElseThrow(() -> new SecurityException("Plugin blacklist response is missing x-brivezo-signature"));
            // The signature covers the exact raw body bytes and is checked before any parsing, so
            // nothing from an unverified payload reaches the registry; a missing header or bad
            // signature throws SecurityException, which the generic catch turns into FAILED.
            if (!verifySignature(response.body(), signature, certificate)) {
                throw new SecurityException("Plugin blacklist response signature is invalid");
            }

            JsonNode manifest = objectMapper.readTree(response.body());
            Set<String> pluginIds = parseBlacklist(manifest);
            // The registry returns the ids it actually blocked, which can be fewer than the list;
            // only that subset is shown to the user.
            Set<String> blockedPluginIds = pluginRegistry.applyBlacklist(pluginIds);
            log.info("Applied remote plugin blacklist containing {} plugin(s)", pluginIds.size());
            if (!blockedPluginIds.isEmpty()) {
                Dialogs.showMessage(null,
                    buildWarningMessage(blockedPluginIds),
                    Messages.getMessage("plugins.blacklist.warning.title"),
                    JOptionPane.WARNING_MESSAGE);
            }
            return updateStatus(BlacklistStatus.REFRESHED);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("Plugin blacklist request was interrupted");
            return updateStatus(BlacklistStatus.FAILED);
        } catch (Exception e) {
            log.warn("Failed to refresh plugin blacklist from [{}]: {}", blacklistUrl, e.getMessage());
            return updateStatus(BlacklistStatus.FAILED);
        }
    }

    private BlacklistStatus updateStatus(BlacklistStatus newStatus) {
        status = newStatus;
        return newStatus;
    }

    /**
     * The header value is trimmed and Base64-decoded before delegating; malformed Base64 throws
     * IllegalArgumentException, which refresh turns into FAILED.
     */
    static boolean verifySignature(byte[] payload, String signature, byte[] certificatePem) {
        return SignatureVerifier.verify(payload, Base64.getDecoder().decode(signature.trim()), certificatePem);
    }

    static String buildWarningMessage(Set<String> pluginIds) {
        // Ids are sorted so the dialog order is stable: {"zeta", "alpha"} becomes "• alpha" and "•
        // zeta" on separate lines.
        String bulletList = pluginIds.stream()
            .sorted()
            .map(pluginId -> "• " + pluginId)
            .collect(Collectors.joining("\n"));
        return Messages.formatMessage("plugins.blacklist.warning.message", bulletList);
    }

    static Set<String> parseBlacklist(JsonNode manifest) throws IOException {
        if (manifest == null || manifest.isNull()) {
            throw new IOException("Plugin blacklist response is empty");
        }

        // Accepts a bare array or an object wrapping it under entries, plugins or blacklist
        JsonNode plugins = manifest;
        // Key precedence is entries, then plugins, then blacklist; an object with none of them
        // leaves plugins null and is rejected below.
        if (manifest.isObject()) {
            if (manifest.has("entries")) {
                plugins = manifest.get("entries");
            } else if (manifest.has("plugins")) {
                plugins = manifest.get("plugins");
            } else {
                plugins = manifest.get("blacklist");
            }
        }
        if (plugins == null || !plugins.isArray()) {
            throw new IOException("Plugin blacklist must be an array or contain an entries/plugins/blacklist array");
        }

        Set<String> pluginIds = new LinkedHashSet<>();
        for (JsonNode plugin : plugins) {
            JsonNode pluginId = plugin;
            if (plugin.isObject()) {
                // pluginId wins whenever that key exists, even if its value is not text, in which
                // case the entry is skipped rather than falling back to id.
                pluginId = plugin.has("pluginId") ? plugin.get("pluginId") : plugin.get("id");
            }
            // Non-text and blank ids are dropped silently: ["a", " b ", {"id":"c"}, 5, ""] yields
            // a, b and c.
            if (pluginId == null || !pluginId.isTextual() || pluginId.textValue().isBlank()) {
                continue;
            }
            pluginIds.add(pluginId.textValue().trim());
        }
        // The result is immutable and does not keep the insertion order gathered above; ids that
        // match after trimming, such as " a" and "a", appear once.
        return Set.copyOf(pluginIds);
    }
}
