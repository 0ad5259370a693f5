package dev.brivezo.commander.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.commander.service.AppPaths;
import dev.brivezo.commander.service.SettingsStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.json.JsonMapper;

/** The built-in sounds and imported WAV files. */
class SoundLibraryTest {

	@TempDir
	Path home;

	@Test
	void builtInSoundsAreReadableAndAnImportedWavJoinsTheLibrary() throws Exception {
		System.setProperty(AppPaths.HOME_PROPERTY, home.toString());
		Path libraryDir = home.resolve("sound-library");
		SoundLibrary library = new SoundLibrary(new SettingsStore(JsonMapper.builder().build()), libraryDir);
		for (SoundEntry entry : library.allEntries()) {
			AudioSystem.getAudioInputStream(entry.file().toFile()).close();
		}

		SoundEntry imported = library.importFile(Path.of("data/sounds/pop_1.wav"));

		assertTrue(imported.id().startsWith("user:") && imported.file().startsWith(libraryDir));
		SoundLibrary restarted = new SoundLibrary(new SettingsStore(JsonMapper.builder().build()), libraryDir);
		assertEquals(imported, restarted.findById(imported.id()));
		Path text = Files.writeString(home.resolve("notes.txt"), "not a sound");
		assertThrows(IOException.class, () -> library.importFile(text));
	}
}
