/*
 * Maps full function-key captions, compared case-insensitively after trimming, to message keys for
 * a short strip caption and a tooltip description. The static initializer fills the table once.
 * Several captions share an entry; for example, Rename/Move and Move share one short key, and
 * Plugin and Plugins share both keys. Captions not in the table are shown as they are and also
 * serve as their own tooltip.
 */
package dev.brivezo.commander.ui.functionBar;

import dev.brivezo.commander.common.Messages;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shorthand captions and tooltips for the function-key bar.
 *
 * <p>Short strip labels are looked up under {@code fkey.<key>.short},
 * tooltip descriptions under {@code fkey.<key>.tip}.
 */
final class FunctionKeyLabels {

    /**
     * Keyed by the lower-cased caption; registering the same caption again would replace the
     * earlier entry.
     */
    private static final Map<String, LabelEntry> LABELS = new LinkedHashMap<>();

    /**
     * Holds the middle part of the two message keys, not the text itself, so the text is looked up
     * on every call.
     */
    private static final class LabelEntry {
        private final String shortKey;
        private final String tipKey;

        private LabelEntry(String shortKey, String tipKey) {
            this.shortKey = shortKey;
            this.tipKey = tipKey;
        }
    }

    static {
        register("Help", "help", "help");
        register("User Commands", "menu", "user.commands");
        register("View", "view", "view");
        register("Edit", "edit", "edit");
        register("Copy", "copy", "copy");
        register("Rename/Move", "renmov", "rename.move");
        register("Move", "renmov", "move");
        register("Make Folder", "mkdir", "make.folder");
        register("Delete", "delete", "delete");
        register("Pull-Down Menu", "pulldn", "pulldown");
        register("Quit", "quit", "quit");
        register("Plugin", "plugin", "plugin");
        register("Plugins", "plugin", "plugin");
        register("Screen", "screen", "screen");
        register("Delete Permanently", "delprm", "delete.permanently");
        register("Create file", "mkfile", "create.file");
        register("Go to path", "goto", "goto.path");
        register("Go to Folder", "goto", "goto.folder");
        register("Folders history", "hist", "folder.history");
        register("Folder History", "hist", "folder.history");
        register("View History", "vwhist", "view.history");
        register("History", "cmdhist", "history");
        register("Fullscreen", "fulscr", "screen");
        register("Left Panel", "left", "left.panel");
        register("Right Panel", "right", "right.panel");
        register("Hide Left", "hidel", "hide.left");
        register("Hide Right", "hider", "hide.right");
        register("Create Project", "mkproj", "create.project");
        register("Create bucket", "mkbckt", "create.bucket");
        register("Create secret", "mksecr", "create.secret");
        register("Create topic", "mktopic", "create.topic");
        register("Drive Information", "drvinf", "drive.information");
        register("View Resources", "view", "view.resources");
        register("New Server", "newsrv", "new.server");
        register("Edit Server", "edtsrv", "edit.server");
        register("Remove Server", "delsrv", "remove.server");
        register("New profile", "newprf", "new.profile");
        register("Edit profile", "edtprf", "edit.profile");
        register("Remove profile", "delprf", "remove.profile");
        register("Toggle Ovr", "ovr", "toggle.ovr");
        register("Extension", "ext", "extension");
    }

    private FunctionKeyLabels() { }

    /** Short strip caption while the verbose description moves into the tooltip. */
    static String shortLabel(String verboseLabel) {
        // Unknown captions come back as given, untrimmed, and null becomes an empty string. For
        // example, "  HELP " finds the help entry and returns the message under fkey.help.short.
        LabelEntry entry = findEntry(verboseLabel);
        return entry != null
                ? Messages.getMessage("fkey." + entry.shortKey + ".short")
                : (verboseLabel != null ? verboseLabel : "");
    }

    /** Full caption for hover: verbose title plus the concrete action description. */
    static String tooltipFor(String verboseLabel) {
        // Null or blank captions give a null tooltip, which turns the tooltip off. Known captions
        // get " - " and the tip text appended; for example, "Move" becomes "Move - " plus the
        // message under fkey.move.tip.
        if (verboseLabel == null || verboseLabel.isBlank()) {
            return null;
        }
        LabelEntry entry = findEntry(verboseLabel);
        return entry != null ? verboseLabel + " - " + Messages.getMessage("fkey." + entry.tipKey + ".tip") : verboseLabel;
    }

    private static LabelEntry findEntry(String verboseLabel) {
        // Lower-cases with the root locale so matching does not vary with the user's default
        // locale.
        return verboseLabel != null ? LABELS.get(verboseLabel.trim().toLowerCase(Locale.ROOT)) : null;
    }

    private static void register(String verboseLabel, String shortKey, String tipKey) {
        // Captions are stored lower-cased but not trimmed; the trimmed lookup matches them because
        // none of the registered captions has surrounding spaces.
        LABELS.put(verboseLabel.toLowerCase(Locale.ROOT), new LabelEntry(shortKey, tipKey));
    }
}
