package dev.brivezo.commander.transfer;

import lombok.Getter;

/**
 * One field of a transfer category, as the plugin declared it: its name, its kind and, for a secret,
 * the suffix of its keychain account.
 */
@Getter
public final class ExportField {

    private final String name;
    private final FieldKind kind;
    private final String credentialSuffix;

    public ExportField(String name, FieldKind kind, String credentialSuffix) {
        this.name = name;
        this.kind = kind;
        this.credentialSuffix = credentialSuffix;
    }

    public boolean isSecret() {
        return kind == FieldKind.SECRET;
    }
}
