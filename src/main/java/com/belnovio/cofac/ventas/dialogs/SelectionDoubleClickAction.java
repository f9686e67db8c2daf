/*
 * Action for OrderSelectionDialog that, when fired with exactly one order row selected, simulates
 * a click on the dialog's button.
 */
package com.belnovio.cofac.ventas.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SelectionDoubleClickAction extends AbstractAction {
    final OrderSelectionDialog owner;

    SelectionDoubleClickAction(OrderSelectionDialog owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // With zero or several rows selected the action does nothing, so only a single row is
        // accepted.
        if (owner.orderTable.getSelectedRowCount() == 1) {
            owner.button.doClick();
        }
    }
}
