package dev.brivezo.commander.workspace;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import dev.brivezo.commander.common.Messages;

/**
 * Builds the workspace color menu: the "None" reset item & the preset swatches, plus a
 * selected "Custom" item after "None" while a workspace carries a non-preset accent. Applies a
 * choice through {@link WorkspaceManager#setWorkspaceAccent}, then runs the caller's callback.
 */
final class WorkspaceAccentMenu {

	private WorkspaceAccentMenu() {
	}

	/**
	 * The workspace color menu: "None" first, a "Custom" item while the workspace
	 * carries a non-preset accent, then one entry per preset (a color dot beside the localized
	 * name). {@code afterSelect} runs after a choice; {@code null} skips it.
	 */
	static List<JMenuItem> buildAccentMenu(WorkspaceManager app, WorkspaceSession workspace,
										   Runnable afterSelect) {
		List<JMenuItem> items = new ArrayList<>();
		String current = workspace.getAccent();

		JRadioButtonMenuItem none = new JRadioButtonMenuItem(Messages.getMessage("workspace.accent.none"),
				current == null);
		none.addActionListener(e -> applyAccent(app, workspace, null, afterSelect));
		items.add(none);

		for (WorkspaceAccents.Accent accent : WorkspaceAccents.presets) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(accent.label(), dotIcon(accent.hex()),
					accent.hex().equals(current));
			item.addActionListener(e -> applyAccent(app, workspace, accent.hex(), afterSelect));
			items.add(item);
		}

		// An accent outside the preset row: surface it as a selected Custom
		// item between "None" and the presets so the menu still reflects it.
		if (current != null && WorkspaceAccents.nameOfHex(current) == null) {
			// The Custom item goes in at index 1, right after "None", and has no action listener,
			// so choosing it leaves the accent as it is.
			items.add(1, new JRadioButtonMenuItem(Messages.getMessage("workspace.accent.custom"),
					dotIcon(current), true));
		}
		return items;
	}

	private static void applyAccent(WorkspaceManager app, WorkspaceSession workspace,
									String hex, Runnable afterSelect) {
		// The accent is only written when it actually changes, so picking the current choice again
		// sends no update. The callback still runs either way.
		if (!Objects.equals(hex, workspace.getAccent())) {
			app.setWorkspaceAccent(workspace.getId(), hex);
		}
		if (afterSelect != null) {
			afterSelect.run();
		}
	}

	/** A small round color dot shown beside a menu entry. */
	private record Dot(Color color) implements Icon {
		private static final int SIZE = 10;

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Painting happens on a copy, so the antialiasing hint and color never leak into the
			// caller's Graphics. The finally block releases the copy even if painting throws.
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(color);
				g2.fillOval(x, y, SIZE, SIZE);
			} finally {
				g2.dispose();
			}
		}

		@Override
		public int getIconWidth() {
			return SIZE;
		}

		@Override
		public int getIconHeight() {
			return SIZE;
		}
	}

	/** @return the color dot for the hex, or {@code null} for an unparseable hex. */
	static Icon dotIcon(String hex) {
		Color color = WorkspaceAccents.toColor(hex);
		// A null icon leaves the menu entry showing its label only.
		return color == null ? null : new Dot(color);
	}

}
