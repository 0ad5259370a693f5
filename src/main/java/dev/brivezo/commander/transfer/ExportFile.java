package dev.brivezo.commander.transfer;

import java.time.LocalDate;

import lombok.Getter;

/**
 * The finished envelope: its bytes, and whether they are encrypted.
 */
public final class ExportFile {

    @Getter
    private final byte[] bytes;
    private final boolean encrypted;

    public ExportFile(byte[] bytes, boolean encrypted) {
        this.bytes = bytes;
        this.encrypted = encrypted;
    }

    /**
     * The suggested extension: {@code .nuclrx} when encrypted, {@code .json} otherwise.
     */
    public String extension() {
        return encrypted ? ".nuclrx" : ".json";
    }

    public String fileName(java.time.LocalDate date) {
        // LocalDate prints as ISO year-month-day, so exported names sort by date.
        return "brivezo-export-" + date + extension();
    }
}
