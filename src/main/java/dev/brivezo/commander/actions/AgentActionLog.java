package dev.brivezo.commander.actions;

import com.google.inject.Singleton;

import dev.brivezo.commander.service.AppPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.databind.ObjectMapper;

/**
 * Durable record of what attached agents did, whatever the outcome. It records
 * metadata only: who called, which action, with which non-content arguments,
 * and what came back. Content-like and secret-like arguments are replaced by a
 * length and a short fingerprint, so they never reach the log.
 *
 * <p>One JSON object per line; the file rotates by rename at a size bound so it
 * cannot grow without limit.</p>
 */
@Slf4j
@Singleton
public class AgentActionLog {

    /**
     * 10 MiB = 10,485,760 bytes. Only one old file is kept as ".1", and each rotation overwrites
     * it, so the two files together stay near 20 MiB.
     */
    private static final long MAX_BYTES = 10L * 1024 * 1024;

    private final Path logFile;
    private final ObjectMapper mapper = new ObjectMapper();

    public AgentActionLog() {
        this(AppPaths.resolve("logs", "agent-actions.jsonl"));
    }

    AgentActionLog(Path logFile) {
        this.logFile = logFile;
    }

    /**
     * Appends one entry.
     *
     * @param pluginId plugin that runs the action, resolved by the caller
     * @param decision how the request was decided - the policy's decision in
     *                 lower case, {@code approved}, {@code declined},
     *                 {@code cancelled}, or {@code none}
     */
    public synchronized void record(ActionCaller caller, String actionId, String pluginId,
                                    Map<String, Object> arguments, String decision,
                                    ActionOutcome outcome, long millis) {
        // Insertion order keeps the fields in the same order on every line.
        var entry = new LinkedHashMap<String, Object>();
        entry.put("time", Instant.now().toString());
        entry.put("caller", caller.label());
        entry.put("session", caller.sessionId());
        // Non-agent callers are logged with the mode "user".
        entry.put("mode", caller.isAgent() ? caller.mode().value() : "user");
        entry.put("action", actionId);
        entry.put("plugin", pluginId);
        // Raw arguments are never written, only the sanitized form.
        entry.put("arguments", sanitizeArguments(arguments));
        entry.put("decision", decision);
        entry.put("status", outcome.status().name().toLowerCase(Locale.ROOT));
        entry.put("message", outcome.message());
        entry.put("millis", millis);

        try {
            Files.createDirectories(logFile.getParent());
            // The size is checked before writing, so the file can exceed the bound by one entry
            // before it rotates. The method is synchronized, so calls on this instance cannot
            // interleave between check, move and write.
            if (Files.isRegularFile(logFile) && Files.size(logFile) > MAX_BYTES) {
                Files.move(logFile, logFile.resolveSibling(logFile.getFileName() + ".1"),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // CREATE with APPEND: starts the file if missing, otherwise adds one line.
            Files.writeString(logFile, mapper.writeValueAsString(entry) + "\n",
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException ex) {
            // The log must never break an action; losing a line is acceptable.
            log.warn("Could not write the agent action log {}: {}", logFile, ex.toString());
        }
    }

    /** Replaces contents, anything that looks like a secret, and big/nested values with placeholders. */
    static Map<String, Object> sanitizeArguments(Map<String, Object> arguments) {
        var sanitized = new LinkedHashMap<String, Object>();
        if (arguments == null) {
            return sanitized;
        }
        arguments.forEach((key, value) -> {
            // For example, a 201-character string becomes "<201 chars, sha256 " plus the first 12
            // hex characters (48 bits) of its digest and ">". Only string values are replaced this
            // way.
            if (value instanceof String text && (isSensitiveKey(key) || text.length() > 200)) {
                // A length and a short fingerprint instead of the content itself.
                sanitized.put(key, "<" + text.length() + " chars, sha256 "
                        + sha256Hex(text).substring(0, 12) + ">");
            } else if (value instanceof Map || value instanceof Iterable) {
                // Maps and lists are reduced to their class name, and their contents are not
                // examined.
                sanitized.put(key, "<" + value.getClass().getSimpleName() + ">");
            } else {
                sanitized.put(key, value);
            }
        });
        return sanitized;
    }

    private static boolean isSensitiveKey(String key) {
        var lower = key.toLowerCase(Locale.ROOT);
        // Substring match, case-insensitive, so any name containing "key", such as "keyboard",
        // counts as sensitive.
        return lower.contains("content") || lower.contains("password")
                || lower.contains("secret") || lower.contains("token") || lower.contains("key");
    }

    private static String sha256Hex(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);   // SHA-256 is mandatory on every JVM
        }
    }
}
