/*
 * Plain Swing action that forwards any trigger to AnnualTaxPanel.recalculateRif; it sets no name
 * or icon itself.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ForwardAction extends AbstractAction {
    final AnnualTaxPanel parentTab;

    ForwardAction(AnnualTaxPanel parentTab) {
        this.parentTab = parentTab;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.parentTab.recalculateRif();
    }
}
