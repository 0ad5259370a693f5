package dev.brivezo.commander.transfer;

import java.util.List;

import lombok.Getter;

/**
 * The export stopped. The complete list of problems is carried here.
 */
public final class ExportException extends Exception {

    @Getter
    private final List<ExportProblem> problems;

    public ExportException(List<ExportProblem> problems) {
        super("Export stopped: " + problems);
        this.problems = List.copyOf(problems);
    }

    public enum ProblemKind {
        /** A password could not be read. */
        PASSWORD_UNREADABLE,

        /** A key file could not be read. */
        KEY_FILE_UNREADABLE,

        /** A plain field carried something that looks like a credential. */
        SECRET_IN_FIELD
    }

    /**
     * One problem with one field of one row.
     */
    public static final class ExportProblem {

        private final String rowId;
        private final String fieldName;
        private final ProblemKind kind;
        private final String detail;

        public ExportProblem(String rowId, String fieldName, ProblemKind kind, String detail) {
            this.rowId = rowId;
            this.fieldName = fieldName;
            this.kind = kind;
            this.detail = detail;
        }

        @Override
        public String toString() {
            return rowId + " / " + fieldName + ": " + kind + (detail == null ? "" : " (" + detail + ")");
        }

        public String getRowId() { return rowId; }
        public String getFieldName() { return fieldName; }
        public ProblemKind getKind() { return kind; }
        public String getDetail() { return detail; }
    }
}
