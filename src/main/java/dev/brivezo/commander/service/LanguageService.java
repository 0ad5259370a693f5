package dev.brivezo.commander.service;

import com.google.inject.Inject;

import dev.brivezo.commander.common.Messages;

import jakarta.annotation.PostConstruct;

import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Applies the language setting (language/language; blank means English) to {@link Messages}
 * at start-up, before any text is shown, and lists the languages the Settings dialog offers.
 */
@Slf4j
public class LanguageService {

	@Inject
	private SettingsStore settings;

	@PostConstruct
	void applyLanguage() {
		String language = settings.getOrDefault("language", "language", "");
		// A blank setting passes null, which stands for English here; any other value is read as a
		// language tag such as "de-CH".
		Messages.setLocale(language.isBlank() ? null : Locale.forLanguageTag(language));
		log.info("Language: {}", Messages.getLocale());
	}

	/** Language code ("" for English) to its name in that language: English, the one bundle the project holds. */
	public static Map<String, String> availableLanguages() {
		// Keyed by the value stored in language/language, so "" selects English.
		return Map.of("", Locale.ENGLISH.getDisplayLanguage(Locale.ENGLISH));
	}
}
