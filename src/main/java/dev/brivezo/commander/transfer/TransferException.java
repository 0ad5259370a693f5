package dev.brivezo.commander.transfer;

import lombok.Getter;

/**
 * A transfer step failed: a plugin broke the protocol, or a file could not be opened or saved. The
 * {@link ErrorKind} says which; each kind has the message {@code transfer.error.<kind in lower case>}.
 */
@Getter
public class TransferException extends Exception {

    /**
     * The kind picks the message key, e.g. WRONG_PASSPHRASE_OR_DAMAGED uses
     * transfer.error.wrong_passphrase_or_damaged.
     */
    private final ErrorKind kind;

    public TransferException(ErrorKind kind, String message) {
        super(message);
        this.kind = kind;
    }

    /**
     * Keeps the underlying failure, e.g. the IOException behind KEY_FILE_UNWRITABLE.
     */
    public TransferException(ErrorKind kind, String message, Throwable cause) {
        super(message, cause);
        this.kind = kind;
    }

    /** What went wrong. */
    public enum ErrorKind {
        /** A plugin threw or reported an error. */
        PROVIDER_FAILED,
        /** A plugin answered against the protocol. */
        PROVIDER_MALFORMED,
        /** An export holding secrets or key files was given no passphrase. */
        EMPTY_PASSPHRASE,
        /** The file is larger than an export can be. */
        TOO_LARGE,
        /** The passphrase does not open the file, or the file was changed or cut short. */
        WRONG_PASSPHRASE_OR_DAMAGED,
        /** The file is not a Commander export, or breaks its format. */
        INVALID_FORMAT,
        /** The file was written in a newer export format. */
        UNSUPPORTED_VERSION,
        /** An unencrypted file carries secrets or key files. */
        SECRETS_IN_PLAIN_FILE,
        /** A key file could not be written to disk. */
        KEY_FILE_UNWRITABLE
    }
}
