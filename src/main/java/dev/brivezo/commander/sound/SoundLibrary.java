/*
 * Keeps the sound catalogue: built-in sounds from SoundManager.BuiltInSound, followed by
 * user-imported WAV files. The imported files are copied into a library directory and described by
 * maps in the settings under "sound"/"library". Each change reads the current user entries, edits
 * a copy and writes the whole list back through saveEntries. On reading, a user entry survives
 * only if its id starts with "user:", its name is non-blank and its file resolves inside the
 * library directory. With null settings, reads give no user entries and writes are ignored.
 */
package dev.brivezo.commander.sound;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.service.AppPaths;
import dev.brivezo.platform.BrivezoSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import lombok.extern.slf4j.Slf4j;

@Slf4j
final class SoundLibrary {

	private final BrivezoSettings settings;
	private final Path libraryDir;

	/**
	 * Uses the application data directory "sound-library" as the library root.
	 */
	SoundLibrary(BrivezoSettings settings) {
		this(settings, AppPaths.dataDir("sound-library"));
	}

	SoundLibrary(BrivezoSettings settings, Path libraryDir) {
		this.settings = settings;
		this.libraryDir = libraryDir;
	}

	/**
	 * Built-ins come first in enum order, then the user entries sorted by name. The settings are
	 * re-read on every call and the returned list is unmodifiable.
	 */
	List<SoundEntry> allEntries() {
		List<SoundEntry> entries = new ArrayList<>();
		for (SoundManager.BuiltInSound builtIn : SoundManager.BuiltInSound.values()) {
			entries.add(new SoundEntry(builtIn.getSoundId(), builtIn.getTitle(), Path.of(builtIn.getDefaultPath()), true));
		}
		entries.addAll(userEntries());
		return List.copyOf(entries);
	}

	SoundEntry findById(final String id) {
		// Null, blank and silent ids return null without building the list; any other id is a
		// linear search over a freshly built catalogue.
		if (id == null || id.isBlank() || "brivezo:silent".equals(id)) {
			return null;
		}
		return allEntries().stream()
				.filter(entry -> entry.id().equals(id))
				.findFirst()
				.orElse(null);
	}

	SoundEntry importFile(final Path source) throws IOException {
		// Validation runs before the directory is created or anything is copied, so a rejected
		// file leaves nothing behind.
		validateWav(source);
		Files.createDirectories(libraryDir);

		String id = "user:" + UUID.randomUUID();
		// The file is named after the UUID part of the id, so "user:abc" is stored as "abc.wav".
		Path target = libraryDir.resolve(id.substring("user:".length()) + ".wav");
		Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);

		SoundEntry entry = new SoundEntry(id, baseName(source), target, false);
		List<SoundEntry> entries = new ArrayList<>(userEntries());
		entries.add(entry);
		saveEntries(entries);
		return entry;
	}

	/**
	 * A blank name or an unknown id is a no-op. Only user entries are searched, so built-ins can
	 * never be renamed here.
	 */
	void rename(final String id, final String name) {
		if (name == null || name.isBlank()) {
			return;
		}
		List<SoundEntry> entries = new ArrayList<>(userEntries());
		for (int i = 0; i < entries.size(); i++) {
			SoundEntry entry = entries.get(i);
			if (entry.id().equals(id)) {
				entries.set(i, new SoundEntry(entry.id(), name.strip(), entry.file(), false));
				saveEntries(entries);
				return;
			}
		}
	}

	void delete(final String id) throws IOException {
		List<SoundEntry> entries = new ArrayList<>(userEntries());
		SoundEntry target = entries.stream()
				.filter(entry -> entry.id().equals(id))
				.findFirst()
				.orElse(null);
		if (target == null) {
			return;
		}

		// The entry is removed from the settings before the file is touched. An IOException for a
		// path outside the library is therefore thrown after the entry is gone, and a file that is
		// already missing is tolerated.
		entries.remove(target);
		saveEntries(entries);

		Path file = resolveInsideLibrary(target.file());
		if (file == null) {
			throw new IOException(Messages.getMessage("sound.error.outside.library"));
		}
		Files.deleteIfExists(file);
	}

	private void validateWav(final Path path) throws IOException {
		if (path == null || !Files.isRegularFile(path)) {
			throw new IOException(Messages.getMessage("sound.error.choose.existing"));
		}
		// Locale.ROOT keeps the case folding independent of the user's locale, so "BEEP.WAV"
		// passes.
		if (!path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".wav")) {
			throw new IOException(Messages.getMessage("sound.error.only.wav"));
		}
		// Opening the stream is enough to verify the audio format is readable
		try (AudioInputStream in = AudioSystem.getAudioInputStream(path.toFile())) {
		} catch (Exception e) {
			throw new IOException(Messages.getMessage("sound.error.unsupported"), e);
		}
	}

	private List<SoundEntry> userEntries() {
		Object value = settings == null ? null : settings.get("sound", "library");
		// Anything but a List yields no entries. Items that are not maps are skipped, and missing
		// fields become "" through toText.
		if (!(value instanceof List<?> list)) {
			return List.of();
		}

		List<SoundEntry> entries = new ArrayList<>();
		for (Object item : list) {
			if (!(item instanceof Map<?, ?> map)) {
				continue;
			}
			String id = toText(map.get("id"));
			String name = toText(map.get("name"));
			String path = toText(map.get("file"));
			try {
				Path file = path.isBlank() ? null : resolveInsideLibrary(Path.of(path));
				if (id.startsWith("user:") && !name.isBlank() && file != null) {
					entries.add(new SoundEntry(id, name, file, false));
				}
			} catch (RuntimeException e) {
				log.debug("Ignoring malformed sound-library entry: {}", map);
			}
		}
		entries.sort(Comparator.comparing(SoundEntry::name, String.CASE_INSENSITIVE_ORDER));
		return entries;
	}

	private void saveEntries(final List<SoundEntry> entries) {
		if (settings == null) {
			return;
		}
		List<Map<String, Object>> values = entries.stream()
				.map(entry -> {
					// LinkedHashMap keeps the stored key order as id, name, file.
					Map<String, Object> value = new LinkedHashMap<>();
					value.put("id", entry.id());
					value.put("name", entry.name());
					value.put("file", entry.file().toString());
					return value;
				})
				.toList();
		settings.set("sound", "library", values);
	}

	private static String toText(final Object value) {
		return value == null ? "" : value.toString().strip();
	}

	/**
	 * Strips only the last extension: "a.b.wav" gives "a.b", while ".wav" keeps its leading dot
	 * whole because dot is 0.
	 */
	private static String baseName(final Path path) {
		String name = path.getFileName().toString();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	private Path resolveInsideLibrary(final Path path) {
		// Both paths are made absolute and normalized, so ".." segments cannot climb out of the
		// root. Path.startsWith compares whole name elements, so "/lib2/x" does not match root
		// "/lib". The result is the normalized candidate, or null if it lies outside.
		Path root = libraryDir.toAbsolutePath().normalize();
		Path candidate = path.toAbsolutePath().normalize();
		return candidate.startsWith(root) ? candidate : null;
	}
}
