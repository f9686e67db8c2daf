/*
 * Plain Swing action that, on every trigger, has the annual tax panel recalculate its
 * arrendamiento figures, with no license check.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ConsultarAction extends AbstractAction {

    final AnnualTaxPanel owner;

    ConsultarAction(AnnualTaxPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.recalculateArrendamiento();
    }
    
}
