package dev.brivezo.commander.service;

import java.awt.Desktop;
import java.io.File;
import java.util.List;
import java.util.Locale;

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
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		List<String> command = os.contains("win") ? List.of("cmd", "/c", "start", "", file.getAbsolutePath())
				: os.contains("mac") ? List.of("open", file.getAbsolutePath())
				: List.of("xdg-open", file.getAbsolutePath());
		log.info("Opening {} with {}", file, command.getFirst());
		new ProcessBuilder(command)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD)
				.start();
	}
}
