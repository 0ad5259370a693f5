package dev.brivezo.commander.transfer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * The content of an export file: who wrote it and when, and one section per plugin category.
 */
@Getter
public final class ExportDocument {

    private final String app;
    private final String created;
    private final List<ExportSection> sections;

    public ExportDocument(String app, String created, List<ExportSection> sections) {
        this.app = app;
        this.created = created;
        this.sections = List.copyOf(sections);
    }

    /** Whether any row carries secrets or any section embeds key files; such a document is encrypted. */
    public boolean hasKeyMaterial() {
        return sections.stream().anyMatch(section -> !section.getFiles().isEmpty()
                || section.getItems().stream().anyMatch(item -> !item.getSecrets().isEmpty()));
    }

    /**
     * The rows of one category of one plugin, and the key files they refer to as {@code @alias}.
     */
    @Getter
    public static final class ExportSection {
        private final String pluginName;
        private final String type;
        private final int version;
        private final String title;
        private final List<ExportItem> items;
        private final List<ExportFile> files;

        public ExportSection(String pluginName, String type, int version, String title,
                             List<ExportItem> items, List<ExportFile> files) {
            this.pluginName = pluginName;
            this.type = type;
            this.version = version;
            this.title = title;
            this.items = List.copyOf(items);
            this.files = List.copyOf(files);
        }
    }

    /**
     * One row: its plain fields and the secrets that went along.
     */
    @Getter
    public static final class ExportItem {
        private final String id;
        private final Map<String, String> fields;
        private final Map<String, String> secrets;

        public ExportItem(String id, Map<String, String> fields, Map<String, String> secrets) {
            this.id = id;
            this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
            this.secrets = Collections.unmodifiableMap(new LinkedHashMap<>(secrets));
        }
    }

    /**
     * A key file embedded in the export.
     */
    @Getter
    public static final class ExportFile {
        private final String alias;
        private final String fileName;
        private final byte[] bytes;

        public ExportFile(String alias, String fileName, byte[] bytes) {
            this.alias = alias;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }
}
