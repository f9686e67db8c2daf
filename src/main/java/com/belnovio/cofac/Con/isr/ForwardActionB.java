/*
 * Plain Swing action that forwards any trigger to AnnualTaxPanel.recalculateServicios; it sets no
 * name or icon itself.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ForwardActionB extends AbstractAction {
    final AnnualTaxPanel parentTab2;

    ForwardActionB(AnnualTaxPanel p) {
        this.parentTab2 = p;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        this.parentTab2.recalculateServicios();
    }
}
