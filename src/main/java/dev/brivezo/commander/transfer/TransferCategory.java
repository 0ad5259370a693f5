/*
 * Holds one plugin's category description and indexes its fields by name, so callers can tell a
 * declared secret field from a declared plain one or an undeclared name. The transfer client uses
 * isSecret and isPlain to filter snapshot fields and returned credentials.
 */
package dev.brivezo.commander.transfer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * One kind of thing a plugin can hand over, as the plugin described it.
 */
@Getter
public final class TransferCategory {

    private final String pluginName;
    private final String type;
    private final int version;
    private final String title;
    private final List<ExportField> fields;

    @Getter(AccessLevel.NONE)
    private final Map<String, ExportField> fieldsByName;

    public TransferCategory(String pluginName, String type, int version, String title, List<ExportField> fields) {
        this.pluginName = pluginName;
        this.type = type;
        this.version = version;
        this.title = title;
        this.fields = List.copyOf(fields);
        // A repeated name is not rejected here; the later field replaces the earlier one in this
        // index, while both stay in fields.
        Map<String, ExportField> index = new LinkedHashMap<>();
        for (ExportField f : this.fields) {
            index.put(f.getName(), f);
        }
        this.fieldsByName = Collections.unmodifiableMap(index);
    }

    /** The declared field, or {@code null} for a field this category does not have. */
    public ExportField findField(String name) {
        return fieldsByName.get(name);
    }

    public boolean isSecret(String fieldName) {
        ExportField f = fieldsByName.get(fieldName);
        return f != null && f.isSecret();
    }

    /**
     * An undeclared name gives false here and in isSecret, so both false means the category lacks
     * that field.
     */
    public boolean isPlain(String fieldName) {
        ExportField f = fieldsByName.get(fieldName);
        return f != null && !f.isSecret();
    }

    @Override
    public String toString() {
        return pluginName + "/" + type + " v" + version;
    }
}
