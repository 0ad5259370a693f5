package dev.brivezo.commander.service;

import dev.brivezo.commander.common.Platform;

import java.awt.Desktop;
import java.io.File;
import java.util.List;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

/**
 * Opens files in the application the operating system associates with them.
 */
@Slf4j
public class ShortcutService {

	/**
	 * Opens the file with its system application: through {@link Desktop} where it can, otherwise
	 * with {@code xdg-open}, {@code open} or {@code start}. Failing to start one is thrown.
	 */
	@SneakyThrows
	public void open(File file) {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			Desktop.getDesktop().open(file);
			return;
		}
		List<String> command = Platform.isWindows() ? List.of("cmd", "/c", "start", "", file.getAbsolutePath())
				: Platform.isMac() ? List.of("open", file.getAbsolutePath())
				: List.of("xdg-open", file.getAbsolutePath());
		log.info("Opening {} with {}", file, command.getFirst());
		new ProcessBuilder(command)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD)
				.start();
	}
}
