/*
 * Downloads a feed bundle and accepts it in fixed steps. The zip and its detached signature are
 * fetched over HTTP, the signature is checked against the bundled certificate, and the manifest is
 * compared with the ids and version the caller passed. Only then is the temporary download moved
 * into place as the family's zip. Any failed check throws, and the temporary file is deleted in
 * every case.
 */
package dev.brivezo.commander.plugin;

import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import lombok.extern.slf4j.Slf4j;

/**
 * Installs a published plugin bundle: downloads the zip and its detached signature
 * ({@code <url>.sig}), checks the signature against the Brivezo certificate and that the bundle
 * declares what the feed promised, then stages it as {@code <home>/plugins/installed/<family>.zip},
 * which the scanner loads at the next start.
 */
@Slf4j
public class PluginInstaller {

    private static final String CERTIFICATE = "/dev/brivezo/key/brivezo-cert.pem";

    @Inject
    private PluginDescriptorReader descriptorReader;

    /**
     * A single client is shared by all downloads, with a ten-second connect timeout; NORMAL
     * redirects are followed, except from HTTPS to HTTP.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Downloads, checks and stages a bundle.
     *
     * @throws SecurityException when it is not signed by the Brivezo key or is not the promised bundle
     */
    public Path install(String family, String url, String version, List<String> pluginIds)
            throws IOException, InterruptedException {
        // The family becomes part of file names, so only letters, digits, dots, underscores and
        // hyphens are accepted; "a/b" is rejected before anything is written.
        if (family == null || !family.matches("[A-Za-z0-9._-]+")) {
            throw new IOException("Invalid bundle family: " + family);
        }
        Path dir = Files.createDirectories(PluginScanner.installedDirectory());
        // The temporary file sits in the target folder, so the atomic move below stays on one file
        // system.
        Path partial = Files.createTempFile(dir, family, ".part");
        try {
            try (InputStream body = get(url)) {
                Files.copy(body, partial, StandardCopyOption.REPLACE_EXISTING);
            }
            byte[] signature;
            try (InputStream body = get(url + ".sig")) {
                signature = body.readAllBytes();
            }
            // The signature covers the downloaded bytes and is checked before the zip is opened or
            // parsed.
            if (!verify(partial, signature)) {
                throw new SecurityException("Plugin bundle " + family + " is not signed by the Brivezo key");
            }
            Map<String, String> declared;
            try (ZipFile zip = new ZipFile(partial.toFile())) {
                // Maps each declared id to its version; toMap throws IllegalStateException when
                // the bundle declares the same id twice.
                declared = descriptorReader.readBundle(PluginScanner.manifestBytes(zip), partial).stream()
                        .collect(Collectors.toMap(PluginMetadata::id, PluginMetadata::version));
            }
            for (String id : pluginIds) {
                // Versions are compared as exact strings, so a feed version "1.2" rejects a bundle
                // declaring "1.2.0", and an id the bundle does not declare fails as well.
                if (!version.equals(declared.get(id))) {
                    throw new SecurityException("Plugin bundle " + family + " does not declare " + id + " " + version);
                }
            }
            Path target = dir.resolve(family + ".zip");
            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            log.info("Staged plugin bundle {} {} for the next start", family, version);
            return target;
        } finally {
            // After a successful move the temporary file no longer exists, so this only cleans up
            // after a failure.
            Files.deleteIfExists(partial);
        }
    }

    private boolean verify(Path file, byte[] signature) throws IOException {
        try (InputStream in = PluginInstaller.class.getResourceAsStream(CERTIFICATE)) {
            if (in == null) {
                // A missing certificate throws rather than returning false, so it is reported as a
                // signing problem.
                throw new SecurityException("Signing certificate is missing: " + CERTIFICATE);
            }
            return SignatureVerifier.verify(file, signature, in.readAllBytes());
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Signature check failed: " + e.getMessage(), e);
        }
    }

    private InputStream get(String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(2)).GET().build();
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // A status outside the 2xx range closes the body to release the connection, then fails
        // with the status code.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            response.body().close();
            throw new IOException("HTTP " + response.statusCode() + " for " + url);
        }
        return response.body();
    }
}
