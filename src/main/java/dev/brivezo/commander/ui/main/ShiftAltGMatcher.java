/*
 * Tests for a G press with Shift and Alt held and Control not held; when Platform.isMac() is true,
 * Meta may replace or accompany Alt, and elsewhere Meta must be up.
 */
package dev.brivezo.commander.ui.main;

import dev.brivezo.commander.common.Platform;

import java.awt.event.KeyEvent;

final class ShiftAltGMatcher {

    private ShiftAltGMatcher() {
    }

    static boolean matchesAltShiftG(KeyEvent event) {
        if (event.getID() != KeyEvent.KEY_PRESSED
            || event.getKeyCode() != KeyEvent.VK_G) {
            return false;
        }
        if (!event.isShiftDown() || event.isControlDown()) {
            return false;
        }
        if (Platform.isMac()) {
            return event.isMetaDown() || event.isAltDown();
        }
        return event.isAltDown() && !event.isMetaDown();
    }
}
