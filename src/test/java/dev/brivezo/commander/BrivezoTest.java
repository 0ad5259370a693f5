/*
 * Runs the start class's command-line jobs against temporary directories. The help test points the
 * home property at a directory that does not exist and captures standard output. The clean test
 * fills a home directory with files that must survive or go, then checks each one.
 */
package dev.brivezo.commander;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.commander.service.AppPaths;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start class's command-line jobs: {@code --help} and {@code --clean}. */
class BrivezoTest {

	@TempDir
	Path temp;

	@Test
	void helpPrintsTheOptionsAndTouchesNoState() {
		Path home = temp.resolve("home");
		// The property is cleared in the finally block so later tests do not inherit this home.
		System.setProperty(AppPaths.HOME_PROPERTY, home.toString());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// Help is given together with clean; the home staying absent afterwards proves clean
			// did not run.
			Brivezo.main(new String[] {"-?", "--clean"});
		} finally {
			System.setOut(out);
			System.clearProperty(AppPaths.HOME_PROPERTY);
		}
		assertEquals(CommandLine.usage(), printed.toString());
		// This substring also matches "--clean" in the usage text.
		assertTrue(printed.toString().contains("-clean"));
		assertFalse(Files.exists(home));
	}

	@Test
	void cleanDeletesTheSavedStateAndKeepsPluginsUpdatesLogsAndTheLock() throws Exception {
		// Each file's content is its own relative path, so every file is non-empty.
		List<String> kept = List.of("commander.lock", "commander.endpoint", "logs/brivezo.log",
				"logs/agent-actions.jsonl", "updates/commander/brivezo-2.0.0.jar", "plugins/core/plugin.json");
		List<String> deleted = List.of("settings.json", "config/themes.json.migrated", "data/sound-library/a.wav");
		for (String file : Stream.concat(kept.stream(), deleted.stream()).toList()) {
			Path path = temp.resolve(file);
			Files.createDirectories(path.getParent());
			Files.writeString(path, file);
		}

		// The temporary directory itself serves as the home, so each path below is resolved
		// against it.
		Brivezo.clean(temp);

		kept.forEach(file -> assertTrue(Files.exists(temp.resolve(file)), file));
		deleted.forEach(file -> assertFalse(Files.exists(temp.resolve(file)), file));
		// After its only file goes, the emptied "data" directory must be removed as well, not left
		// behind empty.
		assertFalse(Files.exists(temp.resolve("data")));
	}
}
