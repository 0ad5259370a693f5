/*
 * Starts a system console in a given directory. openTerminal validates the directory and resolves
 * a command from the OS name and the TERMINAL and ComSpec environment variables. On Windows it
 * then starts the console through CreateProcessW with a ShellExecute fallback; elsewhere it uses a
 * ProcessBuilder with output discarded. openPowerShell works only on Windows and can request
 * elevation through the runas verb. Command resolution and argument building are static and take
 * the environment values and a command-exists predicate as parameters.
 */
package dev.brivezo.commander.service;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinUser;

import dev.brivezo.commander.common.Messages;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

/**
 * Launches an operating-system console from a file-system path.
 */

@Slf4j
public final class TerminalLauncher {

	/**
	 * Probed in list order on Linux, and the first name that is executable wins, so
	 * xdg-terminal-exec is chosen over xterm when both exist.
	 */
	private static final List<String> terminalEmulators = List.of(
			"xdg-terminal-exec",
			"x-terminal-emulator",
			"gnome-terminal",
			"konsole",
			"xfce4-terminal",
			"mate-terminal",
			"tilix",
			"kitty",
			"alacritty",
			"wezterm",
			"foot",
			"qterminal",
			"lxterminal",
			"kgx",
			"ghostty",
			"xterm",
			"urxvt",
			"st");

	/**
	 * Opens an operating-system console and returns once the console process has been started.
	 *
	 * @param workingDirectory directory used as the console working directory
	 */
	@SneakyThrows
	public void openTerminal(Path workingDirectory) {
		Path directory = requireWorkingDirectory(workingDirectory);
		String osName = System.getProperty("os.name", "");
		List<String> command = resolveTerminalCommand(
				osName,
				directory,
				System.getenv("TERMINAL"),
				System.getenv("ComSpec"),
				TerminalLauncher::isExecutableOnPath);

		// On Windows only the shell name from the resolved command is used, and the directory
		// becomes the process's working directory rather than an argument.
		if (isWindows(osName)) {
			// CreateProcess is tried first so the console can break away from Commander's job.
			launchWindowsConsole(command.getFirst(), directory);
			return;
		}

		// The directory is already absolute and normalized by requireWorkingDirectory.
		new ProcessBuilder(command)
				.directory(directory.toFile())
				.redirectInput(ProcessBuilder.Redirect.INHERIT)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD)
				.start();
	}

	/**
	 * Opens a PowerShell console for the selected directory. If the user declines the UAC elevation prompt, no error
	 * is raised.
	 */
	@SneakyThrows
	public void openPowerShell(Path workingDirectory, boolean elevate) {
		Path directory = requireWorkingDirectory(workingDirectory);
		String osName = System.getProperty("os.name", "");
		if (!isWindows(osName)) {
			throw new IOException(Messages.getMessage("console.powershell.windows.only"));
		}

		if (!elevate) {
			launchWindowsConsole("powershell.exe", directory);
			return;
		}

		// ShellExecute reports success with a value above 32 and an error code otherwise.
		long result = Shell32.INSTANCE.ShellExecute(
				null,
				"runas",
				"powershell.exe",
				buildPowerShellArgs(directory),
				directory.toString(),
				WinUser.SW_SHOWNORMAL).longValue();
		// 5 is the access-denied code ShellExecute returns when the user declines the UAC prompt,
		// so it is logged and treated as a quiet no-op.
		if (result == 5L) {
			log.info("Elevated PowerShell was not started: elevation was declined.");
			return;
		}
		// Any other value from 0 to 32 is a failure, and the code is passed into the localized
		// message.
		if (result <= 32L) {
			throw new IOException(Messages.formatMessage("console.elevated.powershell.failed", String.valueOf(result)));
		}
	}

	static String buildPowerShellArgs(Path workingDirectory) {
		// Doubling single quotes escapes them inside a PowerShell single-quoted string, so C:\it's
		// becomes 'C:\it''s'.
		String escapedPath = workingDirectory.toString().replace("'", "''");
		return "-NoExit -Command \"Set-Location -LiteralPath '" + escapedPath + "'\"";
	}


	@SneakyThrows
	static List<String> resolveTerminalCommand(
			String osName,
			Path workingDirectory,
			String configuredTerminal,
			String comSpec,
			Predicate<String> commandExists) {
		String normalized = osName.toLowerCase(Locale.ROOT);
		if (isWindows(normalized)) {
			// An unset or blank ComSpec falls back to cmd.exe; a set value is stripped of
			// surrounding whitespace.
			String shell = comSpec == null || comSpec.isBlank() ? "cmd.exe" : comSpec.strip();
			return List.of(shell);
		}
		if (normalized.contains("mac") || normalized.contains("darwin")) {
			// On macOS the directory is passed to Terminal through open -a, not through the
			// working directory.
			return List.of("open", "-a", "Terminal", workingDirectory.toString());
		}
		if (normalized.contains("linux")) {
			// A TERMINAL value is used only if the predicate accepts it, and it is started without
			// directory arguments, so the ProcessBuilder working directory supplies the location.
			String terminal = configuredTerminal(configuredTerminal, commandExists);
			if (terminal != null) {
				return List.of(terminal);
			}
			for (String candidate : terminalEmulators) {
				if (commandExists.test(candidate)) {
					return terminalArgs(candidate, workingDirectory);
				}
			}
			// Reached when no candidate exists; OS names that match none of the branches fall
			// through to the unsupported-OS exception.
			throw new IOException(Messages.getMessage("console.no.terminal"));
		}
		throw new IOException(Messages.formatMessage("console.unsupported.os", osName));
	}

	private static boolean isWindows(String osName) {
		return osName.toLowerCase(Locale.ROOT).startsWith("windows");
	}

	private static void launchWindowsConsole(String shell, Path workingDirectory) {
		// The first attempt asks for CREATE_BREAKAWAY_FROM_JOB, and the second retries without it.
		// If both fail, ShellExecute is tried last.
		if (createWindowsProcess(shell, workingDirectory, true)) {
			return;
		}
		if (createWindowsProcess(shell, workingDirectory, false)) {
			log.warn("System console {} could not break away from the launcher job; it will close with Commander.", shell);
			return;
		}
		shellOpen(shell, workingDirectory);
	}

	private static boolean createWindowsProcess(String shell, Path workingDirectory, boolean breakAwayFromJob) {
		int breakaway = breakAwayFromJob ? WinBase.CREATE_BREAKAWAY_FROM_JOB : 0;
		// CREATE_NEW_CONSOLE gives the shell its own window instead of sharing the launcher's
		// console.
		WinDef.DWORD flags = new WinDef.DWORD(WinBase.CREATE_NEW_CONSOLE | breakaway);
		WinBase.STARTUPINFO startupInfo = new WinBase.STARTUPINFO();
		// cb must hold the structure's size for CreateProcessW to accept the STARTUPINFO.
		startupInfo.cb = new WinDef.DWORD(startupInfo.size());
		WinBase.PROCESS_INFORMATION processInfo = new WinBase.PROCESS_INFORMATION();
		// CreateProcessW may write into the command-line buffer, so it gets a char array, and the
		// quotes keep a path containing spaces as one token.
		char[] commandLine = Native.toCharArray(quoteIfNeeded(shell));
		boolean started = Kernel32.INSTANCE.CreateProcessW(
				null,
				commandLine,
				null,
				null,
				false,
				flags,
				null,
				workingDirectory.toString(),
				startupInfo,
				processInfo);
		if (!started) {
			int error = Native.getLastError();
			// Access denied during the breakaway attempt leads to a retry without breakaway, so
			// only other failures are logged.
			if (!breakAwayFromJob || error != WinError.ERROR_ACCESS_DENIED) {
				log.warn("CreateProcess failed for {} (error={}, breakaway={})", shell, error, breakAwayFromJob);
			}
			return false;
		}
		// Both handles are closed at once; the console keeps running on its own and is not
		// tracked.
		Kernel32.INSTANCE.CloseHandle(processInfo.hThread);
		Kernel32.INSTANCE.CloseHandle(processInfo.hProcess);
		return true;
	}

	@SneakyThrows
	private static void shellOpen(String shell, Path workingDirectory) {
		long result = Shell32.INSTANCE.ShellExecute(
				null,
				"open",
				shell,
				null,
				workingDirectory.toString(),
				WinUser.SW_SHOWNORMAL).longValue();
		if (result <= 32L) {
			throw new IOException(Messages.formatMessage("console.start.failed", shell, String.valueOf(result)));
		}
	}

	static String quoteIfNeeded(String command) {
		// An already quoted string is left as is; C:\Program Files\a.exe becomes "C:\Program
		// Files\a.exe".
		return command.startsWith("\"") ? command : "\"" + command + "\"";
	}

	private static List<String> terminalArgs(String terminal, Path workingDirectory) {
		if ("xdg-terminal-exec".equals(terminal)) {
			// Only xdg-terminal-exec and konsole get an explicit directory flag; the others rely
			// on the ProcessBuilder working directory.
			return List.of(terminal, "--dir=" + workingDirectory);
		}
		if ("konsole".equals(terminal)) {
			return List.of(terminal, "--workdir", workingDirectory.toString());
		}
		return List.of(terminal);
	}

	@SneakyThrows
	private static Path requireWorkingDirectory(Path workingDirectory) {
		// A null path, a missing path or a regular file all become an IOException, thrown through
		// SneakyThrows.
		if (workingDirectory == null || !Files.isDirectory(workingDirectory)) {
			throw new IOException(Messages.getMessage("console.no.working.directory"));
		}
		return workingDirectory.toAbsolutePath().normalize();
	}

	private static String configuredTerminal(String configuredTerminal, Predicate<String> commandExists) {
		if (configuredTerminal == null || configuredTerminal.isBlank()) {
			return null;
		}
		String terminal = configuredTerminal.strip();
		// The stripped value is what gets returned, so surrounding spaces never reach
		// ProcessBuilder.
		return commandExists.test(terminal) ? terminal : null;
	}

	private static boolean isExecutableOnPath(String command) {
		Path asPath;
		try {
			asPath = Path.of(command);
			// Names with a directory part, such as /usr/bin/xterm or ./st, are checked directly
			// without a PATH lookup.
			if (asPath.isAbsolute() || asPath.getParent() != null) {
				return Files.isRegularFile(asPath) && Files.isExecutable(asPath);
			}
		} catch (InvalidPathException e) {
			// A command name that is not a valid path cannot resolve to an executable.
			return false;
		}

		String path = System.getenv("PATH");
		if (path == null || path.isBlank()) {
			return false;
		}
		// PATH is split on the platform separator, for example ":" on Linux, and Pattern.quote
		// keeps that separator literal; empty entries are skipped.
		for (String directory : path.split(Pattern.quote(File.pathSeparator))) {
			if (directory.isBlank()) {
				continue;
			}
			Path candidate = Path.of(directory).resolve(command);
			if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
				return true;
			}
		}
		return false;
	}
}
