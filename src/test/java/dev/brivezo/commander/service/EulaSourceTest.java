package dev.brivezo.commander.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import dev.brivezo.platform.BrivezoSettings;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/** Licence acceptance, kept per agreement version. */
class EulaSourceTest {

    @TempDir
    Path home;

    @Test
    void acceptanceIsRecordedPerVersionAndKeptAcrossRestart() {
        // Set before any SettingsStore is created, so acceptance is stored under the temporary
        // home.
        System.setProperty(AppPaths.HOME_PROPERTY, home.toString());
        EulaSource source = eulaSource();
        Eula shipped = source.currentEula();

        assertEquals("1.0", shipped.getVersion());
        assertTrue(source.isFirstRun());
        assertTrue(source.requiresAcceptance(shipped));
        assertTrue(source.requiresAcceptance(null), "a missing agreement is never taken as accepted");

        source.recordAcceptance(shipped);

        // A new injector and store, so acceptance must be read back from the home.
        EulaSource restarted = eulaSource();
        assertFalse(restarted.isFirstRun());
        assertFalse(restarted.requiresAcceptance(restarted.currentEula()));
        // Same text with another version: acceptance is kept per version, so it is required again.
        assertTrue(restarted.requiresAcceptance(new Eula("2.0", shipped.getText())));
    }

    private static EulaSource eulaSource() {
        return Guice.createInjector(binder -> {
            // Only these two are bound; Guice creates EulaSource and SettingsStore on request.
            binder.bind(BrivezoSettings.class).to(SettingsStore.class);
            binder.bind(ObjectMapper.class).toInstance(JsonMapper.builder().build());
        }).getInstance(EulaSource.class);
    }
}
