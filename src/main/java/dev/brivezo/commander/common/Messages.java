package dev.brivezo.commander.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

/**
 * Resolves human-readable strings for the UI from {@code messages*.properties}
 * resource bundles.
 *
 * <p>The active language is chosen through {@link #setLocale(Locale)}, not
 * taken from the operating system.
 *
 * <p>Keys are namespaced with dots. Missing keys degrade gracefully to the key
 * itself instead of throwing, so a half-translated bundle never breaks the
 * UI — it just shows untranslated text.
 */
@Slf4j
public final class Messages {

    /**
     * The no-fallback control stops lookup from falling back to the JVM default locale. Parent
     * chaining to the base messages.properties still applies.
     */
    private static final ResourceBundle.Control control =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private static volatile Locale currentLocale = Locale.ENGLISH;
    /**
     * Loaded at class initialization. A missing base bundle makes getBundle throw, which fails
     * class initialization.
     */
    private static volatile ResourceBundle bundle = loadBundle(Locale.ENGLISH);

    private Messages() {
    }

    /**
     * Selects the active application language. The lookup never falls back to
     * the JVM default locale; keys missing from the locale's files fall back to
     * the base {@code messages.properties} bundle.
     *
     * @param locale new application locale, or {@code null} for English
     */
    public static void setLocale(Locale locale) {
        Locale target = locale == null ? Locale.ENGLISH : locale;
        // Load before publishing. If loading throws, both the bundle and the locale keep their
        // previous values.
        bundle = loadBundle(target);
        currentLocale = target;
    }

    /**
     * @return the language the UI is currently rendered in
     */
    public static Locale getLocale() {
        return currentLocale;
    }

    static ResourceBundle loadBundle(Locale locale) {
        return ResourceBundle.getBundle("dev.brivezo.commander.messages", locale,
                Messages.class.getClassLoader(), control);
    }

    /**
     * @return {@code true} when the active bundle defines the given key
     */
    public static boolean hasKey(String key) {
        // ResourceBundle.containsKey also searches parent bundles, so keys present only in the
        // base bundle count.
        return bundle.containsKey(key);
    }

    /**
     * Returns the message for a key without argument substitution.
     *
     * @param key dotted resource key
     * @return the resolved message, or the key itself when it is missing
     */
    public static String getMessage(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            log.warn("Missing message: {}", key);
            return key;
        }
    }

    /**
     * Returns the message for a key with {@link MessageFormat} argument
     * substitution (placeholders like {@code {0}}). Quote-escaping in the
     * properties file follows {@code MessageFormat} rules: a literal apostrophe
     * is written as {@code ''}.
     *
     * @param key  dotted resource key
     * @param args arguments substituted into the message
     * @return the formatted message, the raw message when unformattable, or the
     *         key itself when missing
     */
    public static String formatMessage(String key, Object... args) {
        String pattern = getMessage(key);
        // With a null args array the pattern is returned unformatted, so escapes such as '' stay
        // doubled.
        if (args == null) {
            return pattern;
        }
        try {
            // Formats with the application locale rather than the JVM default, so numbers follow
            // the chosen language.
            return new MessageFormat(pattern, currentLocale).format(args);
        } catch (IllegalArgumentException e) {
            log.warn("Malformed message {}: {}", key, e.getMessage());
            return pattern;
        }
    }

    /** Same as {@link #getMessage(String)}. */
    public static String get(String key) {
        return getMessage(key);
    }

    /** Same as {@link #formatMessage(String, Object...)}. */
    public static String format(String key, Object... args) {
        return formatMessage(key, args);
    }
}
