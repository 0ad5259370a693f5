package dev.brivezo.commander.sound;

import java.nio.file.Path;

/**
 * One sound of the library: a built-in tone or a WAV file the user imported.
 *
 * @param id      {@code brivezo:<name>} for built-ins, {@code user:<uuid>} for imports
 * @param name    the name shown in the lists
 * @param file    the WAV file
 * @param builtIn whether it ships with the application (read-only)
 */
record SoundEntry(String id, String name, Path file, boolean builtIn) {
}
