/*
 * Kinds of transfer field; exports embed the files named by PRIVATE_KEY_PATH fields.
 */
package dev.brivezo.commander.transfer;

public enum FieldKind {
    PLAIN,
    ROUTING,
    SECRET,
    PATH,
    PRIVATE_KEY_PATH,
    RUNS_CODE
}
