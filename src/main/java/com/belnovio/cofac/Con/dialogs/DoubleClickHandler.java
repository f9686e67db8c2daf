/*
 * Mouse listener that forwards every click to the owning TreeSelectorDialog's showPopup. No
 * click-count or button check is made, so single clicks also reach it.
 */
package com.belnovio.cofac.Con.dialogs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DoubleClickHandler extends MouseAdapter {

    final TreeSelectorDialog owner;

    DoubleClickHandler(TreeSelectorDialog treeSelectorDialog) {
        super();
        this.owner = treeSelectorDialog;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        owner.showPopup(e);
    }
}
