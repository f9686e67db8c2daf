/*
 * Lets the user apply a decimal filter from the keyboard: releasing Enter in the value field calls
 * notifyListener on the owning DecimalFilterProperty.
 */
package com.belnovio.cofac.filter.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DecimalFilterEnterListener extends KeyAdapter {

    final DecimalFilterProperty filter;

    DecimalFilterEnterListener(DecimalFilterProperty filter) {
        this.filter = filter;
    }

    @Override
    public void keyReleased(KeyEvent arg0) {
        if (arg0.getKeyCode() == KeyEvent.VK_ENTER) {
            filter.notifyListener();
        }
    }

}
