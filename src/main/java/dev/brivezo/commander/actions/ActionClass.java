package dev.brivezo.commander.actions;

/**
 * What an action can do, as declared by the plugin that offers it; {@link ActionPolicy} decides by it.
 */
public enum ActionClass {
    /** Only reads; changes nothing. */
    READ,
    /** Changes what its arguments name. */
    WRITE,
    /** Can do anything the account it runs as can, e.g. run a command. */
    UNRESTRICTED
}
