/*
 * A key listener bound to one PojoComboPanel. Only key presses are passed on, to the panel's
 * static onKeyPressed with the panel as its first argument.
 */
package com.belnovio.cofac.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Hands each key pressed in the PojoComboPanel's text field to the panel.
 */
class ForwardingKeyAdapter extends KeyAdapter {

    final PojoComboPanel owner;

    ForwardingKeyAdapter(PojoComboPanel owner) {
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        PojoComboPanel.onKeyPressed(owner, e);
    }
}
