/*
 * Recomputes the owning invoice item dialog's amounts on every user input update, whichever
 * component reported it.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.common.swing.action.UserInputListener;

import javax.swing.JComponent;

class PartidaDialogUpdateListener implements UserInputListener {

    final InvoiceItemDialog owner;

    PartidaDialogUpdateListener(InvoiceItemDialog owner) {
        this.owner = owner;
    }

    @Override
    public void update(JComponent jComponent) {

        owner.recalculateAmounts();
    }
}
