/*
 * Defines the keystroke that switches to the left or right panel on each platform and tests key
 * presses against it. primaryKeyStroke gives Alt+F1/F2 when Platform.isWindows() is true,
 * Meta+Shift+1/2 on Mac and Control+Shift+1/2 otherwise. matches accepts the primary stroke and,
 * on Linux only, the Alt+F-key stroke as well.
 */
package dev.brivezo.commander.ui.main;

import dev.brivezo.commander.common.Platform;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

final class PanelSwitchKeys {

    private PanelSwitchKeys() {
    }

    static KeyStroke primaryKeyStroke(PanelSide side) {
        if (Platform.isWindows()) {
            return altKeyStroke(side);
        }
        if (Platform.isMac()) {
            return KeyStroke.getKeyStroke(side.numberKey, InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
        }
        return KeyStroke.getKeyStroke(side.numberKey, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
    }

    static boolean matches(KeyEvent event, PanelSide side) {
        if (event.getID() != KeyEvent.KEY_PRESSED) {
            return false;
        }
        // The stroke from a press carries the key code and the exact modifiers, so an extra
        // modifier such as Alt held with Control+Shift+1 makes it unequal to the expected stroke.
        KeyStroke actual = KeyStroke.getKeyStrokeForEvent(event);
        return actual.equals(primaryKeyStroke(side))
                || Platform.isLinux() && actual.equals(altKeyStroke(side));
    }

    private static KeyStroke altKeyStroke(PanelSide side) {
        return KeyStroke.getKeyStroke(side.functionKey, InputEvent.ALT_DOWN_MASK);
    }

    /**
     * Each side pairs its F-key, used for the Alt form, with its digit key, used for the
     * modifier-plus-number form.
     */
    enum PanelSide {
        LEFT(KeyEvent.VK_F1, KeyEvent.VK_1),
        RIGHT(KeyEvent.VK_F2, KeyEvent.VK_2);

        private final int functionKey;
        private final int numberKey;

        PanelSide(int functionKey, int numberKey) {
            this.functionKey = functionKey;
            this.numberKey = numberKey;
        }
    }
}
