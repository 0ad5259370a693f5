/*
 * Stand-in for the Brivezo plugin API (dev.brivezo.platform), which is not published anywhere.
 * Written from the calls that Brivezo Commander makes; compiled into the program so that
 * plugins loaded at run time link against it.
 */
package dev.brivezo.platform;

import lombok.Getter;

/**
 * Raised when the keyring cannot be reached or refuses an operation.
 */
@Getter
public class BrivezoCredentialException extends Exception {

    /** Why a credential operation failed. */
    public enum Reason { UNAVAILABLE, ACCESS_FAILED }

    private final Reason reason;

    public BrivezoCredentialException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }
}
