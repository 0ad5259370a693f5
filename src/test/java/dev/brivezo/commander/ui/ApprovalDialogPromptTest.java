/*
 * Checks that ApprovalDialogPrompt, while its dialog is open for a call from a worker thread,
 * still answers a second call made on the Swing event thread, and that the first call returns
 * false once its check reports it withdrawn. The worker call starts first, the test polls until a
 * JDialog is showing, then makes the event-thread call with a check that already reports true.
 */
package dev.brivezo.commander.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.brivezo.commander.actions.ApprovalPrompt;

import java.awt.Window;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The approval dialog on a real screen (Xvfb). */
class ApprovalDialogPromptTest {

    @Test
    void theEventThreadIsNotKeptWaitingWhileAnotherCallsDialogIsOpen() throws Exception {
        ApprovalDialogPrompt prompt = new ApprovalDialogPrompt();
        ApprovalPrompt.Request request = new ApprovalPrompt.Request("Make a folder?", "AI agent", null, Map.of(),
                null, null, null, null);
        AtomicBoolean withdrawn = new AtomicBoolean();
        CompletableFuture<Boolean> agent = CompletableFuture.supplyAsync(
                () -> prompt.decideUnlessCancelled(request, withdrawn::get));
        // Polls for up to 20 seconds in 20 ms steps; if no dialog appears in that time the loop
        // ends and the test goes on anyway.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (Arrays.stream(Window.getWindows()).noneMatch(window -> window instanceof JDialog && window.isShowing())
                && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }

        CompletableFuture<Boolean> fromEventThread = new CompletableFuture<>();
        // Runs on the event thread, so the 10 second get below fails if this call blocks the event
        // thread behind the open dialog.
        SwingUtilities.invokeLater(() -> fromEventThread.complete(prompt.decideUnlessCancelled(request, () -> true)));

        assertFalse(fromEventThread.get(10, TimeUnit.SECONDS));
        // Withdrawing the worker's call lets its open dialog end with a negative answer.
        withdrawn.set(true);
        assertFalse(agent.get(10, TimeUnit.SECONDS), "a withdrawn call is not approved");
    }
}
