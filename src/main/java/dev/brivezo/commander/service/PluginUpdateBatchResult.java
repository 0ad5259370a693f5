package dev.brivezo.commander.service;

import java.util.List;

/**
 * The outcomes of updating every plugin bundle with an update on offer.
 */
public record PluginUpdateBatchResult(List<PluginUpdateResult> results) {

    public long updatedCount() {
        return results.stream().filter(PluginUpdateResult::updated).count();
    }

    public long failedCount() {
        // UP_TO_DATE and NOT_PUBLISHED count as neither updated nor failed.
        return results.stream().filter(result -> result.status() == PluginUpdateResult.UpdateStatus.FAILED).count();
    }
}
