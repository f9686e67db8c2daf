/*
 * Alters KEY_TYPED events in place and always returns false, so it never consumes a key; each key
 * still reaches its component.
 */
package com.belnovio.cofac;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

import javax.swing.JPasswordField;
import javax.swing.text.JTextComponent;

/**
 * Turns every letter typed into a text field to upper case ("Convertir todo a mayúsculas").
 * Password fields keep what is typed.
 */
class GlobalKeyEventDispatcher implements KeyEventDispatcher {

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // JPasswordField is itself a JTextComponent, so only this explicit exclusion leaves
        // passwords as typed.
        if (e.getID() == KeyEvent.KEY_TYPED && e.getComponent() instanceof JTextComponent
                && !(e.getComponent() instanceof JPasswordField)) {
            char c = e.getKeyChar();
            // Character.isLowerCase also covers accented letters, so 'ñ' becomes 'Ñ'. Digits and
            // symbols pass unchanged.
            if (Character.isLowerCase(c)) {
                e.setKeyChar(Character.toUpperCase(c));
            }
        }
        // The event goes on to its component either way.
        return false;
    }
}
