/*
 * Keeps the list of user-editable setting descriptors and reads and writes their values through
 * the injected BrivezoSettings store. registerDefaults runs after injection and fills the list
 * with the built-in appearance, behaviour, indicator, advanced, update, diagnostics, privacy and
 * sound settings. register lets other code add entries or replace them, keyed by namespace plus
 * key. Callers list or search the descriptors sorted by category and label, then use getValue and
 * setValue; setValue also publishes a SettingChangedEvent on the EventBus so listeners can react.
 */
package dev.brivezo.commander.service;

import com.google.inject.Inject;

import dev.brivezo.commander.common.FontSettings;
import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.common.SettingDescriptor;
import dev.brivezo.commander.config.EventBus;
import dev.brivezo.commander.event.SettingChangedEvent;
import dev.brivezo.platform.BrivezoSettings;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SettingsRegistry {

	/**
	 * Copy-on-write, so getDescriptors can copy the list while other threads register without a
	 * ConcurrentModificationException.
	 */
	private final List<SettingDescriptor> descriptors = new CopyOnWriteArrayList<>();

	@Inject
	private BrivezoSettings settings;

	@Inject
	private EventBus eventBus;

	@PostConstruct
	void registerDefaults() {
		// Category names are localized strings fetched once here, and getDescriptors sorts by
		// these translated texts, so category order follows the active language.
		String appearance = Messages.getMessage("settings.category.appearance");
		String behaviour = Messages.getMessage("settings.category.behaviour");
		String indicators = Messages.getMessage("settings.category.indicators");
		String advanced = Messages.getMessage("settings.category.advanced");
		String updates = Messages.getMessage("settings.category.updates");
		String diagnostics = Messages.getMessage("settings.category.diagnostics");
		String privacy = Messages.getMessage("settings.category.privacy");
		String sounds = Messages.getMessage("settings.category.sounds");

		register(SettingDescriptor.integer(
				"MainWindow",
				"fontSize",
				Messages.getMessage("settings.font.size.label"),
				Messages.getMessage("settings.font.size.description"),
				appearance,
				FontSettings.DEFAULT_SIZE,
				8,
				32,
				"font", "text", "zoom", "scale"));

		register(SettingDescriptor.bool(
				"MainWindow",
				"fixedWindowTitle",
				Messages.getMessage("settings.fixed.title.label"),
				Messages.getMessage("settings.fixed.title.description"),
				appearance,
				false,
				"title", "titlebar", "caption", "window", "path", "name"));

		register(SettingDescriptor.bool(
				"MainWindow",
				"accentNewWorkspaces",
				Messages.getMessage("settings.workspace.accent.label"),
				Messages.getMessage("settings.workspace.accent.description"),
				appearance,
				true,
				"workspace", "color", "colour", "accent", "tint", "identify", "window"));

		register(SettingDescriptor.enumeration(
				"language",
				"language",
				Messages.getMessage("settings.language.label"),
				Messages.getMessage("settings.language.description"),
				appearance,
				"",
				LanguageService.availableLanguages(),
				"language", "locale", "translation", "i18n", "english", "belarusian", "ukrainian"));

		register(SettingDescriptor.bool(
				"MainWindow",
				"confirmExit",
				Messages.getMessage("settings.confirm.exit.label"),
				Messages.getMessage("settings.confirm.exit.description"),
				behaviour,
				true,
				"exit", "quit", "close", "confirm", "prompt", "ask", "f10"));

		register(SettingDescriptor.bool(
				"MainWindow",
				"showMemoryUsage",
				Messages.getMessage("settings.memory.label"),
				Messages.getMessage("settings.memory.description"),
				indicators,
				true,
				"memory", "heap", "ram", "jvm", "garbage", "status", "menu bar"));

		register(SettingDescriptor.bool(
				"MainWindow",
				"showCpuLoad",
				Messages.getMessage("settings.cpu.label"),
				Messages.getMessage("settings.cpu.description"),
				indicators,
				true,
				"cpu", "load", "processor", "utilisation", "utilization", "status", "menu bar"));

		register(SettingDescriptor.bool(
				"connectivity",
				"showIndicator",
				Messages.getMessage("settings.connectivity.label"),
				Messages.getMessage("settings.connectivity.description"),
				indicators,
				true,
				"internet", "online", "offline", "network", "connection", "status", "menu bar"));

		register(SettingDescriptor.bool(
				"system",
				"developerModeOn",
				Messages.getMessage("settings.developer.mode.label"),
				Messages.getMessage("settings.developer.mode.description"),
				advanced,
				false,
				"debug", "diagnostics", "plugin", "local", "sideload", "unverified"));

		register(SettingDescriptor.bool(
				"update",
				"autoCheckEnabled",
				Messages.getMessage("settings.updates.auto.label"),
				Messages.getMessage("settings.updates.auto.description"),
				updates,
				true,
				"update", "upgrade", "version", "release", "download"));

		register(SettingDescriptor.bool(
				"update",
				"pluginAutoCheckEnabled",
				Messages.getMessage("settings.plugin.updates.auto.label"),
				Messages.getMessage("settings.plugin.updates.auto.description"),
				updates,
				true,
				"update", "upgrade", "plugin", "version", "release"));

		register(SettingDescriptor.bool(
				"update",
				"pluginAutoInstallCoreEnabled",
				Messages.getMessage("settings.plugin.install.core.label"),
				Messages.getMessage("settings.plugin.install.core.description"),
				updates,
				true,
				"plugin", "install", "core", "official", "download", "new"));

		register(SettingDescriptor.bool(
				"diagnostics",
				"offerErrorReports",
				Messages.getMessage("settings.crash.reports.label"),
				Messages.getMessage("settings.crash.reports.description"),
				diagnostics,
				true,
				"crash", "error", "exception", "report", "diagnostics", "telemetry", "privacy"));

		// This entry and the sound entry below both use the key "enabled"; they remain separate
		// because register compares namespace and key together.
		register(SettingDescriptor.bool(
				"analytics",
				"enabled",
				Messages.getMessage("settings.analytics.label"),
				Messages.getMessage("settings.analytics.description"),
				privacy,
				false,
				"analytics", "usage", "telemetry", "privacy", "data collection", "opt out"));

		register(SettingDescriptor.bool(
				"sound",
				"enabled",
				Messages.getMessage("settings.sounds.enabled.label"),
				Messages.getMessage("settings.sounds.enabled.description"),
				sounds,
				true,
				"sound", "audio", "mute", "plugin"));

		register(SettingDescriptor.bool(
				"sound",
				"popupSoundsEnabled",
				Messages.getMessage("settings.sounds.popup.label"),
				Messages.getMessage("settings.sounds.popup.description"),
				sounds,
				false,
				"sound", "audio", "popup", "dialog"));

		register(SettingDescriptor.integer(
				"sound",
				"volumePercent",
				Messages.getMessage("settings.sounds.volume.label"),
				Messages.getMessage("settings.sounds.volume.description"),
				sounds,
				35,
				0,
				100,
				"sound", "audio", "volume"));

	}

	/**
	 * Removes any descriptor with the same namespace and key before adding, so registering
	 * MainWindow/fontSize twice leaves only the newer one. The new entry is appended at the end,
	 * but getDescriptors re-sorts anyway.
	 */
	public void register(SettingDescriptor descriptor) {
		descriptors.removeIf(d -> d.namespace().equals(descriptor.namespace()) && d.key().equals(descriptor.key()));
		descriptors.add(descriptor);
	}

	public List<SettingDescriptor> getDescriptors() {
		// Sorts a copy and leaves the registry's own order untouched. Category and label are
		// compared case-insensitively, so "appearance" and "Appearance" group together, and label
		// breaks ties within a category.
		List<SettingDescriptor> out = new ArrayList<>(descriptors);
		out.sort(Comparator
				.comparing(SettingDescriptor::category, String.CASE_INSENSITIVE_ORDER)
				.thenComparing(SettingDescriptor::label, String.CASE_INSENSITIVE_ORDER));
		return out;
	}

	public List<SettingDescriptor> search(String query) {
		// Keeps the sorted order of getDescriptors; what counts as a match is decided by
		// SettingDescriptor.matches.
		return getDescriptors().stream()
				.filter(d -> d.matches(query))
				.toList();
	}

	public Object getValue(SettingDescriptor descriptor) {
		// Falls back to the descriptor's default when the store holds no value for that namespace
		// and key.
		return settings.getOrDefault(descriptor.namespace(), descriptor.key(), descriptor.defaultValue());
	}

	public void setValue(SettingDescriptor descriptor, Object value) {
		// The value is stored before the event is published, so listeners that read the setting
		// back see the new value.
		settings.set(descriptor.namespace(), descriptor.key(), value);
		log.debug("Setting {} updated to {}", descriptor.qualifiedKey(), value);
		// The event carries this registry as its source, plus the namespace, key and new value.
		eventBus.publish(new SettingChangedEvent(
				this,
				descriptor.namespace(),
				descriptor.key(),
				value));
	}
}
