/*
 * Licensed action that, when performed, calls the view's sendCfdiFilesByEmail. The license passed
 * to LicensedAction is read from the view's license holder during construction, so the view must
 * provide it by then. initialize sets only the name, tooltip and group icon and tracks no enabled
 * state.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Sends each stamped severance CFDI to its employee.
 */
class SendToEmployeesAction extends LicensedAction {
    final FiniquitoNominaView panel;

    SendToEmployeesAction(FiniquitoNominaView panel) {
        this.panel = panel;
        super(panel.getLicenseHolder().getLicense());
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Enviar a Empleados");
        putValue(Action.SHORT_DESCRIPTION, "Enviar el CFDI generado a cada empleado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/group.png"));
    }

    @Override
    protected void perform(ActionEvent evt) {
        // Unlike the company action, this calls sendCfdiFilesByEmail rather than sendCfdiByEmail.
        panel.sendCfdiFilesByEmail();
    }
}
