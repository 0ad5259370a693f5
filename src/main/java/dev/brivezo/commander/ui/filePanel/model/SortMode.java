package dev.brivezo.commander.ui.filePanel.model;

/**
 * The orders a file panel can list its entries in (see {@link FilePanelModel#sortComparator()}).
 */
public enum SortMode {
	/**
	 * Renaming a constant changes the filepanel.sort event type that selects it.
	 */
	NAME,
	SIZE,
	ACCESS_TIME,
	MODIFIED_DATE,
	CREATED_DATE,
	EXTENSION,
	DESCRIPTION,
	OWNER,
	UNSORTED
}
