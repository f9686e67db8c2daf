/*
 * Filters the characters typed into a field down to digits.
 */
package com.belnovio.common.swing.action;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Lets only digits be typed into a text field; other characters are dropped.
 */
public class SoloNumerosKeyListener extends KeyAdapter {

    @Override
    public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        // Control characters such as backspace pass, so digits can still be deleted; consuming the
        // event keeps any other character out of the field.
        if (!Character.isDigit(c) && !Character.isISOControl(c)) {
            e.consume();
        }
    }
}
