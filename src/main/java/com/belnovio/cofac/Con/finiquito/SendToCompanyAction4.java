/*
 * Licensed action for the indemnity view that emails the Excel-exported calculation to the company
 * by calling sendExcelByEmail. This class defines no enablement rule, observer or listener of its
 * own.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import com.belnovio.cofac.ui.LicensedAction;

class SendToCompanyAction4 extends LicensedAction {
    SendToCompanyAction4(IndemnizacionView panel) {
        this.panel = panel;
        super(panel.getContext().getLicense());
    }

    protected void initialize() {
        putValue(NAME, "Enviar a la Empresa");
        putValue(SHORT_DESCRIPTION, "Envia por correo el c\u00E1lculo exportado en excel");
                putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building.png"));
    }

    protected void perform(ActionEvent e) {
        panel.sendExcelByEmail();
    }

    final IndemnizacionView panel;
}
