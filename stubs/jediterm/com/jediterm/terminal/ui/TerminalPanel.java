/*
 * Stand-in for JediTerm's com.jediterm.terminal.ui.TerminalPanel (JediTerm is not served by any reachable registry).
 * Not a copy of JediTerm: written from its caller in Brivezo Commander (ui/PanelShellLauncher reads the window title).
 */
package com.jediterm.terminal.ui;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The text view of a {@link JediTermWidget}: shows the process output as plain text, following carriage return,
 * backspace and "clear screen", dropping other escape sequences, and keeping the window title the process sets
 * with OSC 0 or OSC 2 ({@code ESC ] 0 ; title BEL} or {@code ... ESC \}).
 */
public class TerminalPanel extends JTextArea {

    private static final int MAX_CHARS = 200_000;

    /** Where the output parser is within an escape sequence. */
    private enum State { TEXT, ESC, CHARSET, CSI, OSC, OSC_ESC }

    private final StringBuilder screen = new StringBuilder();
    private final StringBuilder sequence = new StringBuilder();
    private final AtomicBoolean refreshPending = new AtomicBoolean();
    private State state = State.TEXT;
    private boolean carriageReturn;
    private volatile String windowTitle;

    TerminalPanel(int rows, int columns) {
        super(rows, columns);
        setEditable(false);
        setLineWrap(true);
        setFocusTraversalKeysEnabled(false);
    }

    /** The title the process last set with OSC 0 or OSC 2, or {@code null}. */
    public String getWindowTitle() {
        return windowTitle;
    }

    /** Takes {@code length} characters of process output; may run on any thread. */
    void process(char[] buffer, int length) {
        synchronized (screen) {
            for (int i = 0; i < length; i++) {
                accept(buffer[i]);
            }
            // History is capped by characters here, cutting back to a line start, whereas JediTerm
            // caps it by line count.
            if (screen.length() > MAX_CHARS) {
                int cut = screen.indexOf("\n", screen.length() - MAX_CHARS * 3 / 4);
                screen.delete(0, cut < 0 ? screen.length() - MAX_CHARS * 3 / 4 : cut + 1);
            }
        }
        if (refreshPending.compareAndSet(false, true)) {
            SwingUtilities.invokeLater(() -> {
                refreshPending.set(false);
                String text;
                synchronized (screen) {
                    text = screen.toString();
                }
                setText(text);
                setCaretPosition(text.length());
            });
        }
    }

    private void accept(char c) {
        switch (state) {
            case TEXT -> acceptText(c);
            case ESC -> state = switch (c) {
                case '[' -> State.CSI;
                case ']' -> State.OSC;
                case '(', ')', '*', '+' -> State.CHARSET;
                default -> State.TEXT;
            };
            case CHARSET -> state = State.TEXT;
            // Only erase-display ends a CSI sequence with any effect; cursor moves and colours,
            // which JediTerm carries out, are dropped.
            case CSI -> {
                if (c >= 0x40 && c <= 0x7E) {
                    if (c == 'J' && (sequence.indexOf("2") >= 0 || sequence.indexOf("3") >= 0)) {
                        screen.setLength(0);
                    }
                    state = State.TEXT;
                } else {
                    sequence.append(c);
                }
            }
            case OSC -> {
                if (c == 7) {
                    finishOsc();
                } else if (c == 27) {
                    state = State.OSC_ESC;
                } else if (sequence.length() < 4096) {
                    sequence.append(c);
                }
            }
            case OSC_ESC -> finishOsc();
        }
        if (state == State.TEXT) {
            sequence.setLength(0);
        }
    }

    private void acceptText(char c) {
        switch (c) {
            case 27 -> state = State.ESC;
            case '\r' -> carriageReturn = true;
            case '\n' -> {
                carriageReturn = false;
                screen.append('\n');
            }
            case '\b' -> {
                if (!screen.isEmpty() && screen.charAt(screen.length() - 1) != '\n') {
                    screen.setLength(screen.length() - 1);
                }
            }
            default -> {
                if (c < 0x20 && c != '\t' || c == 0x7F) {
                    return;
                }
                if (carriageReturn) {
                    carriageReturn = false;
                    screen.setLength(screen.lastIndexOf("\n") + 1);
                }
                screen.append(c);
            }
        }
    }

    private void finishOsc() {
        int split = sequence.indexOf(";");
        if (split > 0) {
            String code = sequence.substring(0, split);
            if (code.equals("0") || code.equals("2")) {
                windowTitle = sequence.substring(split + 1);
            }
        }
        state = State.TEXT;
    }
}
