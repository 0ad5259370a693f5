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
        // Copied so later changes to the caller's list never show through getProblems(). A null
        // list or null element fails here with NullPointerException.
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

        private final String categoryTitle;
        private final String rowLabel;
        private final ProblemKind kind;
        private final String detail;

        public ExportProblem(String categoryTitle, String rowLabel, ProblemKind kind, String detail) {
            this.categoryTitle = categoryTitle;
            this.rowLabel = rowLabel;
            this.kind = kind;
            this.detail = detail;
        }

        @Override
        public String toString() {
            // The detail is optional. Without it the text is just "category / row: KIND", with no
            // empty parentheses.
            return categoryTitle + " / " + rowLabel + ": " + kind + (detail == null ? "" : " (" + detail + ")");
        }

        public String getCategoryTitle() { return categoryTitle; }
        public String getRowLabel() { return rowLabel; }
        public ProblemKind getKind() { return kind; }
        public String getDetail() { return detail; }
    }
}
