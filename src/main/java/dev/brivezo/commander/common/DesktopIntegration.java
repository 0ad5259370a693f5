package dev.brivezo.commander.common;

import java.awt.Desktop;
import java.awt.desktop.AppReopenedListener;

import javax.swing.SwingUtilities;

/**
 * Hooks app-menu actions (About / Preferences / Quit) and the re-open event
 * into the native desktop integration where the platform supports them.
 *
 * <p>Callbacks are dispatched onto the Swing event dispatch thread.
 */
public class DesktopIntegration {

    /**
     * Register handlers for the app's native menu actions. Any callback that
     * is {@code null} leaves the corresponding menu item untouched.
     *
     * @param onAbout Run when the user picks About from the app menu.
     * @param onPreferences Run when the user picks Preferences / Settings.
     * @param onQuit Run when the user selects Quit. The system quit is
     *               cancelled, so the callback must close the app itself.
     */
    public static void installHandlers(Runnable onAbout, Runnable onPreferences, Runnable onQuit) {
        // Desktop.getDesktop() throws when desktop integration is unsupported (for example
        // headless), so return before calling it.
        if (!Desktop.isDesktopSupported()) {
            return;
        }
        Desktop desktop = Desktop.getDesktop();

        if (onAbout != null && desktop.isSupported(Desktop.Action.APP_ABOUT)) {
            // The platform calls handlers on a thread of its own, so each callback is handed to
            // the EDT with invokeLater.
            desktop.setAboutHandler(e -> SwingUtilities.invokeLater(onAbout));
        }
        if (onPreferences != null && desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
            desktop.setPreferencesHandler(e -> SwingUtilities.invokeLater(onPreferences));
        }
        if (onQuit != null && desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            desktop.setQuitHandler((e, response) -> {
                // Cancel the system-driven quit and let the callback perform
                // the shutdown on the EDT.
                response.cancelQuit();
                SwingUtilities.invokeLater(onQuit);
            });
        }
    }

    /**
     * Register a handler for when the user re-activates the application, e.g.
     * clicks the Dock icon. Does nothing where the platform does not support
     * the re-open event.
     *
     * @param onReopen invoked on the EDT when the application is re-opened
     */
    public static void installReopenListener(Runnable onReopen) {
        // Same guard as installHandlers: getDesktop() must not be reached on unsupported
        // platforms.
        if (!Desktop.isDesktopSupported()) {
            return;
        }
        Desktop desktop = Desktop.getDesktop();
        if (desktop.isSupported(Desktop.Action.APP_EVENT_REOPENED)) {
            // The cast picks AppReopenedListener as the lambda's target, because
            // addAppEventListener takes the broader SystemEventListener type.
            desktop.addAppEventListener((AppReopenedListener) e ->
                    SwingUtilities.invokeLater(onReopen));
        }
    }
}
