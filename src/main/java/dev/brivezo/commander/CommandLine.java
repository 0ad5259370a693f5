package dev.brivezo.commander;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.Getter;

/**
 * Parses Brivezo Commander command-line switches. Owns the option metadata –
 * both the parsing and the help text are generated from the same {@link Option}
 * definitions, so a new switch is added in exactly one place.
 *
 * <p>Handled switches ({@code --help} lists them):</p>
 * <ul>
 *   <li>{@code --help} – prints the option list and exits;</li>
 *   <li>{@code --clean} – resets saved local application state before starting.</li>
 * </ul>
 *
 * <p>Anything that is not a recognized switch (file paths or unknown switches,
 * for example) stays in {@link #getArgs()}.</p>
 */
@Getter
public final class CommandLine {

    /**
     * The switches Brivezo Commander understands.
     */
    enum Option {
        /**
         * Aliases go through the same dash stripping and lowercasing as the name, so -h, --h and
         * -? all select HELP.
         */
        HELP("help",
                "Show this list of arguments and exit.",
                "h", "?"),
        CLEAN("clean",
                "Start from a clean state: delete all saved settings, workspaces, themes, the EULA "
                        + "acceptance and local plugin approvals before starting. Installed plugins, "
                        + "downloaded updates and logs are kept."),;

        /** The switch name without the leading dash, for example {@code help}. */
        final String optionName;

        final String description;

        final List<String> aliases;

        Option(String optionName, String description, String... aliases) {
            this.optionName = optionName;
            this.description = description;
            this.aliases = List.of(aliases);
        }

        boolean matches(String name) {
            return optionName.equals(name) || aliases.contains(name);
        }
    }

    /** {@code --help} was requested – print {@link #usage()} and exit. */
    private final boolean help;

    /** {@code --clean} was requested – reset saved local application state. */
    private final boolean clean;

    /** All tokens that were not recognized switches, in command-line order. */
    private final List<String> args;

    private CommandLine(boolean help, boolean clean, List<String> args) {
        this.help = help;
        this.clean = clean;
        // List.copyOf gives getArgs() callers an unmodifiable list.
        this.args = List.copyOf(args);
    }

    /** Parses {@code arguments} (a JVM {@code args} array works directly). */
    public static CommandLine parse(String... arguments) {
        boolean help = false;
        boolean clean = false;
        List<String> args = new ArrayList<>();

        // A null array is parsed like an empty one. Repeating a switch just sets its flag again,
        // and unrecognized tokens keep their order.
        for (String argument : arguments == null ? new String[0] : arguments) {
            Option option = findOption(argument);
            if (option == Option.HELP) {
                help = true;
            } else if (option == Option.CLEAN) {
                clean = true;
            } else {
                args.add(argument);
            }
        }
        return new CommandLine(help, clean, args);
    }

    /**
     * The option named by {@code argument}, or {@code null} when {@code argument}
     * is not one of this application's switches.
     */
    private static Option findOption(String argument) {
        if (argument == null || !argument.startsWith("-")) {
            return null;
        }
        // One or two leading dashes are stripped and the rest is lowercased with Locale.ROOT, so
        // --HELP and -Help match. ---help leaves "-help" and matches nothing, and a bare "-" gives
        // an empty name that stays in args.
        String name = argument.substring(argument.startsWith("--") ? 2 : 1)
                .toLowerCase(Locale.ROOT);
        for (Option option : Option.values()) {
            if (option.matches(name)) {
                return option;
            }
        }
        return null;
    }

    /** The help text, generated from the {@link Option} definitions. */
    public static String usage() {
        final int maxLineLength = 78;

        StringBuilder usage = new StringBuilder()
                .append("Usage: brivezo [options]")
                .append(System.lineSeparator())
                .append(System.lineSeparator())
                .append("Options:")
                .append(System.lineSeparator());

        for (Option option : Option.values()) {
            // The left column is 13 characters: two spaces, the dashed name padded to 10, then one
            // space, e.g. "  -help      ". A name longer than 9 characters widens the column for
            // that option only.
            String indent = String.format("  %-10s ", "-" + option.optionName);
            String continuation = " ".repeat(indent.length());
            StringBuilder line = new StringBuilder(indent);

            for (String word : option.description.split(" ")) {
                // A line wraps only once it already holds a word, so a word longer than the space
                // after the indent still lands on its own line and runs past 78.
                if (line.length() > continuation.length()
                        && line.length() + 1 + word.length() > maxLineLength) {
                    usage.append(line).append(System.lineSeparator());
                    line = new StringBuilder(continuation);
                } else if (line.length() > continuation.length()) {
                    line.append(' ');
                }
                line.append(word);
            }
            usage.append(line).append(System.lineSeparator());
        }
        return usage.toString();
    }

}
