package dev.brivezo.commander.actions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hides things that look like credentials - private key blocks, secret-looking
 * assignments and passwords in URLs - in what an action returns to an agent.
 *
 * <p>{@link #containsMask} catches the remaining case, re-sending something the
 * agent was only ever shown masked.</p>
 */
public final class SecretMasker {

    /** Names that mark an assignment as holding a secret. */
    private static final String KEY = "[\\w.-]*?(?:secret|token|password|passwd|passphrase|api[_.-]?key|access[_.-]?key|private[_.-]?key|credentials?)[\\w.-]*";

    /**
     * The back-reference makes the END line name the same key type as BEGIN. DOTALL lets the body
     * span lines, and the lazy body stops at the first matching END. Both marker lines are kept
     * and only the body is replaced.
     */
    private static final Pattern PRIVATE_KEY = Pattern.compile(
            "(-----BEGIN ([A-Z0-9 ]*PRIVATE KEY)-----)(.*?)(-----END \\2-----)", Pattern.DOTALL);

    /** One assignment per line. */
    private static final Pattern ASSIGNMENT = Pattern.compile(
            "^([ \\t]*(?:export[ \\t]+)?[\"']?" + KEY + "[\"']?[ \\t]*[=:][ \\t]*)(\\S[^\\r\\n]*?)[ \\t]*\\r?$",
            Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    private static final Pattern URL_CREDENTIAL =
            Pattern.compile("\\b([a-z][a-z0-9+.-]*://[^\\s:/@]+:)([^\\s/@]+)(@)", Pattern.CASE_INSENSITIVE);

    private SecretMasker() {}

    /** Returns maps, lists and strings with every secret-looking value replaced; anything else untouched. */
    public static Object maskValue(Object value) {
        if (value instanceof String text) {
            return maskText(text);
        }
        // Keys are kept as they are; only values are masked. The input map is not changed.
        if (value instanceof Map<?, ?> map) {
            var masked = new LinkedHashMap<Object, Object>();
            map.forEach((key, item) -> masked.put(key, maskValue(item)));
            return masked;
        }
        // Only List is walked. Other collections and arrays are returned as they are.
        if (value instanceof List<?> list) {
            var masked = new ArrayList<>(list.size());
            list.forEach(item -> masked.add(maskValue(item)));
            return masked;
        }
        return value;
    }

    public static String maskText(String text) {
        // Null and empty text are returned unchanged.
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Private keys are masked first, then assignments, then URL passwords.
        var result = PRIVATE_KEY.matcher(text)
                .replaceAll(match -> Matcher.quoteReplacement(
                        match.group(1) + "\n" + "[hidden by Commander]" + "\n" + match.group(4)));

        // For example, export API_KEY="abc" becomes export API_KEY=[hidden by Commander]. Values
        // that already contain the mask, and empty literals, are left as written.
        result = ASSIGNMENT.matcher(result).replaceAll(match -> {
            var value = match.group(2);
            if (value.contains("[hidden by Commander]") || isEmptyLiteral(value)) {
                return Matcher.quoteReplacement(match.group());   // nothing to hide
            }
            // The whole value, quotes included, becomes the mask.
            return Matcher.quoteReplacement(match.group(1) + "[hidden by Commander]");
        });

        return URL_CREDENTIAL.matcher(result)
                .replaceAll(match -> Matcher.quoteReplacement(
                        match.group(1) + "[hidden by Commander]" + match.group(3)));
    }

    /**
     * True when any string in the value, its maps or its lists contains the
     * mask - an agent that read {@code password = [hidden by Commander]} and is
     * about to send it back. Checked before a write goes through, because
     * applying one replaces a real secret with the mask text.
     */
    public static boolean containsMask(Object value) {
        if (value instanceof String text) {
            return text.contains("[hidden by Commander]");
        }
        if (value instanceof Map<?, ?> map) {
            // Looks at map values only, not keys.
            return map.values().stream().anyMatch(SecretMasker::containsMask);
        }
        if (value instanceof List<?> list) {
            return list.stream().anyMatch(SecretMasker::containsMask);
        }
        return false;
    }

    private static boolean isEmptyLiteral(String value) {
        var v = value.strip();
        // After stripping, only these exact forms count as empty: "", '', "", with a trailing
        // comma, and null.
        return v.equals("\"\"") || v.equals("''") || v.equals("\"\",") || v.equals("null");
    }
}
