/*
 * Key listener that asks the owning FilterableTableDialog to accept when Enter is released. The
 * owner clicks its default button only when exactly one row is selected.
 */
package com.belnovio.cofac.Con.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EnterKeyListener extends KeyAdapter {
    final FilterableTableDialog owner;

    EnterKeyListener(FilterableTableDialog filterableTableDialog) {
        this.owner = filterableTableDialog;
    }

    @Override
    public void keyReleased(KeyEvent evt) {
        if (KeyEvent.VK_ENTER == evt.getKeyCode()) {
            owner.acceptSingleSelection();
        }
    }
}
