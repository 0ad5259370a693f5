package dev.brivezo.commander.ui.filePanel.model;

import dev.brivezo.platform.plugin.BrivezoMenuResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A sort command a file panel plugin offers among its function-key items.
 *
 * <p>An item is a sort command when its event type is {@code filepanel.sort.<mode>}, the mode
 * being a {@link SortMode} name in lower case with dots for underscores (for example
 * {@code filepanel.sort.name} or {@code filepanel.sort.modified.date}), or
 * {@code filepanel.sort.prompt}, which asks the user for the order.</p>
 *
 * @param label  the item's label
 * @param mode   the order it sets; {@code null} for the prompt
 * @param dialog whether it asks the user instead of setting an order
 */
public record SortDescriptor(String label, SortMode mode, boolean dialog) {

	private static final String PREFIX = "filepanel.sort.";

	/** The sort command behind a menu item, or {@code null} when the item is not one. */
	public static SortDescriptor from(BrivezoMenuResource item) {
		// A null item or event type is simply not a sort command.
		String eventType = item == null ? null : item.getEventType();
		if (eventType == null || !eventType.startsWith(PREFIX)) {
			return null;
		}
		String mode = eventType.substring(PREFIX.length());
		if (mode.equals("prompt")) {
			// The prompt carries no mode, only the dialog flag.
			return new SortDescriptor(item.getName(), null, true);
		}
		try {
			// "modified.date" becomes MODIFIED_DATE. An unknown name gives null rather than an
			// exception, so the list form skips it.
			return new SortDescriptor(item.getName(),
					SortMode.valueOf(mode.replace('.', '_').toUpperCase(Locale.ROOT)), false);
		} catch (IllegalArgumentException notAMode) {
			return null;
		}
	}

	/** The sort commands among the items, in their order. */
	public static List<SortDescriptor> from(List<BrivezoMenuResource> items) {
		List<SortDescriptor> descriptors = new ArrayList<>();
		if (items != null) {
			for (BrivezoMenuResource item : items) {
				SortDescriptor descriptor = from(item);
				if (descriptor != null) {
					descriptors.add(descriptor);
				}
			}
		}
		// Null items give an empty list.
		return descriptors;
	}
}
