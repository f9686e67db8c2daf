/*
 * Defines the action behind the "Enviar a la Empresa" button of a PayrollCalculationPanel:
 * configure sets its name, tooltip and icon, and performing it asks the owning panel to send the
 * generated CFDIs to the company.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class SendToCompanyAction2 extends BaseAction {

    final PayrollCalculationPanel owner;

    SendToCompanyAction2(PayrollCalculationPanel owner) {
        // The action is registered with the action manager from the owner's frame context, so that
        // context must exist before construction.
        super(owner.getFrameContext().getActionManager());
        this.owner = owner;
    }

    @Override
    protected void configure() {
        putValue(Action.NAME, "Enviar a la Empresa");
        putValue(Action.SHORT_DESCRIPTION, "Enviar los CFDI's generados a la Empresa");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building.png"));
    }

    @Override
    protected void performAction(ActionEvent e) {
        // All sending logic and error handling live in the panel's enviarCfdisEmpresa.
        owner.enviarCfdisEmpresa();
    }
}
