/*
 * Stand-in for JediTerm's com.jediterm.terminal.ui.settings.SettingsProvider (JediTerm is not served by any
 * reachable registry). Not a copy of JediTerm: written from the callers in Brivezo Commander (ui/ConsoleLauncher,
 * ui/PanelShellLauncher, which hand it to the widget).
 */
package com.jediterm.terminal.ui.settings;

import java.awt.Color;
import java.awt.Font;

/**
 * Look of a terminal widget. Every member has a default, so {@code new SettingsProvider() {}} is a working provider.
 */
public interface SettingsProvider {

    /** The font the terminal text is drawn in. */
    default Font getTerminalFont() {
        return new Font(Font.MONOSPACED, Font.PLAIN, 14);
    }

    /** The text colour; {@code null} keeps the look and feel's colour. */
    default Color getDefaultForeground() {
        return null;
    }
}
