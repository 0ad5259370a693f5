package dev.brivezo.commander.service;

import lombok.Value;

/**
 * The end-user license agreement as shipped: its version (null when the text names none) and
 * its full text.
 */
@Value
public class Eula {
    /**
     * Null when the text has no Version line; acceptance then stores an empty string.
     */
    String version;
    String text;
}
