/*
 * Creates the log directory if it is missing, then starts the platform's folder-opening command on
 * it, choosing explorer.exe, open or xdg-open from the os.name property. The command and the
 * process setup are static helpers that take the OS name as a parameter. Only on the xdg-open path
 * does openLogDirectory wait briefly for the process and turn a nonzero exit code into an
 * IOException.
 */
package dev.brivezo.commander.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

/**
 * Opens Brivezo log directory in operating system file manager.
 */

@Slf4j
public final class LogDirectoryOpener {

	/**
	 * Opens logs directory and returns once operating system file manager is launched.
	 */
	@SneakyThrows
	public void openLogDirectory() {
		Path directory = logDirectory();
		// createDirectories returns the path and does not fail when the folder already exists, so
		// the opener is never pointed at a missing folder.
		directory = Files.createDirectories(directory);
		log.info("Opening log directory: {}", directory);
		String osName = System.getProperty("os.name", "");
		Process p = createOpenProcess(directory, osName).start();
		if (isLinux(osName)) {
			// Give xdg-open a moment to report a failure through its exit code.
			try {
				// waitFor returns false if the process is still running after five seconds, and
				// that case counts as success.
				if (p.waitFor(5, TimeUnit.SECONDS) && p.exitValue() != 0) {
					throw new IOException("No application is set up to open folders (xdg-open exited with " + p.exitValue() + ")");
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag, and the method then returns without raising an
				// error.
				Thread.currentThread().interrupt();
			}
		}
	}

	static boolean isLinux(String osName) {
		String normalized = osName.toLowerCase(Locale.ROOT);
		// Anything that is not Windows or macOS counts as Linux here, matching the xdg-open
		// fallback in openCommand; for example "FreeBSD" and an empty name both give true.
		return !normalized.startsWith("windows") && !normalized.contains("mac") && !normalized.contains("darwin");
	}	

	/**
	 * Returns Brivezo log directory.
	 *
	 * @return log directory
	 */

	public static Path logDirectory() {
		return AppPaths.logDirectory();
	}

	static List<String> openCommand(String osName, Path directory) {
		String normalized = osName.toLowerCase(Locale.ROOT);
		Path absoluteDirectory = directory.toAbsolutePath().normalize();
		if (normalized.startsWith("windows")) {
			return List.of("explorer.exe", absoluteDirectory.toString());
		}
		if (normalized.contains("mac") || normalized.contains("darwin")) {
			return List.of("open", absoluteDirectory.toString());
		}
		return List.of("xdg-open", absoluteDirectory.toString());
	}

	static ProcessBuilder createOpenProcess(Path directory, String osName) {
		return new ProcessBuilder(openCommand(osName, directory))
				.directory(directory.toAbsolutePath().normalize().toFile())
				.redirectInput(ProcessBuilder.Redirect.INHERIT)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD);
	}
}
