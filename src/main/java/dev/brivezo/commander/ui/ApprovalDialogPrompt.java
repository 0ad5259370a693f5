package dev.brivezo.commander.ui;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.brivezo.commander.actions.ActionDescriptor;
import dev.brivezo.commander.actions.AgentApprovalEvents;
import dev.brivezo.commander.actions.ApprovalPrompt;
import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.sound.SoundManager;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import lombok.extern.slf4j.Slf4j;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Theme;

/**
 * Asks the user to allow or deny a requested action in a modal dialog.
 *
 * <p>The decision buttons only become active after a short countdown, the dialog reminds the user
 * a few times while it stays unanswered, and it is withdrawn when the call is cancelled or the
 * request is answered elsewhere. Without a screen every request is denied.
 */
@Slf4j
@Singleton
public class ApprovalDialogPrompt implements ApprovalPrompt {

    /**
     * User activity that resets the reminder: mouse clicks, mouse motion, the mouse wheel and key
     * presses.
     */
    private static final long USER_ACTIVITY_EVENTS = AWTEvent.MOUSE_EVENT_MASK
            | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK | AWTEvent.KEY_EVENT_MASK;

    private final AgentApprovalEvents events;

    /** Plays the attention cue each time the countdown restarts. Optional: null disables it. */
    private final SoundManager soundPlayer;

    /** Interval between reminders while the dialog is left unanswered. */
    private final int timeoutMillis;

    @Inject
    public ApprovalDialogPrompt(AgentApprovalEvents events, SoundManager soundPlayer) {
        // Reminders come every 30 000 ms, that is 30 s.
        this(events, soundPlayer, 30000);
    }

    /**
     * No approval events and no sound cue; the default 30 s reminder interval applies.
     */
    public ApprovalDialogPrompt() {
        this(null, null);
    }

    /**
     * @param timeoutMillis interval between reminders while the dialog is left unanswered
     */
    ApprovalDialogPrompt(AgentApprovalEvents events, SoundManager soundPlayer, int timeoutMillis) {
        this.events = events;
        this.soundPlayer = soundPlayer;
        this.timeoutMillis = timeoutMillis;
    }

    /** Asks without a cancellation trigger. */
    @Override
    public boolean decide(Request request) {
        // The supplier never reports cancellation, so only the user, or an answer elsewhere,
        // closes the dialog.
        return decideUnlessCancelled(request, () -> false);
    }

    /**
     * Blocks until the human answers, and withdraws the dialog when {@code isCancelled} starts
     * answering true. Decides one call at a time; the event thread never waits for another call.
     */
    @Override
    public boolean decideUnlessCancelled(ApprovalPrompt.Request request, BooleanSupplier isCancelled) {
        if (GraphicsEnvironment.isHeadless()) {
            // No screen: nobody could have decided, so the request is denied.
            log.warn("No screen to ask on; denied: {}", request.heading());
            return false;
        }
        if (isCancelled.getAsBoolean()) {
            log.info("Not asked, the call was cancelled: {}", request.heading());
            return false;
        }

        AtomicBoolean approved = new AtomicBoolean(false);
        // Written on the event thread and read by the caller afterwards; the atomic makes that
        // write visible to the calling thread.
        Runnable raise = () -> approved.set(showDialog(request, isCancelled));

        try {
            // invokeAndWait throws when called on the event thread, so the dialog is shown
            // directly there.
            if (SwingUtilities.isEventDispatchThread()) {
                raise.run();
            } else {
                // The lock is held while a dialog is open, so calls from other threads wait their
                // turn and only one dialog is shown at a time. Cancellation is checked again
                // because a call may have been cancelled while it waited.
                synchronized (this) {
                    if (!isCancelled.getAsBoolean()) {
                        SwingUtilities.invokeAndWait(raise);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (InvocationTargetException e) {
            // The cause is whatever the dialog code threw.
            log.error("The approval prompt failed; denied: {}", e.getCause().toString(), e.getCause());
            return false;
        }
        // A call cancelled while the dialog was open is not approved.
        return approved.get() && !isCancelled.getAsBoolean();
    }

    private boolean showDialog(ApprovalPrompt.Request request, BooleanSupplier isCancelled) {
        // May be null when no window is active and no frame is showing.
        Window owner = findOwnerWindow();
        JDialog dialog = new JDialog(owner, Messages.getMessage("approval.title"),
                Dialog.ModalityType.APPLICATION_MODAL);
        // Closing the window counts as a denial, because only allow or an answer elsewhere sets
        // the outcome. Disposing also fires windowClosed, which stops the timers.
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Keep the prompt above other windows so it cannot open hidden behind them.
        if (dialog.isAlwaysOnTopSupported()) {
            dialog.setAlwaysOnTop(true);
        }

        AtomicBoolean approved = new AtomicBoolean(false);

        ScrollablePanel content = new ScrollablePanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(14, 16, 8, 16));

        // The operation name is the thing being approved; show it larger and bold.
        JTextArea name = createTextArea(request.heading());
        Font nameFont = name.getFont();
        // Three points larger than the ordinary label font.
        name.setFont(nameFont.deriveFont(Font.BOLD, nameFont.getSize2D() + 3f));
        addAligned(content, name);
        addComponent(content, Box.createVerticalStrut(8));
        // Who asks, which action it is and what it can touch, as labelled lines.
        addAligned(content, labeledText(Messages.getMessage("approval.requested.by"), request.caller()));
        ActionDescriptor action = request.action();
        if (action != null) {
            addAligned(content, labeledText(Messages.getMessage("approval.action"),
                    action.title() + "  (" + action.id() + ")"));
            // A switch expression without default must cover every action class, so adding one
            // fails compilation until it is handled here.
            addAligned(content, labeledText(Messages.getMessage("approval.can"), switch (action.actionClass()) {
                case READ -> Messages.getMessage("approval.can.read");
                case WRITE -> Messages.getMessage("approval.can.write");
                case UNRESTRICTED -> Messages.getMessage("approval.can.unrestricted");
            }));
        }
        if (request.purpose() != null) {
            addAligned(content, labeledText(Messages.getMessage("approval.reason"), request.purpose()));
        }
        if (request.risk() != null) {
            addAligned(content, labeledText(Messages.getMessage("approval.risk"), request.risk()));
        }
        if (request.arguments() != null && !request.arguments().isEmpty()) {
            addDetails(content, request.arguments());
        }
        if (request.details() != null && !request.details().isBlank()) {
            addComponent(content, Box.createVerticalStrut(6));
            addAligned(content, createScrollableText(request.details(), 6));
        }
        // Unified diff of the requested change, coloured line by line.
        if (request.diff() != null && !request.diff().isBlank()) {
            addComponent(content, Box.createVerticalStrut(6));
            addAligned(content, createDiffView(request.diff()));
        }

        JButton allow = new JButton(Messages.getMessage("approval.allow"));
        // Only allow has a mnemonic; Enter goes to deny as the default button.
        allow.setMnemonic(KeyEvent.VK_A);
        allow.setIcon(new FlatSVGIcon("icons/check.svg", 16, 16));
        JButton deny = new JButton(Messages.getMessage("approval.deny"));
        deny.setIcon(new FlatSVGIcon("icons/x.svg", 16, 16));
        allow.addActionListener(e -> {
            approved.set(true);
            dialog.dispose();
        });
        deny.addActionListener(e -> dialog.dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(deny);
        buttons.add(allow);

        dialog.getContentPane().setLayout(new BorderLayout());
        // JScrollPane over the whole stack, so the decision buttons stay reachable however long
        // the content is.
        dialog.getContentPane().add(new JScrollPane(content,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        // A disabled default button does not fire, so Enter does nothing during the countdown.
        dialog.getRootPane().setDefaultButton(deny);

        // The decision buttons stay disabled until a short countdown ends, so a click meant for
        // something else cannot answer the prompt.
        allow.setEnabled(false);
        deny.setEnabled(false);
        // 1 500 000 000 ns is 1.5 s.
        AtomicLong armAt = new AtomicLong(System.nanoTime() + 1_500_000_000L);
        Runnable refreshLabels = () -> {
            // Rounds the remaining time up: 1.5 s left shows 2, 0.3 s shows 1, and a passed
            // deadline shows 0 rather than a negative number.
            long seconds = Math.max(0, TimeUnit.NANOSECONDS.toSeconds(armAt.get() - System.nanoTime() + 999_999_999));
            allow.setText(Messages.getMessage("approval.allow") + " (" + seconds + ")");
            deny.setText(Messages.getMessage("approval.deny") + " (" + seconds + ")");
        };
        refreshLabels.run();
        // Fix the button sizes while the labels carry the countdown, so they keep their size
        // when it ends.
        allow.setPreferredSize(allow.getPreferredSize());
        deny.setPreferredSize(deny.getPreferredSize());

        // Updates the labels every 100 ms and enables the buttons once the countdown has ended.
        Timer countdown = new Timer(100, null);
        countdown.addActionListener(e -> {
            if (System.nanoTime() < armAt.get()) {
                refreshLabels.run();
                return;
            }
            countdown.stop();
            allow.setText(Messages.getMessage("approval.allow"));
            deny.setText(Messages.getMessage("approval.deny"));
            allow.setEnabled(true);
            deny.setEnabled(true);
            // Focus goes to deny, so a stray key press lands on the denial.
            deny.requestFocusInWindow();
        });

        // Disables the buttons, restarts the countdown and plays the warning cue.
        Runnable restartCountdown = () -> {
            allow.setEnabled(false);
            deny.setEnabled(false);
            armAt.set(System.nanoTime() + 1_500_000_000L);
            refreshLabels.run();
            // restart drops any pending tick and starts the timer even if it is already running.
            countdown.restart();
            if (soundPlayer != null) {
                soundPlayer.play(SoundManager.BuiltInSound.WARNING.getSoundId());
            }
        };

        // Reminds the user up to three times while the dialog stays unanswered: restarts the
        // countdown, raises the dialog and requests attention for the owner. Activity inside the
        // dialog resets the count and the interval.
        AtomicInteger ignored = new AtomicInteger();
        Timer reminder = new Timer(timeoutMillis, null);
        reminder.addActionListener(e -> {
            if (!dialog.isDisplayable()) {
                return; // belt and braces: closing already stopped the timer
            }
            int reminders = ignored.incrementAndGet();
            // The third reminder stops the timer but is still delivered.
            if (reminders >= 3) {
                reminder.stop();
            }
            log.info("Approval still unanswered, reminder {} of 3: {}", reminders, request.heading());
            restartCountdown.run();
            dialog.toFront();
            dialog.requestFocus();
            requestAttention(owner);
        });
        reminder.setRepeats(true);

        // The toolkit listener sees events from every window of the application, so only events
        // from the dialog itself or a component inside it count. Activity in the owner window does
        // not.
        AWTEventListener activitySignal = event -> {
            if (!(event.getSource() instanceof Component)) {
                return;
            }
            Component where = (Component) event.getSource();
            boolean fromDialog = where == dialog || SwingUtilities.getWindowAncestor(where) == dialog;
            if (fromDialog && dialog.isDisplayable()) {
                ignored.set(0);
                // Restarting also resets the interval, so the next reminder is a full interval
                // away.
                reminder.restart();
            }
        };

        // Closing stops both timers and unregisters the toolkit listener, which would otherwise
        // outlive the dialog.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent event) {
                // The countdown set at construction started before layout; restarting here
                // measures the 1.5 s from the moment the dialog is shown and plays the cue.
                restartCountdown.run();  // buttons start disabled
                reminder.start();
                Toolkit.getDefaultToolkit().addAWTEventListener(activitySignal, USER_ACTIVITY_EVENTS);
            }

            @Override
            public void windowClosed(WindowEvent event) {
                countdown.stop();
                reminder.stop();
                Toolkit.getDefaultToolkit().removeAWTEventListener(activitySignal);
            }
        });

        // Width between 1120 and 1520 px, at most 90% of the screen; height fits the content at
        // that width, up to 720 px.
        dialog.pack();
        int screenWidth = dialog.getGraphicsConfiguration().getBounds().width;
        // Integer arithmetic. A packed width of 900 on a 1920 px screen: max(900, 1120) = 1120,
        // min(1120, 1520) = 1120, and the 1728 px screen cap leaves 1120. On a 1024 px screen the
        // cap of 921 wins.
        int dialogWidth = Math.min(Math.min(Math.max(dialog.getWidth(), 1120), 1520), screenWidth * 9 / 10);
        // Wrapping text areas only know their height once they have a width. Laying out at the
        // final width first and invalidating the cached sizes lets the preferred height be
        // measured for that width.
        dialog.setSize(dialogWidth, 720);
        dialog.validate();
        revalidateTree(dialog.getContentPane());
        dialog.setSize(dialogWidth, Math.min(dialog.getPreferredSize().height, 720));
        dialog.validate();
        dialog.setLocationRelativeTo(owner);

        // Requested before setVisible, since setVisible does not return until the dialog closes.
        requestAttention(owner);

        // Withdraws the question once the call is cancelled.
        javax.swing.Timer watchdog = new javax.swing.Timer(200, e -> {
            if (isCancelled.getAsBoolean() && dialog.isDisplayable()) {
                log.info("Approval withdrawn, the call was cancelled: {}", request.heading());
                dialog.dispose();
            }
        });
        watchdog.start();

        // Lets the request be answered elsewhere, and reports this dialog's outcome when it
        // closes. A no-op when there are no approval events.
        AgentApprovalEvents.ApprovalCloser busCloser = events == null
                ? closure -> {}
                : events.requestApproval(request, elsewhere -> {
                    // Answers that arrive after the dialog has closed are ignored, so the first
                    // answer wins.
                    if (dialog.isDisplayable()) {
                        log.info("Approval {} elsewhere: {}", elsewhere ? "allowed" : "denied", request.heading());
                        // Set before dispose, so the value returned below is the answer given
                        // elsewhere.
                        approved.set(elsewhere);
                        dialog.dispose();
                    }
                });

        try {
            dialog.setVisible(true); // blocks here, pumping the EDT, until dispose() is called
        } finally {
            // Runs even if showing the dialog throws, so the poll timer stops and the outcome is
            // always reported.
            watchdog.stop();
            busCloser.close(approved.get());
        }
        return approved.get();
    }

    /**
     * The window a newly raised dialog is anchored to: the active window if there is one,
     * otherwise the first showing frame that is not minimized, or else the last minimized one.
     */
    private static Window findOwnerWindow() {
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Window active = kfm.getActiveWindow();
        if (active != null) {
            return active;
        }
        Frame main = null;
        for (Window window : Window.getWindows()) {
            if (!(window instanceof Frame frame) || !frame.isShowing()) {
                continue;
            }
            if ((frame.getExtendedState() & Frame.ICONIFIED) == 0) {
                return frame;
            }
            // The loop goes on, so the last minimized showing frame is kept if no frame is open.
            main = frame; // minimized: used only if no other frame is found
        }
        return main;
    }

    /** Invalidates the whole component tree so its preferred sizes are computed again. */
    private static void revalidateTree(Component component) {
        component.invalidate();
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                revalidateTree(child);
            }
        }
    }

    /**
     * Asks the platform to draw the user's attention to {@code window}, where the taskbar
     * supports it. Best-effort: failures are only logged.
     */
    private static void requestAttention(Window window) {
        try {
            // Checking support first avoids the exception an unsupported feature would raise.
            if (window != null && Taskbar.isTaskbarSupported()
                    && Taskbar.getTaskbar().isSupported(Taskbar.Feature.USER_ATTENTION_WINDOW)) {
                Taskbar.getTaskbar().requestWindowUserAttention(window);
            }
        } catch (RuntimeException e) {
            log.debug("Could not request attention: {}", e.toString());
        }
    }

    private static void addAligned(JPanel panel, JComponent component) {
        component.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        panel.add(component);
    }

    private static void addComponent(JPanel panel, Component component) {
        if (component instanceof JComponent jComponent) {
            addAligned(panel, jComponent);
        } else {
            panel.add(component);
        }
    }

    /** A compact "Label: value" line of plain text. */
    private static JComponent labeledText(String label, String value) {
        return createTextArea(label + ":  " + value);
    }

    private static JTextArea createTextArea(String text) {
        JTextArea label = new JTextArea(text);
        label.setEditable(false);
        label.setLineWrap(true);
        label.setWrapStyleWord(true);
        label.setOpaque(false);
        label.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        // Same font as ordinary labels.
        label.setFont(UIManager.getFont("Label.font"));
        return label;
    }

    /** Lines the argument fields may occupy before they scroll. */
    private static final int DETAILS_MAX_LINES = 8;

    /** Per-value cap on the characters shown; longer values are cut with a note. */
    private static final int DETAIL_CAP_CHARS = 2_000;

    private static void addDetails(JPanel panel, Map<String, Object> arguments) {
        // String values with a known syntax get their own highlighted view; everything else is
        // listed together as plain "name: value" lines.
        LinkedHashMap<String, Object> flat = new LinkedHashMap<>();
        LinkedHashMap<String, String> code = new LinkedHashMap<>();
        arguments.forEach((name, value) -> {
            // Classified by argument name. Only string values are highlighted; a non-string under
            // a known name joins the plain list.
            if (value instanceof String s && ScriptFormatter.lookupMimeType(name) != null) {
                code.put(name, s);
            } else {
                flat.put(name, value);
            }
        });
        if (!flat.isEmpty()) {
            addComponent(panel, Box.createVerticalStrut(6));
            addAligned(panel, createScrollableText(formatFields(flat), DETAILS_MAX_LINES));
        }
        code.forEach((name, value) -> {
            addComponent(panel, Box.createVerticalStrut(6));
            addAligned(panel, createTextArea(name + ":"));
            String mime = ScriptFormatter.lookupMimeType(name);
            // Formatted first, then cut to the character cap.
            addAligned(panel, createHighlightedCode(truncate(ScriptFormatter.formatForMimeType(name, value)),
                    mime, 12));
        });
    }

    private static String truncate(String value) {
        if (value.length() <= DETAIL_CAP_CHARS) {
            return value;
        }
        // A 2 500 character value keeps its first 2 000 characters, followed by a note carrying
        // the 500 that were cut.
        return value.substring(0, DETAIL_CAP_CHARS)
                + "\n" + Messages.formatMessage("approval.truncated", value.length() - DETAIL_CAP_CHARS);
    }

    private static String formatFields(Map<String, Object> fields) {
        StringBuilder sb = new StringBuilder();
        fields.forEach((name, value) -> {
            // String.valueOf renders a null value as "null".
            String text = truncate(String.valueOf(value));
            // Multi-line values start on their own line, indented.
            sb.append(name).append(": ")
                    .append(text.contains("\n") ? "\n  " + text.replace("\n", "\n  ") : text)
                    .append('\n');
        });
        // Drops the newline after the last field.
        return sb.toString().stripTrailing();
    }

    /** Plain text in a read-only viewport at most {@code maxLines} lines high. */
    private static JComponent createScrollableText(String text, int maxLines) {
        return createLimitedScroll(new JTextArea(text), maxLines);
    }

    /**
     * A read-only code viewport highlighted with the syntax style {@code mimeType}, at most
     * {@code maxLines} lines high.
     */
    private static JComponent createHighlightedCode(String script, String mimeType, int maxLines) {
        RSyntaxTextArea area = new RSyntaxTextArea(script);
        // Match the highlighting theme to the light or dark look and feel.
        String theme = FlatLaf.isLafDark() ? "dark.xml" : "default.xml";
        try (InputStream in = RSyntaxTextArea.class
                .getResourceAsStream("/org/fife/ui/rsyntaxtextarea/themes/" + theme)) {
            if (in != null) {
                Theme.load(in).apply(area);
            }
        } catch (IOException e) {
            // A missing theme resource must not stop the prompt.
            log.debug("Could not load the {} highlighting theme: {}", theme, e.toString());
        }
        area.setSyntaxEditingStyle(mimeType);
        // A viewer, not an editor: no current-line highlight and no folding.
        area.setHighlightCurrentLine(false);
        area.setCodeFoldingEnabled(false);
        return createLimitedScroll(area, maxLines);
    }

    /**
     * Makes {@code area} a read-only, wrapping, monospaced view in a scroll pane whose preferred
     * height is at most {@code maxLines} rows.
     */
    private static JComponent createLimitedScroll(JTextArea area, int maxLines) {
        area.setEditable(false);
        Font bodyFont = UIManager.getFont("Label.font");
        // Monospaced at the size of ordinary labels.
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, bodyFont.getSize()));
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        // The view opens scrolled to the first line.
        area.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(area,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {
            @Override
            public Dimension getPreferredSize() {
                Dimension natural = super.getPreferredSize();
                int rowHeight = area.getFontMetrics(area.getFont()).getHeight();
                Insets inset = getInsets();
                Insets inner = area.getInsets();
                // Eight lines at a 17 px row height give 136 px, plus the text and scroll pane
                // insets.
                int cap = maxLines * rowHeight + inner.top + inner.bottom + inset.top + inset.bottom;
                return new Dimension(natural.width, Math.min(natural.height, cap));
            }

            @Override
            public Dimension getMaximumSize() {
                // Capped at the preferred height so BoxLayout does not stretch the viewport
                // vertically; the width may grow to fill the column.
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        return scroll;
    }

    /**
     * The unified diff in a read-only pane: added lines green, removed lines red, file and hunk
     * headers dimmed.
     */
    private static JComponent createDiffView(String unifiedDiff) {
        JTextPane pane = new JTextPane();
        pane.setEditable(false);
        pane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, UIManager.getFont("Label.font").getSize()));

        StyledDocument doc = pane.getStyledDocument();
        Color addColor = new Color(0x2E9E4F);
        Color removeColor = new Color(0xD03B3B);
        Color headerColor = UIManager.getColor("Label.disabledForeground");

        // Each line is classified by the marker that starts it.
        for (String line : unifiedDiff.split("\n", -1)) {
            SimpleAttributeSet style = new SimpleAttributeSet();
            if (line.startsWith("+++") || line.startsWith("---") || line.startsWith("@@")) {
                if (headerColor != null) {
                    StyleConstants.setForeground(style, headerColor);
                }
            } else if (line.startsWith("+")) {
                StyleConstants.setForeground(style, addColor);
            } else if (line.startsWith("-")) {
                StyleConstants.setForeground(style, removeColor);
            }
            try {
                // Appending at the current length is always a valid offset.
                doc.insertString(doc.getLength(), line + "\n", style);
            } catch (BadLocationException ex) {
                throw new IllegalStateException(ex);
            }
        }
        pane.setCaretPosition(0);

        JScrollPane scroll = new JScrollPane(pane);
        // 18 px per line, at most 360 px high.
        int height = Math.min(360, 18 * (unifiedDiff.split("\n").length + 1));
        scroll.setPreferredSize(new Dimension(640, height));
        return scroll;
    }

    /**
     * A panel that follows the viewport's width, so its text wraps instead of scrolling
     * horizontally, and scrolls vertically.
     */
    private static final class ScrollablePanel extends JPanel implements Scrollable {

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // The viewport asks for the panel's full preferred size; the dialog size set above
            // limits it.
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // One block is one visible page in the scrolled direction.
            return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;   // content must wrap to the dialog instead of forcing a scrollbar
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;  // content scrolls vertically instead of being crushed
        }
    }
}
