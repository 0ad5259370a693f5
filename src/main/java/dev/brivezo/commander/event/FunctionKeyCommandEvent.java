package dev.brivezo.commander.event;

import dev.brivezo.platform.plugin.BrivezoMenuResource;

/**
 * A function key (F1-F12) was pressed or its button clicked, with the label shown and the
 * plugin menu resource mapped to it, if any.
 */
public record FunctionKeyCommandEvent(Object source, int functionKeyNumber, String label,
		BrivezoMenuResource menuResource) {
}
