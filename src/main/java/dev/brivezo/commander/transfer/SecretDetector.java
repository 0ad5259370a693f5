package dev.brivezo.commander.transfer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Finds plain field values that look like they carry a credential, so that an export does not leak one
 * through a field that is not declared secret.
 */
public final class SecretDetector {

    private static final List<Pattern> PATTERNS = List.of(
            // user:password@ in a URL
            Pattern.compile("[A-Za-z][A-Za-z0-9+.-]*://[^/\\s:@]*:[^/\\s@]+@"),
            // password=..., token: ..., api_key=...
            Pattern.compile("(?i)(?<![a-z])(pass(word|wd)?|pwd|secret|token|api[_-]?key|access[_-]?key)\\s*[=:]\\s*\\S"),
            // PEM private key blocks
            Pattern.compile("-----BEGIN [A-Z0-9 ]*PRIVATE KEY-----"),
            // well-known token shapes: GitHub, GitLab, Slack, AWS, OpenAI-style, JWT
            Pattern.compile("\\b(gh[pousr]_[A-Za-z0-9]{30,}|github_pat_[A-Za-z0-9_]{30,}|glpat-[A-Za-z0-9_-]{20,}"
                    + "|xox[abprs]-[A-Za-z0-9-]{10,}|AKIA[0-9A-Z]{16}|sk-[A-Za-z0-9_-]{20,})"),
            Pattern.compile("\\beyJ[A-Za-z0-9_-]{10,}\\.eyJ[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]+"));

    private SecretDetector() {
    }

    /** The names of the fields whose values look like credentials, in the map's order. */
    public static Collection<String> secretKeys(Map<String, String> fields) {
        List<String> result = new ArrayList<>();
        fields.forEach((name, value) -> {
            // find() is used, so a credential anywhere inside a value counts. Null values are
            // skipped.
            if (value != null && PATTERNS.stream().anyMatch(pattern -> pattern.matcher(value).find())) {
                result.add(name);
            }
        });
        return result;
    }
}
