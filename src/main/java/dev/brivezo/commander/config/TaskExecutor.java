package dev.brivezo.commander.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executor;

import lombok.extern.slf4j.Slf4j;

/**
 * The application's background executor: each task runs on its own virtual thread.
 * Stopped when the application exits.
 */
@Slf4j
public final class TaskExecutor implements Executor {

	/**
	 * No queue and no limit: every task gets a new virtual thread, named "task-0", "task-1", and
	 * so on.
	 */
	private final ExecutorService executor =
			Executors.newThreadPerTaskExecutor(Thread.ofVirtual().name("task-", 0).factory());

	@Override
	public void execute(Runnable task) {
		executor.execute(task);
	}

	/** Accepts no more tasks and gives the running ones a few seconds to finish. */
	public void stop() {
		executor.shutdown();
		try {
			if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
				log.warn("Background tasks still running at exit");
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller. Stop then returns without waiting any
			// longer.
			Thread.currentThread().interrupt();
		}
	}
}
