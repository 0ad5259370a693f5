package dev.brivezo.commander.service;

import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import com.google.inject.Inject;

import dev.brivezo.platform.BrivezoSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

/**
 * The application's settings: sections of keys with JSON-like values, kept in
 * {@code settings.json} in the home directory as {@code {section: {key: value}}}.
 * Thread-safe; every change is written through to the file.
 */
@Slf4j
public class SettingsStore implements BrivezoSettings {

	private final ObjectMapper mapper;
	private final Path file;
	private final Map<String, Map<String, Object>> sections;

	@Inject
	public SettingsStore(ObjectMapper mapper) {
		this.mapper = mapper;
		this.file = AppPaths.resolve("settings.json");
		this.sections = load();
	}

	@Override
	public synchronized Object get(String section, String key) {
		Map<String, Object> values = sections.get(section);
		return values == null ? null : values.get(key);
	}

	/**
	 * The stored value converted to the type of {@code defaultValue} (e.g. a stored map to a
	 * settings class), or {@code defaultValue} when nothing is stored or it does not convert.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getOrDefault(String section, String key, T defaultValue) {
		Object value = get(section, key);
		if (value == null || defaultValue == null) {
			return value == null ? defaultValue : (T) value;
		}
		Class<?> type = defaultValue instanceof Map ? Map.class
				: defaultValue instanceof List ? List.class : defaultValue.getClass();
		if (type.isInstance(value)) {
			return (T) value;
		}
		try {
			return (T) mapper.convertValue(value, type);
		} catch (JacksonException e) {
			log.warn("Setting {}/{} is not a {}: {}", section, key, type.getSimpleName(), e.getOriginalMessage());
			return defaultValue;
		}
	}

	/** Stores {@code value} (null removes the key); objects are kept in their JSON form. */
	@Override
	public synchronized void set(String section, String key, Object value) {
		put(section, key, value);
		write();
	}

	/** Merges {@code values} into {@code section}: the keys given replace the stored ones, the others stay. */
	public synchronized void save(String section, Map<String, ?> values) {
		values.forEach((key, value) -> put(section, key, value));
		write();
	}

	/** Same as {@link #save(String, Map)}. */
	public void saveSection(String section, Map<String, ?> values) {
		save(section, values);
	}

	/** Removes a whole section. */
	public synchronized void remove(String section) {
		if (sections.remove(section) != null) {
			write();
		}
	}

	/** Whether developer mode (setting system/developerModeOn) is on. */
	public boolean isDeveloperModeOn() {
		return getOrDefault("system", "developerModeOn", false);
	}

	/** Writes the settings file now. */
	public synchronized void flush() {
		write();
	}

	private void put(String section, String key, Object value) {
		Map<String, Object> values = sections.computeIfAbsent(section, s -> new LinkedHashMap<>());
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, mapper.treeToValue(mapper.valueToTree(value), Object.class));
		}
	}

	private Map<String, Map<String, Object>> load() {
		if (Files.exists(file)) {
			try {
				return mapper.readValue(Files.readAllBytes(file),
						new TypeReference<LinkedHashMap<String, Map<String, Object>>>() {
						});
			} catch (IOException | JacksonException e) {
				log.warn("Could not read the settings from {}: {}", file, e.toString());
			}
		}
		return new LinkedHashMap<>();
	}

	private void write() {
		try {
			Files.createDirectories(file.getParent());
			Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
			Files.write(tmp, mapper.writeValueAsBytes(sections));
			Files.move(tmp, file, REPLACE_EXISTING, ATOMIC_MOVE);
		} catch (IOException | JacksonException e) {
			log.warn("Could not write the settings to {}: {}", file, e.toString());
		}
	}
}
