/*
 * Mouse listener that calls editSelected on the owning addenda editor on a click whose count is
 * exactly 2.
 */
package com.belnovio.cofac.cartaporte.transporte;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TreeDoubleClickListener extends MouseAdapter {

    final AddendaEditor owner;
    
    TreeDoubleClickListener(AddendaEditor outer) {
        this.owner = outer;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
            owner.editSelected();
        }
    }
}
