/*
 * Licensed action on FiniquitoNominaView that calls the panel's sendExcelByEmail() when performed.
 * initialize() only sets the name, tooltip and icon, so this class adds no enabled-state logic of
 * its own.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class SendToCompanyAction3 extends LicensedAction {
    final FiniquitoNominaView panel;

    SendToCompanyAction3(FiniquitoNominaView panel) {
        this.panel = panel;
        super(panel.getLicenseHolder().getLicense());
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Enviar a la Empresa");
        putValue(Action.SHORT_DESCRIPTION,"Envia por correo el cálculo exportado en excel");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building.png"));
    }

    @Override
    protected void perform(ActionEvent evt) {
        // Mails the severance workbook to the company contact.
        panel.sendExcelByEmail();
    }
}
