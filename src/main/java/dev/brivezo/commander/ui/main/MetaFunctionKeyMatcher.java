/*
 * Recognises a press of F1 through F12 made with Shift and Meta held and neither Control nor Alt,
 * and only when Platform.isMac() is true, so other platforms never match.
 */
package dev.brivezo.commander.ui.main;

import dev.brivezo.commander.common.Platform;

import java.awt.event.KeyEvent;

final class MetaFunctionKeyMatcher {

    private MetaFunctionKeyMatcher() {
    }

    static boolean shiftMetaOnly(boolean shiftDown, boolean controlDown, boolean altDown, boolean metaDown) {
        return Platform.isMac()
            && metaDown && shiftDown
            && !controlDown && !altDown;
    }

    /**
     * Non-press events are rejected first; the range test works because VK_F1 to VK_F12 are
     * consecutive key codes.
     */
    static boolean matchesFunctionKey(KeyEvent event) {
        return event.getID() == KeyEvent.KEY_PRESSED
            && shiftMetaOnly(event.isShiftDown(), event.isControlDown(), event.isAltDown(), event.isMetaDown())
            && event.getKeyCode() >= KeyEvent.VK_F1
            && event.getKeyCode() <= KeyEvent.VK_F12;
    }
}
