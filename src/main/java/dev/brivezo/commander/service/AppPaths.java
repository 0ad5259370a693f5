package dev.brivezo.commander.service;

import java.nio.file.Path;

/**
 * Where Brivezo Commander keeps its files: the home directory ({@code ~/.brivezo-commander},
 * or the directory named by the system property {@code brivezo.home}) and paths below it.
 * Callers create the directories themselves.
 */
public final class AppPaths {

	/** System property pointing the home directory elsewhere, e.g. at a temporary one. */
	public static final String HOME_PROPERTY = "brivezo.home";

	private AppPaths() {
	}

	/** The home directory; read on every call, so a changed {@link #HOME_PROPERTY} takes effect. */
	public static Path home() {
		String configured = System.getProperty(HOME_PROPERTY);
		// A blank property is ignored and the default home is used.
		if (configured != null && !configured.isBlank()) {
			// A configured path is made absolute and normalized; the default is built from
			// user.home as it stands.
			return Path.of(configured).toAbsolutePath().normalize();
		}
		return Path.of(System.getProperty("user.home"), ".brivezo-commander");
	}

	/** A path below the home directory, for example {@code resolve("logs", "agent-actions.jsonl")}. */
	public static Path resolve(String... parts) {
		Path path = home();
		for (String part : parts) {
			// Path.resolve semantics apply: an absolute part replaces everything resolved before
			// it.
			path = path.resolve(part);
		}
		return path;
	}

	/** The directory for a kind of user data, for example {@code dataDir("sound-library")}. */
	public static Path dataDir(String name) {
		return resolve("data", name);
	}

	/** The directory holding the application's log files. */
	public static Path logDirectory() {
		return resolve("logs");
	}

	/** A directory two levels below the home directory, for example {@code subdirectory("updates", "commander")}. */
	public static Path subdirectory(String parent, String name) {
		// This is the same as resolve(parent, name).
		return resolve(parent, name);
	}
}
