/*
 * Splits one line of GDScript into RSyntaxTextArea tokens for syntax highlighting. getTokenList
 * scans the segment left to right and picks a branch by the current character, adding one token
 * per lexeme; classifyWord sorts names into keywords, literals, types, calls and plain
 * identifiers. An unclosed triple-quoted string is the only state carried across lines: the line
 * then ends on a string token instead of a null token, and the next call receives that type as
 * initialTokenType. isOperatorExpected looks back at tokens already added so that '%' and '.' can
 * be read either as operators or as prefixes. The overrides at the end give the editor its
 * comment, bracket, indent and occurrence-marking rules.
 */
package dev.brivezo.commander.common;

import java.util.Set;

import javax.swing.text.Segment;

import lombok.extern.slf4j.Slf4j;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenImpl;
import org.fife.ui.rsyntaxtextarea.TokenMakerBase;
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;

@Slf4j
public final class GdscriptTokenMaker extends TokenMakerBase {

    /**
     * classifyWord checks this set first, so a word listed here is a reserved word even if it also
     * fits a later rule.
     */
    private static final Set<String> keywords = Set.of(
            "if", "elif", "else", "for", "while", "match", "when",
            "break", "continue", "pass", "return",
            "class", "class_name", "extends", "is", "in", "as", "self", "super",
            "signal", "func", "static", "const", "enum", "var",
            "breakpoint", "preload", "await", "yield", "assert",
            "and", "or", "not",
            "tool", "export", "onready", "setget",
            "remote", "master", "puppet", "remotesync", "mastersync", "puppetsync"
    );

    private static final Set<String> constants = Set.of("PI", "TAU", "INF", "NAN");

    /**
     * These are classified as LITERAL_BOOLEAN, and null is included.
     */
    private static final Set<String> literals = Set.of("true", "false", "null");

    private static final Set<String> builtinTypes = Set.of(
            "void", "bool", "int", "float", "String", "StringName", "NodePath",
            "Vector2", "Vector2i", "Vector3", "Vector3i", "Vector4", "Vector4i",
            "Rect2", "Rect2i", "Transform2D", "Transform3D", "Plane", "Quaternion",
            "AABB", "Basis", "Projection", "Color", "RID", "Callable", "Signal",
            "Dictionary", "Array", "Object", "Variant"
    );

    /**
     * Maps the {@code text/gdscript} content type to this token maker.
     */
    public static void registerTokenMaker() {
        // Only AbstractTokenMakerFactory offers putMapping. Any other default factory leaves
        // text/gdscript unmapped and only logs a warning.
        if (TokenMakerFactory.getDefaultInstance() instanceof AbstractTokenMakerFactory factory) {
            factory.putMapping("text/gdscript", GdscriptTokenMaker.class.getName(), GdscriptTokenMaker.class.getClassLoader());
        } else {
            log.warn("No GDScript highlighting: the syntax factory is a {}", TokenMakerFactory.getDefaultInstance().getClass().getName());
        }
    }

    @Override
    public Token getTokenList(Segment segment, int initialTokenType, int startOffset) {
        resetTokenList();

        char[] array = segment.array;
        int end = segment.offset + segment.count;
        // Adding tokenOffset to an index into array gives the document offset of that character.
        int tokenOffset = startOffset - segment.offset;
        int i = segment.offset;

        // A string type on entry means the previous line ended inside a triple-quoted string of
        // that quote kind, so the scan first looks for its closing triple quote.
        if (initialTokenType == Token.LITERAL_STRING_DOUBLE_QUOTE
                || initialTokenType == Token.LITERAL_CHAR) {
            char quote = initialTokenType == Token.LITERAL_CHAR ? '\'' : '"';
            int closing = findTripleQuoteEnd(array, i, end, quote);
            if (closing < 0) {
                // There is no closing quote, so the whole line is string. Returning without a null
                // token leaves the string type as the line's last type, which the next line
                // continues.
                addToken(array, i, end - 1, initialTokenType, i + tokenOffset);
                return firstToken;
            }
            addToken(array, i, closing - 1, initialTokenType, i + tokenOffset);
            i = closing;
        }

        while (i < end) {
            char c = array[i];
            int tokenStart = i;

            if (c == ' ' || c == '\t' || c == '\f') {
                while (i < end && (array[i] == ' ' || array[i] == '\t' || array[i] == '\f')) {
                    i++;
                }
                addToken(array, tokenStart, i - 1, Token.WHITESPACE, tokenStart + tokenOffset);
                continue;
            }

            if (c == '#') {
                // A second '#' marks a documentation comment. Either kind runs to the end of the
                // line, so scanning stops here.
                boolean doc = i + 1 < end && array[i + 1] == '#';
                addToken(array, tokenStart, end - 1, doc ? Token.COMMENT_DOCUMENTATION : Token.COMMENT_EOL, tokenStart + tokenOffset);
                addNullToken();
                return firstToken;
            }

            int quoteIndex = i;
            // An r, & or ^ directly before a quote becomes part of the string token. Only r also
            // turns off backslash escapes below.
            if ((c == 'r' || c == '&' || c == '^') && i + 1 < end && (array[i + 1] == '"' || array[i + 1] == '\'')) {
                quoteIndex = i + 1;
            }
            if (array[quoteIndex] == '"' || array[quoteIndex] == '\'') {
                char quote = array[quoteIndex];
                int baseType = quote == '"' ? Token.LITERAL_STRING_DOUBLE_QUOTE : Token.LITERAL_CHAR;
                // Three equal quotes open a multi-line string. For """ab""" the search starts
                // after the opening quotes and returns the index just past the closing three, so
                // the token covers all eight characters.
                if (quoteIndex + 2 < end && array[quoteIndex + 1] == quote && array[quoteIndex + 2] == quote) {
                    int closing = findTripleQuoteEnd(array, quoteIndex + 3, end, quote);
                    // The string is unclosed on this line, so, as at the top, the string type is
                    // left as the last token and the next line continues it.
                    if (closing < 0) {
                        addToken(array, tokenStart, end - 1, baseType, tokenStart + tokenOffset);
                        return firstToken;
                    }
                    addToken(array, tokenStart, closing - 1, baseType, tokenStart + tokenOffset);
                    i = closing;
                    continue;
                }
                boolean raw = c == 'r';
                i = quoteIndex + 1;
                while (i < end && array[i] != quote) {
                    // In a non-raw string a backslash skips the character after it, so an escaped
                    // quote does not end the string.
                    i += raw || array[i] != '\\' ? 1 : 2;
                }
                // This takes in the closing quote, or stops at the line end when the string is
                // unterminated or an escape stepped past the end.
                i = Math.min(i + 1, end);
                addToken(array, tokenStart, i - 1, baseType, tokenStart + tokenOffset);
                continue;
            }

            if (c == '@' && i + 1 < end && isIdentifierStart(array[i + 1])) {
                i = skipIdentifier(array, i + 1, end);
                addToken(array, tokenStart, i - 1, Token.ANNOTATION, tokenStart + tokenOffset);
                continue;
            }

            // '$' always starts a node reference, but '%' does so only where no operand precedes
            // it. So in x % y it stays the modulo operator, while in = %Label it becomes a
            // reference.
            if ((c == '$' || (c == '%' && !isOperatorExpected()))
                    && i + 1 < end && (isIdentifierStart(array[i + 1]) || array[i + 1] == '"' || array[i + 1] == '\'')) {
                // A quoted node path runs to the matching quote, with no escape handling.
                if (array[i + 1] == '"' || array[i + 1] == '\'') {
                    char quote = array[i + 1];
                    i += 2;
                    while (i < end && array[i] != quote) {
                        i++;
                    }
                    i = Math.min(i + 1, end);
                } else {
                    i++;
                    // Only '$' paths may continue through '/', so $Player/Sprite is one token.
                    while (i < end && (isIdentifierPart(array[i]) || (c == '$' && array[i] == '/'))) {
                        i++;
                    }
                }
                addToken(array, tokenStart, i - 1, Token.VARIABLE, tokenStart + tokenOffset);
                continue;
            }

            // A leading '.' starts a number only where no operand precedes it, so .5 is scanned as
            // a float literal.
            if (Character.isDigit(c) || (c == '.' && i + 1 < end && Character.isDigit(array[i + 1]) && !isOperatorExpected())) {
                int tokenType = Token.LITERAL_NUMBER_DECIMAL_INT;
                // Both the 0x and 0b prefixes consume hex digits and underscores and give a
                // hexadecimal token.
                if (c == '0' && i + 1 < end && (array[i + 1] == 'x' || array[i + 1] == 'X'
                        || array[i + 1] == 'b' || array[i + 1] == 'B')) {
                    i += 2;
                    while (i < end && (Character.digit(array[i], 16) >= 0 || array[i] == '_')) {
                        i++;
                    }
                    tokenType = Token.LITERAL_NUMBER_HEXADECIMAL;
                } else {
                    while (i < end && (Character.isDigit(array[i]) || array[i] == '_')) {
                        i++;
                    }
                    // A dot followed by a letter or underscore is left as member access, so 1.abs
                    // keeps 1 as an integer token, while 1.5 and a trailing 1. become floats.
                    if (i < end && array[i] == '.'
                            && !(i + 1 < end && isIdentifierStart(array[i + 1]))) {
                        tokenType = Token.LITERAL_NUMBER_FLOAT;
                        i++;
                        while (i < end && (Character.isDigit(array[i]) || array[i] == '_')) {
                            i++;
                        }
                    }
                    // The exponent is taken only when a digit follows the e and its optional sign.
                    // So 2e-3 becomes a float, while in 2e the e is left to be scanned as an
                    // identifier.
                    if (i < end && (array[i] == 'e' || array[i] == 'E')) {
                        int exponent = i + 1;
                        if (exponent < end && (array[exponent] == '+' || array[exponent] == '-')) {
                            exponent++;
                        }
                        if (exponent < end && Character.isDigit(array[exponent])) {
                            tokenType = Token.LITERAL_NUMBER_FLOAT;
                            i = exponent;
                            while (i < end && (Character.isDigit(array[i]) || array[i] == '_')) {
                                i++;
                            }
                        }
                    }
                }
                addToken(array, tokenStart, i - 1, tokenType, tokenStart + tokenOffset);
                continue;
            }

            if (isIdentifierStart(c)) {
                i = skipIdentifier(array, i, end);
                String word = new String(array, tokenStart, i - tokenStart);
                addToken(array, tokenStart, i - 1, classifyWord(word, array, i, end), tokenStart + tokenOffset);
                continue;
            }

            // Any other character becomes a one-character token: brackets become separators and
            // everything else an operator, so += yields two tokens.
            int operatorType = c == '(' || c == ')' || c == '[' || c == ']' || c == '{' || c == '}'
                    ? Token.SEPARATOR : Token.OPERATOR;
            addToken(array, tokenStart, tokenStart, operatorType, tokenStart + tokenOffset);
            i++;
        }

        addNullToken();
        return firstToken;
    }

    private int classifyWord(String word, char[] array, int i, int end) {
        if (keywords.contains(word)) {
            return Token.RESERVED_WORD;
        }
        if (literals.contains(word)) {
            return Token.LITERAL_BOOLEAN;
        }
        if (constants.contains(word)) {
            return Token.RESERVED_WORD_2;
        }
        // Names that start with Packed and end with Array also count as built-in types.
        if (builtinTypes.contains(word)
                || (word.startsWith("Packed") && word.endsWith("Array"))
                || isClassName(word)) {
            return Token.DATA_TYPE;
        }
        // Spaces or tabs between a name and '(' still make it a function call, as in print (x).
        int j = i;
        while (j < end && (array[j] == ' ' || array[j] == '\t')) {
            j++;
        }
        return j < end && array[j] == '(' ? Token.FUNCTION : Token.IDENTIFIER;
    }

    private static boolean isClassName(String word) {
        // A class name starts in upper case and has a lower-case letter later, so Node2D qualifies
        // while MAX_SPEED stays an identifier.
        if (!Character.isUpperCase(word.charAt(0))) {
            return false;
        }
        for (int i = 1; i < word.length(); i++) {
            if (Character.isLowerCase(word.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the preceding non-whitespace token ends an operand (identifier,
     * literal, closing bracket or {@code self}), so that a following
     * {@code %} or {@code .} acts as an operator.
     */
    private boolean isOperatorExpected() {
        // Stepping back over one whitespace token is enough, because each run of spaces, tabs and
        // form feeds is merged into a single token.
        TokenImpl token = currentToken;
        if (token != null && token.getType() == Token.WHITESPACE) {
            token = previousToken;
        }
        // At the start of a line nothing precedes, so % and . are read as prefixes there.
        if (token == null) {
            return false;
        }

        final int type = token.getType();
        if (type == Token.SEPARATOR) {
            char c = token.charAt(0);
            return c == ')' || c == ']' || c == '}';
        }

        return type == Token.IDENTIFIER
                || type == Token.FUNCTION
                || type == Token.VARIABLE
                || type == Token.DATA_TYPE
                || type == Token.LITERAL_STRING_DOUBLE_QUOTE
                || type == Token.LITERAL_CHAR
                || type == Token.LITERAL_BOOLEAN
                || type == Token.RESERVED_WORD_2
                || type == Token.LITERAL_NUMBER_DECIMAL_INT
                || type == Token.LITERAL_NUMBER_FLOAT
                || type == Token.LITERAL_NUMBER_HEXADECIMAL
                || (type == Token.RESERVED_WORD && "self".equals(token.getLexeme()));
    }

    /**
     * Returns the index just past the closing three quotes, or -1 if none closes on this line. A
     * backslash skips the following character, so an escaped quote never counts.
     */
    private static int findTripleQuoteEnd(char[] array, int i, int end, char quote) {
        while (i < end) {
            if (array[i] == '\\') {
                i++;
            } else if (array[i] == quote && i + 2 < end && array[i + 1] == quote && array[i + 2] == quote) {
                return i + 3;
            }
            i++;
        }
        return -1;
    }

    private static int skipIdentifier(char[] array, int i, int end) {
        while (i < end && isIdentifierPart(array[i])) {
            i++;
        }
        return i;
    }

    private static boolean isIdentifierStart(char c) {
        return c == '_' || Character.isLetter(c);
    }

    private static boolean isIdentifierPart(char c) {
        return c == '_' || Character.isLetterOrDigit(c);
    }

    /**
     * Line comments are toggled with '#' and have no closing marker.
     */
    @Override
    public String[] getLineCommentStartAndEnd(int languageIndex) {
        return new String[]{"#", null};
    }

    /**
     * Occurrence marking is limited to plain names, function calls and node references.
     */
    @Override
    public boolean getMarkOccurrencesOfTokenType(int type) {
        return type == Token.IDENTIFIER
                || type == Token.FUNCTION
                || type == Token.VARIABLE;
    }

    @Override
    public boolean getShouldIndentNextLineAfter(Token token) {
        // The next line is indented after a token that is a lone colon or backslash, as at the end
        // of func f():.
        return token != null && token.length() == 1
                && (token.charAt(0) == ':' || token.charAt(0) == '\\');
    }

    @Override
    public String getBracketPairs() {
        return "{}()[]";
    }
}
