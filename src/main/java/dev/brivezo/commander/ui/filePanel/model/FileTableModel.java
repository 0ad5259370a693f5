package dev.brivezo.commander.ui.filePanel.model;

import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

/**
 * The rows of a file panel: the entries of a plugin listing under the listing's column names.
 *
 * <p>A column shows the entry's metadata value of the same name when it has one; otherwise the
 * columns Name, Size, Modified, Created, Accessed and Ext show the entry's own fields.</p>
 */
public class FileTableModel extends AbstractTableModel {

	private static final List<String> DEFAULT_COLUMNS = List.of("Name", "Size", "Modified");
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	private List<String> columns = DEFAULT_COLUMNS;
	private final List<BrivezoResource> rows = new ArrayList<>();

	/** Shows a listing; its rows keep the listing's order until {@link #sort} is called. */
	public void setData(FilePanelBrivezoPlugin.BrivezoResourceData data) {
		// Null data, or a listing without column names, falls back to Name, Size and Modified.
		List<String> names = data == null || data.getColumnNames() == null || data.getColumnNames().isEmpty()
				? DEFAULT_COLUMNS
				: List.copyOf(data.getColumnNames());
		rows.clear();
		if (data != null && data.getEntries() != null) {
			rows.addAll(data.getEntries());
		}
		// Columns are rebuilt only when the names differ. Otherwise a data change keeps the
		// table's existing columns and widths.
		if (names.equals(columns)) {
			fireTableDataChanged();
		} else {
			columns = names;
			fireTableStructureChanged();
		}
	}

	/** Puts the rows in the comparator's order. */
	public void sort(Comparator<BrivezoResource> comparator) {
		rows.sort(comparator);
		fireTableDataChanged();
	}

	/** The entry shown in the row, or {@code null} outside the rows. */
	public BrivezoResource getResourceAt(int row) {
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return columns.size();
	}

	@Override
	public String getColumnName(int column) {
		return columns.get(column);
	}

	@Override
	public Object getValueAt(int row, int column) {
		BrivezoResource resource = rows.get(row);
		String name = columns.get(column);
		// A metadata value under the exact column name wins, even over Name or Size.
		Object value = resource.getMetadata() == null ? null : resource.getMetadata().get(name);
		if (value != null) {
			return value.toString();
		}
		// The fallback matches case-insensitively. Locale.ROOT keeps the lower-casing the same in
		// every locale.
		return switch (name.toLowerCase(Locale.ROOT)) {
			case "name" -> resource.getName();
			// Grouping follows the default locale; in English 1234567 shows as "1,234,567".
			case "size" -> resource.isFolder() ? "<DIR>" : String.format("%,d", resource.getLength());
			case "modified", "date" -> format(resource.getLastModifiedDateTime());
			case "created" -> format(resource.getCreatedDateTime());
			case "accessed" -> format(resource.getLastAccessDateTime());
			case "ext", "extension" -> extensionOf(resource);
			default -> "";
		};
	}

	private static String format(LocalDateTime time) {
		return time == null ? "" : DATE_FORMAT.format(time);
	}

	private static String extensionOf(BrivezoResource resource) {
		String name = resource.getName();
		int dot = name == null || resource.isFolder() ? -1 : name.lastIndexOf('.');
		// dot > 0 gives ".bashrc" no extension; "a.tar.gz" gives "gz" and "a." gives "". Folders
		// never have one.
		return dot > 0 ? name.substring(dot + 1) : "";
	}
}
