/*
 * Implements the plugin's entry sink by storing what it reports into holders owned by the caller:
 * the column list goes into a shared atomic reference and each entry is appended to a shared
 * queue.
 */
package dev.brivezo.commander.ui.filePanel;

import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

class CollectingEntrySink implements FilePanelBrivezoPlugin.EntrySink {

    final AtomicReference columnsHolder;
    final Queue entries;

    CollectingEntrySink(final FilePanel filePanel, final AtomicReference<List<String>> columnsHolder, final Queue<BrivezoResource> entries) {
        this.columnsHolder = columnsHolder;
        this.entries = entries;
    }

    @Override
    public void columns(List<String> columns) {
        // Each call replaces the previous list, so only the last column list reported is kept.
        columnsHolder.set(columns);
    }

    @Override
    public void add(BrivezoResource entry) {
        entries.add(entry);
    }
}
