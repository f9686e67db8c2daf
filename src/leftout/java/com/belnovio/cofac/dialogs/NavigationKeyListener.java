/*
 * Key listener for a ListSelectionDialog: the down arrow moves focus to the dialog's list, Enter
 * calls accept, and other keys are ignored.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class NavigationKeyListener extends KeyAdapter {
    final ListSelectionDialog owner;

    NavigationKeyListener(ListSelectionDialog owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_DOWN) {
            owner.list.requestFocusInWindow();
        } else if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            owner.accept();
        }
    }

}
