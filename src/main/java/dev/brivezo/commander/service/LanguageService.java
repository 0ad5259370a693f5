package dev.brivezo.commander.service;

import com.google.inject.Inject;

import dev.brivezo.commander.common.Messages;

import jakarta.annotation.PostConstruct;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Applies the language setting (language/language; blank means English) to {@link Messages}
 * at start-up, before any text is shown, and lists the languages the Settings dialog offers.
 */
@Slf4j
public class LanguageService {

	/** The translations besides the base English bundle. */
	private static final String[] TRANSLATIONS = {"be", "uk"};

	@Inject
	private SettingsStore settings;

	@PostConstruct
	void applyLanguage() {
		String language = settings.getOrDefault("language", "language", "");
		Messages.setLocale(language.isBlank() ? null : Locale.forLanguageTag(language));
		log.info("Language: {}", Messages.getLocale());
	}

	/** Language code ("" for English) to its name in that language, for the translations present. */
	public static Map<String, String> availableLanguages() {
		Map<String, String> languages = new LinkedHashMap<>();
		languages.put("", Locale.ENGLISH.getDisplayLanguage(Locale.ENGLISH));
		for (String code : TRANSLATIONS) {
			if (Messages.class.getResource("/dev/brivezo/commander/messages_" + code + ".properties") != null) {
				Locale locale = Locale.forLanguageTag(code);
				languages.put(code, locale.getDisplayLanguage(locale));
			}
		}
		return languages;
	}
}
