/*
 * Builds and recognizes the keyboard shortcuts for switching workspaces. The workspace modifier
 * mask is worked out from the platform on every call. That same mask is used to create KeyStrokes
 * for binding and to test incoming key events, so bindings and matching always agree. The matchers
 * accept only KEY_PRESSED events and compare modifier sets exactly, with Shift stripped and
 * checked separately so plain and shifted variants stay apart. On non-mac platforms, Ctrl+Alt
 * events that type a layout character instead of the physical key's value are set aside as AltGr
 * text. Package-private overloads take the platform as a parameter, and the public ones pass
 * Platform.isMac().
 */
package dev.brivezo.commander.workspace;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import dev.brivezo.commander.common.Platform;

/**
 * Workspace navigation shortcuts: the workspace modifier plus 1..9 selects a workspace tab,
 * plus the arrow or page keys moves to the next or previous workspace.
 *
 * The workspace modifier is the menu shortcut key (Command) plus Alt on macOS
 * and Ctrl+Alt on Windows/Linux.
 */
public final class KeyBindings {

    /**
     * No instances: every member is static.
     */
    private KeyBindings() {}

    public static int getWorkspaceModifierMask() {
        if (!Platform.isMac()) {
            return InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK;
        }

        // On macOS the menu shortcut mask takes the place of Ctrl, so with Command this yields
        // META_DOWN_MASK | ALT_DOWN_MASK.
        int mask = readMenuShortcutMask();
        return mask | InputEvent.ALT_DOWN_MASK;
    }

    private static int readMenuShortcutMask() {
        try {
            return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        } catch (Throwable ignored) {
            // The Toolkit call can throw, for example HeadlessException without a display, so the
            // Command key mask is assumed.
            return InputEvent.META_DOWN_MASK;
        }
    }

    public static KeyStroke digitKeyStroke(int index0) {
        // Only indexes 0..8 map to keys 1..9, for example index0 = 2 gives VK_3; anything else
        // returns null and callers must handle it.
        if (index0 < 0 || index0 >= 9) return null;
        return KeyStroke.getKeyStroke(KeyEvent.VK_1 + index0, getWorkspaceModifierMask());
    }

    public static KeyStroke rightArrowKeyStroke() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, getWorkspaceModifierMask());
    }

    public static KeyStroke leftArrowKeyStroke() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, getWorkspaceModifierMask());
    }

    public static int digitIndexOf(KeyEvent event) {
        // hasWorkspaceModifier ignores Shift, so a shifted digit is rejected here explicitly.
        if (!hasWorkspaceModifier(event) || event.isShiftDown()) {
            return -1;
        }
        int code = event.getKeyCode();
        // VK_1..VK_9 are contiguous, so VK_4 minus VK_1 gives index 3.
        if (code >= KeyEvent.VK_1 && code <= KeyEvent.VK_9) {
            return code - KeyEvent.VK_1;
        }
        // Keypad digits map the same way; VK_0 and VK_NUMPAD0 are not accepted.
        if (code >= KeyEvent.VK_NUMPAD1 && code <= KeyEvent.VK_NUMPAD9) {
            return code - KeyEvent.VK_NUMPAD1;
        }
        return -1;
    }

    public static boolean isCloseShortcut(KeyEvent event) {
        return isCloseShortcut(event, Platform.isMac());
    }

    static boolean isCloseShortcut(KeyEvent event, boolean mac) {
        if (event == null || event.getID() != KeyEvent.KEY_PRESSED) return false;
        if (mac) {
            // Requires exactly Command, so Cmd+Shift+W does not match; on other platforms this
            // check never matches.
            return event.getKeyCode() == KeyEvent.VK_W
                    && event.getModifiersEx() == KeyEvent.META_DOWN_MASK;
        }
        return false;
    }

    public static boolean isCloseF4Shortcut(KeyEvent event) {
        return isCloseF4Shortcut(event, Platform.isMac());
    }

    static boolean isCloseF4Shortcut(KeyEvent event, boolean mac) {
        if (event == null || event.getID() != KeyEvent.KEY_PRESSED) return false;
        // The AltGraph bit is removed so Alt+F4 still matches when it is reported alongside Alt;
        // any other extra modifier fails.
        int modifiers = event.getModifiersEx() & ~InputEvent.ALT_GRAPH_DOWN_MASK;
        return !mac
                && event.getKeyCode() == KeyEvent.VK_F4
                && modifiers == InputEvent.ALT_DOWN_MASK;
    }

    public static boolean isNextWorkspaceShortcut(KeyEvent event) {
        return isNextWorkspaceShortcut(event, Platform.isMac());
    }

    static boolean isNextWorkspaceShortcut(KeyEvent event, boolean mac) {
        // Three forms count as next: modifier plus Right or PageDown without Shift, Ctrl+Tab
        // without Shift, and on macOS Cmd+Shift+].
        return (hasWorkspaceModifier(event)
                && !event.isShiftDown()
                && (event.getKeyCode() == KeyEvent.VK_RIGHT
                || event.getKeyCode() == KeyEvent.VK_PAGE_DOWN))
                || (isCtrlTab(event) && !event.isShiftDown())
                || (isMacBracketShortcut(event, mac) && event.getKeyCode() == KeyEvent.VK_CLOSE_BRACKET);
    }

    public static boolean isPreviousWorkspaceShortcut(KeyEvent event) {
        return isPreviousWorkspaceShortcut(event, Platform.isMac());
    }

    static boolean isPreviousWorkspaceShortcut(KeyEvent event, boolean mac) {
        // Mirrors the next-workspace test with Left/PageUp, Ctrl+Shift+Tab and Cmd+Shift+[.
        return (hasWorkspaceModifier(event)
                && !event.isShiftDown()
                && (event.getKeyCode() == KeyEvent.VK_LEFT
                || event.getKeyCode() == KeyEvent.VK_PAGE_UP))
                || (isCtrlTab(event) && event.isShiftDown())
                || (isMacBracketShortcut(event, mac) && event.getKeyCode() == KeyEvent.VK_OPEN_BRACKET);
    }

    public static boolean isShiftNextWorkspaceShortcut(KeyEvent event) {
        // Because the modifier check strips Shift, the same test passes here with Shift held.
        return hasWorkspaceModifier(event)
                && event.isShiftDown()
                && (event.getKeyCode() == KeyEvent.VK_RIGHT
                || event.getKeyCode() == KeyEvent.VK_PAGE_DOWN);
    }

    public static boolean isShiftPreviousWorkspaceShortcut(KeyEvent event) {
        return hasWorkspaceModifier(event)
                && event.isShiftDown()
                && (event.getKeyCode() == KeyEvent.VK_LEFT
                || event.getKeyCode() == KeyEvent.VK_PAGE_UP);
    }

    private static boolean hasWorkspaceModifier(KeyEvent event) {
        // On non-mac platforms AltGr arrives as Ctrl+Alt, which equals the workspace mask, so
        // AltGr-typed characters are rejected before comparing.
        if (event == null || event.getID() != KeyEvent.KEY_PRESSED || isAltGraphCharacterEvent(event)) return false;
        int expected = getWorkspaceModifierMask();
        // Shift is removed so callers decide on it; any other extra modifier makes the exact
        // comparison fail.
        int actual = event.getModifiersEx() & ~InputEvent.SHIFT_DOWN_MASK;
        return actual == expected;
    }

    /**
     * On Linux/Windows keyboard layouts, AltGr is commonly delivered as
     * Ctrl+Alt. When the layout produces a printable character that differs
     * from the physical key value, treat it as text input rather than an app
     * command.
     */
    public static boolean isAltGraphCharacterEvent(KeyEvent event) {
        return isAltGraphCharacterEvent(event, Platform.isMac());
    }

    static boolean isAltGraphCharacterEvent(KeyEvent event, boolean mac) {
        // Never AltGr text on macOS, and both Ctrl and Alt must be down.
        if (mac || event == null || !event.isControlDown() || !event.isAltDown()) return false;
        char keyChar = event.getKeyChar();
        // No character or a control character means no text was typed.
        if (keyChar == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(keyChar)) return false;

        char keyValue = keyCodeToLowerChar(event.getKeyCode());
        // Example: Ctrl+Alt+Q whose keyChar is '@' gives keyValue 'q', and '@' differs, so it is
        // text; keys other than digits and letters give 0 and never count.
        return keyValue != 0 && Character.toLowerCase(keyChar) != keyValue;
    }

    private static char keyCodeToLowerChar(int keyCode) {
        // VK_7 and VK_NUMPAD7 both give '7', VK_C gives 'c', and anything else gives 0.
        if (keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9) return (char) ('0' + (keyCode - KeyEvent.VK_0));
        if (keyCode >= KeyEvent.VK_NUMPAD0 && keyCode <= KeyEvent.VK_NUMPAD9) {
            return (char) ('0' + (keyCode - KeyEvent.VK_NUMPAD0));
        }
        if (keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z) return (char) ('a' + (keyCode - KeyEvent.VK_A));
        return 0;
    }

    private static boolean isCtrlTab(KeyEvent event) {
        if (event == null || event.getID() != KeyEvent.KEY_PRESSED) return false;
        if (event.getKeyCode() != KeyEvent.VK_TAB) return false;
        int modifiers = event.getModifiersEx() & ~InputEvent.SHIFT_DOWN_MASK;
        // Only Ctrl, optionally with Shift; Ctrl+Alt+Tab fails.
        return modifiers == InputEvent.CTRL_DOWN_MASK;
    }

    private static boolean isMacBracketShortcut(KeyEvent event, boolean mac) {
        if (!mac || event == null || event.getID() != KeyEvent.KEY_PRESSED) return false;
        int code = event.getKeyCode();
        if (code != KeyEvent.VK_OPEN_BRACKET && code != KeyEvent.VK_CLOSE_BRACKET) return false;
        int modifiers = event.getModifiersEx();
        // Exactly Command+Shift; any other modifier set fails.
        return modifiers == (InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
    }
}
