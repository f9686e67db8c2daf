/*
 * Action that opens editing of payment data for the selected current CFDIs through
 * PayrollCfdiDialog.editSelectedCfdis. It allows several selected rows, but only on the first tab.
 * ModifyPaymentSelectionListener recomputes its enabled state when the vigentes selection settles.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class ModifyPaymentAction extends DefaultAction {

    final PayrollCfdiDialog panel;

    /**
     * The field is set before super() so init() can read the tabs and tables if the superclass
     * constructor calls it.
     */
    ModifyPaymentAction(PayrollCfdiDialog panel) {
        this.panel = panel;
        super();
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Modificar");
        putValue(Action.SHORT_DESCRIPTION, "Modificar la información de pago del CFDI");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_dollar.png"));
        // The enabled state is computed once from the current tab and selection before the
        // listeners are registered.
        setEnabled(checkEnabled());
        panel.getTabs().addChangeListener(new EnableOnChangeListener(this));
        panel.getVigentesTable().getSelectionModel().addListSelectionListener(new ModifyPaymentSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        return panel.getTabs().getSelectedIndex() == 0 && panel.getVigentesTable().getSelectedRowCount() > 0;
    }

    @Override
    public void doAction(ActionEvent e) {
        panel.editSelectedCfdis();
    }
}
