package dev.brivezo.commander.transfer;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tools.jackson.core.JacksonException;
import tools.jackson.core.StreamReadFeature;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Writes an {@link ExportDocument} as JSON and reads it back strictly: every key required, no unknown
 * key, no duplicate, every text checked. A file that is not encrypted may not carry secrets or key files.
 *
 * <pre>
 * {"format": "brivezo-export", "formatVersion": 1, "app": "...", "created": "2025-01-31T10:00:00Z",
 *  "sections": [{"plugin": "...", "type": "...", "version": 1, "title": "...",
 *                "items": [{"id": "1", "fields": {...}, "secrets": {...}}],
 *                "files": [{"alias": "k1", "name": "id_ed25519", "data": "base64"}]}]}
 * </pre>
 */
public final class ExportJsonCodec {

    static final String FORMAT = "brivezo-export";
    static final int FORMAT_VERSION = 1;

    private final ObjectMapper mapper = JsonMapper.builder()
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .build();

    public byte[] toJson(ExportDocument document) {
        List<Object> sections = new ArrayList<>();
        for (ExportDocument.ExportSection section : document.getSections()) {
            List<Object> items = new ArrayList<>();
            for (ExportDocument.ExportItem item : section.getItems()) {
                items.add(ordered("id", item.getId(), "fields", item.getFields(), "secrets", item.getSecrets()));
            }
            List<Object> files = new ArrayList<>();
            for (ExportDocument.ExportFile file : section.getFiles()) {
                files.add(ordered("alias", file.getAlias(), "name", file.getFileName(),
                        "data", Base64.getEncoder().encodeToString(file.getBytes())));
            }
            sections.add(ordered("plugin", section.getPluginName(), "type", section.getType(),
                    "version", section.getVersion(), "title", section.getTitle(), "items", items, "files", files));
        }
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(ordered("format", FORMAT,
                "formatVersion", FORMAT_VERSION, "app", document.getApp(), "created", document.getCreated(),
                "sections", sections));
    }

    /**
     * Reads an export strictly.
     *
     * @param encrypted whether the JSON came out of an encrypted file; only then may it carry secrets and key files
     */
    public ExportDocument fromJson(byte[] json, boolean encrypted) throws TransferException {
        Object root;
        try {
            root = mapper.readValue(json, Object.class);
        } catch (JacksonException e) {
            throw invalid("not JSON: " + e.getOriginalMessage());
        }
        Map<?, ?> top = object(root, "the file", "format", "formatVersion", "app", "created", "sections");
        if (!FORMAT.equals(top.get("format"))) {
            throw invalid("not a Brivezo export");
        }
        if (!(top.get("formatVersion") instanceof Integer version) || version < 1) {
            throw invalid("no valid format version");
        }
        if (version > FORMAT_VERSION) {
            throw new TransferException(TransferException.ErrorKind.UNSUPPORTED_VERSION,
                    "Export format " + version + " is newer than " + FORMAT_VERSION);
        }
        String created = text(top.get("created"), "created");
        try {
            Instant.parse(created);
        } catch (DateTimeParseException e) {
            throw invalid("created is not a time");
        }
        List<ExportDocument.ExportSection> sections = new ArrayList<>();
        for (Object section : list(top.get("sections"), "sections")) {
            sections.add(readSection(section));
        }
        ExportDocument document = new ExportDocument(text(top.get("app"), "app"), created, sections);
        if (!encrypted && document.hasKeyMaterial()) {
            throw new TransferException(TransferException.ErrorKind.SECRETS_IN_PLAIN_FILE,
                    "An unencrypted export carries secrets or key files");
        }
        return document;
    }

    private static ExportDocument.ExportSection readSection(Object raw) throws TransferException {
        Map<?, ?> section = object(raw, "a section", "plugin", "type", "version", "title", "items", "files");
        if (!(section.get("type") instanceof String type) || !ExportValidators.isType(type)) {
            throw invalid("a section has no valid type");
        }
        if (!(section.get("version") instanceof Integer version) || version < 1) {
            throw invalid("section " + type + " has no valid version");
        }
        List<ExportDocument.ExportItem> items = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        List<?> rawItems = list(section.get("items"), "items");
        if (rawItems.size() > 10000) {
            throw invalid("section " + type + " has too many rows");
        }
        for (Object rawItem : rawItems) {
            Map<?, ?> item = object(rawItem, "a row", "id", "fields", "secrets");
            String id = text(item.get("id"), "a row id");
            if (!ids.add(id)) {
                throw invalid("row id " + id + " is used twice");
            }
            items.add(new ExportDocument.ExportItem(id, fields(item.get("fields")), fields(item.get("secrets"))));
        }
        List<ExportDocument.ExportFile> files = new ArrayList<>();
        Set<String> aliases = new HashSet<>();
        for (Object rawFile : list(section.get("files"), "files")) {
            Map<?, ?> file = object(rawFile, "a key file", "alias", "name", "data");
            if (!(file.get("alias") instanceof String alias) || !alias.matches("k[1-9][0-9]{0,5}")
                    || !aliases.add(alias)) {
                throw invalid("a key file has no valid alias");
            }
            String name = text(file.get("name"), "a key file name");
            if (name.equals(".") || name.equals("..") || name.matches(".*[/\\\\].*")) {
                throw invalid("key file name " + name + " is not a plain file name");
            }
            byte[] bytes;
            try {
                bytes = Base64.getDecoder().decode(file.get("data") instanceof String data ? data : "");
            } catch (IllegalArgumentException e) {
                throw invalid("key file " + alias + " is not base64");
            }
            if (bytes.length == 0 || bytes.length > 65536) {
                throw invalid("key file " + alias + " is empty or too large");
            }
            files.add(new ExportDocument.ExportFile(alias, name, bytes));
        }
        return new ExportDocument.ExportSection(text(section.get("plugin"), "a plugin id"), type, version,
                text(section.get("title"), "a title"), items, files);
    }

    private static Map<String, String> fields(Object raw) throws TransferException {
        if (!(raw instanceof Map<?, ?> map)) {
            throw invalid("fields are not an object");
        }
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!(entry.getKey() instanceof String name) || !ExportValidators.isFieldName(name)
                    || !(entry.getValue() instanceof String value) || !ExportValidators.isValueText(value)) {
                throw invalid("field " + entry.getKey() + " is not a valid name with text");
            }
            result.put(name, value);
        }
        return result;
    }

    private static Map<?, ?> object(Object raw, String what, String... keys) throws TransferException {
        if (!(raw instanceof Map<?, ?> map) || !map.keySet().equals(Set.of((Object[]) keys))) {
            throw invalid(what + " does not have exactly the keys " + List.of(keys));
        }
        return map;
    }

    private static List<?> list(Object raw, String what) throws TransferException {
        if (!(raw instanceof List<?> list)) {
            throw invalid(what + " is not a list");
        }
        return list;
    }

    private static String text(Object raw, String what) throws TransferException {
        if (!(raw instanceof String value) || !ExportValidators.isNonBlankText(value)) {
            throw invalid(what + " is not valid text");
        }
        return value;
    }

    private static Map<String, Object> ordered(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static TransferException invalid(String detail) {
        return new TransferException(TransferException.ErrorKind.INVALID_FORMAT, "Not a valid export: " + detail);
    }
}
