/*
 * Routes each key press to the static AutoCompletePanel.handleKeyPressed, passing the owning panel
 * along with the event.
 */
package com.belnovio.cofac.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyPressAdapter extends KeyAdapter {
    final AutoCompletePanel owner;

    KeyPressAdapter(AutoCompletePanel owner) {
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent evt) {
        AutoCompletePanel.handleKeyPressed(owner, evt);
    }
}
