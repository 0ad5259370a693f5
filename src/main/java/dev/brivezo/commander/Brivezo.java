package dev.brivezo.commander;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import com.google.inject.Guice;
import com.google.inject.Injector;

import dev.brivezo.commander.common.DesktopIntegration;
import dev.brivezo.commander.config.AppConfig;
import dev.brivezo.commander.config.ApplicationModule;
import dev.brivezo.commander.config.TaskExecutor;
import dev.brivezo.commander.service.AppPaths;
import dev.brivezo.commander.service.SettingsStore;
import dev.brivezo.commander.workspace.WorkspaceManager;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.file.PathUtils;
import org.apache.commons.io.output.TeeOutputStream;

/**
 * Starts Brivezo Commander: one instance per home directory (a second start brings the
 * running one to the front), the injector, and the workspaces of the last session.
 * {@link #exit()} ends it.
 */
@Slf4j
public final class Brivezo {

	/**
	 * How long a second start waits for the running instance to answer before it gives up and
	 * exits with status 1.
	 */
	private static final Duration ACTIVATION_TIMEOUT = Duration.ofSeconds(10);

	/**
	 * What {@code --clean} keeps in the home directory besides the {@code commander.*} lock
	 * files: the logs, downloaded updates and installed plugins.
	 */
	private static final Set<String> KEPT_BY_CLEAN = Set.of("logs", "updates", "plugins");

	/**
	 * Makes exit() run its body once, even when several threads call it.
	 */
	private static final AtomicBoolean exiting = new AtomicBoolean();
	private static volatile SingleInstance singleInstance;
	private static volatile AppConfig config;
	private static volatile Injector injector;

	private Brivezo() {
	}

	public static void main(String[] args) {
		CommandLine commandLine = CommandLine.parse(args);
		if (commandLine.isHelp()) {
			System.out.print(CommandLine.usage());
			return;
		}

		Path home = AppPaths.home();
		// Runs before logToFile and clean, so a start that finds another instance exits here
		// without rotating that instance's log or deleting its files.
		singleInstance = acquireOrActivate(home);
		logToFile();
		try {
			// Runs before AppConfig and the injector exist, so nothing has read the settings it
			// deletes.
			if (commandLine.isClean()) {
				clean(home);
			}
			config = new AppConfig();
			injector = Guice.createInjector(new ApplicationModule(config));
			WorkspaceManager workspaceManager = injector.getInstance(WorkspaceManager.class);
			workspaceManager.restoreWorkspaces();
			// After the restore was queued on the EDT, so an activation finds the active workspace.
			singleInstance.setActivationHandler(workspaceManager::showActiveWindow);
			DesktopIntegration.installReopenListener(workspaceManager::showActiveWindow);
		} catch (IOException | RuntimeException e) {
			log.error("Brivezo Commander could not start", e);
			// The lock is released here because exit() is never reached on a failed start.
			singleInstance.close();
			System.exit(1);
		}
	}

	/**
	 * Ends the application: stops answering activations, runs the {@code @PreDestroy} methods
	 * (last created first), writes the settings, stops the background tasks, releases the
	 * single-instance lock and exits. Runs once; blocks, so it is called off the EDT.
	 */
	public static void exit() {
		if (!exiting.compareAndSet(false, true)) {
			return;
		}
		try {
			if (singleInstance != null) {
				// Stops activations first, so a second start cannot bring windows forward while
				// they are being destroyed.
				singleInstance.shutdownListener();
			}
			if (config != null) {
				config.destroy();
			}
			if (injector != null) {
				// Runs after the @PreDestroy methods, so settings they change are written too.
				injector.getInstance(SettingsStore.class).flush();
				injector.getInstance(TaskExecutor.class).stop();
			}
		} catch (RuntimeException e) {
			log.error("Shutdown failed", e);
		} finally {
			if (singleInstance != null) {
				singleInstance.close();
			}
			// Status 0 even when a shutdown step failed; the failure is only logged.
			System.exit(0);
		}
	}

	/** Holds the single-instance lock, or hands over to the instance already running and exits. */
	private static SingleInstance acquireOrActivate(Path home) {
		// NOT_RUNNING means the holder exited between acquire and activate, so the lock is tried
		// again. The loop ends only by acquiring or by exiting.
		while (true) {
			SingleInstance acquired = SingleInstance.acquire(home);
			if (acquired != null) {
				return acquired;
			}
			switch (SingleInstance.activateExisting(home, ACTIVATION_TIMEOUT)) {
				case ACTIVATED -> {
					log.info("Brivezo Commander already runs on {}; brought it to the front", home);
					System.exit(0);
				}
				case NO_RESPONSE -> {
					log.error("Brivezo Commander already runs on {} but does not answer", home);
					System.exit(1);
				}
				case NOT_RUNNING -> log.info("The running instance has just exited; starting");
			}
		}
	}

	/**
	 * Deletes the saved state in {@code home} ({@code --clean}): settings, workspaces, themes,
	 * the EULA acceptance, plugin approvals and other data. Keeps {@link #KEPT_BY_CLEAN} and the
	 * {@code commander.*} files of the lock this process holds.
	 */
	static void clean(Path home) throws IOException {
		List<Path> entries;
		try (Stream<Path> list = Files.list(home)) {
			// The listing is collected first, so entries are not deleted while the directory
			// stream is still open.
			entries = list.toList();
		}
		for (Path entry : entries) {
			String name = entry.getFileName().toString();
			// Any entry whose name starts with "commander." is kept, not only the lock files.
			if (!name.startsWith("commander.") && !KEPT_BY_CLEAN.contains(name)) {
				PathUtils.delete(entry);
			}
		}
		log.info("Cleaned the saved state in {}", home);
	}

	/**
	 * Copies the log (slf4j-simple writes to {@code System.err}) to {@code logs/brivezo.log};
	 * the previous run's log is kept as {@code brivezo.log.1}.
	 */
	private static void logToFile() {
		Path directory = AppPaths.logDirectory();
		try {
			Files.createDirectories(directory);
			Path file = directory.resolve("brivezo.log");
			// newOutputStream truncates the file, so the old log must be moved first. Only one
			// previous run is kept.
			if (Files.exists(file)) {
				Files.move(file, directory.resolve("brivezo.log.1"), REPLACE_EXISTING);
			}
			// The old System.err stays one branch of the tee, so output still reaches the console.
			// Autoflush sends each line to the file at once.
			System.setErr(new PrintStream(new TeeOutputStream(System.err, Files.newOutputStream(file)),
					true, StandardCharsets.UTF_8));
		} catch (IOException e) {
			log.warn("Could not write the log to {}: {}", directory, e.toString());
		}
	}
}
