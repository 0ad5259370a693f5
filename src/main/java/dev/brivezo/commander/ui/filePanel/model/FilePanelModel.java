package dev.brivezo.commander.ui.filePanel.model;

import dev.brivezo.commander.plugin.PluginMetadata;
import dev.brivezo.commander.ui.filePanel.FilePanel;
import dev.brivezo.commander.ui.filePanel.common.FileTypes;
import dev.brivezo.commander.ui.filePanel.controller.FilePanelController;
import dev.brivezo.platform.BrivezoThemeScheme;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.awt.Color;
import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.UIManager;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Equality and hash code cover every field except the controller, including sort state and
 * directory, so the hash code changes whenever a setter or setSortMode runs.
 */
@EqualsAndHashCode
public class FilePanelModel {

	@Getter
	private FileTableModel tableModel;

	/**
	 * The resources the user has marked in this panel.
	 */
	@Getter
	private final ResourceSelection selection = new ResourceSelection();

	@Setter @Getter
	private FilePanelBrivezoPlugin plugin;

	@Setter @Getter
	private PluginMetadata metadata;

	@Setter @Getter
	private BrivezoResource currentDirectory;

	@Setter @Getter
	private FilePanelBrivezoPlugin.BrivezoResourceData loadedEntries;

	@Getter
	private SortMode sortMode = SortMode.NAME;

	@Getter
	private boolean sortReversed = false;

	@Getter
	@EqualsAndHashCode.Exclude
	private FilePanelController controller;

	public FilePanelModel(FilePanelController controller) {
		this.controller = controller;
		tableModel = new FileTableModel();
	}

	public int getRowCount() {
		return tableModel.getRowCount();
	}

	/**
	 * Colour of a row's file name for an unmarked file.
	 *
	 * <p>Hidden and system files get the {@code "file-hilight-hidden"} colour,
	 * executables the {@code "file-hilight-executable"} colour; a theme entry
	 * for the file's extension wins over either default.</p>
	 */
	public Color getFileColor(BrivezoResource resource) {
		Color base = controller.getPanelView().getPanel().getTable().getForeground();

		// Checked first so the parent entry keeps the plain foreground even when reported hidden.
		if (FilePanel.isParentEntry(resource)) {
			return base;
		}
		BrivezoThemeScheme theme = controller.getPluginContext().getTheme();
		if (resource.isHidden() || resource.isSystem()) {
			return theme != null
					? theme.color("file-hilight-hidden", new Color(120, 120, 120))
					: new Color(120, 120, 120);
		}

		if (resource.isFolder()) {
			return base;
		}

		String extension = extensionOf(resource.getName());
		Color color = base;
		boolean isExecutable = resource.getMetadata(
				"is_executable",
				false
		);
		if (isExecutable) {
			Color executableDefault = new Color(231, 92, 92);
			color = theme != null
					? theme.color("file-hilight-executable", executableDefault)
					: executableDefault;
		}

		// The extension's theme entry falls back to the executable colour or the foreground, so it
		// overrides either. Names without an extension pass "".
		return theme != null
				? theme.color(FileTypes.colorKeyFor(extension), color)
				: color;
	}

	/**
	 * Colour of a marked row's file name — an amber picked against the panel
	 * background.
	 */
	public Color getMarkColor() {
		Color background = controller.getPanelView().getPanel().getTable().getBackground();
		// A channel average of at least 128 counts as light, e.g. (200,200,200) averages 200. A
		// null background counts as dark.
		boolean lightBackground = background != null
				&& (background.getRed() + background.getGreen() + background.getBlue()) / 3 >= 128;

		Color color = lightBackground
				? new Color(0xB07C00)  // darker amber for a light background
				: new Color(0xFFD54F); // bright amber for a dark or unknown background

		BrivezoThemeScheme theme = controller.getPluginContext().getTheme();
		return theme != null ? theme.color("file-mark", color) : color;
	}

	/**
	 * Background laid under a marked row — a tone close to the panel background
	 * in the same hue as {@link #getMarkColor()}.
	 */
	public Color getMarkBackgroundColor() {
		Color background = controller.getPanelView().getPanel().getTable().getBackground();
		if (background == null) {
			background = Color.BLACK;
		}

		// Mixes 18% of the mark colour into the background: bright amber (255,213,79) on black
		// gives (46,38,14).
		Color color = blend(getMarkColor(), background, 0.18f);

		BrivezoThemeScheme theme = controller.getPluginContext().getTheme();
		return theme != null ? theme.color("file-mark-background", color) : color;
	}

	/**
	 * Background of a selected row's cells, derived from the table's selection
	 * background and, for marked rows, the mark background.
	 */
	public Color getSelectionColor(boolean cursor, boolean marked) {
		JTable table = controller.getPanelView().getPanel().getTable();

		Color laf = table.getSelectionBackground();
		// Without a look-and-feel selection colour, the cell gets the plain table background,
		// marked or not.
		if (laf == null) {
			return table.getBackground();
		}

		if (cursor) {
			// Marked rows disappear under the cursor without this.
			return marked ? blend(laf, getMarkBackgroundColor(), 0.85f) : laf;
		}

		Color background = marked ? getMarkBackgroundColor() : table.getBackground();
		// Other selected rows show 35% of the selection colour over the row's own background, or
		// over the mark background for marked rows.
		return background != null ? blend(laf, background, 0.35f) : laf;
	}

	/**
	 * Colour of the cursor bar. The look and feel's {@code Component.focusColor}
	 * is used first, then {@code Table.selectionBackground}, then a fixed blue;
	 * a theme's {@code "file-cursor-bar"} entry wins over all of them.
	 */
	public Color getCursorBarColor() {
		JTable table = controller.getPanelView().getPanel().getTable();

		Color color = getUiColor(
				"Component.focusColor",
				getUiColor(
						"Table.selectionBackground",
						new Color(0x4C8BFF))
		);

		// Pull the bar away from the selection colour when the two are too close to tell apart.
		Color selection = table.getSelectionBackground();
		// Distance is the summed channel difference, from 0 to 765. The bar moves 45% toward white
		// on a dark selection and toward black on a light one, so (76,139,255) against itself
		// becomes (157,191,255).
		if (selection != null && colorDistance(color, selection) < 90) {
			color = blend(isDark(selection) ? Color.WHITE : Color.BLACK, color, 0.45f);
		}

		BrivezoThemeScheme theme = controller.getPluginContext().getTheme();
		return theme != null ? theme.color("file-cursor-bar", color) : color;
	}

	private static Color getUiColor(String key, Color fallback) {
		Color color = UIManager.getColor(key);
		return color != null ? color : fallback;
	}

	/** Relative luminance is enough: this decides which way to pull a colour. */
	private static boolean isDark(Color color) {
		return (0.2126 * color.getRed()
				+ 0.7152 * color.getGreen()
				+ 0.0722 * color.getBlue()) < 128;
	}

	private static int colorDistance(Color a, Color b) {
		return Math.abs(a.getRed() - b.getRed())
				+ Math.abs(a.getGreen() - b.getGreen())
				+ Math.abs(a.getBlue() - b.getBlue());
	}

	/**
	 * Per channel: background + (accent − background) × weight. A weight of 0 gives the background
	 * and 1 gives the accent. Weights outside 0..1 can leave 0..255, which the Color constructor
	 * rejects.
	 */
	private static Color blend(Color accent, Color background, float accentWeight) {
		return new Color(
				Math.round(background.getRed() + (accent.getRed() - background.getRed()) * accentWeight),
				Math.round(background.getGreen() + (accent.getGreen() - background.getGreen()) * accentWeight),
				Math.round(background.getBlue() + (accent.getBlue() - background.getBlue()) * accentWeight)
		);
	}

	private static String extensionOf(String name) {
		int dot = name.lastIndexOf('.');
		// ".bashrc" gives "bashrc", and "name." gives "". Locale.ROOT keeps lowercasing
		// independent of the default locale.
		return dot >= 0 && dot != name.length() - 1
				? name.substring(dot + 1).toLowerCase(Locale.ROOT)
				: "";
	}

	/**
	 * Picking the current mode again flips the direction; a new mode always starts unreversed.
	 */
	public void setSortMode(SortMode newMode) {
		if (this.sortMode == newMode) {
			this.sortReversed = !this.sortReversed;
		} else {
			this.sortMode = newMode;
			this.sortReversed = false;
		}
	}

	public BrivezoResource getResource(int row) {
		return getTableModel().getResourceAt(row);
	}

	public void setTableData(FilePanelBrivezoPlugin.BrivezoResourceData data) {
		tableModel.setData(data);
	}

	@Override
	public String toString() {
		return "Model{"
				+ "currentDirectory=" + currentDirectory
				+ ", loadedEntries=" + loadedEntries
				+ ", sortMode=" + sortMode
				+ ", sortReversed=" + sortReversed
				+ '}';
	}

	/**
	 * Builds an updated comparator based on the current {@link SortMode} and direction.
	 * The mode's comparison is reversed when {@link #sortReversed} is {@code true};
	 * dir-first and the {@code ".."} entry-pinning rules are always preserved.
	 */
	public Comparator<BrivezoResource> sortComparator() {
		Comparator<BrivezoResource> comparator;

		switch (sortMode) {
			case NAME:
				comparator = Comparator.comparing(BrivezoResource::getName, String.CASE_INSENSITIVE_ORDER);
				break;
			case SIZE:
				comparator = Comparator.comparingLong(BrivezoResource::getLength);
				break;
			case ACCESS_TIME:
				// UTC is used only to get comparable seconds. Fractions of a second are dropped,
				// so entries within the same second tie; the next two modes work the same way.
				comparator = Comparator.comparingLong(resource -> resource.getLastAccessDateTime().toEpochSecond(ZoneOffset.UTC));
				break;
			case MODIFIED_DATE:
				comparator = Comparator.comparingLong(resource -> resource.getLastModifiedDateTime().toEpochSecond(ZoneOffset.UTC));
				break;
			case CREATED_DATE:
				comparator = Comparator.comparingLong(resource -> resource.getCreatedDateTime().toEpochSecond(ZoneOffset.UTC));
				break;
			case EXTENSION:
				comparator = Comparator.comparing(resource -> {
					String name = resource.getName();
					int dot = name.lastIndexOf('.');
					// "archive.tar.gz" sorts by "gz", and "README" by "", which comes ahead of any
					// extension unless reversed.
					return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
				}, String.CASE_INSENSITIVE_ORDER);
				break;
			case DESCRIPTION:
				comparator = Comparator.comparing(resource -> resource.getMetadata("Description", ""), String.CASE_INSENSITIVE_ORDER);
				break;
			case OWNER:
				comparator = Comparator.comparing(resource -> resource.getMetadata("Owner", ""), String.CASE_INSENSITIVE_ORDER);
				break;
			case UNSORTED:
				// Every pair ties, so a stable sort keeps the listing's own order inside each
				// group.
				comparator = (lhs, rhs) -> 0;
				break;
			default:
				throw new IllegalStateException("Unexpected sort mode: " + sortMode);
		}

		if (sortReversed) {
			comparator = comparator.reversed();
		}

		// Boolean keys order false before true, so ".." comes first, then folders, then files.
		// Only the mode comparator was reversed above, so both pins hold in either direction.
		return Comparator.<BrivezoResource, Boolean>comparing(resource -> !"..".equals(resource.getName()))
				.thenComparing(Comparator.<BrivezoResource, Boolean>comparing(resource -> !resource.isFolder()))
				.thenComparing(comparator);
	}
}
