package dev.brivezo.commander.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Checks a value against the JSON schema of an action's arguments or result, in the part of JSON Schema that
 * action descriptors use: {@code type}, {@code enum}, {@code required}, {@code properties},
 * {@code additionalProperties}, {@code items}, {@code minimum}/{@code maximum},
 * {@code minLength}/{@code maxLength} and {@code pattern}. Other keywords are not checked.
 *
 * <p>At the top level, {@code _purpose}, {@code _risk} and {@code _reversible} are never "additional": the MCP
 * server adds them to the tool's schema only, so a descriptor's {@code additionalProperties: false} must not
 * reject them.
 */
public final class SchemaValidator {

    /**
     * Exempt only at the top level (empty path), not inside nested objects.
     */
    private static final Set<String> announcementFields = Set.of("_purpose", "_risk", "_reversible");

    private SchemaValidator() {
    }

    /** Returns what is wrong with {@code value}, one readable line each; empty when it is valid. */
    public static List<String> validate(Object value, Map<String, Object> schema) {
        List<String> problems = new ArrayList<>();
        check(value, schema, "", problems);
        return problems;
    }

    /**
     * path is dotted with indexes, e.g. "options.limit" or "files[2]"; empty means the top-level
     * value.
     */
    private static void check(Object value, Map<?, ?> schema, String path, List<String> problems) {
        String name = path.isEmpty() ? "the value" : "'" + path + "'";
        Object type = schema.get("type");
        if (type != null && !matchesType(value, type)) {
            // A type list reads as, e.g., "must be of type string or null".
            problems.add(name + " must be of type " + (type instanceof List<?> types ? String.join(" or ",
                    types.stream().map(String::valueOf).toList()) : type));
            // Stops after a type mismatch, so the value gets one message and no checks meant for
            // another kind.
            return;
        }
        // Uses equals, so Integer 1 does not match Long 1 or 1.0.
        if (schema.get("enum") instanceof List<?> allowed && !allowed.contains(value)) {
            problems.add(name + " must be one of " + allowed);
        }
        if (value instanceof Map<?, ?> map) {
            Map<?, ?> properties = schema.get("properties") instanceof Map<?, ?> p ? p : Map.of();
            // Checked even when the schema has no properties.
            if (schema.get("required") instanceof List<?> required) {
                for (Object key : required) {
                    if (!map.containsKey(key)) {
                        problems.add("'" + child(path, key) + "' is required");
                    }
                }
            }
            Object additional = schema.get("additionalProperties");
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String childPath = child(path, entry.getKey());
                // A property whose schema is not a map, e.g. true, is accepted without checks.
                if (properties.get(entry.getKey()) instanceof Map<?, ?> propertySchema) {
                    check(entry.getValue(), propertySchema, childPath, problems);
                } else if (properties.containsKey(entry.getKey())
                        || path.isEmpty() && announcementFields.contains(entry.getKey())) {
                    continue;
                } else if (Boolean.FALSE.equals(additional)) {
                    problems.add("'" + childPath + "' is not allowed");
                } else if (additional instanceof Map<?, ?> additionalSchema) {
                    check(entry.getValue(), additionalSchema, childPath, problems);
                }
            }
        } else if (value instanceof List<?> list && schema.get("items") instanceof Map<?, ?> items) {
            for (int i = 0; i < list.size(); i++) {
                check(list.get(i), items, path + "[" + i + "]", problems);
            }
        } else if (value instanceof String text) {
            // Lengths count UTF-16 chars, so a character outside the BMP counts as 2.
            if (schema.get("minLength") instanceof Number min && text.length() < min.intValue()) {
                problems.add(name + " must have at least " + min + " characters");
            }
            if (schema.get("maxLength") instanceof Number max && text.length() > max.intValue()) {
                problems.add(name + " must have at most " + max + " characters");
            }
            // find(), not matches(): the pattern is unanchored, so "^...$" is needed to constrain
            // the whole string. The pattern is compiled on each call, and a malformed one throws
            // PatternSyntaxException.
            if (schema.get("pattern") instanceof String pattern && !Pattern.compile(pattern).matcher(text).find()) {
                problems.add(name + " must match " + pattern);
            }
        } else if (value instanceof Number number) {
            // Compared as doubles, so a long beyond 2^53 may lose precision.
            if (schema.get("minimum") instanceof Number min && number.doubleValue() < min.doubleValue()) {
                problems.add(name + " must be at least " + min);
            }
            if (schema.get("maximum") instanceof Number max && number.doubleValue() > max.doubleValue()) {
                problems.add(name + " must be at most " + max);
            }
        }
    }

    private static boolean matchesType(Object value, Object type) {
        if (type instanceof List<?> types) {
            return types.stream().anyMatch(t -> matchesType(value, t));
        }
        return switch (String.valueOf(type)) {
            case "object" -> value instanceof Map;
            case "array" -> value instanceof List;
            case "string" -> value instanceof String;
            case "boolean" -> value instanceof Boolean;
            case "number" -> value instanceof Number;
            // 3 and 3.0 pass, while 3.5 and NaN fail.
            case "integer" -> value instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue());
            case "null" -> value == null;
            // An unknown type name matches any value.
            default -> true;
        };
    }

    private static String child(String path, Object key) {
        return path.isEmpty() ? String.valueOf(key) : path + "." + key;
    }
}
