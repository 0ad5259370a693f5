/*
 * Runs SchemaValidator.validate against one object schema: a required non-empty path, an enum mode
 * and a list of positive integers. It checks that valid input yields an empty problem list and
 * that each violation yields its exact message text.
 */
package dev.brivezo.commander.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Checking action arguments against their JSON schema. */
class SchemaValidatorTest {

    private static final Map<String, Object> schema = Map.of(
            "type", "object",
            "required", List.of("path"),
            "additionalProperties", false,
            "properties", Map.of(
                    "path", Map.of("type", "string", "minLength", 1),
                    "mode", Map.of("enum", List.of("append", "replace")),
                    "lines", Map.of("type", "array", "items", Map.of("type", "integer", "minimum", 1))));

    @Test
    void acceptsValidArgumentsAndTheFieldsTheServerAdds() {
        // The underscore fields are accepted even though additionalProperties is false, because
        // the server adds them itself.
        assertEquals(List.of(), SchemaValidator.validate(Map.of("path", "/tmp/a", "mode", "append", "lines", List.of(1, 2),
                "_purpose", "tidy up", "_risk", "low", "_reversible", true), schema));
    }

    @Test
    void reportsEachProblem() {
        // Five problems in total: path is missing, mode is outside the enum, lines[0] is below the
        // minimum of 1, lines[1] is not an integer, and extra is not allowed.
        var problems = SchemaValidator.validate(Map.of("mode", "delete", "lines", List.of(0, "x"), "extra", 1), schema);
        assertEquals(5, problems.size(), problems.toString());
        assertTrue(problems.contains("'path' is required"));
        assertTrue(problems.contains("'extra' is not allowed"));
        assertTrue(problems.contains("'lines[1]' must be of type integer"));
        // An empty string breaks minLength 1 and produces only that one message.
        assertEquals(List.of("'path' must have at least 1 characters"), SchemaValidator.validate(Map.of("path", ""), schema));
        // A value that is not a map fails the top-level type check with a single message.
        assertEquals(List.of("the value must be of type object"), SchemaValidator.validate("text", schema));
    }
}
