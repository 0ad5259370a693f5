package dev.brivezo.commander.transfer;

import java.util.regex.Pattern;

/**
 * The checks every text a plugin or an export file hands over must pass: a length limit and the
 * characters allowed.
 */
public final class ExportValidators {

    /**
     * A type starts with a lower-case letter and is 1 to 64 characters long, e.g. "connections".
     */
    private static final Pattern TYPE = Pattern.compile("[a-z][a-z0-9._-]{0,63}");
    private static final Pattern FIELD_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_.-]{0,63}");

    private ExportValidators() {
    }

    /** A field value: up to 8192 characters, line breaks and tabs allowed, no other control characters. */
    public static boolean isValueText(String value) {
        // Character.isISOControl covers U+0000 to U+001F and U+007F to U+009F. So NUL, escape and
        // C1 controls are refused, while line feed, carriage return and tab pass.
        return value != null && value.length() <= 8192 && value.chars().noneMatch(
                c -> Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t');
    }

    /** A category type such as {@code connections}. */
    public static boolean isType(String value) {
        return value != null && TYPE.matcher(value).matches();
    }

    /** One line of up to 512 characters that is not blank. */
    public static boolean isNonBlankText(String value) {
        return value != null && !value.isBlank() && value.length() <= 512
                && value.chars().noneMatch(Character::isISOControl);
    }

    /** A field name such as {@code identityFile}. */
    public static boolean isFieldName(String value) {
        return value != null && FIELD_NAME.matcher(value).matches();
    }

    /** Text that may become part of a keychain account name: no '|' and no NUL. */
    public static boolean isSafeLabel(String value) {
        // NUL is already refused by isNonBlankText, since it is an ISO control. The limit of 128
        // is tighter than its 512.
        return isNonBlankText(value) && value.length() <= 128 && value.indexOf('|') < 0;
    }
}
