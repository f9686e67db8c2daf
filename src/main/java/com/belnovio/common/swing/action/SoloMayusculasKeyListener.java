/*
 * Upper-cases each typed character by rewriting the event's key char before the text field inserts
 * it.
 */
package com.belnovio.common.swing.action;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Turns the letters typed into a text field into capitals.
 */
public class SoloMayusculasKeyListener extends KeyAdapter {

    @Override
    public void keyTyped(KeyEvent e) {
        e.setKeyChar(Character.toUpperCase(e.getKeyChar()));
    }
}
