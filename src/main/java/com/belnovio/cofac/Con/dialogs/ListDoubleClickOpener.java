/*
 * Forwards a double-click on the component it is registered with to the owning
 * ListSelectorDialog's clickAccept; the owner, fixed at construction, is the only state it keeps.
 */
package com.belnovio.cofac.Con.dialogs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ListDoubleClickOpener extends MouseAdapter {

    final ListSelectorDialog owner;

    ListDoubleClickOpener(ListSelectorDialog listSelectorDialog) {
        super();
        this.owner = listSelectorDialog;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Only a click count of exactly 2 accepts the selection.
        if (e.getClickCount() == 2) {
            owner.clickAccept();
        }
    }
}
