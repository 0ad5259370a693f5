package dev.brivezo.commander.ui.common;

import com.sun.management.OperatingSystemMXBean;

import dev.brivezo.commander.common.Messages;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.lang.management.ManagementFactory;
import java.util.function.DoubleSupplier;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Embedded system-wide CPU-load progress bar for the status bar.
 * <p>
 * The rounded bar is tinted from the menu bar background and filled with a
 * green, yellow and red gradient. The numeric percentage is drawn on top so
 * the bar conveys both intensity and an exact value. Hovering shows the same
 * information as a tooltip. When no CPU load reading is available, the
 * indicator stays empty with an "unknown" label rather than pretending the
 * load is zero.
 */
public final class CpuIndicator extends JComponent {
	/**
	 * The gradient runs green at the left end, yellow at 55% of the width and red at the right
	 * end, so a color always marks the same load level.
	 */
	private static final Color HIGH_COLOR = new Color(40, 200, 118);
	private static final Color MID_COLOR = new Color(244, 196, 48);
	private static final Color LOW_COLOR = new Color(240, 79, 95);

	private final DoubleSupplier cpuLoadSupplier;
	private final Timer refreshTimer;
	/**
	 * Negative means no reading. In that case the bar stays empty and shows the unknown label
	 * instead of a zero fill.
	 */
	private double cpuLoad = -1;
	private String label = Messages.getMessage("status.cpu.unknown");

	public CpuIndicator() {
		this(CpuIndicator::readCpuLoad);
	}

	CpuIndicator(DoubleSupplier cpuLoadSupplier) {
		this.cpuLoadSupplier = cpuLoadSupplier;
		// Ticks every 2 s. Coalescing merges ticks that queue up while the event thread is busy,
		// so refresh does not run several times in a row.
		refreshTimer = new Timer(2_000, event -> refresh());
		refreshTimer.setCoalesce(true);
		setOpaque(false);
		/* Lets the indicator act as part of a frameless window's title bar */
		putClientProperty("JComponent.titleBarCaption", Boolean.TRUE);
		// Reads once right away so the label, tooltip and accessible name are set before the first
		// tick or the first paint.
		refresh();
	}

	@Override
	public Dimension getPreferredSize() {
		// The size is fixed at 88x20 in every layout because minimum and maximum both return this
		// value.
		return new Dimension(88, 20);
	}

	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	@Override
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	@Override
	public AccessibleContext getAccessibleContext() {
		if (accessibleContext == null) {
			accessibleContext = new AccessibleCpuIndicator();
		}
		return accessibleContext;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		updateTimer();
	}

	@Override
	public void removeNotify() {
		refreshTimer.stop();
		super.removeNotify();
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		updateTimer();
	}

	private void updateTimer() {
		// Overridden methods can run during superclass construction, before the timer field is
		// assigned.
		if (refreshTimer == null) {
			return;
		}
		// The timer runs only while the indicator can actually be seen. It also refreshes at once,
		// so a reshown bar does not keep an old value for up to 2 s.
		if (isVisible() && isDisplayable()) {
			refresh();
			refreshTimer.start();
			return;
		}
		refreshTimer.stop();
	}

	/**
	 * Refresh the loaded percentage from the current system-wide CPU reading.
	 * <p>
	 * Normally called by the refresh timer.
	 */
	void refresh() {
		double value;
		try {
			value = cpuLoadSupplier.getAsDouble();
		} catch (RuntimeException | LinkageError e) {
			value = -1;
		}
		cpuLoad = clampLoad(value);
		final var percent = toPercent(cpuLoad);
		label = percent < 0 ? Messages.getMessage("status.cpu.unknown")
				: Messages.formatMessage("status.cpu.value", String.valueOf(percent));
		final var tip = percent < 0 ? Messages.getMessage("status.cpu.tip.unavailable")
				: Messages.formatMessage("status.cpu.tip", String.valueOf(percent));
		setToolTipText(Messages.formatMessage("status.cpu.system.wide", tip));
		getAccessibleContext().setAccessibleName(tip);
		repaint();
	}

	static int toPercent(double load) {
		// NaN, infinite or negative input is unknown. Values above 1 are capped, for example 0.374
		// gives 37 and 1.2 gives 100.
		if (!Double.isFinite(load) || load < 0) {
			return -1;
		}
		return (int) Math.round(Math.min(1, load) * 100);
	}

	static double readCpuLoad() {
		if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean operatingSystem) {
			return operatingSystem.getCpuLoad();
		}
		return -1;
	}

	private static double clampLoad(double load) {
		// Keeps the stored load at -1 or within 0..1. NaN becomes -1, so the paint code only needs
		// to test for a value of zero or more.
		return toPercent(load) < 0 ? -1 : Math.min(1, load);
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		final var g2 = (Graphics2D) graphics.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			var barHeight = 20f;
			// The half-pixel offsets put the 1 px outline on pixel centers so it stays sharp.
			var barX = 0.5f;
			// This is computed with the full 20 px height before the height is reduced. At a
			// height of 20 it gives 0.5, and the bar then spans 19 px.
			var barY = Math.max(0.5f, (getHeight() - barHeight) / 2f + 0.5f);
			var barWidth = Math.max(1f, getWidth() - 1f);
			barHeight = Math.min(barHeight - 1f, getHeight() - 1f);
			// An arc equal to the height gives fully rounded ends.
			final var arc = barHeight;
			final var shape = new RoundRectangle2D.Float(barX, barY, barWidth, barHeight, arc, arc);

			final var menuBarBackground = UIManager.getColor("MenuBar.background");
			final var trackColor = menuBarBackground != null ? menuBarBackground : new Color(43, 45, 48);
			// The track is the menu bar color moved 34% toward black, for example 100 becomes 66
			// in each channel.
			g2.setColor(blendColors(trackColor, Color.BLACK, 0.34f));
			g2.fill(shape);

			if (cpuLoad >= 0) {
				final var fill = new LinearGradientPaint(barX, barY, barX + barWidth, barY,
						new float[] { 0f, 0.55f, 1f }, new Color[] { HIGH_COLOR, MID_COLOR, LOW_COLOR });
				final var oldClip = g2.getClip();
				g2.clip(shape);
				// The fill is cut to the loaded fraction of the width. With a width of 88 the bar
				// is 87 px wide, so a load of 0.5 fills 44 px.
				g2.clipRect((int) barX, (int) barY, (int) Math.ceil(barWidth * cpuLoad), (int) Math.ceil(barHeight));
				g2.setPaint(fill);
				g2.fill(shape);
				g2.setClip(oldClip);
			}

			/* A restrained top reflection gives the compact bar a slight glass
			 * finish without obscuring color. */
			final var oldClip = g2.getClip();
			g2.clip(shape);
			g2.setPaint(new LinearGradientPaint(barX, barY, barX, barY + barHeight / 2f,
					new float[] { 0f, 1f }, new Color[] { new Color(255, 255, 255, 48), new Color(255, 255, 255, 0) }));
			g2.fill(new RoundRectangle2D.Float(barX, barY, barWidth, barHeight / 2f, arc, arc));
			g2.setClip(oldClip);

			final var border = UIManager.getColor("Component.borderColor");
			g2.setColor(border != null ? border : new Color(255, 255, 255, 64));
			g2.setStroke(new BasicStroke(1f));
			g2.draw(shape);

			var font = UIManager.getFont("MenuBar.font");
			if (font == null) {
				font = getFont();
			}
			if (font != null) {
				g2.setFont(font.deriveFont(Font.BOLD, Math.max(10f, font.getSize2D() - 1f)));
			}
			final var metrics = g2.getFontMetrics();
			final var x = (getWidth() - metrics.stringWidth(label)) / 2;
			final var y = (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent();
			/* Keep the percentage legible without a filled text background. The
			 * shadow preserves enough separation between the numeric label and a
			 * rapidly changing green/yellow fill edge. */
			g2.setColor(new Color(0, 0, 0, 135));
			g2.drawString(label, x + 1, y + 1);
			g2.setColor(Color.WHITE);
			g2.drawString(label, x, y);
		} finally {
			g2.dispose();
		}
	}

	private static Color blendColors(Color from, Color to, float ratio) {
		final var value = Math.max(0f, Math.min(1f, ratio));
		final var inverse = 1f - value;
		return new Color(Math.round(from.getRed() * inverse + to.getRed() * value),
				Math.round(from.getGreen() * inverse + to.getGreen() * value),
				Math.round(from.getBlue() * inverse + to.getBlue() * value));
	}

	private final class AccessibleCpuIndicator extends AccessibleJComponent {
		@Override
		public AccessibleRole getAccessibleRole() {
			// Assistive tools treat the indicator as a progress bar. refresh stores the tooltip
			// text as its accessible name.
			return AccessibleRole.PROGRESS_BAR;
		}
	}
}
