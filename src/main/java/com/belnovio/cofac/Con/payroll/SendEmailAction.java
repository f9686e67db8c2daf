/*
 * Action that emails the selected current CFDIs through PayrollCfdiDialog.sendSelectedByEmail. It
 * is enabled only on the first tab with at least one vigentes row selected, and
 * SendEmailSelectionListener re-runs that check when the selection settles.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class SendEmailAction extends DefaultAction {
    final PayrollCfdiDialog panel;

    SendEmailAction(PayrollCfdiDialog panel) {
        // panel is set before super() so init() can read the tabs and tables if the superclass
        // constructor calls it.
        this.panel = panel;
        super();
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Enviar");
        putValue(Action.SHORT_DESCRIPTION, "Enviar por correo los CFDI's seleccionados");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
        setEnabled(checkEnabled());
        // listeners
        panel.getTabs().addChangeListener(new DiotGeneradaListener(this));
        panel.getVigentesTable().getSelectionModel().addListSelectionListener(new SendEmailSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        return panel.getTabs().getSelectedIndex() == 0 && panel.getVigentesTable().getSelectedRowCount() > 0;
    }

    @Override
    public void doAction(ActionEvent e) {
        panel.sendSelectedByEmail();
    }
}
