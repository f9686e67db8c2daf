/*
 * Icon-only action that asks the dialog to compute the fiscal-year update for one depreciation row
 * in its month.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class RecalculateAction extends DefaultAction {

    DepreciationRowPanel form;
    final DepreciacionActivoDialog panel;

    RecalculateAction(DepreciacionActivoDialog panel, DepreciationRowPanel form) {
        super(false);
        this.panel = panel;
        this.form = form;
        init();
    }

    @Override
    protected void init() {

        this.putValue(Action.NAME, "");
        this.putValue(Action.SHORT_DESCRIPTION, "Realizar el cálculo de actualización del ejercicio en este mes");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/tab_go.png"));
        this.setEnabled(this.checkEnabled());
        // Only "factor" property changes on the row re-check the enabled state; this action
        // listens for no other property.
        form.addPropertyChangeListener("factor", event -> setEnabled(checkEnabled()));
    }

    public void doAction(ActionEvent e) {
        panel.calcActualizacion(form);
    }

    @Override
    protected boolean checkEnabled() {
        // Requires a fiscal depreciation and no update factor yet. Once factorActualizacion is
        // set, the action turns off at the next "factor" event.
        return form.depreciation.getDepreciacionFiscal() != null && form.depreciation.getFactorActualizacion() == null;
    }
}
