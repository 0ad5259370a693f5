package dev.brivezo.commander.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;
import com.sun.net.httpserver.HttpServer;

import dev.brivezo.commander.plugin.PluginBundles;
import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.commander.plugin.PluginScanner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Plugin update checks, updates and core plugin installs against a loopback feed. */
class PluginUpdateServiceTest {

    @TempDir
    Path home;

    private HttpServer server;

    @AfterEach
    void stopServer() {
        // Null when a test never called serve.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves {@code path -> body} on loopback; returns the base URL. */
    private String serve(Map<String, String> files) throws Exception {
        // Port 0 lets the system pick a free port; the bound port is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.forEach(this::respond);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers {@code path} with {@code body}. */
    private void respond(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count of the body, not its character count.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private PluginUpdateService service(String feedUrl) throws Exception {
        Injector injector = PluginBundles.injector(home, feedUrl);
        PluginBundles.writeBundle(home.resolve("plugins/installed/demo.zip"), "org.example.demo");
        PluginBundles.writeBundle(home.resolve("plugins/installed/other.zip"), "org.example.other");
        // Loaded so the service has two installed plugins to compare with the feed.
        injector.getInstance(PluginScanner.class).loadAll().get(30, TimeUnit.SECONDS);
        return injector.getInstance(PluginUpdateService.class);
    }

    @Test
    void checkComparesTheInstalledBundlesWithTheFeed() throws Exception {
        String base = serve(Map.of("/feed", """
                {"bundles":[{"family":"demo","name":"Demo","version":"1.1.0","platformSdkVersion":"1.0",
                             "plugins":["org.example.demo"],"url":"http://127.0.0.1:1/demo.zip"}]}"""));
        PluginUpdateService service = service(base + "/feed");

        PluginUpdateCheckResult result = service.checkForUpdates().get(30, TimeUnit.SECONDS);

        assertFalse(result.failed());
        assertEquals(1, result.availableCount());
        assertEquals("1.1.0", result.available().getFirst().availableVersion());
        // org.example.other is not in the feed, so its status is NOT_PUBLISHED.
        assertEquals(PluginUpdateAvailability.Status.NOT_PUBLISHED, result.plugins().stream()
                .filter(plugin -> plugin.pluginId().equals("org.example.other")).findFirst().orElseThrow().status());
        assertTrue(service.getLastCheckResult().isPresent());
    }

    /** Offers demo 1.1.0 for the plugin API {@code platformSdkVersion} and updates the demo plugin to it. */
    private PluginUpdateService updateDemo(String platformSdkVersion, PluginUpdateResult.UpdateStatus expected)
            throws Exception {
        Path published = Files.createDirectories(home.resolve("published"));
        PluginBundles.writeBundle(published.resolve("demo-1.1.0.zip"), "1.1.0", List.of("org.example.demo"));
        Path feed = home.resolve("feed.json");
        try (StandInUpdateServer server = new StandInUpdateServer(
                "--plugin-updates", feed.toString(), "--plugin-files", published.toString())) {
            // Written after the server starts, because the feed holds the server's own URL for the
            // bundle.
            Files.writeString(feed, """
                    {"bundles":[{"family":"demo","name":"Demo","version":"1.1.0","platformSdkVersion":"%s",
                                 "plugins":["org.example.demo"],"url":"%s"}]}"""
                    .formatted(platformSdkVersion, server.url("/plugins/files/demo-1.1.0.zip")));
            PluginUpdateService service = service(server.url("/plugins/updates"));

            // A longer wait, since the update downloads the bundle.
            PluginUpdateResult result = service.updatePlugin("org.example.demo").get(60, TimeUnit.SECONDS);

            assertEquals(expected, result.status(), result.message());
            // The server is closed on return, so callers use only the service's stored state.
            return service;
        }
    }

    /** The demo plugin's version once the program starts again. */
    private String demoVersionAtTheNextStart() throws Exception {
        // A fresh injector over the same home acts as the next start.
        Injector restarted = PluginBundles.injector(home);
        restarted.getInstance(PluginScanner.class).loadAll().get(30, TimeUnit.SECONDS);
        return restarted.getInstance(PluginRegistry.class).metadataById("org.example.demo").version();
    }

    @Test
    void updateIsStagedAndLoadedAtTheNextStart() throws Exception {
        PluginUpdateService service = updateDemo("1.0", PluginUpdateResult.UpdateStatus.UPDATED);
        // The staged update shows as pending a restart until then.
        assertTrue(service.getLastCheckResult().orElseThrow().plugins().stream()
                .anyMatch(PluginUpdateAvailability::pendingRestart));
        // The update takes effect only at the next start.
        assertEquals("1.1.0", demoVersionAtTheNextStart());
    }

    @Test
    void anUpdateForAnotherPluginApiIsNotStaged() throws Exception {
        // The feed asks for plugin API 2.0 while the bundles use 1.0, so the update fails and
        // 1.0.0 stays installed.
        updateDemo("2.0", PluginUpdateResult.UpdateStatus.FAILED);
        assertEquals("1.0.0", demoVersionAtTheNextStart());
    }

    @Test
    void checkFailsWithoutAFeed() throws Exception {
        PluginUpdateService unconfigured = service("");
        assertTrue(unconfigured.checkForUpdates().get(30, TimeUnit.SECONDS).failed());
        // A failed check without a feed keeps no result.
        assertTrue(unconfigured.getLastCheckResult().isEmpty());

        // An empty map registers no paths, so /missing is answered with 404.
        PluginUpdateService unreachable = service(serve(Map.of()) + "/missing");
        assertTrue(unreachable.checkForUpdates().get(30, TimeUnit.SECONDS).failed());
    }

    @Test
    void missingCorePluginWithABadSignatureIsRejected() throws Exception {
        // Neither file holds a valid bundle or signature.
        String base = serve(Map.of("/core.zip", "not a bundle", "/core.zip.sig", "not a signature"));
        String feed = """
                {"bundles":[{"family":"core","name":"Core","version":"1.0.0","platformSdkVersion":"1.0",
                             "plugins":["dev.brivezo.plugin.core.new"],"url":"%s/core.zip"},
                            {"family":"future","name":"Future","version":"1.0.0","platformSdkVersion":"2.0",
                             "plugins":["dev.brivezo.plugin.core.future"],"url":"%s/core.zip"}]}""".formatted(base, base);
        // Registered after serve, because the feed holds the base URL that serve returns. Paths
        // can be added to a running server.
        respond("/feed", feed);
        PluginUpdateService service = service(base + "/feed");

        service.checkForUpdates().get(30, TimeUnit.SECONDS);

        List<CorePluginProvisioningResult> results = service.getProvisioningResult().orElseThrow().results();
        // The bad signature gives IDENTITY_REJECTED. The bundle for plugin API 2.0 is
        // INCOMPATIBLE.
        assertEquals(List.of(CorePluginProvisioningResult.Outcome.IDENTITY_REJECTED,
                CorePluginProvisioningResult.Outcome.INCOMPATIBLE),
                results.stream().map(CorePluginProvisioningResult::outcome).toList());
        // A rejected core bundle leaves nothing under plugins/installed.
        assertFalse(Files.exists(home.resolve("plugins/installed/core.zip")));
    }
}
