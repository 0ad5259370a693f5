package dev.brivezo.commander.event;

import dev.brivezo.platform.BrivezoThemeScheme;

/**
 * The theme scheme to show changed. A silent change (a live preview) is not saved.
 */
public record ThemeChangedEvent(Object source, BrivezoThemeScheme scheme, boolean silent) {

	/**
	 * A change made through this constructor is never silent.
	 */
	public ThemeChangedEvent(Object source, BrivezoThemeScheme scheme) {
		this(source, scheme, false);
	}

	public boolean isSilent() {
		return silent;
	}
}
