/*
 * Checks that one home directory admits one running instance. A second acquire returns null, and
 * activation requests reach the holder's handler, even one sent before the handler is set. Closing
 * removes the endpoint file, so activation then reports NOT_RUNNING and the home can be acquired
 * again.
 */
package dev.brivezo.commander;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.commander.SingleInstance.ActivationResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SingleInstanceTest {

	private static final Duration TIMEOUT = Duration.ofSeconds(5);

	@TempDir
	Path home;

	@Test
	void aSecondStartBringsTheRunningInstanceToTheFront() throws Exception {
		Semaphore activations = new Semaphore(0);
		// This instance holds the home until the finally block closes it.
		SingleInstance running = SingleInstance.acquire(home);
		try {
			assertNull(SingleInstance.acquire(home));
			// Arrives before the workspaces are up: delivered once the handler is set.
			assertEquals(ActivationResult.ACTIVATED, SingleInstance.activateExisting(home, TIMEOUT));
			running.setActivationHandler(activations::release);
			// The semaphore starts at zero, so this succeeds only if the handler released a permit
			// within five seconds.
			assertTrue(activations.tryAcquire(5, TimeUnit.SECONDS));

			// A second request after the handler is set must arrive as its own activation, giving
			// a second permit.
			assertEquals(ActivationResult.ACTIVATED, SingleInstance.activateExisting(home, TIMEOUT));
			assertTrue(activations.tryAcquire(5, TimeUnit.SECONDS));
		} finally {
			running.close();
		}
		assertFalse(Files.exists(home.resolve("commander.endpoint")));
		assertEquals(ActivationResult.NOT_RUNNING, SingleInstance.activateExisting(home, TIMEOUT));
		// If acquire returned null here, close would throw, so this line fails unless the home is
		// free again.
		SingleInstance.acquire(home).close();
	}
}
