package dev.brivezo.commander.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.name.Names;

import dev.brivezo.platform.BrivezoSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/** Commander update checks against the stand-in update server. */
class UpdateServiceTest {

    private static StandInUpdateServer server;

    @TempDir
    Path home;

    @BeforeAll
    static void startServer() throws Exception {
        server = new StandInUpdateServer("--version", "1.0.1");
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @BeforeEach
    void pointHome() {
        System.setProperty(AppPaths.HOME_PROPERTY, home.toString());
    }

    @Test
    void newerVersionIsDownloadedVerifiedAndAnnounced() {
        UpdateService updates = updateService(server, "1.0.0");
        List<AvailableUpdate> ready = new ArrayList<>();
        updates.addReadyListener(ready::add);

        UpdateCheckResult result = updates.performCheck();

        assertEquals(UpdateCheckResult.Status.UPDATE_AVAILABLE, result.status());
        assertTrue(result.availableUpdate().isDownloaded(), result.availableUpdate().getDownloadError());
        Path jar = home.resolve("updates/commander/brivezo-1.0.1.jar");
        assertEquals(jar, result.availableUpdate().getDownloadedFile());
        assertTrue(Files.isRegularFile(jar.resolveSibling("brivezo-1.0.1.jar.sig")));
        assertEquals(List.of(result.availableUpdate()), ready);
    }

    @Test
    void sameVersionIsUpToDate() {
        assertEquals(UpdateCheckResult.Status.UP_TO_DATE, updateService(server, "1.0.1").performCheck().status());
    }

    @Test
    void badSignatureIsRefused() throws Exception {
        try (StandInUpdateServer forger = new StandInUpdateServer("--version", "1.0.1", "--bad-signature")) {
            UpdateCheckResult result = updateService(forger, "1.0.0").performCheck();

            assertEquals(UpdateCheckResult.Status.UPDATE_AVAILABLE, result.status());
            assertFalse(result.availableUpdate().isDownloaded());
            assertTrue(result.availableUpdate().getDownloadError().contains("not signed"),
                    result.availableUpdate().getDownloadError());
            assertFalse(Files.exists(home.resolve("updates/commander/brivezo-1.0.1.jar")));
        }
    }

    private static UpdateService updateService(StandInUpdateServer server, String runningVersion) {
        Properties properties = new Properties();
        properties.setProperty("version", runningVersion);
        properties.setProperty("commander.update.latest.version.url", server.url("/update/latest"));
        properties.setProperty("commander.update.artifact.url", server.url("/update/brivezo-{version}.jar"));
        return Guice.createInjector(binder -> {
            Names.bindProperties(binder, properties);
            binder.bind(Executor.class).toInstance(Runnable::run);
            binder.bind(BrivezoSettings.class).to(SettingsStore.class);
            binder.bind(ObjectMapper.class).toInstance(JsonMapper.builder().build());
        }).getInstance(UpdateService.class);
    }
}
