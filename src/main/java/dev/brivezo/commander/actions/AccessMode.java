package dev.brivezo.commander.actions;

import java.util.Locale;

/**
 * How far an agent session may act without the user: the risk ceiling of an MCP session.
 * {@link ActionPolicy} turns it into a decision per call.
 */
public enum AccessMode {

    /** Only actions that read; anything else is refused. */
    READ_ONLY("read-only", "read only"),
    /** Every action that can change something is approved by the user first. The default. */
    ASK("ask", "ask first"),
    /** Specific changes run without asking; commands and risky or irreversible calls are still approved. */
    AUTO("auto", "auto"),
    /** Every action runs without asking, commands included. */
    FULL_ACCESS("full-access", "full access");

    /**
     * The wire form matched by parse(); displayName is not accepted there.
     */
    private final String value;
    private final String displayName;

    AccessMode(String value, String displayName) {
        this.value = value;
        this.displayName = displayName;
    }

    /**
     * Reads a mode as sent by a plugin: {@code null} is {@link #ASK}; otherwise the {@link #value()}
     * (or the constant's name), in any case.
     *
     * @throws IllegalArgumentException for any other text
     */
    public static AccessMode parse(String text) {
        // A missing mode means ASK, which asks before every change.
        if (text == null) {
            return ASK;
        }
        // For example, " Full_Access " and "FULL_ACCESS" both become "full-access". Blank text
        // matches nothing and throws, and so does "read only".
        String wanted = text.strip().toLowerCase(Locale.ROOT).replace('_', '-');
        for (AccessMode mode : values()) {
            if (mode.value.equals(wanted)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown access mode '" + text
                + "'; use read-only, ask, auto or full-access.");
    }

    /** The wire form, as accepted by {@link #parse} and written to the action log. */
    public String value() {
        return value;
    }

    /** A readable name for messages and the log. */
    public String displayName() {
        return displayName;
    }
}
