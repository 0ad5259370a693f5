package dev.brivezo.commander.transfer;

import java.util.List;

import lombok.Getter;

/**
 * An opened export file: which program wrote it and when, and what each of its sections can become here.
 */
@Getter
public final class ImportBundle {

    /** The program that wrote the export, e.g. "Brivezo Commander 1.0.0". */
    private final String label;
    /** When the export was written, as an ISO instant. */
    private final String version;
    private final List<ImportPlanItem> sections;

    ImportBundle(String label, String version, List<ImportPlanItem> sections) {
        this.label = label;
        this.version = version;
        this.sections = List.copyOf(sections);
    }
}
