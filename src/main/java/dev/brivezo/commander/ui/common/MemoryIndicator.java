package dev.brivezo.commander.ui.common;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.sun.management.OperatingSystemMXBean;

import dev.brivezo.commander.common.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Compact live JVM memory usage indicator for a status bar.
 * <p>
 * The headline shows heap usage and, when the system RAM figures are known,
 * a used/total RAM summary after it. The text is refreshed every two seconds
 * while the indicator is visible and displayable.
 * <p>
 * The preferred width never shrinks below the widest width seen so far, so the
 * layout does not jitter as the values change.
 * <p>
 * Hovering over the indicator shows a tooltip with {@link PercentRing} charts
 * of heap and RAM usage. Single-clicking on the heap part of the text runs
 * {@link System#gc()}, refreshes the reading and shows a small "Memory freed"
 * popup anchored under the indicator.
 */
public final class MemoryIndicator extends JLabel {
	private final Supplier<Snapshot> snapshotSupplier;
	private final Runnable gcAction;
	private final Runnable freedAction;
	private final Timer refreshTimer;
	/** Most recent reading; drives both the label text and the chart tooltip */
	private transient Snapshot lastSnapshot;
	/** Localized "Heap 384 MiB" prefix (no RAM suffix); its rendered width marks the GC hotspot */
	private transient String heapPrefix;
	/** Widest preferred width seen so far */
	private transient int fixedWidth;

	public MemoryIndicator() {
		this(MemoryIndicator::takeSnapshot, System::gc, null);
	}

	MemoryIndicator(Supplier<Snapshot> snapshotSupplier) {
		this(snapshotSupplier, System::gc, null);
	}

	MemoryIndicator(Supplier<Snapshot> snapshotSupplier, Runnable gcAction) {
		this(snapshotSupplier, gcAction, null);
	}

	MemoryIndicator(Supplier<Snapshot> snapshotSupplier, Runnable gcAction, Runnable freedAction) {
		this.snapshotSupplier = snapshotSupplier;
		this.gcAction = gcAction;
		// Tests can pass their own action in place of the popup. Null selects the real popup.
		this.freedAction = freedAction != null ? freedAction : this::showFreedPopup;
		this.refreshTimer = new Timer(2_000, event -> refresh());
		this.refreshTimer.setCoalesce(true);

		setHorizontalAlignment(SwingConstants.RIGHT);

		final var mouseHandler = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				if (event.getButton() == MouseEvent.BUTTON1 && isOverGcArea(event.getX())) {
					runGcAndRefresh();
				}
			}

			@Override
			public void mouseMoved(MouseEvent event) {
				setCursor(Cursor.getPredefinedCursor(isOverGcArea(event.getX())
						? Cursor.HAND_CURSOR
						: Cursor.DEFAULT_CURSOR));
			}
		};
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);

		/* Keep the click area hittable in a frameless/unified title bar */
		putClientProperty("JComponent.titleBarCaption", (Function<Point, Boolean>) point -> !isOverGcArea(point.x));

		refresh();
	}

	/**
	 * Whether a horizontal coordinate falls on the "Heap ..." span of the
	 * right-aligned label text.
	 *
	 * @param x horizontal coordinate
	 * @return {@code true} over the heap span, or when the span cannot be
	 *         determined (no text, prefix or font, or text not starting with the prefix)
	 */
	boolean isOverGcArea(int x) {
		final var text = getText();
		// Returns true whenever the heap span cannot be measured, so the whole label then acts as
		// the GC hotspot.
		final var prefix = heapPrefix;
		if (text == null || prefix == null || getFont() == null) {
			return true;
		}
		// The hotspot is found only when the label begins with the heap-only text. This holds if
		// the heap-and-RAM message begins with the same text as the heap-only message.
		if (!text.startsWith(prefix)) {
			return true;
		}
		final var metrics = getFontMetrics(getFont());
		// The label is right-aligned, so the text starts at the right inset minus the full text
		// width.
		final var textX = getWidth() - getInsets().right - metrics.stringWidth(text);
		return x >= textX && x < textX + metrics.stringWidth(prefix);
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
		// The timer runs only while the label is visible and displayable. It refreshes at once
		// when it is shown again.
		if (isVisible() && isDisplayable()) {
			refresh();
			refreshTimer.start();
			return;
		}
		refreshTimer.stop();
	}

	/**
	 * Refresh the label text and tooltip from a new snapshot.
	 * <p>
	 * Normally called by the refresh timer.
	 */
	void refresh() {
		final var snapshot = snapshotSupplier.get();
		lastSnapshot = snapshot;
		// This must use the same message key and byte formatting as the heap part of headerText,
		// or the startsWith test in isOverGcArea fails.
		heapPrefix = Messages.formatMessage("status.memory.heap", formatBytes(snapshot.usedHeap()));
		setText(headerText(snapshot));
		setToolTipText(tooltipText(snapshot));
	}

	/**
	 * Plain text tooltip listing the heap and RAM figures.
	 *
	 * @param snapshot memory reading
	 * @return plain text tooltip
	 */
	static String tooltipText(Snapshot snapshot) {
		return Messages.formatMessage("status.memory.tooltip", formatBytes(snapshot.usedHeap()),
				formatBytes(snapshot.totalHeap()), formatBytes(snapshot.maximumHeap()), formatBytes(snapshot.usedRam()),
				formatBytes(snapshot.freeRam()), formatBytes(snapshot.totalRam()));
	}

	@Override
	public JToolTip createToolTip() {
		final var snapshot = lastSnapshot;
		// Falls back to a plain text tooltip when there is no snapshot.
		if (snapshot == null) {
			return super.createToolTip();
		}
		final var tip = new ChartTooltip(buildTooltipContent(snapshot));
		tip.setComponent(this);
		return tip;
	}

	/**
	 * Build the rich tooltip content: heap and (when known) RAM charts plus a
	 * localized click hint, centered and tinted with the tooltip colors.
	 *
	 * @param snapshot memory reading to chart
	 * @return centered tooltip content
	 */
	static JComponent buildTooltipContent(Snapshot snapshot) {
		final var charts = new JPanel(new FlowLayout(FlowLayout.CENTER, 18, 0));
		charts.setOpaque(false);
		charts.add(createUsageChart(Messages.getMessage("status.memory.chart.heap"), snapshot.usedHeap(),
				snapshot.maximumHeap(), Messages.formatMessage("status.memory.of", formatBytes(snapshot.usedHeap()),
						formatBytes(snapshot.maximumHeap()))));
		// The RAM chart appears only when the total and the free RAM are both known.
		if (snapshot.totalRam() >= 0 && snapshot.freeRam() >= 0) {
			charts.add(createUsageChart(Messages.getMessage("status.memory.chart.ram"), snapshot.usedRam(),
					snapshot.totalRam(), Messages.formatMessage("status.memory.of", formatBytes(snapshot.usedRam()),
							formatBytes(snapshot.totalRam()))));
		}

		final var hint = new JLabel(Messages.getMessage("status.memory.click"), SwingConstants.CENTER);
		hint.setAlignmentX(CENTER_ALIGNMENT);
		hint.setFont(hint.getFont().deriveFont(Font.PLAIN,
				Math.max(10f, hint.getFont().getSize2D() - 1f)));
		hint.setForeground(secondaryColor(hint.getForeground()));
		hint.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

		final var content = new JPanel();
		content.setOpaque(false);
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBorder(BorderFactory.createEmptyBorder(12, 14, 10, 14));
		charts.setAlignmentX(CENTER_ALIGNMENT);
		content.add(charts);
		content.add(hint);
		return content;
	}

	/**
	 * Build a vertical chart column: ring, caption, usage ratio.
	 *
	 * @param name  chart caption (e.g. "Heap")
	 * @param used  used amount in bytes
	 * @param total total amount in bytes
	 * @param legend localized "{used} of {total}" description
	 * @return chart column component
	 */
	private static JComponent createUsageChart(String name, long used, long total, String legend) {
		final var column = new JPanel();
		column.setOpaque(false);
		column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));

		final var ring = new PercentRing(used, total);
		ring.setAlignmentX(CENTER_ALIGNMENT);
		column.add(ring);

		final var title = new JLabel(name, SwingConstants.CENTER);
		title.setAlignmentX(CENTER_ALIGNMENT);
		title.setFont(title.getFont().deriveFont(Font.BOLD));
		title.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
		column.add(title);

		final var caption = new JLabel(legend, SwingConstants.CENTER);
		caption.setAlignmentX(CENTER_ALIGNMENT);
		caption.setFont(caption.getFont().deriveFont(Font.PLAIN,
				Math.max(10f, caption.getFont().getSize2D() - 1f)));
		caption.setForeground(secondaryColor(caption.getForeground()));
		column.add(caption);
		return column;
	}

	/**
	 * Secondary text color derived from the given or tooltip foreground (translucent), so it
	 * stays readable with custom themes.
	 *
	 * @param base preferred base color (may be null)
	 * @return secondary color
	 */
	private static Color secondaryColor(Color base) {
		var color = base != null ? base : UIManager.getColor("ToolTip.foreground");
		if (color == null) {
			return Color.GRAY;
		}
		// Alpha 170 of 255 dims the text while keeping the theme's hue.
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), 170);
	}

	/**
	 * Builds the label headline.
	 *
	 * @param snapshot memory reading
	 * @return heap/RAM text, or heap-only text when RAM is unknown
	 */
	static String headerText(Snapshot snapshot) {
		final var heap = formatBytes(snapshot.usedHeap());
		final var ram = formatUsage(snapshot.usedRam(), snapshot.totalRam());
		return ram == null ? Messages.formatMessage("status.memory.heap", heap)
				: Messages.formatMessage("status.memory.heap.ram", heap, ram);
	}

	/**
	 * Representative candidates for the preferred-width calculation.
	 *
	 * @param snapshot current snapshot used for representative lengths
	 * @return label strings whose width may be requested
	 */
	static List<String> sizeLabels(Snapshot snapshot) {
		// Total against total gives the widest RAM text possible for this machine.
		final var ram = formatUsage(snapshot.totalRam(), snapshot.totalRam());
		/* The maximum heap plus one byte below each unit boundary it reaches */
		final var usedValues = new ArrayList<String>();
		usedValues.add(formatBytes(snapshot.maximumHeap()));
		// One byte below each unit step gives the widest number in the smaller unit. For example,
		// 1_048_575 bytes formats as "1024 KiB", which is wider than "1 MiB".
		for (final long threshold : new long[] { 1_024L, 1_048_576L, 1_073_741_824L }) {
			if (snapshot.maximumHeap() >= threshold) {
				usedValues.add(formatBytes(threshold - 1));
			}
		}

		final var labels = new ArrayList<String>();
		for (final var used : usedValues) {
			labels.add(ram == null ? Messages.formatMessage("status.memory.heap", used)
					: Messages.formatMessage("status.memory.heap.ram", used, ram));
		}
		return labels;
	}

	@Override
	public Dimension getPreferredSize() {
		final var preferred = super.getPreferredSize();
		final var snapshot = lastSnapshot;
		if (snapshot != null && getFont() != null) {
			final var metrics = getFontMetrics(getFont());
			final var insets = getInsets();
			for (final var label : sizeLabels(snapshot)) {
				preferred.width = Math.max(preferred.width,
						metrics.stringWidth(label) + insets.left + insets.right);
			}
		}
		/* Never shrink once a width has been needed; the layout must not jitter */
		fixedWidth = Math.max(fixedWidth, preferred.width);
		preferred.width = fixedWidth;
		return preferred;
	}

	@Override
	public void setFont(Font font) {
		/* A font change resets the stored width */
		fixedWidth = 0;
		super.setFont(font);
	}

	private void runGcAndRefresh() {
		gcAction.run();
		// Refreshes before the action so the popup and tooltip show the reading taken after
		// collection.
		refresh();
		freedAction.run();
	}

	/** Brief popup under the indicator confirming the collection ran */
	private void showFreedPopup() {
		// getLocationOnScreen throws when the component is not showing, so the popup is skipped.
		if (!isShowing()) {
			return;
		}
		Toolkit.getDefaultToolkit().beep();

		final var icon = new FlatSVGIcon("icons/info.svg", 16, 16);
		icon.setColorFilter(new FlatSVGIcon.ColorFilter(color -> UIManager.getColor("ToolTip.foreground")));
		final var message = new JLabel(Messages.getMessage("status.memory.freed"), icon, SwingConstants.LEADING);
		message.setOpaque(true);
		message.setBackground(UIManager.getColor("ToolTip.background"));
		message.setForeground(UIManager.getColor("ToolTip.foreground"));
		message.setBorder(BorderFactory.createCompoundBorder(
				UIManager.getBorder("ToolTip.border"), BorderFactory.createEmptyBorder(6, 8, 6, 8)));

		final var anchor = getLocationOnScreen();
		// Aligns the popup's right edge with the indicator's right edge, 4 px below it.
		final var x = anchor.x + getWidth() - message.getPreferredSize().width;
		final var y = anchor.y + getHeight() + 4;
		final var popup = PopupFactory.getSharedInstance().getPopup(this, message, x, y);
		popup.show();

		// A single 2 s timer hides the popup.
		final var hideTimer = new Timer(2_000, event -> popup.hide());
		hideTimer.setRepeats(false);
		hideTimer.start();
	}

	static Snapshot takeSnapshot() {
		final var usage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		// getMax is -1 when the heap has no defined limit. The committed size then stands in as
		// the maximum.
		final var maximum = usage.getMax() >= 0 ? usage.getMax() : usage.getCommitted();

		// Both stay -1 without the com.sun.management bean, and the RAM part is then hidden
		// everywhere.
		long totalRam = -1;
		long freeRam = -1;
		if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean operatingSystem) {
			totalRam = operatingSystem.getTotalMemorySize();
			freeRam = operatingSystem.getFreeMemorySize();
		}
		return new Snapshot(usage.getUsed(), usage.getCommitted(), maximum, totalRam, freeRam);
	}

	static String formatUsage(long used, long total) {
		if (used < 0 || total < 0) {
			return null;
		}
		// The unit is chosen from the total so both numbers share it. For example, 600 KiB of 512
		// MiB gives "1 / 512 MiB".
		if (total >= 1_073_741_824L) {
			// Locale.ROOT keeps a '.' decimal point whatever the user's locale is.
			return String.format(Locale.ROOT, "%.1f / %.1f GiB", used / 1_073_741_824.0, total / 1_073_741_824.0);
		}
		if (total >= 1_048_576L) {
			return String.format(Locale.ROOT, "%.0f / %.0f MiB", used / 1_048_576.0, total / 1_048_576.0);
		}
		if (total >= 1_024L) {
			return String.format(Locale.ROOT, "%.0f / %.0f KiB", used / 1_024.0, total / 1_024.0);
		}
		return used + " / " + total + " B";
	}

	static String formatBytes(long bytes) {
		// Negative means unknown, for example a heap maximum that could not be read.
		if (bytes < 0) {
			return Messages.getMessage("status.memory.unknown");
		}
		if (bytes >= 1_073_741_824L) {
			return String.format(Locale.ROOT, "%.1f GiB", bytes / 1_073_741_824.0);
		}
		if (bytes >= 1_048_576L) {
			return String.format(Locale.ROOT, "%.0f MiB", bytes / 1_048_576.0);
		}
		if (bytes >= 1_024L) {
			return String.format(Locale.ROOT, "%.0f KiB", bytes / 1_024.0);
		}
		return bytes + " B";
	}

	/**
	 * Tooltip hosting a rich {@link JComponent} (charts + hint) instead of plain
	 * text. Its preferred size wraps the content plus the tooltip insets; the
	 * tip text only serves as the accessible description.
	 */
	private static final class ChartTooltip extends JToolTip {
		private final JComponent content;

		ChartTooltip(JComponent content) {
			this.content = content;
			setLayout(new BorderLayout());
			add(content, BorderLayout.CENTER);
		}

		@Override
		public void setTipText(String tipText) {
			// The tooltip's own text is blanked so it is not painted over the charts. The full
			// text is kept as the accessible description.
			super.setTipText("");
			getAccessibleContext().setAccessibleDescription(tipText);
		}

		@Override
		public Dimension getPreferredSize() {
			// The tooltip is sized from the content and not from the empty tip text.
			final var size = content.getPreferredSize();
			final var insets = getInsets();
			return new Dimension(size.width + insets.left + insets.right,
					size.height + insets.top + insets.bottom);
		}
	}

	record Snapshot(long usedHeap, long totalHeap, long maximumHeap, long totalRam, long freeRam) {
		long usedRam() {
			// The value is -1 unless both figures are known.
			return totalRam >= 0 && freeRam >= 0 ? totalRam - freeRam : -1;
		}
	}
}
