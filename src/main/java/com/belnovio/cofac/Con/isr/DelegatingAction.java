/*
 * On each trigger it calls the annual tax panel's recalculateActividad. It sets no name or icon
 * and never changes its own enabled state.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that delegates to the owner panel.
 *
 */
class DelegatingAction extends AbstractAction {

    final AnnualTaxPanel owner;

    DelegatingAction(AnnualTaxPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.recalculateActividad();
    }
}
