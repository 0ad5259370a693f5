package dev.brivezo.commander.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import dev.brivezo.commander.common.ThemeSchemes;
import dev.brivezo.commander.config.EventBus;
import dev.brivezo.commander.event.ThemeChangedEvent;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.BrivezoThemeScheme;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/** User themes saved, activated, duplicated and deleted. */
class ThemeServiceTest {

    @TempDir
    Path home;

    @BeforeEach
    void pointHome() {
        System.setProperty(AppPaths.HOME_PROPERTY, home.toString());
    }

    @Test
    void editedBuiltInIsSavedAsCopyActivatedAndKeptAcrossRestart() {
        Injector injector = injector();
        ThemeService themes = injector.getInstance(ThemeService.class);
        List<ThemeChangedEvent> events = new ArrayList<>();
        injector.getInstance(EventBus.class).subscribe(ThemeChangedEvent.class, events::add);
        String builtIn = themes.activeThemeId();

        Map<String, String> edited = new LinkedHashMap<>(themes.activeScheme().getUiDefaults());
        edited.put("Panel.background", "#123456");
        String id = themes.saveScheme(builtIn, new BrivezoThemeScheme("Mine", edited));
        themes.activate(id);

        assertNotEquals(builtIn, id);
        assertNull(themes.findScheme(builtIn).getUiDefaults().get("Panel.background"));
        assertEquals("#123456", events.getLast().scheme().getUiDefaults().get("Panel.background"));
        assertFalse(events.getLast().isSilent());

        ThemeService restarted = injector().getInstance(ThemeService.class);
        assertEquals(id, restarted.activeThemeId());
        assertEquals("Mine", restarted.activeScheme().getName());
        assertTrue(restarted.listThemes().stream().anyMatch(theme -> theme.id().equals(id) && theme.active()));

        restarted.deleteTheme(id);
        assertEquals(ThemeSchemes.getDefaultThemeName(), restarted.activeThemeId());
        assertTrue(restarted.listThemes().stream().noneMatch(theme -> theme.id().equals(id)));
    }

    @Test
    void duplicateIsIndependentAndSavingAUserThemeKeepsItsId() {
        ThemeService themes = injector().getInstance(ThemeService.class);
        String original = themes.duplicateBuiltIn("Original");
        String copy = themes.duplicateScheme(original, "Copy");

        Map<String, String> edited = new LinkedHashMap<>(themes.findScheme(copy).getUiDefaults());
        edited.put("Table.background", "#010203");
        assertEquals(copy, themes.saveScheme(copy, new BrivezoThemeScheme("Copy", edited)));

        assertEquals("#010203", themes.findScheme(copy).getUiDefaults().get("Table.background"));
        assertNull(themes.findScheme(original).getUiDefaults().get("Table.background"));
        assertFalse(themes.isBuiltIn(copy));
    }

    private static Injector injector() {
        return Guice.createInjector(binder -> {
            binder.bind(EventBus.class).in(Singleton.class);
            binder.bind(BrivezoSettings.class).to(SettingsStore.class);
            binder.bind(ObjectMapper.class).toInstance(JsonMapper.builder().build());
        });
    }
}
