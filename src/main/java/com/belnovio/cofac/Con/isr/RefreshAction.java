package com.belnovio.cofac.Con.isr;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Bound to ENTER in the editable amounts of ResicoPfAnnualPanel; recalculates the income and the
 * ISR from the values shown.
 */
final class RefreshAction extends AbstractAction {

    final ResicoPfAnnualPanel owner;

    RefreshAction(ResicoPfAnnualPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.recalculateIngresos();
    }
}
