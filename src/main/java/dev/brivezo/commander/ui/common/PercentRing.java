/*
 * Draws a fixed 96-pixel ring showing how much of a byte total is used, with the percentage
 * centered inside. The fill ratio is computed once in the constructor. The filled arc is painted
 * as many short segments whose color moves from green through amber to red by absolute position on
 * the ring. A faint track shows the empty part, and round knobs cap both ends of the fill. Invalid
 * byte counts produce a ratio of -1, which hides the arc and shows "-".
 */
package dev.brivezo.commander.ui.common;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;

import javax.swing.JComponent;
import javax.swing.UIManager;

final class PercentRing extends JComponent {

    private static final Color ok = new Color(40, 200, 118);
    private static final Color warn = new Color(244, 196, 48);
    private static final Color danger = new Color(240, 79, 95);

    private final double ratio;

    PercentRing(long usedBytes, long totalBytes) {
        ratio = ratioOf(usedBytes, totalBytes);
        setOpaque(false);
    }

    /**
     * Returns -1 when the counts are unusable, meaning used below 0 or total at most 0, and caps
     * at 1.0 when used exceeds total. For example, 3 of 4 bytes gives 0.75.
     */
    static double ratioOf(long usedBytes, long totalBytes) {
        if (usedBytes < 0 || totalBytes <= 0) {
            return -1;
        }
        return Math.min(1.0, (double) usedBytes / totalBytes);
    }

    String percentText() {
        if (ratio < 0) {
            return "-";
        }
        // 0.75 renders as "75%". Rounding means 0.996 already shows "100%".
        return Math.round(ratio * 100) + "%";
    }

    /**
     * Color for a fill ratio: green when low, shifting through amber to red as the ring fills.
     */
    static Color colorFor(double occupancy) {
        // Below 0.55 the color blends green to amber, and above it amber to red. For example,
        // 0.775 maps to t = 0.225 / 0.45 = 0.5, which gives (242, 138, 72).
        double v = Math.max(0, Math.min(1, occupancy));
        if (v <= 0.55) {
            return blend(ok, warn, v / 0.55);
        }
        return blend(warn, danger, (v - 0.55) / (1.0 - 0.55));
    }

    private static Color blend(Color a, Color b, double t) {
        t = Math.max(0, Math.min(1, t));
        return new Color(
                (int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
                (int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                (int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(96, 96);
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
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            final float thickness = 11f;
            // Subtracting the stroke thickness keeps the centered stroke inside the component. At
            // 96 by 96 this gives a diameter of 85 at offset 5.5.
            double diameter = Math.min(getWidth(), getHeight()) - thickness;
            double x = (getWidth() - diameter) / 2.0;
            double y = (getHeight() - diameter) / 2.0;

            // Track (the remaining empty portion).
            g.setStroke(new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
            Color fg = resolveForeground();
            g.setColor(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 38));
            g.draw(new Ellipse2D.Double(x, y, diameter, diameter));

            // The sentinel -1 and an exact 0 both skip the arc, leaving only the track and the
            // label.
            if (ratio > 0) {
                drawArc(g, x, y, diameter);
            }

            drawLabel(g);
        } finally {
            g.dispose();
        }
    }

    /** Draws the filled arc as short segments that interpolate green -> red through amber. */
    private void drawArc(Graphics2D g, double x, double y, double diameter) {
        g.setStroke(new BasicStroke(11f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));

        // 180 segments cover the full circle, so each step is at most 2 degrees. A ratio of 0.75
        // draws ceil(135) = 135 segments over 270 degrees.
        int segments = 180;
        double overlapDeg = 0.35;
        double totalDeg = 360.0 * ratio;
        int drawable = Math.max(1, (int) Math.ceil(segments * ratio));
        double stepDeg = totalDeg / drawable;

        for (int i = 0; i < drawable; i++) {
            // Samples the color at each segment's midpoint as a fraction of the whole ring, not of
            // the filled part. A quarter-full ring therefore stays green instead of reaching red.
            double t = ratio * (i + 0.5) / drawable;
            // Start at 12 o'clock, sweep clockwise.
            double start = 90 - i * stepDeg;
            // A negative extent sweeps clockwise in Arc2D. The extra 0.35 degrees on every segment
            // but the last covers hairline seams between butt-capped pieces without overshooting
            // the end.
            double extent = -(stepDeg + (i < drawable - 1 ? overlapDeg : 0));
            g.setColor(colorFor(t));
            g.draw(new Arc2D.Double(x, y, diameter, diameter, start, extent, Arc2D.OPEN));
        }

        // Rounded end marker at the start and at the current fill point.
        drawKnob(g, x, y, diameter, 90, colorFor(0));
        // Knobs are as wide as the stroke, so they round off the square butt ends of the arc.
        drawKnob(g, x, y, diameter, 90 - 360.0 * ratio, colorFor(ratio));
    }

    private void drawKnob(Graphics2D g, double x, double y, double diameter, double degrees, Color color) {
        double radius = diameter / 2.0;
        double cx = x + radius + radius * Math.cos(Math.toRadians(degrees));
        // Screen y grows downward, so the sine is subtracted. At 90 degrees the knob lands at the
        // top center of the ring.
        double cy = y + radius - radius * Math.sin(Math.toRadians(degrees));
        double knob = 11;
        g.setColor(color);
        g.fill(new Ellipse2D.Double(cx - knob / 2.0, cy - knob / 2.0, knob, knob));
    }

    private void drawLabel(Graphics2D g) {
        Font base = getFont() != null ? getFont() : UIManager.getFont("ToolTip.font");
        if (base == null) {
            base = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
        }
        // The label is bold and 7 points larger than the base font, with a floor of 15 points.
        g.setFont(base.deriveFont(Font.BOLD, Math.max(15f, base.getSize2D() + 7f)));

        String text = percentText();
        FontMetrics metrics = g.getFontMetrics();
        int textX = (getWidth() - metrics.stringWidth(text)) / 2;
        // Centers the text block vertically, then adds the ascent to get the baseline position
        // drawString needs.
        int textY = (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent();
        g.setColor(resolveForeground());
        g.drawString(text, textX, textY);
    }

    private Color resolveForeground() {
        Color foreground = getForeground();
        if (foreground == null) {
            foreground = UIManager.getColor("ToolTip.foreground");
        }
        return foreground != null ? foreground : Color.WHITE;
    }
}
