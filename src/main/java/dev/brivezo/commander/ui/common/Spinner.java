/*
 * Paints twelve dots in a circle with one bright dot whose fading trail moves one step every 70
 * ms, tinted with the look-and-feel accent color. The timer runs only while the component is
 * displayable: it starts in addNotify and stops in removeNotify. The accent color is looked up
 * again on every paint, so theme changes apply without rebuilding the component.
 */
package dev.brivezo.commander.ui.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;

import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Universal animated spinner (twelve fading dots) used for loading states.
 * It adapts to the active look and feel by pulling the accent color from UIManager.
 */
public final class Spinner extends JComponent {

    private static final int DOTS = 12;

    private final Timer timer;
    private final double dotRadius;
    private int frame;

    public Spinner() {
        this(40);
    }

    public Spinner(int size) {
        setOpaque(false);
        setPreferredSize(new Dimension(size, size));
        // The dot radius scales with size but never drops below 2. For example, the default size
        // of 40 gives 3.
        dotRadius = Math.max(2, size * 0.075);
        timer = new Timer(70, event -> {
            // frame cycles through 0..11 and marks the dot drawn at full strength.
            frame = (frame + 1) % DOTS;
            repaint();
        });
    }

    public void start() {
        if (!timer.isRunning()) {
            timer.start();
        }
    }

    public void stop() {
        timer.stop();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // The accent color is read at paint time, so a repaint is enough to pick up a new look and
        // feel.
        repaint();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        start();
    }

    @Override
    public void removeNotify() {
        stop();
        super.removeNotify();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Color accent = accentColor();
        double cx = getWidth() / 2.0;
        double cy = getHeight() / 2.0;
        // The ring radius leaves room for a dot plus a 2-pixel margin, so dots are not clipped at
        // the edges.
        double ring = Math.min(getWidth(), getHeight()) / 2.0 - dotRadius - 2;

        for (int i = 0; i < DOTS; i++) {
            // Dot 0 sits at 12 o'clock, and the dots advance clockwise because screen y points
            // down.
            double angle = -Math.PI / 2 + (2 * Math.PI * i / DOTS);
            double x = cx + ring * Math.cos(angle);
            double y = cy + ring * Math.sin(angle);

            // trail counts how many steps dot i lies behind the current frame. Trail 0 is opaque,
            // trail 1 has about 92% alpha, and the oldest dots clamp at the 0.12 floor.
            float trail = (frame - i + DOTS) % DOTS;
            float intensity = Math.max(0.12f, 1f - trail / DOTS);
            g.setColor(withAlpha(accent, Math.round(intensity * 255)));
            g.fill(new Ellipse2D.Double(x - dotRadius, y - dotRadius, dotRadius * 2, dotRadius * 2));
        }

        g.dispose();
    }

    private static Color accentColor() {
        Color color = UIManager.getColor("Component.accentColor");
        if (color == null) {
            color = UIManager.getColor("ProgressBar.foreground");
        }
        if (color == null) {
            color = UIManager.getColor("Component.focusColor");
        }
        return color != null ? color : new Color(88, 157, 246);
    }

    private static Color withAlpha(Color color, int alpha) {
        return new Color(
                color.getRed(),
                color.getGreen(),
                color.getBlue(),
                Math.max(0, Math.min(255, alpha))
        );
    }
}
