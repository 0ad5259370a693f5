package dev.brivezo.commander.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Formatter dispatch for the multiline code editor: resolves a resource key
 * to a MIME content-type and formats the text accordingly.
 *
 * <p>Only over-long single-physical-line content is ever rewritten. The
 * formatters keep the existing text, only inserting line breaks and
 * indentation (dropping the blanks around them) at token boundaries found
 * by a minimal tokenizer, and they return the input unchanged on anything
 * they cannot confidently handle (heredocs, {@code case}, command
 * substitution inside quotes, SQL line comments, dollar-quoting, unbalanced
 * quotes).</p>
 */
public final class ScriptFormatter {

    /** MIME content-type by resource key. */
    private static final Map<String, String> MIME_TYPES = Map.of(
            "command", "text/unix",
            "script", "text/unix",
            "sql", "text/sql");

    /** A shell {@code case} sentence is always introduced by {@code case} preceded by a shell token delimiter; the word inside commands ({@code something-case}) never matches. */
    private static final Pattern CASE_KEYWORD_PATTERN = Pattern.compile("(^|[\\s;&|(])case\\s");

    private static final Pattern DOLLAR_TAG_PATTERN = Pattern.compile("\\$\\w*\\$");

    /** Words that start a new line at depth 0. */
    private static final Set<String> SQL_CLAUSE_KEYWORDS = Set.of(
            "FROM", "WHERE", "HAVING", "LIMIT", "OFFSET", "VALUES", "SET",
            "RETURNING", "UNION", "INTERSECT", "EXCEPT", "WINDOW");

    /** JOIN qualifiers: a JOIN or qualifier preceded by one of them stays on the line of the first qualifier. */
    private static final Set<String> JOIN_MODIFIERS = Set.of(
            "LEFT", "RIGHT", "INNER", "FULL", "CROSS", "NATURAL", "OUTER");

    private ScriptFormatter() {}

    /** Content-type for the resource key, or null when there is no formatter. */
    public static String lookupMimeType(String resourceKey) {
        // Map.of rejects a null lookup key with NullPointerException, so resourceKey must be
        // non-null.
        return MIME_TYPES.get(resourceKey);
    }

    /** Formats the text per the content-type of its resource key; unknown keys return the text unchanged. */
    public static String formatForMimeType(String resourceKey, String text) {
        var mimeType = lookupMimeType(resourceKey);
        return mimeType == null ? text : formatByType(text, mimeType);
    }

    static String formatByType(String text, String mimeType) {
        return switch (mimeType) {
            case "text/unix" -> formatShellCommand(text);
            case "text/sql" -> formatSql(text);
            default -> text;
        };
    }

    /** Only an over-long single physical line is ever considered for rewriting. */
    private static boolean isLongSingleLine(String text) {
        // Exactly 80 characters is left as is; only '\n' counts as a line break.
        return text.length() > 80 && text.indexOf('\n') < 0;
    }

    /**
     * Breaks a one-liner at top-level command operators ({@code &&}, {@code ||},
     * {@code |}, {@code ;}). Break points are found by a minimal tokenizer that
     * skips quotes, backslash escapes and nested {@code ( )}/{@code [[ ]]}
     * groups; a trailing shell comment is copied verbatim. The text is left
     * alone on heredocs, {@code case} sentences, command substitution inside
     * quotes and unbalanced quotes.
     */
    static String formatShellCommand(String text) {
        // Any "<<" or case-sensitive "case " match skips formatting, even inside quotes.
        if (!isLongSingleLine(text)
                || text.contains("<<")
                || CASE_KEYWORD_PATTERN.matcher(text).find()) {
            return text;
        }
        var out = new StringBuilder();
        var length = text.length();
        var depth = 0;
        for (var i = 0; i < length; i++) {
            var ch = text.charAt(i);
            if (ch == '\\') {
                // Escaped character copied verbatim, never a token boundary.
                out.append(ch);
                if (i + 1 < length) {
                    out.append(text.charAt(++i));
                }
            } else if (ch == '\'' || ch == '"' || ch == '`') {
                var end = findQuoteEnd(text, i);
                if (end < 0) {
                    // Unbalanced quote: never guess, leave the text untouched.
                    return text;
                }
                var quoted = text.substring(i, end + 1);
                // Single quotes never expand, so only double-quoted or backtick text is checked
                // for substitutions.
                if (ch != '\'' && (quoted.contains("$(")
                        || (ch == '"' && quoted.indexOf('`') >= 0))) {
                    // Command substitution inside quotes: step aside.
                    return text;
                }
                out.append(quoted);
                i = end;
            } else if (ch == '#' && (i == 0 || Character.isWhitespace(text.charAt(i - 1)))) {
                // Shell comment to the end of the line: verbatim, never split.
                out.append(text, i, length);
                break;
            } else {
                if (ch == '(' || text.startsWith("[[", i)) {
                    // Subshells, substitutions and [[ tests: no splits inside.
                    depth++;
                } else if ((ch == ')' || text.startsWith("]]", i)) && depth > 0) {
                    depth--;
                }
                String token = null;
                if (depth == 0) {
                    if (text.startsWith("&&", i) || text.startsWith("||", i)) {
                        token = text.substring(i, i + 2);
                    } else if (ch == '|' && !text.startsWith("|&", i)
                            && (i == 0 || text.charAt(i - 1) != '>')) {
                        // Single pipe (the >| redirection stays joint).
                        token = "|";
                    } else if (ch == ';') {
                        token = ";";
                    }
                }
                if (token == null) {
                    out.append(ch);
                } else {
                    // Line break after the operator; continuation lines of && || | are indented.
                    var end = i + token.length();
                    // Only spaces are dropped after an operator; a tab stays and begins the
                    // continuation line.
                    while (end < length && text.charAt(end) == ' ') {
                        end++;
                    }
                    if (end >= length) {
                        // Operator at the very end: copy the rest as is.
                        out.append(text, i, length);
                        break;
                    }
                    out.append(token).append('\n');
                    // Example: "a && b | c; d" becomes "a &&", "  b |", "  c;" and "d"; lines
                    // after ";" are not indented.
                    if (!token.equals(";")) {
                        out.append("  ");
                    }
                    // The loop increment moves past the skipped blanks.
                    i = end - 1;
                }
            }
        }
        return out.toString();
    }

    /** Index of the matching closing quote; backslash escapes are honored except in plain single quotes. */
    private static int findQuoteEnd(String text, int openIndex) {
        var quote = text.charAt(openIndex);
        for (var i = openIndex + 1; i < text.length(); i++) {
            var ch = text.charAt(i);
            // A backslash skips the next character in double quotes and backticks, so an escaped
            // quote does not close them.
            if (ch == '\\' && quote != '\'') {
                i++;
            } else if (ch == quote) {
                return i;
            }
        }
        return -1;
    }

    /**
     * SQL formatter in place: every clause keyword ({@code FROM}, {@code JOIN},
     * {@code WHERE}, {@code GROUP BY}, ...) of a top-level statement starts its
     * own line in the first column, and {@code AND}/{@code OR} of
     * {@code WHERE}, {@code HAVING} and {@code ON} conditions start a line two
     * spaces deeper. Parenthesized subqueries, {@code CASE} expressions and
     * {@code BETWEEN ... AND} stay as written. Gives up (returns the text
     * unchanged) on {@code --}/{@code #} comments, unterminated block comments,
     * unmatched quotes and {@code $$} dollar-quoting.
     */
    static String formatSql(String text) {
        // Any "$tag$" or "$$" anywhere, including inside strings, makes the formatter give up.
        if (!isLongSingleLine(text) || DOLLAR_TAG_PATTERN.matcher(text).find()) {
            return text;
        }
        var tokens = tokenize(text);
        if (tokens == null) {
            return text;
        }
        var out = new StringBuilder();
        var depth = 0;
        var caseDepth = 0;
        var onAlignment = false;
        var logicalAlignment = "  ";
        var betweenPending = false;
        for (var i = 0; i < tokens.size(); i++) {
            var token = tokens.get(i);
            if (token.isBlank()) {
                out.append(token);
                continue;
            }
            if (token.equals("(")) {
                depth++;
            } else if (token.equals(")") && depth > 0) {
                depth--;
            }
            String prefix = null;
            // The first token never gets a break (out is empty), and a word after "." is a
            // qualified name such as t.from, not a keyword.
            if (depth == 0 && isWordToken(token) && !out.isEmpty()
                    && !(i > 0 && tokens.get(i - 1).equals("."))) {
                // Locale.ROOT keeps upper-casing independent of the default locale, such as
                // Turkish dotless i.
                var word = token.toUpperCase(Locale.ROOT);
                var previousWord = peekWord(tokens, i, -1);
                var nextWord = peekWord(tokens, i, 1);
                switch (word) {
                    case "CASE" -> caseDepth++;
                    // Clamped at zero so an END without a matching CASE cannot make later clauses
                    // stay inline.
                    case "END" -> caseDepth = Math.max(0, caseDepth - 1);
                    case "BETWEEN" -> betweenPending = true;
                    case "AND" -> {
                        // The first AND after BETWEEN is its bound, not a condition, so it stays
                        // inline and is consumed.
                        if (betweenPending) {
                            betweenPending = false;
                        } else if (onAlignment && caseDepth == 0) {
                            prefix = logicalAlignment;
                        }
                    }
                    case "OR" -> prefix = onAlignment && caseDepth == 0 ? logicalAlignment : null;
                    // ON keeps its JOIN line; it only turns on the two-space AND/OR breaks that
                    // follow.
                    case "ON" -> onAlignment = !"CONFLICT".equals(nextWord); // ON CONFLICT is no join condition
                    case "GROUP", "ORDER", "PARTITION" -> {
                        if ("BY".equals(nextWord) && caseDepth == 0) {
                            prefix = "";
                            onAlignment = false;
                        }
                    }
                    case "JOIN" -> {
                        // In "LEFT OUTER JOIN" the break is placed at LEFT; OUTER and JOIN stay on
                        // its line.
                        if (!JOIN_MODIFIERS.contains(previousWord)) {
                            prefix = "";
                        }
                        onAlignment = false;
                    }
                    default -> {
                        if (caseDepth > 0) {
                            // Inside CASE, clause keywords stay on the same line.
                        } else if (SQL_CLAUSE_KEYWORDS.contains(word)) {
                            prefix = "";
                            // Only WHERE and HAVING enable AND/OR breaks; every other clause
                            // keyword turns them off.
                            onAlignment = word.equals("WHERE") || word.equals("HAVING");
                        } else if (JOIN_MODIFIERS.contains(word)
                                && !JOIN_MODIFIERS.contains(previousWord)
                                && ("JOIN".equals(nextWord) || JOIN_MODIFIERS.contains(nextWord))) {
                            prefix = "";
                            onAlignment = false;
                        }
                    }
                }
            }
            if (prefix != null) {
                // Only ' ' is trimmed before the newline; tabs before a break are kept.
                trimTrailingSpaces(out);
                out.append('\n').append(prefix);
            }
            out.append(token);
            if (token.equals(";") && depth == 0 && i + 1 < tokens.size()) {
                // Statement end: the next statement starts on its own line.
                trimTrailingSpaces(out);
                out.append('\n');
                // Skipping the following blank keeps the next statement in the first column; depth
                // is not reset.
                if (tokens.get(i + 1).isBlank()) {
                    i++;
                }
                caseDepth = 0;
                onAlignment = false;
                betweenPending = false;
            }
        }
        return out.toString();
    }

    /** Tokenizer with quote and comment awareness; null when the text contains a construct the formatter must not touch. */
    private static List<String> tokenize(String text) {
        var tokens = new ArrayList<String>();
        var length = text.length();
        var i = 0;
        while (i < length) {
            var start = i;
            var ch = text.charAt(i);
            if (Character.isWhitespace(ch)) {
                while (i < length && Character.isWhitespace(text.charAt(i))) {
                    i++;
                }
            } else if (text.startsWith("--", i) || ch == '#') {
                return null; // line comment: give up
            } else if (text.startsWith("/*", i)) {
                var end = text.indexOf("*/", i + 2);
                if (end < 0) {
                    return null;
                }
                // A block comment becomes one token starting with "/", so it is never taken for a
                // keyword.
                i = end + 2;
            } else if (ch == '\'' || ch == '"' || ch == '`') {
                i = findSqlQuoteEnd(text, i);
                if (i < 0) {
                    return null; // unmatched quote: never guess
                }
            } else if (isWordChar(ch)) {
                while (i < length && isWordChar(text.charAt(i))) {
                    i++;
                }
            } else {
                i++;
            }
            // Every branch advances i by at least one, so no token is empty and isWordToken can
            // read charAt(0).
            tokens.add(text.substring(start, i));
        }
        return tokens;
    }

    /** End index of a quoted string starting at openIndex; doubled quotes escape themselves, backslashes escape except in backticks. */
    private static int findSqlQuoteEnd(String text, int openIndex) {
        var quote = text.charAt(openIndex);
        var i = openIndex + 1;
        while (i < text.length()) {
            var ch = text.charAt(i);
            // A backslash as the last character pushes i past the end, so the string counts as
            // unterminated.
            if (ch == '\\' && quote != '`') {
                i++;
            } else if (ch == quote) {
                // Example: in 'it''s' the doubled quote continues the string instead of closing
                // it.
                if (i + 1 < text.length() && text.charAt(i + 1) == quote) {
                    i++; // doubled quote mark escapes itself
                } else {
                    return i + 1;
                }
            }
            i++;
        }
        return -1;
    }

    /** Next non-whitespace neighbor in the direction, upper-cased; {@code ""} for non-words. */
    private static String peekWord(List<String> tokens, int index, int direction) {
        for (var i = index + direction; i >= 0 && i < tokens.size(); i += direction) {
            var token = tokens.get(i);
            if (!token.isBlank()) {
                // Returns "" for punctuation, quotes and the text edges, so set lookups with it
                // never match.
                return isWordToken(token) ? token.toUpperCase(Locale.ROOT) : "";
            }
        }
        return "";
    }

    private static boolean isWordToken(String token) {
        // Tokens starting with a digit or "$" are never words, so numbers and "$1" placeholders
        // are never keywords.
        return Character.isLetter(token.charAt(0)) || token.charAt(0) == '_';
    }

    private static boolean isWordChar(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$';
    }

    private static void trimTrailingSpaces(StringBuilder out) {
        var length = out.length();
        while (length > 0 && out.charAt(length - 1) == ' ') {
            length--;
        }
        out.setLength(length);
    }
}
