/*
 * Edits the payment data of the selected CFDIs by delegating to the dialog's assignOptions. The
 * action is enabled only while the first tab is shown and the vigentes table has at least one
 * selected row. Tab changes and table selection changes both trigger a re-check.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Acción para modificar los datos de pago del CFDI
 */
class ModifyPaymentAction extends DefaultAction {
    final PayrollCfdiDialog panel;

    ModifyPaymentAction(final PayrollCfdiDialog pnl) {
        super();
        panel = pnl;
    }

    @Override
    protected void init() {
        this.putValue(Action.NAME, "Modificar");
        this.putValue(Action.SHORT_DESCRIPTION, "Modificar la informaci\u00f3n de pago del CFDI");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_dollar.png"));
        // The initial state is computed before the listeners are attached, so the button is
        // correct before any tab or selection event fires.
        this.setEnabled(checkEnabled());
        panel.getTabs().addChangeListener(new SaveEnabledListener(this));
        panel.getVigentesTable().getSelectionModel().addListSelectionListener(new ModifyPaymentSelectionListener(this));
    }

    /**
     * Habilitar acción sólo en la primera pestaña, y que haya al menos una selección.
     */
    @Override
    protected boolean checkEnabled() {
        return panel.getTabs().getSelectedIndex() == 0 && panel.getVigentesTable().getSelectedRowCount() > 0;
    }

    @Override
    public void doAction(final ActionEvent e) {
        panel.assignOptions();
    }
}
