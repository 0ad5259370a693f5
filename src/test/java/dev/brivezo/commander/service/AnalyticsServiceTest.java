package dev.brivezo.commander.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.commander.config.EventBus;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/** Analytics batches reach the stand-in server only with consent. */
class AnalyticsServiceTest {

    @TempDir
    Path home;

    @Test
    void batchesReachTheServerOnlyAfterConsent() throws Exception {
        // Set before the SettingsStore is created, so settings go to the temporary home.
        System.setProperty(AppPaths.HOME_PROPERTY, home.toString());
        Path received = home.resolve("analytics.jsonl");
        ObjectMapper mapper = JsonMapper.builder().build();
        // Each batch the server receives is written to this file as one line.
        try (StandInUpdateServer server = new StandInUpdateServer("--analytics-log", received.toString())) {
            // Runnable::run sends on the calling thread, so the file can be checked right after
            // flush.
            AnalyticsService analytics = new AnalyticsService(mapper, Runnable::run, "1.0.0",
                    new SettingsStore(mapper), new EventBus(), "prod", true,
                    server.url("/analytics"), "", HttpClient.newHttpClient());
            try {
                assertTrue(analytics.isConsentPending());
                // Recorded before consent. The later batch must not contain it, so such events are
                // dropped, not held back.
                analytics.recordEvent(AnalyticsService.Event.APP_STARTED);
                analytics.flush();
                // No file means no batch reached the server.
                assertFalse(Files.exists(received));

                analytics.setEnabled(true);
                analytics.recordEvent(AnalyticsService.Event.SETTINGS_OPENED);
                analytics.flush();
                List<String> batches = Files.readAllLines(received);
                assertEquals(1, batches.size());
                assertTrue(batches.getFirst().contains("settings_opened"), batches.getFirst());
                assertFalse(batches.getFirst().contains("app_started"), batches.getFirst());

                analytics.setEnabled(false);
                analytics.recordEvent(AnalyticsService.Event.ABOUT_OPENED);
                analytics.flush();
                // Still one line: after consent is withdrawn, nothing is sent.
                assertEquals(1, Files.readAllLines(received).size());
            } finally {
                // Shut down before the server closes.
                analytics.shutdown();
            }
        }
    }
}
