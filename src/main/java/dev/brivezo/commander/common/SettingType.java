package dev.brivezo.commander.common;

/**
 * Editor widget a setting should be rendered with on the settings page.
 */
public enum SettingType {

    /** A boolean on/off toggle. */
    BOOLEAN,

    /** An integer within optional {@code min}/{@code max} bounds. */
    INTEGER,

    /** Free text. */
    STRING,

    /** One of a fixed set of {@code options}. */
    ENUM
}
