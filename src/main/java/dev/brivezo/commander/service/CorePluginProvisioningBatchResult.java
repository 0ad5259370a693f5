/*
 * Holds the per-plugin results of one core-plugin provisioning run and the time it finished.
 * Helper methods filter the results by staged flag or by outcome. summary turns the whole batch
 * into at most one localized message, and restartRequired tells whether any plugin was staged.
 */
package dev.brivezo.commander.service;

import dev.brivezo.commander.common.Messages;

import java.time.Instant;
import java.util.List;

public record CorePluginProvisioningBatchResult(
        List<CorePluginProvisioningResult> results,
        Instant completedAt
) {

    /**
     * List.copyOf stores an unmodifiable copy and throws NullPointerException for a null list or a
     * null element.
     */
    public CorePluginProvisioningBatchResult {
        results = List.copyOf(results);
    }

    /**
     * completedAt is set to the moment the result is created, here and in of.
     */
    public static CorePluginProvisioningBatchResult empty() {
        return new CorePluginProvisioningBatchResult(List.of(), Instant.now());
    }

    public static CorePluginProvisioningBatchResult of(CorePluginProvisioningResult result) {
        return new CorePluginProvisioningBatchResult(List.of(result), Instant.now());
    }

    public List<CorePluginProvisioningResult> staged() {
        return results.stream()
                .filter(CorePluginProvisioningResult::staged)
                .toList();
    }

    public List<CorePluginProvisioningResult> with(CorePluginProvisioningResult.Outcome outcome) {
        return results.stream()
                .filter(result -> result.outcome() == outcome)
                .toList();
    }

    /**
     * A restart is needed exactly when at least one result is staged.
     */
    public boolean restartRequired() {
        return !staged().isEmpty();
    }

    /**
     * Returns a localized user-facing summary for the app provisioning batch.
     */
    public String summary() {
        // Checks in a fixed order: staged, deferred, blacklist unavailable, identity rejected,
        // incompatible. Only the first category with results shapes the message. For example, one
        // staged result plus two deferred gives "installed.one" with that plugin's name and
        // version. String.valueOf renders a null name as "null".
        List<CorePluginProvisioningResult> installed = staged();
        if (!installed.isEmpty()) {
            if (installed.size() == 1) {
                return Messages.format("update.provisioning.installed.one",
                        String.valueOf(installed.getFirst().name()),
                        String.valueOf(installed.getFirst().version()));
            }
            return Messages.format("update.provisioning.installed.many", String.valueOf(installed.size()));
        }

        List<CorePluginProvisioningResult> deferred = with(CorePluginProvisioningResult.Outcome.DEFERRED);
        if (!deferred.isEmpty()) {
            return Messages.format("update.provisioning.deferred", String.valueOf(deferred.size()));
        }
        if (!with(CorePluginProvisioningResult.Outcome.BLACKLIST_UNAVAILABLE).isEmpty()) {
            return Messages.get("update.provisioning.blacklist.unavailable");
        }
        List<CorePluginProvisioningResult> rejected = with(
                CorePluginProvisioningResult.Outcome.IDENTITY_REJECTED);
        if (!rejected.isEmpty()) {
            return Messages.format("update.provisioning.rejected", String.valueOf(rejected.size()));
        }
        List<CorePluginProvisioningResult> incompatible = with(
                CorePluginProvisioningResult.Outcome.INCOMPATIBLE);
        if (!incompatible.isEmpty()) {
            return Messages.format("update.provisioning.incompatible", String.valueOf(incompatible.size()));
        }
        // Null means there is nothing to report, for example an empty batch or only results with
        // other outcomes.
        return null;
    }
}
