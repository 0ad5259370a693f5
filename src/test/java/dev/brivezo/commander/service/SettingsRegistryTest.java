package dev.brivezo.commander.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.google.inject.name.Names;

import dev.brivezo.commander.common.SettingDescriptor;
import dev.brivezo.commander.config.EventBus;
import dev.brivezo.commander.event.SettingChangedEvent;
import dev.brivezo.platform.BrivezoSettings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/** A setting changed through the registry takes effect and is announced. */
class SettingsRegistryTest {

    @TempDir
    Path home;

    @Test
    void changedSettingTakesEffectAndIsAnnounced() {
        System.setProperty(AppPaths.HOME_PROPERTY, home.toString());
        Injector injector = injector();
        SettingsRegistry registry = injector.getInstance(SettingsRegistry.class);
        registry.registerDefaults();
        List<SettingChangedEvent> events = new ArrayList<>();
        injector.getInstance(EventBus.class).subscribe(SettingChangedEvent.class, events::add);
        SettingDescriptor indicator = registry.search("online").getFirst();
        assertEquals(true, registry.getValue(indicator));

        registry.setValue(indicator, false);

        assertFalse(injector.getInstance(ConnectivityService.class).isIndicatorVisible());
        assertTrue(events.getLast().matches("connectivity", "showIndicator"));
    }

    private static Injector injector() {
        return Guice.createInjector(binder -> {
            binder.bind(EventBus.class).in(Singleton.class);
            binder.bind(SettingsStore.class).in(Singleton.class);
            binder.bind(BrivezoSettings.class).to(SettingsStore.class);
            binder.bind(ObjectMapper.class).toInstance(JsonMapper.builder().build());
            binder.bindConstant().annotatedWith(Names.named("commander.update.latest.version.url")).to("");
        });
    }
}
