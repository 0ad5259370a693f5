/*
 * Installs itself as the JVM-wide default handler for uncaught exceptions, then logs each one.
 * When a display exists and the setting allows, it builds a text report and shows the dialog on
 * the Swing event thread. The user's answer can turn further offers off or save the edited report
 * to a file. An atomic flag keeps a second dialog from opening while one is showing.
 */
package dev.brivezo.commander.service;

import com.google.inject.Inject;

import dev.brivezo.commander.ui.CrashReportDialog;
import dev.brivezo.platform.BrivezoSettings;

import jakarta.annotation.PostConstruct;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * Handles exceptions no thread caught: logs them and, while setting
 * {@code diagnostics.offerErrorReports} allows, offers the {@link CrashReportDialog}. A report
 * the user chooses to send is written to the log directory as {@code crash-<time>.txt}, to go
 * with the logs; "never offer again" turns the setting off.
 */
@Slf4j
public class CrashReporter {

    /**
     * Gives file names that sort by time to the second.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    @Inject
    private BrivezoSettings settings;

    @Inject
    private AppVersion appVersion;

    /** One dialog at a time; errors raised while it is open are only logged. */
    private final AtomicBoolean offering = new AtomicBoolean();

    @PostConstruct
    public void install() {
        // Threads with their own handler bypass this one.
        Thread.setDefaultUncaughtExceptionHandler(this::uncaughtException);
    }

    void uncaughtException(Thread thread, Throwable error) {
        log.error("Uncaught exception in thread {}", thread.getName(), error);
        // Errors are always logged first; the flag is tested last, so it is only set when a dialog
        // will really be shown.
        if (GraphicsEnvironment.isHeadless()
                || !settings.getOrDefault("diagnostics", "offerErrorReports", true)
                || !offering.compareAndSet(false, true)) {
            return;
        }
        String report = buildReport(thread, error);
        // Resetting the flag in finally keeps later errors offerable even if the dialog throws.
        Runnable offer = () -> {
            try {
                // The active window is the dialog's parent and may be null when no window has
                // focus.
                CrashReportDialog.Result result = CrashReportDialog.showCrashReport(
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                        report, String.valueOf(error), appVersion.displayVersion(), osText(),
                        System.getProperty("java.version"));
                if (result.neverOfferAgain()) {
                    settings.set("diagnostics", "offerErrorReports", false);
                }
                if (result.send()) {
                    saveReport(result.report());
                }
            } finally {
                offering.set(false);
            }
        };
        // Swing needs the dialog on the event thread, so it runs directly there and is queued from
        // any other thread.
        if (SwingUtilities.isEventDispatchThread()) {
            offer.run();
        } else {
            SwingUtilities.invokeLater(offer);
        }
    }

    private String buildReport(Thread thread, Throwable error) {
        StringWriter trace = new StringWriter();
        // The printed trace includes the causes of the error.
        error.printStackTrace(new PrintWriter(trace));
        return "Brivezo Commander " + appVersion.displayVersion() + "\n"
                + osText() + ", Java " + System.getProperty("java.version") + "\n"
                + "Thread: " + thread.getName() + "\n\n"
                + trace;
    }

    private void saveReport(String report) {
        try {
            Path directory = Files.createDirectories(AppPaths.logDirectory());
            Path file = directory.resolve("crash-" + FILE_TIME.format(LocalDateTime.now()) + ".txt");
            // A null report is written as an empty file.
            Files.writeString(file, report == null ? "" : report);
            log.info("Crash report saved to {}", file);
        } catch (IOException e) {
            log.warn("Could not save the crash report: {}", e.getMessage());
        }
    }

    private static String osText() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " " + System.getProperty("os.arch");
    }
}
