package dev.brivezo.commander.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.commander.common.ThemeSchemesConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/** Settings kept on disk and read back by type. */
class SettingsStoreTest {

	private final ObjectMapper mapper = JsonMapper.builder().build();

	@TempDir
	Path home;

	@BeforeEach
	void pointHome() {
		System.setProperty(AppPaths.HOME_PROPERTY, home.toString());
	}

	@AfterEach
	void resetHome() {
		System.clearProperty(AppPaths.HOME_PROPERTY);
	}

	@Test
	void valuesSurviveANewInstanceAndObjectsComeBackAsTheirType() {
		SettingsStore store = new SettingsStore(mapper);
		ThemeSchemesConfig themes = new ThemeSchemesConfig("Dark",
				Map.of("mine", new ThemeSchemesConfig.UserScheme("Mine", Map.of("Panel.background", "#101010"))));
		store.set("themes", "config", themes);
		store.set("MainWindow", "fontSize", 16L);
		store.set("sound", "library", List.of(Map.of("id", "user:1", "name", "Bell")));
		store.set("system", "developerModeOn", true);

		assertTrue(Files.exists(home.resolve("settings.json")), "written through");
		SettingsStore reloaded = new SettingsStore(mapper);
		assertEquals(themes, reloaded.getOrDefault("themes", "config", ThemeSchemesConfig.defaults()));
		assertTrue(reloaded.get("themes", "config") instanceof Map, "stored in JSON form");
		assertEquals(16, reloaded.getOrDefault("MainWindow", "fontSize", 14));
		assertEquals(List.of(Map.of("id", "user:1", "name", "Bell")), reloaded.get("sound", "library"));
		assertTrue(reloaded.isDeveloperModeOn());
	}

	@Test
	void saveMergesKeysAndRemoveDropsTheSection() {
		SettingsStore store = new SettingsStore(mapper);
		store.save("Workspaces", Map.of("active", "a", "shown", List.of("a")));
		store.saveSection("Workspaces", Map.of("active", "b"));
		store.set("Workspaces.a", "focusedSide", "left");
		store.remove("Workspaces.a");

		SettingsStore reloaded = new SettingsStore(mapper);
		assertEquals("b", reloaded.get("Workspaces", "active"));
		assertEquals(List.of("a"), reloaded.get("Workspaces", "shown"));
		assertNull(reloaded.get("Workspaces.a", "focusedSide"));
	}

	@Test
	void aValueOfAnotherTypeOrNoneGivesTheDefault() {
		SettingsStore store = new SettingsStore(mapper);
		store.set("MainWindow", "windowX", "not a number");
		store.set("analytics", "enabled", true);
		store.set("analytics", "enabled", null);

		assertEquals(-1, store.getOrDefault("MainWindow", "windowX", -1));
		assertNull(store.get("analytics", "enabled"));
		assertEquals(false, store.getOrDefault("analytics", "enabled", false));
	}
}
