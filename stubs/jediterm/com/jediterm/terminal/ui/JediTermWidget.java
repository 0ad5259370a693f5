/*
 * Stand-in for JediTerm's com.jediterm.terminal.ui.JediTermWidget (JediTerm is not served by any reachable registry).
 * Not a copy of JediTerm: written from its callers in Brivezo Commander (ui/ConsoleLauncher, ui/PanelShellLauncher).
 */
package com.jediterm.terminal.ui;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.ui.settings.SettingsProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A plain terminal panel: pumps the connector's output into a {@link TerminalPanel}, writes typed keys to the
 * connector and tells it the size in cells when the view is resized.
 */
public class JediTermWidget extends JPanel {

    private final TerminalPanel terminalPanel;
    private final JScrollPane scrollPane;
    private volatile TtyConnector connector;
    private volatile boolean closed;
    private TermSize size;

    public JediTermWidget(int columns, int rows, SettingsProvider settings) {
        super(new BorderLayout());
        terminalPanel = new TerminalPanel(rows, columns);
        terminalPanel.setFont(settings.getTerminalFont());
        if (settings.getDefaultForeground() != null) {
            terminalPanel.setForeground(settings.getDefaultForeground());
        }
        scrollPane = new JScrollPane(terminalPanel);
        add(scrollPane, BorderLayout.CENTER);
        size = new TermSize(columns, rows);
        terminalPanel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Ctrl+letter goes out on the key press, so a press the window took (Ctrl+O) sends nothing.
                char c = e.getKeyChar();
                if (c != KeyEvent.CHAR_UNDEFINED && !(e.isControlDown() && Character.isISOControl(c))) {
                    send(c == '\n' ? "\r" : c == '\b' ? "\u007f" : String.valueOf(c));
                    e.consume();
                }
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // Arrows, Home and End always send the normal-mode sequences here, while JediTerm
                // sends the ESC O forms when the program has application cursor keys on.
                String sequence = switch (e.getKeyCode()) {
                    case KeyEvent.VK_UP -> "\u001b[A";
                    case KeyEvent.VK_DOWN -> "\u001b[B";
                    case KeyEvent.VK_RIGHT -> "\u001b[C";
                    case KeyEvent.VK_LEFT -> "\u001b[D";
                    case KeyEvent.VK_HOME -> "\u001b[H";
                    case KeyEvent.VK_END -> "\u001b[F";
                    case KeyEvent.VK_DELETE -> "\u001b[3~";
                    default -> e.isControlDown() && Character.isISOControl(e.getKeyChar())
                            ? String.valueOf(e.getKeyChar()) : null;
                };
                if (sequence != null) {
                    send(sequence);
                    e.consume();
                }
            }
        });
        scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                FontMetrics metrics = terminalPanel.getFontMetrics(terminalPanel.getFont());
                int cols = scrollPane.getViewport().getWidth() / Math.max(1, metrics.charWidth('m'));
                int lines = scrollPane.getViewport().getHeight() / Math.max(1, metrics.getHeight());
                if (cols > 0 && lines > 0) {
                    size = new TermSize(cols, lines);
                    TtyConnector current = connector;
                    if (current != null) {
                        current.resize(size);
                    }
                }
            }
        });
    }

    @Override
    public void setBackground(Color background) {
        super.setBackground(background);
        if (terminalPanel != null) {
            terminalPanel.setBackground(background);
            scrollPane.getViewport().setBackground(background);
        }
    }

    public void setTtyConnector(TtyConnector connector) {
        this.connector = connector;
    }

    /** Starts pumping the connector's output into the view until it ends or the widget is closed. */
    public void start() {
        TtyConnector current = connector;
        current.resize(size);
        Thread.ofVirtual().name("terminal-output").start(() -> {
            char[] buffer = new char[8192];
            try {
                int read;
                while (!closed && (read = current.read(buffer, 0, buffer.length)) >= 0) {
                    terminalPanel.process(buffer, read);
                }
            } catch (IOException e) {
                // the process ended or the connector was closed
            }
        });
        terminalPanel.requestFocusInWindow();
    }

    /** Stops the output pump and closes the connector. */
    public void close() {
        closed = true;
        TtyConnector current = connector;
        if (current != null) {
            current.close();
        }
    }

    private void send(String keys) {
        TtyConnector current = connector;
        if (current != null) {
            try {
                current.write(keys);
            } catch (IOException e) {
                // the process is gone; the output pump ends on its own
            }
        }
    }

    public TerminalPanel getTerminalPanel() {
        return terminalPanel;
    }
}
