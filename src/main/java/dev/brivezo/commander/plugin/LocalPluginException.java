package dev.brivezo.commander.plugin;

/**
 * A local plugin bundle was refused; the message is meant for the user.
 */
public class LocalPluginException extends Exception {

    /**
     * The message reaches the user as is, so pass localized text.
     */
    public LocalPluginException(String message) {
        super(message);
    }

    public LocalPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
