/*
 * Classifies the modifiers held with a function key and treats Shift+Control without Alt as its
 * own case, but only when Platform.isLinux() is true. shiftOnly and controlOnly exclude that case,
 * while altOrShiftControl folds it in with Alt, so on Linux Shift+Control behaves like Alt. The
 * checks are not mutually exclusive: off Linux, Shift with Control satisfies both shiftOnly and
 * controlOnly.
 */
package dev.brivezo.commander.ui.main;

import dev.brivezo.commander.common.Platform;

import java.awt.event.KeyEvent;

final class ModifiedFunctionKeyMatcher {

    private ModifiedFunctionKeyMatcher() {
    }

    /**
     * Example: on Linux, Shift+Control gives true but Shift+Control+Alt gives false; off Linux the
     * result is always false.
     */
    static boolean shiftControlOnly(boolean shiftDown, boolean controlDown, boolean altDown) {
        return Platform.isLinux()
            && shiftDown && controlDown
            && !altDown;
    }

    static boolean shiftOnly(boolean shiftDown, boolean controlDown, boolean altDown) {
        return !shiftControlOnly(shiftDown, controlDown, altDown)
            && shiftDown;
    }

    static boolean controlOnly(boolean shiftDown, boolean controlDown, boolean altDown) {
        return !shiftControlOnly(shiftDown, controlDown, altDown)
            && controlDown;
    }

    static boolean altOrShiftControl(boolean shiftDown, boolean controlDown, boolean altDown) {
        return shiftControlOnly(shiftDown, controlDown, altDown)
            || altDown;
    }

    /**
     * Accepts only the Linux Shift+Control case, and only on key presses of F1 through F12.
     */
    static boolean matchesFunctionKey(KeyEvent event) {
        return event.getID() == KeyEvent.KEY_PRESSED
            && shiftControlOnly(event.isShiftDown(), event.isControlDown(), event.isAltDown())
            && event.getKeyCode() >= KeyEvent.VK_F1
            && event.getKeyCode() <= KeyEvent.VK_F12;
    }
}
