/*
 * Holds one transfer category, the plugin that supplied it and the rows snapshotted from it. The
 * rows are copied into an immutable list when the candidate is built.
 */
package dev.brivezo.commander.transfer;

import dev.brivezo.platform.plugin.BaseBrivezoPlugin;

import java.util.List;

import lombok.Getter;

@Getter
public final class ExportCandidate {

    private final TransferCategory descriptor;
    private final BaseBrivezoPlugin plugin;
    private final List<TransferRow> records;

    public ExportCandidate(final TransferCategory descriptor, final BaseBrivezoPlugin plugin,
                           final List<TransferRow> records) {

        this.descriptor = descriptor;
        this.plugin = plugin;
        this.records = List.copyOf(records);

    }

}
