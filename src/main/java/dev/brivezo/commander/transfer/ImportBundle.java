package dev.brivezo.commander.transfer;

import java.util.List;

import lombok.Getter;

/**
 * An opened export file: which program wrote it and when, and what each of its sections can become here.
 */
@Getter
public final class ImportBundle {

    /** The program that wrote the export, e.g. "Brivezo Commander 1.0.0". */
    private final String app;
    /** When the export was written, as an ISO instant. */
    private final String created;
    private final List<ImportPlanItem> sections;

    ImportBundle(String app, String created, List<ImportPlanItem> sections) {
        this.app = app;
        this.created = created;
        // The copy is unmodifiable and rejects null elements, so the plan cannot change after the
        // bundle is built.
        this.sections = List.copyOf(sections);
    }
}
