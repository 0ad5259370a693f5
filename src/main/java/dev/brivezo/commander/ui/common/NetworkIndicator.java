package dev.brivezo.commander.ui.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.function.Supplier;

import javax.swing.JComponent;

import dev.brivezo.commander.common.Messages;

/**
 * Small connectivity dot for the status bar.
 * <p>
 * Green and red mark online and offline, while gray marks the unknown state
 * before any result has been set. The tooltip reflects the most recent status
 * and, when available, the instant that status was last checked.
 */
public final class NetworkIndicator extends JComponent {
	private static final Color ONLINE_COLOR = new Color(53, 179, 105);
	private static final Color OFFLINE_COLOR = new Color(226, 75, 75);
	private static final Color CHECKING_COLOR = new Color(154, 160, 166);
	/**
	 * The zone is fixed when the class loads.
	 */
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss")
			.withZone(ZoneId.systemDefault());

	/**
	 * Null means no result yet, true means online and false means offline.
	 */
	private Boolean online;
	private Supplier<Instant> lastCheckedSupplier;

	public NetworkIndicator() {
		// A non-null tooltip text registers the component with the tooltip manager. Without it,
		// getToolTipText(MouseEvent) is never asked.
		setOnline((Boolean) null);
	}

	public void setLastCheckedSupplier(Supplier<Instant> lastCheckedSupplier) {
		this.lastCheckedSupplier = lastCheckedSupplier;
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(24, 20);
	}

	@Override
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	/**
	 * Update the most recent connectivity state shown by the indicator.
	 *
	 * @param online most recent result; {@code null} means not checked yet
	 */
	public void setOnline(Boolean online) {
		this.online = online;
		setToolTipText(statusText());
		repaint();
	}

	private String statusText() {
		if (this.online == null) {
			return Messages.getMessage("status.net.checking");
		}
		return this.online
				? Messages.getMessage("status.net.online")
				: Messages.getMessage("status.net.offline");
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		var text = statusText();
		final var checked = this.lastCheckedSupplier != null ? this.lastCheckedSupplier.get() : null;
		if (checked != null) {
			text = Messages.formatMessage("status.net.last.checked", text, TIME_FORMAT.format(checked));
		}
		return text;
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		final var g2 = (Graphics2D) graphics.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			final var color = this.online == null ? CHECKING_COLOR
					: this.online ? ONLINE_COLOR : OFFLINE_COLOR;
			final var x = (getWidth() - 12) / 2;
			final var y = (getHeight() - 12) / 2;
			g2.setColor(color);
			g2.fillOval(x, y, 12, 12);
			g2.setColor(color.darker());
			// The outline is 11 px because drawOval covers width+1 pixels, which matches the 12 px
			// fill.
			g2.drawOval(x, y, 11, 11);
		} finally {
			g2.dispose();
		}
	}
}
