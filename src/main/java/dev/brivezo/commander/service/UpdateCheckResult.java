package dev.brivezo.commander.service;

import dev.brivezo.commander.common.Version;

/**
 * Outcome of one update check: the running version and either the update found, or why the
 * check failed.
 */
public record UpdateCheckResult(Status status, Version current, AvailableUpdate availableUpdate, String failure) {

    /** What the check found. */
    public enum Status { UP_TO_DATE, UPDATE_AVAILABLE, IN_PROGRESS, FAILED }

    /** Another check is already running. */
    public static UpdateCheckResult busy(Version current) {
        return new UpdateCheckResult(Status.IN_PROGRESS, current, null, null);
    }

    public static UpdateCheckResult of(Version current) {
        return new UpdateCheckResult(Status.UP_TO_DATE, current, null, null);
    }

    public static UpdateCheckResult of(Version current, String failure) {
        return new UpdateCheckResult(Status.FAILED, current, null, failure);
    }

    public static UpdateCheckResult of(Version current, AvailableUpdate update) {
        return new UpdateCheckResult(Status.UPDATE_AVAILABLE, current, update, null);
    }
}
