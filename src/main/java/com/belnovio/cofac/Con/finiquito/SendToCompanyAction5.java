/*
 * Licensed action that sends the generated CFDIs to the company by calling enviarCfdisEmpaquetados
 * on the owning payroll panel. initialize sets only the name, tooltip and icon. Unlike the
 * observer-based actions, this class does not change its own enabled state.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class SendToCompanyAction5 extends LicensedAction {
    final PayrollCalculationPanel owner;

    SendToCompanyAction5(PayrollCalculationPanel owner) {
        // set first: the superclass constructor may already call back into this action
        this.owner = owner;
        super(owner.getContext().getLicense());
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Enviar a la Empresa");
        putValue(Action.SHORT_DESCRIPTION, "Enviar los CFDI's generados a la Empresa");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building.png"));
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.enviarCfdisEmpaquetados();
    }
}
