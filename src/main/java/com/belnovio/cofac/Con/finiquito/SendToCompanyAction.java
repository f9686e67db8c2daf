/*
 * Licensed action that, when performed, calls the view's sendCfdiByEmail. The license passed to
 * LicensedAction is read from the view's license holder during construction, so the view must
 * provide it by then. initialize sets only the name, tooltip and building icon and tracks no
 * enabled state.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Sends the stamped severance CFDIs to a company contact.
 */
class SendToCompanyAction extends LicensedAction {
    final FiniquitoNominaView panel;

    SendToCompanyAction(FiniquitoNominaView panel) {
        this.panel = panel;
        super(panel.getLicenseHolder().getLicense());
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Enviar a la Empresa");
        putValue(Action.SHORT_DESCRIPTION, "Enviar los CFDI's generados a la Empresa");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building.png"));
    }

    @Override
    protected void perform(ActionEvent evt) {
        // Unlike the employees action, this calls sendCfdiByEmail rather than
        // sendCfdiFilesByEmail.
        panel.sendCfdiByEmail();
    }
}
