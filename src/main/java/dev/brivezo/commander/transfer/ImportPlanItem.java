/*
 * Describes how one section of an export document maps onto this installation for import: its
 * status, the matched category and plugin when present, and the preview rows built for it.
 */
package dev.brivezo.commander.transfer;

import dev.brivezo.platform.plugin.BaseBrivezoPlugin;

import java.util.List;

import lombok.Getter;

@Getter
public final class ImportPlanItem {

    public enum ImportStatus {
        READY,
        MISSING_PLUGIN,
        NEWER_VERSION,
        UNKNOWN_CATEGORY,
        INVALID
    }

    private final ExportDocument.ExportSection section;
    private final ImportStatus status;
    private final TransferCategory descriptor;
    private final BaseBrivezoPlugin plugin;
    private final List<PreviewRow> rows;

    public ImportPlanItem(final ExportDocument.ExportSection section, final ImportStatus status,
                          final TransferCategory descriptor, final BaseBrivezoPlugin plugin,
                          final List<PreviewRow> rows) {

        this.section = section;
        this.status = status;
        this.descriptor = descriptor;
        this.plugin = plugin;
        this.rows = List.copyOf(rows);

    }

    public String displayName() {

        // descriptor may be null; the name then comes from the section's own title.
        return this.descriptor != null ? this.descriptor.getTitle() : this.section.getTitle();

    }

    public String getType() {

        // The type always comes from the section, even when a descriptor was matched.
        return this.section.getType();

    }

    /**
     * Only READY counts; RowSelection.fromPlan preselects rows of ready items alone.
     */
    public boolean isReady() {

        return this.status == ImportStatus.READY;

    }

}
