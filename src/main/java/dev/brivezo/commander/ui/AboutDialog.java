/*
 * Builds and shows a modal About window whose dynamic parts come from the injected version, EULA
 * source and EULA viewer. showAbout assembles three regions: a scaled icon on the left, an HTML
 * pane produced by buildAboutHtml and its append helpers in the centre, and a button bar at the
 * bottom. It then blocks until the dialog is disposed. The HTML takes its font and colors from
 * UIManager at the moment it is built, and every dynamic value passes through escapeHtml. Clicked
 * links go to the desktop browser. Close, Escape and the window frame all dispose the dialog, and
 * the EULA button opens a second window over it.
 */
package dev.brivezo.commander.ui;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.google.inject.Inject;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.common.ThirdPartyLicenses;
import dev.brivezo.commander.service.AppVersion;
import dev.brivezo.commander.service.EulaSource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;

import lombok.extern.slf4j.Slf4j;

/**
 * Displays information about Brivezo Commander: version, project links, runtime/system info and
 * third-party licences, with a button that opens the EULA text.
 */
@Slf4j
public class AboutDialog {

    /**
     * Filled in by Guice field injection, so the instance must come from the injector; one created
     * with plain new keeps these fields null, and buildAboutHtml dereferences versionInfo.
     */
    @Inject
    private AppVersion versionInfo;

    @Inject
    private EulaSource eulaSource;

    /**
     * The EULA viewer is reused for every click on the EULA button; showEula passes the About
     * dialog as its parent.
     */
    @Inject
    private EulaDialog eulaViewer;

    /**
     * Opens the About dialog as a modal window centered over {@code parent}.
     */
    public void showAbout(JFrame parent) {
        // The true argument makes the dialog modal, so the setVisible call at the end blocks the
        // caller until the dialog is disposed.
        JDialog dialog = new JDialog(parent, Messages.getMessage("about.title"), true);
        // DISPOSE_ON_CLOSE releases the window when it is closed from its frame, the same thing
        // that the Close button and Escape do.
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel content = new JPanel(new BorderLayout(16, 10));
        content.setBorder(BorderFactory.createEmptyBorder(16, 16, 12, 16));
        content.add(createIconPanel(), BorderLayout.WEST);
        content.add(createInfoPane(), BorderLayout.CENTER);
        // The button bar needs the dialog itself: Close disposes it, the EULA viewer uses it as
        // parent, and Close is registered as its root pane's default button.
        content.add(createButtonBar(dialog), BorderLayout.SOUTH);

        bindCloseKey(dialog);

        dialog.setContentPane(content);
        // The size is fixed rather than packed because the HTML pane scrolls; the minimum stops
        // the user from shrinking the window below a usable size.
        dialog.setSize(760, 560);
        dialog.setMinimumSize(new Dimension(560, 380));
        // Centering happens after sizing, so it uses the final 760x560 bounds. setVisible comes
        // last because, for a modal dialog, it does not return until the dialog closes.
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    /**
     * Icon rendered at a fixed 128x128.
     */
    private JComponent createIconPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);
        JLabel iconLabel = new JLabel();
        Image icon = loadIconImage();
        // A null image leaves the label without an icon, and the dialog still opens.
        if (icon != null) {
            // getScaledInstance resizes whatever size the resource has to 128x128 with smooth
            // filtering.
            iconLabel.setIcon(new ImageIcon(icon.getScaledInstance(128, 128, Image.SCALE_SMOOTH)));
        }
        iconLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.add(iconLabel);
        // Pin the icon to the top; the glue below soaks up any extra vertical height.
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    private Image loadIconImage() {
        try {
            // getResource returns null when the image is not on the classpath. That case and any
            // loading exception both yield null, so a missing icon never stops the About window
            // from opening.
            URL url = AboutDialog.class.getResource("/images/icon-512.png");
            return url == null ? null : new ImageIcon(url).getImage();
        } catch (Exception e) {
            log.debug("Could not load the About icon: {}", e.toString());
            return null;
        }
    }

    /**
     * The scrollable product description: version, intro, links, runtime info and third-party
     * licences. Links open in the system browser.
     */
    private JComponent createInfoPane() {
        JEditorPane editorPane = new JEditorPane("text/html", buildAboutHtml());
        editorPane.setEditable(false);
        editorPane.setOpaque(true);
        editorPane.setBackground(UIManager.getColor("TextArea.background"));
        editorPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        editorPane.addHyperlinkListener(event -> {
            // Only ACTIVATED events, which are clicks, open a link; hover ENTERED and EXITED
            // events are ignored. getURL can be null when the href could not be turned into a URL,
            // and openInBrowser treats null as nothing to open.
            if (HyperlinkEvent.EventType.ACTIVATED.equals(event.getEventType())) {
                openInBrowser(event.getURL() == null ? null : event.getURL().toExternalForm());
            }
        });
        // Keep the view scrolled to the top rather than past the end of long content.
        editorPane.setCaretPosition(0);

        JScrollPane scrollPane = new JScrollPane(editorPane);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        // The reset is deferred to the event queue so that it runs after the current construction
        // finishes, once the pane has been sized, rather than on a scroll bar that has no extent
        // yet.
        SwingUtilities.invokeLater(() -> scrollPane.getVerticalScrollBar().setValue(0));
        return scrollPane;
    }

    /**
     * Renders the product description as HTML, themed from the current Swing UI colors so the text
     * stays readable in both light and dark themes.
     */
    private String buildAboutHtml() {
        Color fg = UIManager.getColor("TextArea.foreground");
        Color link = UIManager.getColor("Component.linkColor");
        // Missing theme keys fall back to light gray text and a fixed blue for links. toHex turns
        // either into a CSS value; for example, new Color(0x589DF6) becomes "#589df6".
        String fgHex = toHex(fg == null ? Color.LIGHT_GRAY : fg);
        String linkHex = toHex(link == null ? new Color(0x589DF6) : link);
        Font base = defaultUiFont();
        // All sizes are in points relative to the UI font. A base size of 13 gives 13pt body text,
        // a 20pt title and 15pt section headings.
        int baseSize = base.getSize();

        StringBuilder html = new StringBuilder(8192);
        html.append("<html><body style=\"font-family:'")
                .append(escapeHtml(base.getFamily()))
                .append("'; font-size:")
                .append(baseSize)
                .append("pt; color:")
                .append(fgHex)
                .append(";\">");

        // Product + version.
        html.append("<h2 style=\"margin:0 0 2px 0; font-size:")
                .append(baseSize + 7)
                .append("pt;\">Brivezo Commander</h2>");
        // The version string is escaped before it is formatted into the message, so characters
        // such as < in it show literally.
        html.append("<div style=\"margin-bottom:10px;\">")
                .append(Messages.formatMessage("about.version", escapeHtml(versionInfo.displayVersion())))
                .append("</div>");

        // The description message is appended without escaping, so any markup it contains is
        // rendered as HTML.
        html.append("<p style=\"margin:0 0 10px 0;\">")
                .append(Messages.getMessage("about.description"))
                .append("</p>");

        html.append("<p style=\"margin:0 0 10px 0;\">")
                .append(linkHtml("https://product.example", "https://product.example", linkHex))
                .append("<br>")
                .append(linkHtml("https://product.example/commander/feedback.html", Messages.getMessage("about.feedback"), linkHex))
                .append("</p>");

        // The privacy link is built first and passed as the argument of the legal message, so the
        // message text decides where the link sits in the sentence.
        html.append("<p style=\"margin:0 0 10px 0;\">")
                .append(Messages.formatMessage("about.legal",
                        linkHtml("https://product.example/legal/privacy", Messages.getMessage("about.privacy.notice"), linkHex)))
                .append("</p>");

        appendRuntimeInfo(html);
        appendThirdParty(html, linkHex);

        html.append("</body></html>");
        return html.toString();
    }

    /**
     * Reads JVM system properties at call time. A missing Java version or vendor shows "?", while
     * a missing OS version or architecture leaves an empty slot, giving a line of the form name,
     * version, architecture separated by spaces.
     */
    private void appendRuntimeInfo(StringBuilder html) {
        html.append(sectionHeading(Messages.getMessage("about.runtime")))
                .append("<div>");
        html.append("Java ").append(escapeHtml(System.getProperty("java.version", "?")))
                .append(" (").append(escapeHtml(System.getProperty("java.vendor", "?"))).append(")<br>");
        html.append(escapeHtml(System.getProperty("os.name", "?")))
                .append(' ').append(escapeHtml(System.getProperty("os.version", "")))
                .append(' ').append(escapeHtml(System.getProperty("os.arch", "")))
                .append("</div>");
    }

    private void appendThirdParty(StringBuilder html, String linkHex) {
        List<ThirdPartyLicenses.Entry> entries = ThirdPartyLicenses.loadLicenseEntries();
        // With no licence entries, the whole section is omitted, heading included. Otherwise the
        // method emits a heading, a count line, one summary row of licences and a bullet list with
        // one item per dependency.
        if (entries.isEmpty()) {
            return;
        }
        html.append(sectionHeading(Messages.getMessage("about.third.party")));
        html.append("<div style=\"margin-bottom:6px;\">")
                .append(Messages.formatMessage("about.third.party.intro", String.valueOf(entries.size())))
                .append("</div>");

        // One summary row: each licence as a link, then the detailed dependency list.
        Map<String, String> licences = ThirdPartyLicenses.collectLicenceUrls(entries);
        html.append("<div style=\"margin-bottom:8px;\">");
        // The first flag puts " · " between entries but not before the first one, so three
        // licences A, B and C render as "A · B · C".
        boolean first = true;
        for (Map.Entry<String, String> licence : licences.entrySet()) {
            if (!first) {
                html.append(" &middot; ");
            }
            first = false;
            // A licence without a URL in the collected map is shown as escaped plain text instead
            // of a link.
            html.append(licence.getValue() == null
                    ? escapeHtml(licence.getKey())
                    : linkHtml(licence.getValue(), licence.getKey(), linkHex));
        }
        html.append("</div>");

        html.append("<ul style=\"margin:0 0 0 16px;\">");
        for (ThirdPartyLicenses.Entry dep : entries) {
            html.append("<li style=\"margin-bottom:3px;\">");
            // An empty project URL shows the dependency name as plain text, while a non-empty one
            // makes the name a link. The escaped coordinates and a dash follow on the next line.
            html.append(dep.getProjectUrl().isEmpty()
                            ? escapeHtml(dep.getName())
                            : linkHtml(dep.getProjectUrl(), dep.getName(), linkHex))
                    .append("<br>")
                    .append(escapeHtml(dep.getCoordinates())).append(" — ");
            boolean firstLicence = true;
            for (String licence : dep.getLicences()) {
                // Each licence is wrapped in parentheses, with a space before every one except the
                // first, so MIT and Apache-2.0 give "(MIT) (Apache-2.0)". A licence name without a
                // URL stays plain text.
                html.append(firstLicence ? "(" : " (");
                firstLicence = false;
                String url = ThirdPartyLicenses.licenceUrl(licence);
                html.append(url == null
                        ? escapeHtml(licence)
                        : linkHtml(url, licence, linkHex)).append(")");
            }
            html.append("</li>");
        }
        html.append("</ul>");
    }

    /**
     * Builds the bottom button row: EULA viewer opener on the left, Close on the right, Close as default.
     */
    private JComponent createButtonBar(JDialog dialog) {
        JPanel bar = new JPanel(new BorderLayout());
        bar.setOpaque(false);

        JButton eulaButton = new JButton(Messages.getMessage("about.view.eula"));
        eulaButton.setIcon(svgIcon("scroll-text"));
        eulaButton.setToolTipText(Messages.getMessage("about.view.eula.tooltip"));
        eulaButton.addActionListener(_ -> showEula(dialog));

        JPanel leftButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        leftButtons.setOpaque(false);
        leftButtons.add(eulaButton);
        bar.add(leftButtons, BorderLayout.WEST);

        JButton closeButton = new JButton(Messages.getMessage("common.close"));
        closeButton.addActionListener(_ -> dialog.dispose());

        JPanel rightButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        rightButtons.setOpaque(false);
        rightButtons.add(closeButton);
        bar.add(rightButtons, BorderLayout.EAST);

        // Making Close the root pane's default button lets Enter activate it when the focused
        // component does not consume that key.
        dialog.getRootPane().setDefaultButton(closeButton);
        return bar;
    }

    /**
     * Opens the EULA text in the shared {@link EulaDialog} viewer.
     */
    private void showEula(JDialog parent) {
        // currentEula is fetched on each click, so the viewer shows whatever text the source
        // returns at that moment.
        eulaViewer.showEula(parent, eulaSource.currentEula());
    }

    /**
     * Loads a FlatLaf SVG icon and re-tints it to the button foreground so it reads in any theme.
     */
    private static FlatSVGIcon svgIcon(String name) {
        // The path is relative to the classpath root under icons/, and the icon is rendered at
        // 16x16 whatever the SVG's own size.
        FlatSVGIcon icon = new FlatSVGIcon("icons/" + name + ".svg", 16, 16);
        // The filter lambda ignores each source color and returns Button.foreground, which it
        // looks up from UIManager every time the filter is applied.
        icon.setColorFilter(new FlatSVGIcon.ColorFilter(color -> UIManager.getColor("Button.foreground")));
        return icon;
    }

    /**
     * Closes {@code dialog} when Escape is pressed.
     */
    static void bindCloseKey(JDialog dialog) {
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component inside the dialog has
        // focus. The "close" name links this key binding to the action registered in the action
        // map next.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        dialog.getRootPane().getActionMap().put("close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
    }

    private void openInBrowser(String url) {
        // Null or blank URLs are ignored, so a link click with no resolvable target does nothing.
        if (url == null || url.isBlank()) {
            return;
        }
        try {
            // Without desktop browse support, the click does nothing. A malformed URL makes
            // URI.create throw IllegalArgumentException, which is logged as a warning along with
            // any failure from browse.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
            }
        } catch (Exception e) {
            log.warn("Could not open {}: {}", url, e.toString());
        }
    }

    private static Font defaultUiFont() {
        // "defaultFont" is the FlatLaf key for the global UI font; when it is missing, the Label
        // font is used, and if that is missing too, a plain 14pt sans-serif font.
        Font f = UIManager.getFont("defaultFont");
        if (f == null) {
            f = UIManager.getFont("Label.font");
        }
        return f == null ? new Font(Font.SANS_SERIF, Font.PLAIN, 14) : f;
    }

    private static String sectionHeading(String text) {
        // Headings are two points larger than the base font, which uses the same defaultUiFont
        // size that buildAboutHtml sets on the body.
        return "<h3 style=\"margin:14px 0 4px 0; font-size:" + (defaultUiFont().getSize() + 2) + "pt;\">"
                + escapeHtml(text) + "</h3>";
    }

    private static String linkHtml(String url, String text, String colorHex) {
        return "<a href=\"" + escapeHtml(url) + "\" style=\"color:" + colorHex + "; text-decoration:none;\">"
                + escapeHtml(text) + "</a>";
    }

    private static String toHex(Color color) {
        // Alpha is dropped, and each channel becomes two lowercase hex digits; for example,
        // (88,157,246) gives "#589df6".
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // The & character is replaced first, so the entities produced by later replacements are
        // not escaped again: "a<b" becomes "a&lt;b", whereas replacing & last would yield
        // "a&amp;lt;b". Null becomes an empty string.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
