/*
 * Turns a bundle's plugin.json into an immutable list of PluginMetadata, one per entry in its
 * plugins array. readManifest locates the file in a directory and passes its bytes to readBundle,
 * which parses them and then rejects bundles that repeat a plugin id or class name. Parsing
 * validates the schema version, bundle version, SDK version and each entry's required text fields
 * and enum values, throwing IOException that names only the manifest's file name.
 */
package dev.brivezo.commander.plugin;

import com.google.inject.Inject;

import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.FullscreenBrivezoPlugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Reads plugin bundle descriptors ({@code plugin.json}) into {@link PluginMetadata}.
 */
public final class PluginDescriptorReader {

    private final ObjectMapper objectMapper;

    @Inject
    PluginDescriptorReader(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    List<PluginMetadata> readManifest(Path dir) throws IOException {
        Path manifestPath = dir.resolve("plugin.json");
        // A directory without a regular plugin.json is not an error; it simply contributes no
        // plugins.
        if (!Files.isRegularFile(manifestPath)) {
            return List.of();
        }
        return readBundle(Files.readAllBytes(manifestPath), manifestPath);
    }

    List<PluginMetadata> readBundle(byte[] manifestBytes, Path sourcePath) throws IOException {
        // Uniqueness is checked only within this bundle: two entries with id "x" fail even if
        // their classes differ, and two entries sharing a class fail even with different ids.
        List<PluginMetadata> descriptors = new ArrayList<>(parseManifest(manifestBytes, sourcePath));
        Set<String> ids = new HashSet<>();
        Set<String> classNames = new HashSet<>();
        for (PluginMetadata descriptor : descriptors) {
            if (!ids.add(descriptor.id())) {
                throw new IOException("Duplicate plugin id in bundle: " + descriptor.id());
            }
            if (!classNames.add(descriptor.className())) {
                throw new IOException("Duplicate plugin class in bundle: " + descriptor.className());
            }
        }
        return List.copyOf(descriptors);
    }

    private List<PluginMetadata> parseManifest(byte[] manifestBytes, Path sourcePath) throws IOException {
        JsonNode root;
        try {
            // Jackson parse errors are rewrapped as IOException so callers handle a single
            // exception type.
            root = objectMapper.readTree(manifestBytes);
        } catch (JacksonException e) {
            throw new IOException("Invalid plugin.json in " + sourcePath.getFileName(), e);
        }
        if (root == null || !root.isObject()) {
            throw new IOException("plugin.json must contain a JSON object in " + sourcePath.getFileName());
        }
        // A missing schemaVersion reads as -1, so it is rejected like any value other than 1.
        if (root.path("schemaVersion").asInt(-1) != 1) {
            throw new IOException("Unsupported plugin manifest schema in " + sourcePath.getFileName());
        }

        String bundleVersion = requireText(root, "version", sourcePath);
        String platformSdkVersion = requireText(root, "platformSdkVersion", sourcePath);
        // path returns a missing node rather than null, so an absent plugins key fails the isArray
        // check.
        JsonNode plugins = root.path("plugins");
        if (!plugins.isArray()) {
            throw new IOException("'plugins' must be an array in " + sourcePath.getFileName());
        }
        if (plugins.isEmpty()) {
            throw new IOException("plugin.json must declare at least one plugin in " + sourcePath.getFileName());
        }

        List<PluginMetadata> descriptors = new ArrayList<>();
        for (JsonNode plugin : plugins) {
            if (!plugin.isObject()) {
                throw new IOException("Every plugins entry must be an object in " + sourcePath.getFileName());
            }
            // Enum values must match the constant names exactly, case included, after trimming;
            // "fullscreen" is rejected while "Fullscreen" is accepted.
            BaseBrivezoPlugin.Type type = parseEnum(BaseBrivezoPlugin.Type.class, requireText(plugin, "type", sourcePath), "type", sourcePath);
            BaseBrivezoPlugin.Developer developer = parseEnum(BaseBrivezoPlugin.Developer.class, requireText(plugin, "developer", sourcePath), "developer", sourcePath);
            // An absent or blank role gives null, but a non-blank value matching no constant still
            // throws; only Fullscreen entries require a role.
            FullscreenBrivezoPlugin.Role role = parseEnumNode(FullscreenBrivezoPlugin.Role.class, plugin.path("role"), "role", sourcePath);
            if (type == BaseBrivezoPlugin.Type.Fullscreen && role == null) {
                throw new IOException("Fullscreen plugin is missing role in " + sourcePath.getFileName());
            }
            // A plugin entry may override the bundle version
            String version = optionalText(plugin, "version");
            // With bundle version 1.0, an entry declaring 2.0 gets 2.0 and an entry without a
            // version inherits 1.0.
            if (version == null) {
                version = bundleVersion;
            }
            if (version == null) {
                throw new IOException("Missing or blank 'version' in " + sourcePath.getFileName());
            }
            // Arguments are evaluated left to right, so the first missing field among class, id,
            // name, author and license is the one reported. Absent singleton and priority default
            // to true and 0, and connections is forced to false for every type but FilePanel.
            descriptors.add(new PluginMetadata(
                requireText(plugin, "class", sourcePath),
                type,
                requireText(plugin, "id", sourcePath),
                requireText(plugin, "name", sourcePath),
                version,
                optionalText(plugin, "description"),
                requireText(plugin, "author", sourcePath),
                requireText(plugin, "license", sourcePath),
                optionalText(plugin, "website"),
                optionalText(plugin, "pageUrl"),
                optionalText(plugin, "docUrl"),
                developer,
                plugin.path("singleton").asBoolean(true),
                plugin.path("priority").asInt(0),
                role,
                platformSdkVersion,
                type == BaseBrivezoPlugin.Type.FilePanel && plugin.path("connections").asBoolean(false)
            ));
        }
        return descriptors;
    }

    private static String requireText(JsonNode node, String name, Path manifestPath) throws IOException {
        String value = optionalText(node, name);
        if (value == null) {
            throw new IOException("Missing or blank '" + name + "' in " + manifestPath.getFileName());
        }
        return value;
    }

    /**
     * A non-text value such as a number or boolean counts as absent, and text comes back trimmed,
     * so "  " becomes null and " x " becomes "x".
     */
    private static String optionalText(JsonNode node, String name) {
        JsonNode value = node.path(name);
        return value.isTextual() && !value.asString().isBlank() ? value.asString().trim() : null;
    }

    private static <E extends Enum<E>> E parseEnum(Class<E> enumType, String value, String fieldName, Path manifestPath) throws IOException {
        try {
            return Enum.valueOf(enumType, value);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid '" + fieldName + "' value '" + value + "' in " + manifestPath.getFileName(), e);
        }
    }

    private static <E extends Enum<E>> E parseEnumNode(Class<E> enumType, JsonNode value, String fieldName, Path manifestPath) throws IOException {
        // Unlike parseEnum, a missing or blank node yields null instead of an error.
        if (!value.isTextual() || value.asString().isBlank()) {
            return null;
        }
        return parseEnum(enumType, value.asString().trim(), fieldName, manifestPath);
    }
}
