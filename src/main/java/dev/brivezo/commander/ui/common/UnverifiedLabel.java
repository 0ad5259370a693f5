/*
 * Provides a clickable warning label that stays hidden until it is given a non-empty list of
 * names. It then shows a warning-colored text and an HTML tooltip with a count heading, an
 * explanation, one bullet per escaped name and a click hint. Clicking runs whatever callback
 * setOnClick last stored, and does nothing if none is set.
 */
package dev.brivezo.commander.ui.common;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import dev.brivezo.commander.common.Messages;

/**
 * Status label for unverified entries.
 * <p>
 * Hidden by default; shown by {@link #showUnverified(List)} with a tooltip listing
 * the given names. A click runs the configured callback.
 */
public class UnverifiedLabel extends JLabel {

    private Runnable onClick;

    public UnverifiedLabel() {
        super(Messages.getMessage("status.unverified.label"), SwingConstants.CENTER);
        setVisible(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (onClick != null) {
                    onClick.run();
                }
            }
        });
    }

    public void setOnClick(Runnable onClick) {
        this.onClick = onClick;
    }

    /**
     * Shows or hides the label. When {@code names} is non-empty the label is shown
     * with a tooltip listing the unverified entries.
     */
    public void showUnverified(List<String> names) {
        // A null or empty list hides the label and clears the tooltip, so a stale list never
        // lingers.
        if (names == null || names.isEmpty()) {
            setVisible(false);
            setToolTipText(null);
            return;
        }

        // If the look and feel has no warning color, the current foreground stays as it is.
        setForeground(warningColor(getForeground()));
        StringBuilder html = new StringBuilder("<html><b>")
                .append(names.size() == 1
                        ? Messages.getMessage("status.unverified.one")
                        : Messages.formatMessage("status.unverified.many", String.valueOf(names.size())))
                .append("</b><br>")
                .append(Messages.getMessage("status.unverified.body"))
                .append("<br>");
        names.forEach(name -> html.append("<br>\u2022 ").append(escapeHtml(name)));
        html.append("<br><br>").append(Messages.getMessage("status.unverified.click")).append("</html>");
        setToolTipText(html.toString());
        setVisible(true);
    }

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped a second
     * time. A null name becomes an empty bullet.
     */
    private static String escapeHtml(String value) {
        return value == null ? "" : value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    private static Color warningColor(Color fallback) {
        Color warning = UIManager.getColor("Component.warning.focusedBorderColor");
        return warning != null ? warning : fallback;
    }
}
