/*
 * Forwards a double-click on the component it is registered with to the owning PersonaSelectDialog
 * by calling its clickAccept; the owner reference is its only state.
 */
package com.belnovio.cofac.Con.dialogs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DoubleClickOpener extends MouseAdapter {

    final PersonaSelectDialog owner;

    DoubleClickOpener(PersonaSelectDialog personaSelectDialog) {
        super();
        this.owner = personaSelectDialog;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Only a click count of exactly 2 accepts the selection.
        if (e.getClickCount() == 2) {
            owner.clickAccept();
        }
    }
}
