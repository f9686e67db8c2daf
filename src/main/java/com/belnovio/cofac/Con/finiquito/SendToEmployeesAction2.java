/*
 * Licensed action for the indemnity view that sends each employee their generated CFDI by calling
 * sendCfdiMail. This class defines no enablement rule, observer or listener of its own.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import com.belnovio.cofac.ui.LicensedAction;

class SendToEmployeesAction2 extends LicensedAction {
    SendToEmployeesAction2(IndemnizacionView panel) {
        this.panel = panel;
        super(panel.getContext().getLicense());
    }

    protected void initialize() {
        putValue(NAME, "Enviar a Empleados");
        putValue(SHORT_DESCRIPTION, "Enviar el CFDI generado a cada empleado");
                putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/group.png"));
    }

    protected void perform(ActionEvent e) {
        panel.sendCfdiMail();
    }

    final IndemnizacionView panel;
}
