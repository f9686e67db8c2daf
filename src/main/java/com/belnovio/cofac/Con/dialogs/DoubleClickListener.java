/*
 * Mouse listener that passes the clicked component to the owning TreeSelectorDialog's
 * handleFilterResult only on a double click.
 */
package com.belnovio.cofac.Con.dialogs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DoubleClickListener extends MouseAdapter {

    final TreeSelectorDialog owner;

    DoubleClickListener(TreeSelectorDialog treeSelectorDialog) {
        this.owner = treeSelectorDialog;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // The count must be exactly 2, so a triple click reports 3 and is ignored.
        if (e.getClickCount() == 2) {
            owner.handleFilterResult(e.getComponent());
        }
    }

}
