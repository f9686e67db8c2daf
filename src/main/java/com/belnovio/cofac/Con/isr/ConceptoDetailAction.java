/*
 * Variant of ConceptoDetailsAction that keeps its label, icon and enablement but calls
 * showDeducibleDetail with false for the concept instead of the payroll detail.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.ActionEvent;

final class ConceptoDetailAction extends ConceptoDetailsAction {
    final AnnualTaxPanel panel2;

    ConceptoDetailAction(AnnualTaxPanel panel, String conceptName) {
        super(panel, conceptName);
        this.panel2 = panel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        this.panel2.showDeducibleDetail(this.conceptName, false);
    }
}
