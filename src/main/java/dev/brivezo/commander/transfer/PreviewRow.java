/*
 * Holds one exported item prepared for preview: the item itself, a label, per-field display data
 * and flags for secrets and locking. RowSelection keeps these rows by identity, so two rows with
 * equal content are still distinct.
 */
package dev.brivezo.commander.transfer;

import java.util.List;

import lombok.Getter;

@Getter
public final class PreviewRow {

    private final ExportDocument.ExportItem record;
    private final String label;
    private final List<PreviewField> fields;
    private final boolean hasSecrets;
    private final boolean locked;

    public PreviewRow(final ExportDocument.ExportItem record, final String label,
                      final List<PreviewField> fields, final boolean hasSecrets, final boolean locked) {

        this.record = record;
        this.label = label;
        this.fields = List.copyOf(fields);
        this.hasSecrets = hasSecrets;
        this.locked = locked;

    }

    @Override
    public String toString() {

        // Returns the label, so anything that renders the row through toString shows just that
        // label.
        return this.label;

    }

    @Getter
    public static final class PreviewField {
        private final String name;
        private final FieldKind kind;
        private final String value;
        private final boolean masked;
        private final String detail;

        public PreviewField(final String name, final FieldKind kind, final String value,
                            final boolean masked, final String detail) {

            this.name = name;
            this.kind = kind;
            this.value = value;
            this.masked = masked;
            this.detail = detail;

        }
    }

}
